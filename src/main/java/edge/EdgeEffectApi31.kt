/*
 * Forwards to EdgeEffect methods that exist only from API 31, so callers check the level first;
 * onPullDistance returns how much of the pull it consumed.
 */
package edge

import android.widget.EdgeEffect

/** EdgeEffect's distance calls, which API 31 added. */
object EdgeEffectApi31 {
    @JvmStatic
    fun getDistance(edgeEffect: EdgeEffect): Float = edgeEffect.distance

    @JvmStatic
    fun onPullDistance(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
        edgeEffect.onPullDistance(deltaDistance, displacement)
}
