/*
 * Holds the markers that ScopedCoroutine checks: WAITING_CHILDREN is a unique object compared by
 * identity, and unbox returns a non-failure state unchanged.
 */
package coroutine

object JobStates {
    /** What completeOnce returns while children still run; the outcome reaches uCont later. */
    @JvmField
    val WAITING_CHILDREN: Any = object {
        override fun toString() = "WAITING_CHILDREN"
    }

    /** The value that a final state carries: a state that is not a failure is the value itself. */
    @JvmStatic
    fun unbox(state: Any?): Any? = state
}
