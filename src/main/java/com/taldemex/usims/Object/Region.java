package com.taldemex.usims.Object;

/**
 * Not used anywhere: nothing creates or parses a Region.
 */
public class Region {

    private String id;
    private String name;

}
