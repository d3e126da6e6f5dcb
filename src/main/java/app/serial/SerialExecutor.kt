/*
 * Wraps each task, queues it in a deque under one lock, and passes the tasks to the underlying
 * executor one after another.
 */
package app.serial

import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs submitted tasks one at a time, in submission order, on the given executor.
 */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null
    private val lock = Object()

    override fun execute(command: Runnable) {
        synchronized(lock) {
            // finally starts the next task even if command throws.
            tasks.offer(Runnable {
                try {
                    command.run()
                } finally {
                    scheduleNext()
                }
            })
            // active is null only once the queue has run empty, so this restarts the chain without
            // two tasks overlapping.
            if (active == null) {
                scheduleNext()
            }
        }
    }

    fun scheduleNext() {
        synchronized(lock) {
            active = tasks.poll()
            active?.let { executor.execute(it) }
        }
    }
}
