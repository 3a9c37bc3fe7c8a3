/*
 * Callbacks that hand the Socket to the implementer on receive and on connect.
 */
package com.taldemex.usims.listener;

import io.socket.client.Socket;

public interface SocketListener {
    void onReceive(Socket socket);
    void onConnected(Socket socket);
}
