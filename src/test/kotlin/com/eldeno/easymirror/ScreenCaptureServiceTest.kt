/*
 * Runs ScreenCaptureService under Robolectric and checks it only from outside. A WebSocket peer on
 * localhost at PORT must receive the rotation as JSON, and the port must close on destroy. A
 * hand-built projection token shows that the service creates a virtual display the size of the
 * screen and stops itself when the projection ends. start builds and starts the service with
 * projection data in the extra MainActivity uses. listening and waitFor poll the port and other
 * conditions, since the service may get there only after startCommand returns.
 */
package com.eldeno.easymirror

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.view.Display

import java.lang.reflect.Proxy
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureServiceTest {
    private fun start(data: Intent) = Robolectric.buildService(
        ScreenCaptureService::class.java, Intent().putExtra(MainActivity.EXTRA_MEDIA_PROJECTION_DATA, data)
    ).create().startCommand(0, 1)

    /**
     * A plain TCP connect that succeeds means something listens on PORT; the socket is closed at
     * once.
     */
    private fun listening() = runCatching { Socket("127.0.0.1", ScreenCaptureService.PORT).close() }.isSuccess

    private fun waitFor(condition: () -> Boolean): Boolean {
        // Polls up to 50 times, 100 ms apart, so a condition gets about five seconds before this
        // returns false.
        repeat(50) { if (condition()) return true; Thread.sleep(100) }
        return false
    }

    @Test
    fun tellsPeersTheOrientationAndStopsOnDestroy() {
        // An empty Intent is passed as projection data; this test checks only the notification,
        // the server and its messages.
        val controller = start(Intent())
        // The service must have posted a foreground notification by the end of startCommand.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertTrue(waitFor(::listening))
        val messages = LinkedBlockingQueue<String>()
        val peer = object : WebSocketClient(URI("ws://127.0.0.1:${ScreenCaptureService.PORT}")) {
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) { messages.add(message) }
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(ex: Exception) {}
        }
        assertTrue(peer.connectBlocking(5, TimeUnit.SECONDS))
        // The first message must arrive unasked on connect, and 90 is what the service sends for
        // the default portrait qualifiers.
        assertEquals("{\"scale\": 90}", messages.poll(5, TimeUnit.SECONDS))
        // Switching to landscape changes the configuration, and the service must push 270 to the
        // peer that is already open.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals("{\"scale\": 270}", messages.poll(5, TimeUnit.SECONDS))

        controller.destroy()
        // Checked with no waiting, so destroy must have closed the server by the time it returns.
        assertFalse(listening())
    }

    @Test
    fun capturesTheScreenThroughTheProjectionUntilItStops() {
        // A projection token as the system would hand it in; it keeps the callback to stop it.
        val binder = Binder()
        // Set by the proxy when the service calls start or registerCallback, so the test can later
        // end the projection itself.
        var projectionCallback: Any? = null
        val type = Class.forName("android.media.projection.IMediaProjection")
        // A dynamic proxy implements IMediaProjection, found by reflection: it reports a valid
        // projection that may record video and hands back virtual display flags unchanged.
        val token = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "isValid", "canProjectVideo" -> true
                "applyVirtualDisplayFlags" -> args[0]
                else -> {
                    if (method.name == "start" || method.name == "registerCallback") projectionCallback = args[0]
                    // Any other method gets false when it returns a boolean and null otherwise.
                    if (method.returnType == Boolean::class.javaPrimitiveType) false else null
                }
            }
        }
        // Attaching the proxy makes queryLocalInterface on this binder return it, so code that
        // unwraps the binder gets the proxy directly, with no IPC.
        binder.attachInterface(token as IInterface, type.name)
        // The binder goes under the key that a granted projection Intent uses, so the service can
        // read it from this Intent.
        val data = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
        val service = start(data).get()

        val displays = (service.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays
        // single requires exactly one display besides the default one, which is the virtual
        // display the service made from the projection.
        val size = Point().also { displays.single { it.displayId != Display.DEFAULT_DISPLAY }.getRealSize(it) }
        val metrics = service.resources.displayMetrics
        // That display's size must equal the screen's pixel size from the service's own display
        // metrics.
        assertEquals(Point(metrics.widthPixels, metrics.heightPixels), size)

        // Calling onStop on the captured callback ends the projection the way the system would.
        projectionCallback!!.javaClass.getMethod("onStop").invoke(projectionCallback)
        // The service must then stop itself; waitFor allows for that to happen after onStop
        // returns.
        assertTrue(waitFor { shadowOf(service).isStoppedBySelf })
    }
}
