package com.taldemex.usims.connexion;

/**
 * 0 = POST form (GET when the params are null), 1 = GET with the params in the query, 2 = JSON body.
 */
public class RequestType {

    /**
     * Kept as given, with no range check; the javadoc above explains 0, 1 and 2.
     */
    private int requestType;

    public RequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }
}
