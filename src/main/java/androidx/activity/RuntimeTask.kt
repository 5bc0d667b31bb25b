package androidx.activity

import app.runtime.PetRuntime
import app.runtime.SettingsStore
import app.util.CompatUtils
import com.kogantiaditya.desktoppet.PetService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs one job picked by kind: 2 hands the pet page's hit regions (JSON) to PetService, 3 deletes
 * the files of an anims array, 4 deletes a pet's model and anim files, 5 writes the settings to
 * their file.
 */
class RuntimeTask(
    val kind: Int,
    val payload: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> PetService.instance?.setHitRegions(payload as String)
            3 -> deleteAnims(payload as JSONArray)
            4 -> {
                val pet = payload as JSONObject
                File(models(), pet.getString("file")).delete()
                pet.optJSONArray("anims")?.let { deleteAnims(it) }
            }
            5 -> {
                val store = payload as SettingsStore
                CompatUtils.writeFileText(store.file, store.settings.toString())
            }
        }
    }

    private fun deleteAnims(anims: JSONArray) {
        for (i in 0 until anims.length()) File(models(), anims.getJSONObject(i).getString("file")).delete()
    }

    private fun models() = File(PetRuntime.application.filesDir, "models")
}
