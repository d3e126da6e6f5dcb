/*
 * Runs a two-argument suspending block using the same two-step state machine as
 * ContextualCoroutine. It extends RestrictedContinuationImpl and passes no context of its own. The
 * first resume invokes the block; a later resume returns its outcome to completion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
package coroutine.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

class UninterceptedCoroutine(
        completion: Continuation<Any?>,
        private val block: Function2<Any?, Continuation<Any?>, Any?>,
        private val receiver: Any?
) : RestrictedContinuationImpl(completion) {
    /**
     * Goes from 0 (not started) to 1 (block invoked) to 2 (done); a third resume is an error.
     */
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? =
            when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow() // Rethrow exception if the result is a failure
                    block.invoke(receiver, this)
                }
                1 -> {
                    label = 2
                    result.getOrThrow() // Rethrow exception if the result is a failure
                }
                else -> error("This coroutine had already completed")
            }
}
