/* Stand-in for the Wear Engine SDK's devices (not served): the bonded list holds the one watch. */
package com.huawei.wearengine.device

import com.huawei.hmf.tasks.Task
import com.huawei.wearengine.HiWear

class Device(val name: String, val isConnected: Boolean)

class DeviceClient {
    fun getBondedDevices(): Task<List<Device>> = Task(listOf(HiWear.watch))
}
