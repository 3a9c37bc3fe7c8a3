/*
 * Carries the shipping details, amount and product lines of a physical SIM order. All of them go
 * through the one constructor and come back through getters; there are no setters, so an order is
 * fixed once built. No field is checked, so empty or null values pass through unchanged.
 */
package com.taldemex.usims.Object;

import java.util.Map;

/**
 * Address and price of a physical SIM order; productList maps each line's label to its price text.
 */
public class SimOrder {

    String fname;
    String lname;
    String email;
    String street;
    String city;
    String region;
    String country;
    String postalcode;
    /**
     * The total stays text, exactly as the caller passed it in.
     */
    String amount;
    /**
     * The map reference is kept as given, so later changes the caller makes to that map also show
     * through getProductList.
     */
    Map<String, String> productList;

    public SimOrder(String fname, String lname, String email, String street, String city, String region,
                    String country, String postalcode, String amount, Map<String, String> productList) {
        this.fname = fname;
        this.lname = lname;
        this.email = email;
        this.street = street;
        this.city = city;
        this.region = region;
        this.country = country;
        this.postalcode = postalcode;
        this.amount = amount;
        this.productList = productList;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getEmail() {
        return email;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public String getAmount() {
        return amount;
    }

    public Map<String, String> getProductList() {
        return productList;
    }
}
