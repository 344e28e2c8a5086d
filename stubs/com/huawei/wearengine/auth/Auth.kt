/* Stand-in for the Wear Engine SDK's authorisation (not served): the user grants what is asked. */
package com.huawei.wearengine.auth

enum class Permission { DEVICE_MANAGER }

interface AuthCallback {
    fun onOk(permissions: Array<out Permission>)
    fun onCancel()
}

class AuthClient {
    fun requestPermission(callback: AuthCallback, vararg permissions: Permission) = callback.onOk(permissions)
}
