/*
 * Calls c_2.x with a ScopedCoroutine and an Outcome that records what uCont receives, along three
 * paths. A block that returns or throws at once, a block that suspends and is resumed by hand, and
 * a block that returns while a launched child still runs. Outcome's CompletableFuture shows
 * whether uCont has been resumed and lets the test wait for it across threads.
 */
package com.bumptech.glide

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

import scope.ScopedCoroutine

class C2CoroutineTest {
    /** The continuation that the scoped coroutine completes; it keeps what it gets. */
    private class Outcome<T> : Continuation<T> {
        val result = CompletableFuture<Result<T>>()
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<T>) {
            this.result.complete(result)
        }
    }

    private fun <T> x(uCont: Outcome<T>, block: suspend ScopedCoroutine<T>.() -> T): Any? {
        val coroutine = ScopedCoroutine(EmptyCoroutineContext, uCont)
        return c_2.x(coroutine, coroutine, block)
    }

    @Test
    fun xReturnsWhatTheBlockReturnsOrRethrowsWhatItThrows() {
        assertEquals(42, x(Outcome()) { 42 })
        assertThrows(IllegalStateException::class.java) { x<Int>(Outcome()) { error("failed") } }
    }

    @Test
    fun xHandsASuspendedBlocksValueToUCont() {
        val uCont = Outcome<Int>()
        var block: Continuation<Int>? = null
        assertSame(COROUTINE_SUSPENDED, x(uCont) { suspendCoroutine { block = it } })
        assertFalse(uCont.result.isDone)
        block!!.resume(7)
        // A get with no timeout means the test expects uCont to be complete by the time resume
        // returns.
        assertEquals(7, uCont.result.get().getOrThrow())
    }

    @Test
    fun xWaitsForTheChildrenThatTheBlockLaunches() {
        val uCont = Outcome<Int>()
        val release = CompletableDeferred<Unit>()
        // The context has no dispatcher, so the child runs on Dispatchers.Default. uCont is then
        // resumed on that thread, which is why the final get waits up to five seconds.
        assertSame(COROUTINE_SUSPENDED, x(uCont) { launch { release.await() }; 5 })
        assertFalse(uCont.result.isDone)
        release.complete(Unit)
        assertEquals(5, uCont.result.get(5, TimeUnit.SECONDS).getOrThrow())
    }
}
