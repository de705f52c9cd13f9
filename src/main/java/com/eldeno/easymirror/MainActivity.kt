/*
 * Asks the user for screen-capture consent as soon as the activity is created, then hands the
 * granted consent to ScreenCaptureService. onCreate launches the MediaProjectionManager consent
 * intent with request code 100. onActivityResult checks the code, RESULT_OK and non-null data
 * before startScreenCaptureService wraps that data in a service intent.
 */
package com.eldeno.easymirror

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import base.BaseActivity

class MainActivity : BaseActivity() {
    private val CHANNEL = "com.example.screenmirroring/channel"
    lateinit var projectionManager: MediaProjectionManager

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A refusal or missing data does nothing, and no new request is made.
        if (requestCode == CODE_CAPTURE_PERMISSIONS && resultCode == Activity.RESULT_OK && intent != null) {
            Log.d("$requestCode",resultCode.toString())
            Log.d("$resultCode",intent.toString())
            startScreenCaptureService(
                intent = intent
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(projectionManager.createScreenCaptureIntent(), CODE_CAPTURE_PERMISSIONS)
    }

    companion object {
        private const val CODE_CAPTURE_PERMISSIONS = 100
        const val EXTRA_MEDIA_PROJECTION_DATA = "media_projection_data"
        const val defaultResult = 0
    }

    private fun startScreenCaptureService(intent: Intent) {
        Intent(this, ScreenCaptureService::class.java).apply {
            putExtra(EXTRA_MEDIA_PROJECTION_DATA, intent)
            // From API 26 a foreground start is required here, and the service must then call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(this)
            } else {
                startService(this)
            }
        }
    }

}
