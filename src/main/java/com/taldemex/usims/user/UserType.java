/*
 * Holds one int user kind and defines two named constants; the Type annotation is kept only in
 * source and adds no value checking by itself.
 */
package com.taldemex.usims.user;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserType {
    public static final int CLIENT = 0;
    public static final int HANDYMAN = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    @Type
    private int type;

    public UserType(@Type int type) {
        this.type = type;
    }

    @Type
    public int userType() {
        return type;
    }
}
