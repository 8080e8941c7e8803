/*
 * Collects reply bytes for one request and decodes them into text and JSON on demand. rxLength is
 * -1 until the announced length arrives. Replacing byteArray clears the cached string, so response
 * is decoded again after each append.
 */
package cloud.elrarex.blelib.rpc

import java.nio.ByteOrder
import org.json.JSONObject

class RpcResponse {
    var rxLength: Int = -1
    var rxReceived = 0
    var byteArray: ByteArray = byteArrayOf()
        set(value) {
            field = value
            responseString = null
        }
    private var responseString: String? = null

    val  response: String
        get() {
            if (responseString == null) {
                responseString = RpcConstants.stringValue(this.byteArray, ByteOrder.BIG_ENDIAN)
            }
            return responseString ?: ""
        }
    /**
     * Returns null when the decoded text is not valid JSON, including when it is empty.
     */
    fun  getResponseJson(): JSONObject? {
        val response = this.response
        return try {
            JSONObject(response)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    override fun toString(): String {
        return "RpcResponse(rxLength=$rxLength, rxReceived=$rxReceived, byteArray=${byteArray.contentToString()}, responseString=$responseString)"
    }
}
