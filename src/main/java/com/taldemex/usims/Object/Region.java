package com.taldemex.usims.Object;

/**
 * Has no constructor or accessors, so fields are only filled by reflection-based parsing.
 */
public class Region {

    private String id;
    private String name;

}
