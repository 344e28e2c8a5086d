/* Stand-in for the Huawei Wear Engine SDK (not served) and a paired watch (a device): the classes
 * and members that WearBridge reaches by reflection. One watch is bonded and connected; its
 * companion app answers each message it is sent by sending that payload back, as its
 * acknowledgement, to the receivers registered for the watch. */
package com.huawei.wearengine

import android.content.Context
import com.huawei.wearengine.auth.AuthClient
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.device.DeviceClient
import com.huawei.wearengine.p2p.P2pClient

object HiWear {
    /** The one bonded watch. */
    val watch = Device("Watch", true)

    @JvmStatic fun getAuthClient(ctx: Context) = AuthClient()

    @JvmStatic fun getDeviceClient(ctx: Context) = DeviceClient()

    @JvmStatic fun getP2pClient(ctx: Context) = P2pClient()
}
