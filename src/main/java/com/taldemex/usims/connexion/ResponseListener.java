/*
 * Callback contract for request results: list replies, string replies and authentication failures,
 * each tagged with the caller's request id.
 */
package com.taldemex.usims.connexion;

import java.util.List;

public interface ResponseListener {

    void responseReady(int requestId, boolean success, String message, List<Object> list);

    void stringReady(int requestId, boolean success, String message, String result);

    void authError(int requestId);
}
