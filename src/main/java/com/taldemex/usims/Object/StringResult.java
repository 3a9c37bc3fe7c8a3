/*
 * Carries a result string with an optional additional value, link and phone number. The
 * one-argument constructor leaves the other three null. All but additional_value have setters, so
 * it is fixed once the four-argument constructor sets it.
 */
package com.taldemex.usims.Object;

import java.io.Serializable;

public class StringResult implements Serializable {

    String result;
    String additional_value;

    String link;
    String phone_number;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    /**
     * additional_value, link and phone_number stay null.
     */
    public StringResult(String result) {
        this.result = result;
    }

    public StringResult(String result, String additional_value, String link, String phone_number) {
        this.result = result;
        this.additional_value = additional_value;
        this.link = link;
        this.phone_number = phone_number;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getAdditional_value() {
        return additional_value;
    }

}
