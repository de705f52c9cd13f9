/*
 * Runs the WebSocket endpoint that ScreenCaptureService starts on its port. sendMessage and
 * broadcast push to every open connection, and each new connection resets the service's
 * orientation. Incoming messages and closes are ignored, and errors are only logged.
 */
package com.eldeno.easymirror

import android.util.Log

import java.net.InetSocketAddress

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/** The service's WebSocket server: every connected peer gets the frames and the orientation. */
class MirrorServer(port: Int, private val service: ScreenCaptureService) : WebSocketServer(InetSocketAddress(port)) {

    init {
        // Set in init, before the service calls start and the port is bound, so a restarted
        // service can bind the same port while an old socket lingers.
        isReuseAddr = true
    }

    fun sendMessage(text: String) {
        broadcast(text)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // The next orientation poll then tells every peer, the new one included, the current one.
        service.orientation = ScreenCaptureService.ORIENTATION_UNKNOWN
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}

    override fun onMessage(conn: WebSocket, message: String) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        // conn is null for an error that belongs to no single connection, such as a port that
        // cannot be bound.
        Log.e("MirrorServer", "WebSocket error", ex)
    }

    override fun onStart() {}
}
