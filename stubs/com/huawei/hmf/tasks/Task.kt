/* Stand-in for the Huawei HMF Task of the Wear Engine SDK (not served): complete when it is made;
 * a success listener added to it runs at once, on the caller's thread. */
package com.huawei.hmf.tasks

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
