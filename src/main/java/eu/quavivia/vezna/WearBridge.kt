/*
 * Bridges the app to a paired watch through a Wear Engine SDK reached only by reflection, and
 * keeps its settings, pairing and ack queue in one private SharedPreferences file. connect asks
 * for the device-manager permission and then stores the name of the first connected bonded device.
 * status folds these stored flags into one JSON card state. push sends an alarm payload as a P2P
 * message, while listen registers a receiver on every bonded device and passes incoming acks to
 * receive. Acks wait in a JSON queue until ackQueue removes the imported ones and adds their ids
 * to a seen list that stops them being queued again, and every SDK callback here is a dynamic
 * Proxy whose failures are swallowed.
 */
package eu.quavivia.vezna

import android.content.Context
import java.lang.reflect.Proxy
import org.json.JSONArray
import org.json.JSONObject

/** Huawei side of the dual-target buzz: push the scheduled alarm to a
 *  paired Huawei watch over the Wear Engine SDK (P2P message to the watch
 *  companion app) and recover alarms the watch acknowledged.
 *
 *  All SDK access is reflective, so the app builds with no Huawei
 *  dependencies and the bridge simply stays inert unless the SDK and the
 *  Huawei Health app are actually present. Permission is requested only
 *  through the user-initiated [connect]; after that, calls are silent. */
object WearBridge {
    /**
     * Preference file shared by every reader and writer in this object; the keys kept in it are
     * enabled, granted, device, lastSync, queue and seen.
     */
    private const val PREFS = "vezna_wear"
    /**
     * Package name set as the P2P peer, both when sending and when registering the receiver.
     */
    const val WATCH_PKG = "eu.quavivia.vezna.watch"
    const val APP_ID = "eu.quavivia.vezna"
    private const val WATCH_FINGERPRINT = ""
    /**
     * Cached result of isAvailable: null means not yet checked, and once set the value is returned
     * for the rest of the process.
     */
    private var available: Boolean? = null

    /**
     * Returns true only when the HiWear class loads and the com.huawei.health package is
     * installed; a missing class throws, and the catch turns that into false.
     */
    fun isAvailable(ctx: Context): Boolean {
        available?.let { return it }
        val ok = try {
            Class.forName("com.huawei.wearengine.HiWear")
            healthInstalled(ctx)
        } catch (e: Throwable) {
            false
        }
        available = ok
        return ok
    }

