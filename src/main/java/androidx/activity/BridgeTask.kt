/*
 * Dispatches one job from the runtime's bridge: kind 1 takes a command id and a JSON array of
 * arguments and acts on PetRuntime's settings, custom-pet list, update installer or licence, while
 * any other kind imports a model from content URIs and reports back through a callback. The
 * command branch runs entirely on whatever thread executes this Runnable. The import branch posts
 * its outcome to PetRuntime.mainHandler, so the callback never runs on the worker thread. Saves of
 * settings are debounced through the store's handler and saveTask.
 */
package androidx.activity

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import app.runtime.BridgeResultCallback
import app.runtime.ErrorReportTask
import app.runtime.PetListUpdateTask
import app.runtime.PetRuntime
import app.runtime.SettingsStore
import app.util.CompatUtils
import com.kogantiaditya.desktoppet.MainActivity
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one bridge job picked by kind: 1 or any other value. The types of first and second depend
 * on kind, and a mismatch fails at the cast.
 */
class BridgeTask(
    val first: Any?,
    val second: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                // The second value arrives as a JSON array string, so a single argument is read
                // with getString(0) or getJSONObject(0); an unknown id matches no branch and does
                // nothing.
                val id = first as String
                val arg = JSONArray(second as String)
                when (id) {
                    "settings:set" -> PetRuntime.saveAndRefresh(arg.getJSONObject(0))
                    "settings:reset" -> {
                        val store = PetRuntime.store
                        val saved = JSONObject()
                        // opt returns null for a missing key, and JSONObject.put with null drops
                        // the entry, so only state keys that exist survive the reset.
                        for (key in SettingsStore.STATE_KEYS) saved.put(key, store.settings.opt(key))
                        // Replace all settings with defaults, then re-apply the persisted keys.
                        store.settings = CompatUtils.createDefaultPetConfig()
                        // Restores the saved state keys over the defaults, so those keys keep
                        // their old values and everything else becomes default.
                        for (key in saved.keys()) store.settings.put(key, saved.get(key))
                        // Cancelling the pending save before posting it again means several resets
                        // within 300 ms lead to one save.
                        store.handler.removeCallbacks(store.saveTask); store.handler.postDelayed(store.saveTask, 300)
                        PetRuntime.updatePowerSaver(); PetRuntime.pushSettings()
                    }
                    "settings:close" -> MainActivity.instance?.finish()
                    "settings:open" -> PetRuntime.openApp(licence = false)
                    "pet:action" -> PetRuntime.handleCommand(arg.getString(0))
                    "update:install" -> {
                        val u = PetRuntime.updater
                        val ctx = u.app
                        // Does nothing unless a download has finished and its file is still on
                        // disk.
                        if (u.status == "ready" && u.apkFile.exists()) {
                            if (!ctx.packageManager.canRequestPackageInstalls()) {
                                // Without permission to install unknown apps, this opens that
                                // settings screen and starts no install; the command has to be
                                // sent again once permission is granted.
                                ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } else {
                                val installer = ctx.packageManager.packageInstaller
                                val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                                installer.openSession(sessionId).use { session ->
                                    u.apkFile.inputStream().use { input ->
                                        session.openWrite("update", 0, u.apkFile.length()).use { out -> input.copyTo(out); session.fsync(out) }
                                    }
                                    val intent = Intent("com.example.desktoppet.INSTALL_RESULT").setPackage(ctx.packageName)
                                    // Using the session id as the request code gives each session
                                    // its own PendingIntent. FLAG_MUTABLE lets the installer add
                                    // its status extras to the broadcast.
                                    val pending = PendingIntent.getBroadcast(ctx, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                                    session.commit(pending.intentSender)
                                }
                            }
                        }
                    }
                    // Remove the pet; if it was the selected species, fall back to the puppy.
                    "pets:remove" -> {
                        val id = arg.getString(0)
                        // The return leaves run entirely, so an unknown id changes nothing.
                        val pet = PetRuntime.customPets.firstOrNull { it.getString("id") == id } ?: return
                        PetRuntime.worker.execute(RuntimeTask(4, pet))
                        val extra = JSONObject()
                        // If the removed pet is the current species, the puppy is written in the
                        // same save as the shortened list.
                        if (PetRuntime.store.settings.optString("species") == "custom:$id") extra.put("species", "puppy")
                        PetRuntime.saveCustomPets(PetRuntime.customPets.filterNot { it.getString("id") == id }, extra)
                    }
                    "pets:turn" -> {
                        val id = arg.getString(0)
                        PetRuntime.saveCustomPets(PetRuntime.customPets.map { pet ->
                            if (pet.getString("id") != id) pet else JSONObject(pet.toString()).put("turn", (pet.optInt("turn") + 90) % 360)
                        }, JSONObject())
                    }
                    "pets:clear-anims" -> {
                        val id = arg.getString(0)
                        val pet = PetRuntime.customPets.firstOrNull { it.getString("id") == id } ?: return
                        val anims = pet.optJSONArray("anims") ?: return
                        // The old anims array is handed to the worker before the pet's entry is
                        // replaced with an empty array.
                        PetRuntime.worker.execute(RuntimeTask(3, anims))
                        PetRuntime.saveCustomPets(PetRuntime.customPets.map { item ->
                            if (item.getString("id") != id) item else JSONObject(item.toString()).put("anims", JSONArray())
                        }, JSONObject())
                    }
                    "pets:load-failed" -> {
                        // The chosen model failed to load: fall back to the puppy and
                        // report the error to the settings pages.
                        PetRuntime.saveAndRefresh(JSONObject().put("species", "puppy"))
                        // Every webview labelled settings gets the error text, built from the
                        // model name and the message in the first two arguments.
                        PetRuntime.webViews.filter { it.label == "settings" }.forEach {
                            PetRuntime.emit(it, "model-error", "Couldn't load \"${arg.getString(0)}\": ${arg.getString(1)}")
                        }
                    }
                    "licence:open" -> PetRuntime.openApp(licence = true)
                    // Only hide the pet while the licence has lapsed.
                    "licence:gone" -> if (PetRuntime.lapsed) PetRuntime.setHidden(true)
                    "licence:copy-pc" -> {
                        val cm = PetRuntime.application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("Phone code", PetRuntime.licence.pcCode))
                    }
                    "licence:contact" -> {
                        // Opens the payment page, WhatsApp or an e-mail, pre-filled with this
                        // phone's code.
                        val channel = arg.getString(0)
                        val lic = PetRuntime.licence
                        val code = lic.pcCode
                        val info = lic.priceInfo
                        // URLEncoder uses form encoding, which turns a space into "+". A literal
                        // plus is already "%2B" by then, so only spaces become "%20", for example
                        // "a b" gives "a%20b".
                        val enc = { s: String -> URLEncoder.encode(s, "UTF-8").replace("+", "%20") }
                        val url = if (channel == "pay") {
                            "${info.optString("payPage")}" +
                                "?device_code=${enc(code)}&app=${enc("Desktop Pet for Android")}"
                        } else {
                            val body = "Hi! I'd like to buy Desktop Pet (${info.optString("price")}).\n" +
                                "My phone code: $code\n" +
                                "Payment reference: "
                            // Any channel other than "pay" or "whatsapp" falls through to the
                            // mailto link.
                            if (channel == "whatsapp") "https://wa.me/${info.optString("whatsapp")}" +
                                "?text=${enc(body)}"
                            else "mailto:${info.optString("email")}" +
                                "?subject=${enc("Desktop Pet licence")}&body=${enc(body)}"
                        }
                        // If no installed app can open the URL, the exception is swallowed and
                        // nothing else happens.
                        try {
                            PetRuntime.application.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Exception) { /* no app can handle the link */ }
                    }
                }
            }
            else -> {
                // Only the first Uri is imported. An empty list throws inside the try and is
                // reported as an error.
                val uris = first as List<Uri>
                val done = second as BridgeResultCallback
                val main = PetRuntime.mainHandler
                try {
                    // The current time in base 36 serves as the new pet's id, for example 1295 ms
                    // gives "zz".
                    val id = System.currentTimeMillis().toString(36)
                    val (file, name) = PetRuntime.importModel(uris[0], id)
                    val pet = JSONObject()
                        .put("id", id).put("name", name).put("file", file).put("turn", 0).put("anims", JSONArray())
                    // The new pet starts with no rotation and no animations, and the list update
                    // and callback run on the main thread.
                    main.post(PetListUpdateTask(id, pet, done))
                } catch (e: Exception) { main.post(ErrorReportTask(done, e, 1)) }
            }
        }
    }
}
