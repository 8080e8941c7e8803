package cloud.elrarex.blelib

import android.content.Context
import org.json.JSONObject

/**
 * Data the whole library shares. deviceConfigJson holds the "modelIdentifiers" and "devices"
 * tables that BleDevice reads; load() takes them from the app's asset json/device_config.json.
 */
object Ble {
    var deviceConfigJson: JSONObject? = null

    fun load(context: Context) {
        deviceConfigJson = JSONObject(context.assets.open("json/device_config.json").bufferedReader().use { it.readText() })
    }
}
