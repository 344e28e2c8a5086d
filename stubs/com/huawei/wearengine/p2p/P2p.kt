/* Stand-in for the Wear Engine SDK's P2P messaging (not served) with the watch's companion app,
 * which sends each payload it gets back to the receivers registered for its watch. */
package com.huawei.wearengine.p2p

import com.huawei.wearengine.device.Device

class Message private constructor(val data: ByteArray) {
    class Builder {
        private var payload = ByteArray(0)
        fun setPayload(payload: ByteArray) = apply { this.payload = payload }
        fun build() = Message(payload)
    }
}

interface SendCallback {
    fun onSendResult(resultCode: Int)
}

interface Receiver {
    fun onReceiveMessage(message: Message)
}

class P2pClient {
    // The one companion app answers, whatever package or fingerprint is named.
    fun setPeerPkgName(name: String) {}
    fun setPeerFingerPrint(fingerPrint: String) {}

    fun send(device: Device, message: Message, callback: SendCallback) {
        callback.onSendResult(SUCCESS)
        // The companion app's acknowledgement: the same payload back.
        receivers[device].orEmpty().toList().forEach { it.onReceiveMessage(message) }
    }

    fun registerReceiver(device: Device, receiver: Receiver) {
        receivers.getOrPut(device) { mutableListOf() }.add(receiver)
    }

    companion object {
        const val SUCCESS = 0
        private val receivers = mutableMapOf<Device, MutableList<Receiver>>()
    }
}
