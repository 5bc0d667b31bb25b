/*
 * Keeps the stored licence revocation list in step with a remote JSON list, using one Runnable
 * whose mode picks the job. Mode 0 downloads and compares the list, saves any change into the
 * licence data, then posts a mode 2 task to the main handler, which refreshes licence state; mode
 * 1 hides the runtime.
 */
package app.runtime

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class RevokedListTask(private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val m = PetRuntime
                if (!m.licence.enabled) return
                try {
                    val conn = URL("https://revocation.example/v1/desktop-pet/revoked.json").openConnection() as HttpURLConnection
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.useCaches = false
                    // Any non-200 reply, like any exception below, leaves the saved list
                    // untouched.
                    if (conn.responseCode != 200) return
                    val raw = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                    val arr = JSONObject(raw).optJSONArray("revoked") ?: return
                    // At most 10000 entries are read; a 12000-entry array keeps only its first
                    // 10000.
                    val count = Math.min(arr.length(), 10000)
                    val result = ArrayList<String>(count)
                    for (i in 0 until count) result.add(arr.getString(i))
                    // Saving and refreshing happen only when the list changed, so an identical
                    // download causes no write.
                    if (result != m.licence.getRevokedIds()) {
                        m.licence.licenseData.put("revoked", JSONArray(result))
                        m.licence.save()
                        m.mainHandler.post(RevokedListTask(2))
                    }
                } catch (ignored: Exception) {
                    // network or parse failure: keep the current list
                }
            }
            1 -> PetRuntime.setHidden(true)
            else -> PetRuntime.refreshLicenceState()
        }
    }
}
