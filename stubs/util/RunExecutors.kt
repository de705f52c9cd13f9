// Stand-in for the image-loading library's executors (see com.bumptech.glide.b_2).
package util

import java.util.concurrent.Executor

object RunExecutors {
    /** Runs each task on the calling thread. */
    @JvmField
    val direct = Executor { it.run() }
}
