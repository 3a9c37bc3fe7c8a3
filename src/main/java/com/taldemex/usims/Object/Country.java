/*
 * An id and name pair; only the name can be read back.
 */
package com.taldemex.usims.Object;

public class Country {

    String id;
    String name;

    public Country(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
