/*
 * Wraps a single token string, set once and read through getToken.
 */
package com.taldemex.usims.Object;

public class RequestToken {

    String token;

    public RequestToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
