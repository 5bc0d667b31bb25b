/*
 * Holds the app-wide state that page requests act on: the Application, a main-thread Handler, a
 * single-thread worker, the settings store, the licence manager and the updater. These are
 * lateinit, so reading them before init throws. Page requests arrive through handleChannel and are
 * answered through their done callback. Settings changes go through saveAndRefresh, which merges
 * them, rechecks power saving and broadcasts the result to every WebView in webViews, a list that
 * activities add their pages to and remove them from. The lapsed flag is recomputed by
 * refreshLicenceState and is checked before the pet is shown again.
 */
package app.runtime

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.WebView
import androidx.activity.BridgeTask
import app.util.CompatUtils
import com.kogantiaditya.desktoppet.MainActivity
import com.kogantiaditya.desktoppet.PetService
import java.io.File
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Where the Android side meets: the settings, the licence, the updater and every page's WebView. */
object PetRuntime {
    lateinit var application: Application
    lateinit var mainHandler: Handler
    lateinit var worker: ExecutorService
    @JvmStatic lateinit var store: SettingsStore
    lateinit var licence: LicenseManager
    lateinit var updater: UpdateDownloader

    /** Every page's WebView with its label ("pet", "settings"). */
    @JvmField val webViews = ArrayList<EvalTarget>()
    @JvmField var lapsed = false
    @JvmField var focusStartedAt = 0L
    @JvmField var resumedAt = 0L
    @JvmField var bootTime = 0L
    private var powerSaving = false

