/*
 * Forwards a pull to the two-argument onPull, which reports nothing back, unlike onPullDistance on
 * API 31.
 */
package edge

import android.widget.EdgeEffect

/** EdgeEffect's pull as every API level has it. */
object EdgeEffectBase {
    @JvmStatic
    fun onPull(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float) {
        edgeEffect.onPull(deltaDistance, displacement)
    }
}
