/*
 * Finishes a block in two stages. resumeWith turns the block's result into a state, and
 * completeOnce ends the private Job. uCont is then resumed either straight away or by the Job's
 * completion handler once the last child ends. A pending sentinel in an AtomicReference lets only
 * one of those two paths resume uCont, and a second completion throws IllegalStateException.
 */
package scope

import coroutine.FailedState
import coroutine.JobStates

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A coroutine with a Job of its own under the context's Job, so that what it launches are its
 * children; its outcome goes to uCont once it and all its children have finished.
 */
class ScopedCoroutine<T>(context: CoroutineContext, private val uCont: Continuation<T>) :
    Continuation<T>, CoroutineScope {

    /**
     * The job becomes a child of the context's Job, so cancelling that parent reaches it; with no
     * Job in the context it has no parent.
     */
    private val job = Job(context[Job])
    private val completing = AtomicBoolean(false)

    override val context: CoroutineContext = context + job

    override val coroutineContext: CoroutineContext
        get() = context

    override fun resumeWith(result: Result<T>) {
        val state = completeOnce(result.fold({ it }, { FailedState(it, false) }))
        if (state !== JobStates.WAITING_CHILDREN) {
            uCont.resumeWith(outcome(state))
        }
    }

    /**
     * Takes the result (a value, or a FailedState) once. Returns the final state, or
     * WAITING_CHILDREN while children run; uCont then gets the outcome when the last one ends.
     */
    fun completeOnce(proposedUpdate: Any?): Any? {
        check(completing.compareAndSet(false, true)) { "Coroutine is already completed" }
        // complete leaves the Job completing while children still run; completeExceptionally also
        // cancels those children.
        if (proposedUpdate is FailedState) job.completeExceptionally(proposedUpdate.cause) else job.complete()
        // Whichever comes second, the caller claiming WAITING_CHILDREN or the job completing,
        // knows that uCont has to be resumed by the completion.
        val pending = Any()
        val finalState = AtomicReference<Any?>(pending)
        job.invokeOnCompletion { cause ->
            // A child's failure fails a coroutine whose own result was a value.
            val state = if (cause == null || proposedUpdate is FailedState) proposedUpdate else FailedState(cause, false)
            if (!finalState.compareAndSet(pending, state)) {
                uCont.resumeWith(outcome(state))
            }
        }
        // With no children the job has already ended, and its handler ran inside
        // invokeOnCompletion and stored the state, so this CAS fails and that state is returned.
        // With children this CAS wins, the handler's later CAS fails, and the handler resumes
        // uCont.
        return if (finalState.compareAndSet(pending, JobStates.WAITING_CHILDREN)) JobStates.WAITING_CHILDREN else finalState.get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun outcome(state: Any?): Result<T> =
        if (state is FailedState) Result.failure(state.cause) else Result.success(JobStates.unbox(state) as T)
}
