/* Stand-in for Play services' tasks: each is already complete when it is handed back. */
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    fun <X : Throwable> getResult(type: Class<X>): T {
        exception?.let { throw if (type.isInstance(it)) it else RuntimeException(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * This runs the listener at once on the caller's thread, whereas Play services posts it to the
     * main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }

    companion object {
        fun <T> success(value: T?) = Task(value, null)
        fun <T> failure(exception: Exception) = Task<T>(null, exception)
    }
}
