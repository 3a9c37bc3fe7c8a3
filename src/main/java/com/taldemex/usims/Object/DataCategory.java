/*
 * Describes a category by id, name and icon. bundle_num is not set by the constructor and stays
 * null until setBundle_num is called; the id has no getter.
 */
package com.taldemex.usims.Object;

public class DataCategory {

    String id;
    String name;
    String icon;
    String bundle_num;

    public DataCategory(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getBundle_num() {
        return bundle_num;
    }

    public void setBundle_num(String bundle_num) {
        this.bundle_num = bundle_num;
    }
}
