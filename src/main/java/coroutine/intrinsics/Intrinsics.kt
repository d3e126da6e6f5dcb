/*
 * Uses the standard library's internal coroutine classes, which the suppressed checks allow. With
 * them it builds an unstarted coroutine from a suspend lambda with a receiver, and finds the
 * completion a continuation wraps. Resuming the returned continuation with Unit is what starts the
 * lambda.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
package coroutine.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates a coroutine without immediately resuming it.
 */
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
        receiver: R,
        completion: Continuation<T>
): Continuation<Unit> {
    // The probed completion is used from here on, so debug probes see this coroutine.
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and build their own state machine. Any
    // other function type is wrapped in one that invokes it once.
    return if (this is BaseContinuationImpl)
        // create returns a new state-machine instance bound to receiver and the probed completion,
        // so the same lambda can be started again.
        create(receiver, probeCompletion)
    else {
        val context = probeCompletion.context
        // An empty context needs no interception, so the restricted continuation is enough
        if (context === EmptyCoroutineContext)
            UninterceptedCoroutine(probeCompletion as Continuation<Any?>, this as Function2<Any?, Continuation<Any?>, Any?>, receiver)
        else
            ContextualCoroutine(probeCompletion as Continuation<Any?>, context, this as Function2<Any?, Continuation<Any?>, Any?>, receiver)
    }
}

/**
 * Gives the completion a ContinuationImpl wraps, or this continuation when it wraps none.
 */
public fun <T> Continuation<T>.intrinsicCompletion(): Continuation<T> =
    (this as? ContinuationImpl)?.completion as Continuation<T>? ?: this
