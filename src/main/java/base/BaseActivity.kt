package base

import android.app.Activity

/** The base of the app's activities. */
open class BaseActivity : Activity()