    /** Builds everything afresh for a new [Application]; the same one again changes nothing. */
    @JvmStatic
    fun init(app: Application) {
        // The same Application returns here and keeps every field as it is. A different one
        // replaces all state, and shutdownNow stops the old worker, dropping any jobs still queued
        // on it.
        if (this::application.isInitialized && application === app) return
        if (this::worker.isInitialized) worker.shutdownNow()
        application = app
        mainHandler = Handler(Looper.getMainLooper())
        worker = Executors.newSingleThreadExecutor()
        webViews.clear()
        lapsed = false
        focusStartedAt = 0L
        resumedAt = 0L
        bootTime = System.currentTimeMillis()
        store = SettingsStore(File(app.filesDir, "settings.json"))
        try {
            store.mergeSettings(JSONObject(CompatUtils.readFileText(store.file)))
        } catch (_: Exception) { /* no saved settings yet: the defaults stand */ }
        val info = JSONObject(app.assets.open("licence.json").reader().use { it.readText() })
        // The bundled asset holds the public key as Base64 X.509 bytes, which become an EC key. A
        // missing asset or a malformed key throws out of init.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(info.getString("publicKey"))))
        // A null ANDROID_ID becomes an empty install id instead of failing.
        val installId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        licence = LicenseManager(File(app.filesDir, "licence.json"), key, info, installId)
        // The status lambda uses updater, which it can do because the constructor never calls it,
        // so it only runs after this assignment. Each change then reaches every page as an update
        // event.
        updater = UpdateDownloader(app, worker, mainHandler, { UpdateDownloader.feedUrl }, { broadcast("update", updater.statusJson()) })
        // Resetting powerSaving lets updatePowerSaver compare the new store against false.
        powerSaving = false
        updatePowerSaver()
        refreshLicenceState()
        // update:install's session answers here; unless the app is the system installer, it must open the confirm screen.
        val installResult = object : BroadcastReceiver() {
            @Suppress("DEPRECATION")
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status counts as failure, so only a pending-user-action answer opens
                // the installer's screen. Every other status is ignored here.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION)
                    context.startActivity(intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        val filter = IntentFilter("com.example.desktoppet.INSTALL_RESULT")
        // From API 33 the receiver is registered as not exported, so other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(installResult, filter, Context.RECEIVER_NOT_EXPORTED) else app.registerReceiver(installResult, filter)
    }

    /** The invoke channels; any other channel throws, which answers the page with a failure. */
    @JvmStatic
    fun handleChannel(channel: String, args: JSONArray, done: BridgeResultCallback) {
        // The pick channels return before answering: their done is passed on and called later,
        // after the user has chosen files.
        when (channel) {
            "settings:get" -> done.invoke(true, settingsJson().toString())
            "licence:status" -> done.invoke(true, licence.status.toString())
            "licence:activate" -> {
                val key = args.getString(0)
                val result = licence.getLicense(key)
                // A valid key is stored under license.key and saved, and lapsed is recomputed
                // before the page gets the new status. An invalid key answers false with the
                // message for its error.
                if (result.isValid) {
                    licence.licenseData.put("license", JSONObject().put("key", key))
                    licence.save()
                    refreshLicenceState()
                    done.invoke(true, licence.status.toString())
                } else {
                    done.invoke(false, LicenseManager.ERROR_MESSAGES[result.error] as String)
                }
            }
            "pets:import" -> pick(false) { uris -> worker.execute(BridgeTask(uris, done, 2)) }
            "pets:add-anims" -> {
                val id = args.getString(0)
                // first throws for an unknown id, so the page gets a failure before any picker
                // opens.
                val pet = customPets.first { it.getString("id") == id }
                pick(true) { uris -> UriImportHandler(id, pet, done).invoke(uris) }
            }
            "update:check" -> {
                // The check is only posted, so the status sent on the next line can predate it.
                // Later changes reach the pages through the update broadcast.
                mainHandler.post(UpdateStateTask(updater, 0))
                done.invoke(true, updater.statusJson().toString())
            }
            else -> throw IllegalArgumentException("Unknown channel: $channel")
        }
    }

    /** Lets the user pick files in MainActivity, then hands their uris on. */
    private fun pick(multiple: Boolean, then: (List<Uri>) -> Unit) {
        // With no open MainActivity this throws back through handleChannel, and the page sees a
        // failure.
        val activity = MainActivity.instance ?: throw IllegalStateException("Open the app to pick files.")
        activity.pickFiles(multiple, UriListCallback(then, multiple))
    }

    /** Answers the page's request [id] through the bridge script. */
    @JvmStatic
    fun resolve(webView: WebView, id: Int, ok: Boolean, json: String) {
        // JSONObject.quote turns json into a script string literal, so quotes or newlines in it
        // cannot break the call.
        webView.evaluateJavascript("window.__petResolve($id,$ok,${JSONObject.quote(json)})", null)
    }

    /** Sends one page an event. */
    @JvmStatic
    fun emit(target: EvalTarget, event: String, payload: Any?) {
        // Wrapping payload in a one-element array and taking [0] writes a string, number, object
        // or null as valid script. For example, "hi" becomes ["hi"][0].
        target.webView.evaluateJavascript("window.__petEmit(${JSONObject.quote(event)},${JSONArray().put(payload)}[0])", null)
    }

    /** Sends every page an event. */
    @JvmStatic
    @JvmOverloads
    fun broadcast(event: String, data: Any? = null) {
        // Iterating over a copy means a page added or removed during the loop does not disturb it.
        for (target in webViews.toList()) emit(target, event, data)
    }

    @JvmStatic
    fun saveAndRefresh(patch: JSONObject) {
        // Merging first means the power-saver check reads the new powerSaver value and the pages
        // receive the merged settings.
        store.mergeSettings(patch)
        updatePowerSaver()
        pushSettings()
    }

    @JvmStatic
    val customPets: List<JSONObject>
        @JvmName("customPets") get() {
            // A missing customPets array gives an empty list. The items are the stored objects
            // themselves, so a change is made on a copy, as pets:turn does.
            val pets = store.settings.optJSONArray("customPets") ?: return emptyList()
            return (0 until pets.length()).map { pets.getJSONObject(it) }
        }

    @JvmStatic
    fun saveCustomPets(pets: List<JSONObject>, extra: JSONObject) {
        // extra is changed in place, so a species fallback and the new list are saved together in
        // one merge.
        saveAndRefresh(extra.put("customPets", JSONArray(pets)))
    }

    @JvmStatic
    fun pushSettings() {
        broadcast("settings", settingsJson())
    }

    /**
     * A copy is used so that powerSaving is sent to the pages but never written into the stored
     * settings.
     */
    private fun settingsJson() = JSONObject(store.settings.toString()).put("powerSaving", powerSaving)

    /** Works out power saving from the "powerSaver" setting and the phone's battery saver; true when it changed. */
    @JvmStatic
    fun updatePowerSaver(): Boolean {
        // "on" and "off" force the mode. Any other value, including a missing one, follows the
        // phone's battery saver.
        val now = when (store.settings.optString("powerSaver")) {
            "on" -> true
            "off" -> false
            else -> application.getSystemService(PowerManager::class.java)!!.isPowerSaveMode
        }
        val changed = now != powerSaving
        powerSaving = now
        return changed
    }

    /** Copies a picked file into files/models as [id] with its extension: (file name, display name). */
    @JvmStatic
    fun importModel(uri: Uri, id: String): Pair<String, String> {
        val resolver = application.contentResolver
        // The display name comes from the provider, else from the uri's last path segment, else
        // from id itself.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: id
        val extension = name.substringAfterLast('.', "")
        // For "cat.glb" with id "abc" the file is "abc.glb" and the returned name is "cat". A name
        // with no dot gets no extension and is returned whole.
        val file = if (extension.isEmpty()) id else "$id.$extension"
        val models = File(application.filesDir, "models").apply { mkdirs() }
        val input = resolver.openInputStream(uri) ?: throw IllegalStateException("Couldn't read that file.")
        // An existing file with the same name is overwritten.
        input.use { File(models, file).outputStream().use { out -> it.copyTo(out) } }
        return Pair(file, name.substringBeforeLast('.'))
    }

    /** Opens MainActivity; with [licence], it shows the paywall. */
    @JvmStatic
    fun openApp(licence: Boolean) {
        // NEW_TASK is needed because application is not an Activity. onCreate reads the licence
        // extra to start the page on the paywall.
        application.startActivity(
            Intent(application, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("licence", licence)
        )
    }

    @JvmStatic
    fun handleCommand(cmd: String) {
        // Unknown commands do nothing. show is refused while the licence has lapsed.
        when (cmd) {
            "settings" -> openApp(false)
            "hide" -> setHidden(true)
            "show" -> if (!lapsed) setHidden(false)
            "quit" -> application.stopService(Intent(application, PetService::class.java))
        }
    }

    @JvmStatic
    fun setHidden(hidden: Boolean) {
        PetService.instance?.setHidden(hidden)
    }

    /** Hides the pet while the licence has lapsed, and shows it again once it no longer has. */
    @JvmStatic
    fun refreshLicenceState() {
        val was = lapsed
        lapsed = !LicenseManager.isLicensed(licence)
        // Only a change from lapsed to licensed shows the pet, so a licensed pet the user hid
        // stays hidden.
        if (lapsed) mainHandler.post(RevokedListTask(1)) else if (was) setHidden(false)
    }

    @JvmStatic
    fun verifyLicenceAsync() {
        // The check runs on the worker thread.
        worker.execute(RevokedListTask(0))
    }

    /** Sends the page the paywall while the licence has lapsed. */
    @JvmStatic
    fun maybeShowLicence(target: EvalTarget) {
        if (lapsed) emit(target, "licence", licence.status)
    }
}
