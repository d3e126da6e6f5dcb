/*
 * Tests createCoroutineUnintercepted and intrinsicCompletion directly, against a completion that
 * records its result. Block implements the suspend function type by hand. run casts it to a
 * suspend receiver function and creates the coroutine with receiver "job". It then checks the
 * block has not run yet, resumes it once and returns what it saw.
 */
package coroutine.intrinsics

import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class IntrinsicsTest {
    /**
     * Stores the final result instead of throwing or dispatching, so the test can read it after
     * resumeWith.
     */
    private class Completion(override val context: CoroutineContext) : Continuation<String> {
        var result: Result<String>? = null
        override fun resumeWith(result: Result<String>) { this.result = result }
    }

    /** A suspend function type that is not a compiled lambda, so the intrinsic wraps it. */
    private class Block(val calls: MutableList<String>) : (String, Continuation<String>) -> Any? {
        /**
         * Returns a plain value rather than a suspension marker, so the coroutine finishes on its
         * first resume.
         */
        override fun invoke(receiver: String, continuation: Continuation<String>): Any? {
            calls.add(receiver)
            return "$receiver done"
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun run(context: CoroutineContext): Pair<List<String>, Completion> {
        val calls = mutableListOf<String>()
        // The cast holds because a suspend function with a receiver takes the receiver and a
        // Continuation and returns Any?, the type Block implements.
        val block = Block(calls) as suspend String.() -> String
        val completion = Completion(context)
        val coroutine = block.createCoroutineUnintercepted("job", completion)
        assertEquals(emptyList<String>(), calls)
        // The start value is Unit; the block runs only now.
        coroutine.resumeWith(Result.success(Unit))
        return calls to completion
    }

    @Test
    fun createdCoroutineRunsItsBlockOnceResumed() {
        // Tries both an empty and a named context, so the context passed in must not change the
        // outcome.
        for (context in listOf(EmptyCoroutineContext, CoroutineName("named"))) {
            val (calls, completion) = run(context)
            assertEquals(listOf("job"), calls)
            assertEquals("job done", completion.result!!.getOrThrow())
        }
    }

    @Test
    fun compiledLambdaAndCompletionUnwrapping() {
        val completion = Completion(EmptyCoroutineContext)
        val lambda: suspend String.() -> String = { "$this lambda" }
        lambda.createCoroutineUnintercepted("a", completion).resumeWith(Result.success(Unit))
        assertEquals("a lambda", completion.result!!.getOrThrow())
        // For a plain completion, the same object comes back.
        assertSame(completion, completion.intrinsicCompletion())
    }
}
