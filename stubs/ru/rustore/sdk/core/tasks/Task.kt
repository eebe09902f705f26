// Stand-in for the RuStore SDK's Task (ru.rustore.sdk.core.tasks, absent from this repo): a result
// that completes once (value, error, or cancel) and then runs its listeners, on the given executor
// or else on the completing thread (at once when added after completion).
package ru.rustore.sdk.core.tasks

import java.util.concurrent.Executor

fun interface OnCompletionListener {
    /** [cause] is null on success. */
    fun onComplete(cause: Throwable?)
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}

class TaskCancellationException : Exception("Task was cancelled")

class Task<T> private constructor() {
    private val lock = Any()
    private var completed = false
    private var result: T? = null
    private var error: Throwable? = null
    private val pending = mutableListOf<Runnable>()

    fun addOnCompletionListener(executor: Executor, listener: OnCompletionListener): Task<T> {
        val run = Runnable { executor.execute { listener.onComplete(error) } }
        synchronized(lock) {
            if (!completed) {
                pending += run
                return this
            }
        }
        run.run()
        return this
    }

    fun addOnCompletionListener(listener: OnCompletionListener): Task<T> =
        addOnCompletionListener(Executor { it.run() }, listener)

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> =
        addOnCompletionListener { if (it == null) listener.onSuccess(result as T) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        addOnCompletionListener { if (it != null) listener.onFailure(it) }

    /** Fails the task with [TaskCancellationException] unless it has already completed. */
    fun cancel() {
        complete(null, TaskCancellationException())
    }

    private fun complete(value: T?, cause: Throwable?) {
        val listeners = synchronized(lock) {
            if (completed) return
            completed = true
            result = value
            error = cause
            pending.toList().also { pending.clear() }
        }
        listeners.forEach { it.run() }
    }

    /** Given to [create]'s block to complete the task. */
    class ResultProvider<T> internal constructor(private val task: Task<T>) {
        fun setTaskSuccessResult(result: T) = task.complete(result, null)

        fun setTaskErrorResult(error: Throwable) = task.complete(null, error)
    }

    companion object {
        fun <T> create(block: ResultProvider<T>.() -> Unit): Task<T> =
            Task<T>().also { ResultProvider(it).block() }
    }
}
