package com.taldemex.usims;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class SocketHandler {

    /**
     * Lazily created process-wide instance; creation is not synchronized, so first access is
     * expected from one thread.
     */
    private static SocketHandler socketHandlerInstance = null;

    public static SocketHandler getInstance() {
        if(socketHandlerInstance == null)
            socketHandlerInstance = new SocketHandler();
        return socketHandlerInstance;
    }

    private Socket socket;

    // Use setSocket to create the socket object and getSocket to share that single socket across the application
    public void setSocket(){
        try {
            socket = IO.socket(Constants.socket_url);
        } catch (URISyntaxException e) {
            Log.d("Websocket" , " URISyntaxException " + e);
        }
    }

    //Use this to establishConnection
    public void establishConnection()
    {
        // Connect your socket
        Log.d("Websocket" , "establishConnection ");
        socket.connect();
    }

    //Use this to get the socket created by setSocket
    public Socket getSocket() {
        return socket;
    }

    //Use this to closeConnection
    public void closeConnection() {
        // Safe to call before setSocket, or after it failed; in that case nothing happens.
        if(socket != null){
            Log.d("Websocket" , "closeConnection ");
            // Disconnect your socket
            socket.disconnect();
        }
    }

}
