/*
 * Holds just a string id, null until setId is called.
 */
package com.taldemex.usims.Object;

public class BObject {

    private String id;

    public BObject() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
