/*
 * The getter reads SDK_INT on each access instead of keeping a copy, so a value changed at run
 * time is seen at once.
 */
package media

import android.os.Build

object MediaUtil {
    /** The SDK level the app runs on. */
    @JvmStatic
    val sdkInt: Int
        get() = Build.VERSION.SDK_INT
}
