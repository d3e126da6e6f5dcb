/*
 * Checks that SerialExecutor, running on a four-thread pool, runs twenty tasks one at a time in
 * the order they were submitted. Task 5 throws, and the tasks after it must still run. A latch
 * waits for all twenty tasks.
 */
package app.serial

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SerialExecutorTest {
    @Test
    fun runsTasksOneAtATimeInOrderEvenWhenOneThrows() {
        val pool = Executors.newFixedThreadPool(4)
        val executor = SerialExecutor(pool)
        val ran = java.util.Collections.synchronizedList(mutableListOf<Int>())
        val done = CountDownLatch(20)
        var running = 0
        var overlapped = false
        for (i in 1..20) {
            executor.execute {
                // Inside the lambda, this is the test instance, so every pool thread locks the
                // same object around the shared counter.
                synchronized(this) { if (++running > 1) overlapped = true }
                Thread.sleep(1)
                ran.add(i)
                synchronized(this) { running-- }
                done.countDown()
                if (i == 5) throw IllegalStateException("task 5 fails")
            }
        }
        done.await(5, TimeUnit.SECONDS)
        pool.shutdown()
        assertEquals((1..20).toList(), ran)
        assertEquals(false, overlapped)
    }
}
