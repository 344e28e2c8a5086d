/* Stand-in for the Google Play services Task (not served as a JVM library): the members that the
 * ML Kit stand-in and WebAppBridge.ocrImage use. The task is complete when it is made; a listener
 * added to it runs at once, on the caller's thread. */
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: T?, private val error: Exception?) {

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (error == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (error != null) listener.onFailure(error)
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> succeeded(result: T) = Task(result, null)
        fun <T> failed(error: Exception) = Task<T>(null, error)
    }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