    private fun healthInstalled(ctx: Context): Boolean {
        // getPackageInfo throws when the package is absent, so reaching the next line means it is
        // installed.
        return try {
            // The Huawei Health app is the Wear Engine tunnel — no Health,
            // the SDK has no transport.
            ctx.packageManager.getPackageInfo("com.huawei.health", 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Panel data: what is wrong or right, as one card state string. */
    fun status(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val o = JSONObject()
        o.put("enabled", p.getBoolean("enabled", false))
        o.put("healthApp", healthInstalled(ctx))
        o.put("sdk", try {
            Class.forName("com.huawei.wearengine.HiWear")
            true
        } catch (e: Throwable) {
            false
        })
        o.put("lastSync", p.getLong("lastSync", 0))
        o.put("device", p.getString("device", "") ?: "")
        // Number of acks still waiting for import, read from the stored queue.
        o.put("queued", queue(ctx).length())
        // The checks run in order and the first one that fails names the state. For example, with
        // the SDK and health package present but enabled false, the state is disabled even if a
        // device name is stored. The sdk flag is checked fresh here, not through the cached
        // available value.
        o.put("state", when {
            !o.getBoolean("sdk") -> "unavailable"
            !o.getBoolean("healthApp") -> "no_health"
            !o.getBoolean("enabled") -> "disabled"
            p.getString("device", "").isNullOrEmpty() -> "not_paired"
            !p.getBoolean("granted", false) -> "needs_permission"
            else -> "connected"
        })
        return o.toString()
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", on).apply()
        // Turning the bridge off drops queued acks but leaves the seen list as it is.
        if (!on) clearQueue(ctx)
    }

    /** One-time user-initiated authorization + device discovery. The
     *  callback returns the fresh status JSON. */
    fun connect(ctx: Context, cb: (String) -> Unit) {
        // Without the SDK or the health package the callback still fires once, with a status whose
        // state says why.
        if (!isAvailable(ctx)) {
            cb(status(ctx)); return
        }
        try {
            val hw = Class.forName("com.huawei.wearengine.HiWear")
            val auth = hw.getMethod("getAuthClient", Context::class.java)
                .invoke(null, ctx)
            val permCls = Class.forName("com.huawei.wearengine.auth.Permission")
            val perm = permCls.getField("DEVICE_MANAGER").get(null)
            val cbCls = Class.forName("com.huawei.wearengine.auth.AuthCallback")
            // Proxy for the SDK's AuthCallback. onOk stores granted and runs device discovery,
            // reporting status only after discovery finishes. onCancel reports status at once, and
            // any other method is ignored.
            val authCb = Proxy.newProxyInstance(
                cbCls.classLoader, arrayOf(cbCls)
            ) { _, m, _ ->
                when (m.name) {
                    "onOk" -> {
                        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putBoolean("granted", true).apply()
                        findDevice(ctx) { cb(status(ctx)) }
                    }
                    "onCancel" -> cb(status(ctx))
                }
                // The proxy returns null for every call, which fits callback methods with no
                // return value.
                null
            }
            // requestPermission takes an array typed as Permission, so a typed array is built
            // reflectively instead of passing an Array<Any>.
            val permArr = java.lang.reflect.Array.newInstance(permCls, 1)
            java.lang.reflect.Array.set(permArr, 0, perm)
            auth.javaClass.getMethod(
                "requestPermission", cbCls, permArr.javaClass
            ).invoke(auth, authCb, permArr)
        } catch (e: Throwable) {
            // Any reflection failure, such as a missing class or method, is reported as state
            // error with the exception message.
            cb(errorStatus(ctx, e))
        }
    }

    /**
     * Asks for bonded devices and stores the name of the first one whose isConnected returns true,
     * or an empty name when none is connected. done runs inside the success listener, or directly
     * when setting up the request throws.
     */
    private fun findDevice(ctx: Context, done: () -> Unit) {
        try {
            val hw = Class.forName("com.huawei.wearengine.HiWear")
            val dev = hw.getMethod("getDeviceClient", Context::class.java)
                .invoke(null, ctx)
            val task = dev.javaClass.getMethod("getBondedDevices").invoke(dev)
            val onSuccess = Class.forName("com.huawei.hmf.tasks.OnSuccessListener")
            val listener = Proxy.newProxyInstance(
                onSuccess.classLoader, arrayOf(onSuccess)
            ) { _, _, args ->
                try {
                    // Errors while reading devices are swallowed so that done still runs and
                    // connect's callback is not lost.
                    val list = args[0] as List<*>
                    val d = list.firstOrNull { x ->
                        x != null && (x.javaClass.getMethod("isConnected")
                            .invoke(x) as Boolean)
                    }
                    // An empty stored name makes status report not_paired.
                    val name = d?.javaClass?.getMethod("getName")?.invoke(d) as? String
                        ?: ""
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString("device", name).apply()
                } catch (e: Throwable) { }
                done()
                null
            }
            task.javaClass.getMethod("addOnSuccessListener", onSuccess)
                .invoke(task, listener)
        } catch (e: Throwable) {
            done()
        }
    }

    /**
     * Rebuilds the normal status JSON with state overridden to error and the message, or a
     * question mark, added; if the rebuild fails, the plain status is returned.
     */
    private fun errorStatus(ctx: Context, e: Throwable): String {
        return try {
            JSONObject(status(ctx)).put("state", "error")
                .put("error", e.message ?: "?").toString()
        } catch (x: Exception) {
            status(ctx)
        }
    }

    /** Send one alarm JSON to the watch. False = couldn't start the send. */
    fun push(ctx: Context, payloadJson: String): Boolean {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Sending needs the enabled flag and availability; granted and device are not checked
        // here.
        if (!p.getBoolean("enabled", false) || !isAvailable(ctx)) return false
        return try {
            val hw = Class.forName("com.huawei.wearengine.HiWear")
            val p2pClient = hw.getMethod("getP2pClient", Context::class.java)
                .invoke(null, ctx)
            p2pClient.javaClass.getMethod("setPeerPkgName", String::class.java)
                .invoke(p2pClient, WATCH_PKG)
            if (WATCH_FINGERPRINT.isNotEmpty()) {
                p2pClient.javaClass.getMethod("setPeerFingerPrint", String::class.java)
                    .invoke(p2pClient, WATCH_FINGERPRINT)
            }
            // Message.Builder is a nested class, hence the dollar sign in the binary name; the
            // payload becomes the UTF-8 bytes of the JSON.
            val msgBuilder = Class.forName(
                "com.huawei.wearengine.p2p.Message\$Builder"
            ).getDeclaredConstructor().newInstance()
            msgBuilder.javaClass.getMethod("setPayload", ByteArray::class.java)
                .invoke(msgBuilder, payloadJson.toByteArray(Charsets.UTF_8))
            val message = msgBuilder.javaClass.getMethod("build")
                .invoke(msgBuilder)
            val devCls = Class.forName("com.huawei.wearengine.device.Device")
            val sendCbCls = Class.forName("com.huawei.wearengine.p2p.SendCallback")
            // Resolve the connected bonded device, then send.
            val dev = hw.getMethod("getDeviceClient", Context::class.java)
                .invoke(null, ctx)
            // The actual send runs later in the bonded-devices success listener, so the true
            // returned below only means the request was started.
            val task = dev.javaClass.getMethod("getBondedDevices").invoke(dev)
            val onSuccess = Class.forName("com.huawei.hmf.tasks.OnSuccessListener")
            val listener = Proxy.newProxyInstance(
                onSuccess.classLoader, arrayOf(onSuccess)
            ) { _, _, args ->
                try {
                    val list = args[0] as List<*>
                    val d = list.firstOrNull { x ->
                        x != null && (x.javaClass.getMethod("isConnected")
                            .invoke(x) as Boolean)
                    }
                    // With no connected device nothing is sent and lastSync stays unchanged.
                    if (d != null) {
                        // The send callback proxy ignores every result, so the delivery outcome is
                        // not recorded.
                        val cb = Proxy.newProxyInstance(
                            sendCbCls.classLoader, arrayOf(sendCbCls)
                        ) { _, _, _ -> null }
                        p2pClient.javaClass.getMethod(
                            "send", devCls,
                            Class.forName("com.huawei.wearengine.p2p.Message"),
                            sendCbCls
                        ).invoke(p2pClient, d, message, cb)
                        // lastSync is written right after send is invoked, not when the watch
                        // confirms.
                        p.edit().putLong("lastSync", System.currentTimeMillis()).apply()
                    }
                } catch (e: Throwable) { }
                null
            }
            task.javaClass.getMethod("addOnSuccessListener", onSuccess)
                .invoke(task, listener)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /** A watch ack arrived — queue it for the app to import into real
     *  history (deduped by id). */
    fun receive(ctx: Context, json: String) {
        try {
            val o = JSONObject(json)
            // Acks without an id are dropped, since the id is the dedup key for both the queue and
            // the seen list.
            val id = o.optString("id", "")
            if (id.isEmpty()) return
            val q = queue(ctx)
            for (i in 0 until q.length()) {
                if (q.getJSONObject(i).optString("id") == id) return
            }
            val seen = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("seen", "") ?: ""
            // Ids in seen are wrapped in pipes, so "|a1|" matches only the whole id a1 and never
            // the stored entry "|a12|".
            if (seen.contains("|$id|")) return
            // Each queued ack is tagged with its source before it is stored.
            o.put("source", "huawei_watch")
            q.put(o)
            saveQueue(ctx, q)
        } catch (e: Exception) { }
    }

    /** Returns the acks queued for the app to import. */
    fun takeQueue(ctx: Context): String {
        // Reading the queue does not clear it. Entries stay until ackQueue acknowledges them, so a
        // repeated read returns the same acks.
        return queue(ctx).toString()
    }

    /** Acknowledge what the app imported into real history. */
    fun ackQueue(ctx: Context, ids: String) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // ids is a pipe-delimited string such as "|a1||b2|", appended as given; takeLast(4000)
        // keeps the newest 4000 characters so the stored string stays bounded.
        val seen = (p.getString("seen", "") ?: "") + ids
        p.edit().putString("seen", seen.takeLast(4000)).apply()
        // Only the acks passed in leave the queue; one that arrived after the read stays for the
        // next import.
        val q = queue(ctx)
        val rest = JSONArray()
        for (i in 0 until q.length()) {
            // An entry leaves the queue only if its id, wrapped in pipes, appears in ids; for
            // example, ids "|a1|" removes a1 and keeps a12.
            if (!ids.contains("|" + q.getJSONObject(i).optString("id") + "|")) rest.put(q.getJSONObject(i))
        }
        saveQueue(ctx, rest)
    }

    /**
     * A missing key yields [] and corrupt JSON yields an empty array, so callers always get an
     * array.
     */
    private fun queue(ctx: Context): JSONArray =
        try {
            JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("queue", "[]"))
        } catch (e: Exception) { JSONArray() }

    /**
     * apply writes to disk asynchronously, but later reads through the same SharedPreferences
     * already see the new value.
     */
    private fun saveQueue(ctx: Context, q: JSONArray) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("queue", q.toString()).apply()
    }

    /**
     * Removing the key makes queue fall back to its [] default.
     */
    private fun clearQueue(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("queue").apply()
    }

    /** Process start: register to receive watch ack messages.
     *
     *  The receiver registers against a specific source device, so it is
     *  registered for each bonded device found, never assuming one exists. */
    fun listen(ctx: Context) {
        // Registration is skipped entirely when the SDK or the health package is missing.
        if (!isAvailable(ctx)) return
        try {
            val hw = Class.forName("com.huawei.wearengine.HiWear")
            val p2pClient = hw.getMethod("getP2pClient", Context::class.java)
                .invoke(null, ctx)
            p2pClient.javaClass.getMethod("setPeerPkgName", String::class.java)
                .invoke(p2pClient, WATCH_PKG)
            val recvCls = Class.forName("com.huawei.wearengine.p2p.Receiver")
            // Receiver proxy decodes the message bytes as UTF-8 and hands them to receive; other
            // receiver methods and any decode errors are ignored.
            val receiver = Proxy.newProxyInstance(
                recvCls.classLoader, arrayOf(recvCls)
            ) { _, m, args ->
                if (m.name == "onReceiveMessage" && args != null && args.isNotEmpty()) {
                    try {
                        val msg = args[0]
                        val data = msg.javaClass.getMethod("getData").invoke(msg) as ByteArray
                        receive(ctx, String(data, Charsets.UTF_8))
                    } catch (e: Throwable) { }
                }
                null
            }
            val devCls = Class.forName("com.huawei.wearengine.device.Device")
            val dev = hw.getMethod("getDeviceClient", Context::class.java)
                .invoke(null, ctx)
            val task = dev.javaClass.getMethod("getBondedDevices").invoke(dev)
            val onSuccess = Class.forName("com.huawei.hmf.tasks.OnSuccessListener")
            val listener = Proxy.newProxyInstance(
                onSuccess.classLoader, arrayOf(onSuccess)
            ) { _, _, args ->
                try {
                    val list = args[0] as List<*>
                    // The same receiver is registered once per non-null bonded device, connected
                    // or not; an exception stops the loop for the remaining devices.
                    for (d in list.filterNotNull()) {
                        p2pClient.javaClass.getMethod(
                            "registerReceiver", devCls, recvCls
                        ).invoke(p2pClient, d, receiver)
                    }
                } catch (e: Throwable) { }
                null
            }
            task.javaClass.getMethod("addOnSuccessListener", onSuccess)
                .invoke(task, listener)
        } catch (e: Throwable) { }
    }
}
