/*
 * Runs a two-argument suspending block as a continuation with its own coroutine context. The first
 * resume invokes the block with the receiver and this continuation. If the block suspends, the
 * second resume hands the block's result or exception on to completion. The file suppressions
 * allow subclassing the standard library's internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")
package coroutine.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ContextualCoroutine(
        completion: Continuation<Any?>,
        context: CoroutineContext,
        private val block: Function2<Any?, Continuation<Any?>, Any?>,
        private val receiver: Any?
) : ContinuationImpl(completion, context) {
    /**
     * State 0 means not started, 1 means the block is running, and 2 means finished; any further
     * resume raises an error.
     */
    private var label = 0
    protected override fun invokeSuspend(result: Result<Any?>): Any? =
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
