// Stand-in for the image-loading library's blocking target (see com.bumptech.glide.b_2).
package request

import android.graphics.Bitmap

import java.util.concurrent.CompletableFuture

/** Waits for a load into width by height. */
class BlockingTarget(val width: Int, val height: Int) {
    private val result = CompletableFuture<Bitmap>()

    fun complete(outcome: Result<Bitmap>) {
        outcome.fold({ result.complete(it) }, { result.completeExceptionally(it) })
    }

    /** Waits for the Bitmap; a failure is thrown as an ExecutionException. */
    fun get(): Bitmap = result.get()
}
