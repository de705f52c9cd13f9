/*
 * Checks, under Robolectric, that MainActivity asks for screen capture as soon as it is set up. It
 * also checks that ScreenCaptureService starts only after a granted result, with the granted
 * Intent passed along as the projection data.
 */
package com.eldeno.easymirror

import android.app.Activity
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun asksForScreenCaptureAndStartsTheServiceOnlyWhenGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() runs the activity through its start, so the capture request must already be
        // queued here as the next activity started for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        assertEquals(activity.projectionManager.createScreenCaptureIntent().component, request.intent.component)

        // A cancelled result must leave no service started.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent())
        assertNull(shadowOf(activity).nextStartedService)

        val granted = Intent("granted")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, granted)
        val started = shadowOf(activity).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, started.component?.className)
        // assertSame requires the very Intent from the granted result to arrive in the extra, not
        // merely an equal one.
        assertSame(granted, started.getParcelableExtra<Intent>(MainActivity.EXTRA_MEDIA_PROJECTION_DATA))
    }
}
