/*
 * Tells the capture peer the device orientation by polling the service's configuration once a
 * second until the scope is cancelled. Landscape maps to ROTATION_270 and anything else to
 * ROTATION_90. The value is stored on the service and sent only when it differs from the one
 * already stored.
 */
package app.orientation

import android.content.res.Configuration
import android.view.Surface

import com.eldeno.easymirror.ScreenCaptureService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class OrientationSync(private val service: ScreenCaptureService) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val currentOrientation = if (service.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
                Surface.ROTATION_270
            } else {
                Surface.ROTATION_90
            }
            // Example: landscape sends scale 270 (3 * 90). A null connection skips sending, but
            // the new value is still stored.
            if (service.orientation != currentOrientation) {
                service.orientation = currentOrientation
                val orientation = if (currentOrientation == Surface.ROTATION_270) "Landscape" else "Portrait"

                println("Orientation: $orientation, x = $currentOrientation")
                // A Surface rotation counts quarter turns, and the peer takes degrees.
                service.connection?.sendMessage("{\"scale\": ${currentOrientation * 90}}")
            }

            delay(1000L)
        }
    }
}
