/*
 * Turns a suspending block that returns a Result into a Task by running the block in a coroutine
 * launched on the receiver scope and passing its value or error to the task. A completion listener
 * cancels that scope when the task ends with a cancellation error.
 */
package com.vk.push.core.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.rustore.sdk.core.tasks.OnCompletionListener
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.core.tasks.TaskCancellationException

@OptIn(ExperimentalStdlibApi::class)
fun <T> CoroutineScope.wrapInTask(taskResult: suspend () -> Result<T>): Task<T> {
    val task = Task.create<T> {
        launch {
            // A Result is either a success or a failure, so exactly one of the two setters below
            // runs.
            taskResult().also { result ->
                if (result.isSuccess) {
                    setTaskSuccessResult(result.getOrThrow())
                }
                result.exceptionOrNull()?.let {
                    setTaskErrorResult(it)
                }
            }
        }
    }

    // This is null when the scope's context has no dispatcher, and the listener is then added
    // without an executor.
    val executor = coroutineContext[CoroutineDispatcher.Key]?.asExecutor()

    // Cancelling the task cancels the scope that runs it
    val listener = OnCompletionListener { error ->
        if (error is TaskCancellationException) {
            cancel()
        }
    }
    executor?.let {
        task.addOnCompletionListener(it, listener)
    } ?: task.addOnCompletionListener(listener)

    return task
}
