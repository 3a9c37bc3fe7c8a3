/*
 * A language by display name, iso code and icon, all fixed at construction and readable through
 * getters.
 */
package com.taldemex.usims.Object;

public class Language {

    String name;
    String iso;
    String icon;

    public Language(String name, String iso, String icon) {
        this.name = name;
        this.iso = iso;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIso() {
        return iso;
    }

    public String getIcon() {
        return icon;
    }
}
