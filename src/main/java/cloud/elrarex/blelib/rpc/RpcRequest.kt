/*
 * Holds one JSON-RPC call and moves it over characteristic UUIDs through an RpcInterface. The JSON
 * text is parsed when the object is built, and the compact serialized bytes are cached on first
 * use. Sending writes the four-byte length to the TX control UUID, then streams chunks to the data
 * UUID, with sentLength counting progress. Replies come in through handleRead into an RpcResponse
 * until isFinishedRead holds. The companion keeps state shared by every request: the id counter,
 * the nonce count and the last auth challenge. It also builds frames, classifies error replies and
 * builds digest auth objects.
 */
package cloud.elrarex.blelib.rpc

import android.text.TextUtils
import cloud.elrarex.blelib.UtilsBle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.io.Buffer
import org.json.JSONObject

class RpcRequest(aJsonString: String, aCompletion: (RpcRequest) -> (Unit)) {

    var jsonString = aJsonString
    var completion = aCompletion
    var jsonRpc: JSONObject? = null
    var response = RpcResponse()
    var sentLength = 0
    var isTimeout = false
    var retryCount = 0
    var retryRx = 5

    private var cachedByteArray: ByteArray? = null

    /**
     * If the JSON is malformed, jsonRpc stays null, so byteArray is empty and length is 0.
     */
    init {
        try {
            this.jsonRpc = JSONObject(aJsonString)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    val length: Int
        get() {
            val byteArray = this.byteArray
            return byteArray.size
        }

    /**
     * Serializes jsonRpc, not jsonString, and caches the result. Later edits to jsonRpc stay
     * invisible until clearByteArray runs, so the bytes sent and the length announced always
     * agree.
     */
    val byteArray: ByteArray
        get() {
            val jsonRpc = this.jsonRpc ?: return byteArrayOf()
            val cached = cachedByteArray
            if (cached != null) return cached
            val bytes = jsonRpc.toString().toByteArray()
            cachedByteArray = bytes
            return bytes
        }

    /**
     * Encodes the payload size as four big-endian bytes. For example, 300 bytes gives 00 00 01 2C.
     */
    fun getLengthAsByteArray(): ByteArray {
        var lengthInt = length
        var buffer = Buffer()
        buffer.writeInt(lengthInt)
        return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(lengthInt).array()
    }

    /**
     * Only the cache is dropped, and sentLength is kept. isFinishedWrite reads false until
     * byteArray is read again.
     */
    fun clearByteArray() {
        this.cachedByteArray = null
    }

    /**
     * The control UUID sets the expected reply length. Data chunks are appended in arrival order,
     * and each append goes through RpcResponse's setter, which clears its decoded string.
     */
    fun handleRead(uuid: String, data: ByteArray) {
        when(uuid) {
            RpcConstants.RPC_CHAR_RX_CTL_UUID -> {
                val length = RpcConstants.intValue(data, ByteOrder.BIG_ENDIAN)
                response.rxLength = length
            }

            RpcConstants.RPC_CHAR_DATA_UUID -> {
                val newData = data
                response.byteArray += newData
                response.rxReceived += newData.size
            }
        }
    }

    /**
     * The TX control UUID announces the length; the data UUID sends the next slice of at most size
     * bytes. For example, a 50-byte payload with size 20 goes out as 20, 20 and 10 bytes, leaving
     * sentLength at 50.
     */
    fun handleWrite(rpcInterface: RpcInterface?, uuid: String, size: Int) {
        if (rpcInterface == null) return
        when(uuid) {
            RpcConstants.RPC_CHAR_TX_CTL_UUID -> {
                rpcInterface.write(RpcConstants.RPC_CHAR_TX_CTL_UUID, this.getLengthAsByteArray())
            }

            RpcConstants.RPC_CHAR_DATA_UUID ->  {
                var byteSend = this.byteArray
                var length = byteSend.size - sentLength
                // This caps the chunk so it never exceeds the size the caller allows per write.
                if (length > size) length = size
                var end = sentLength + length
                try {
                    byteSend = byteSend.copyOfRange(sentLength, end)
                    // sentLength advances before the write, so a chunk counts as sent even if the
                    // write call throws.
                    sentLength += length
                    rpcInterface.write(RpcConstants.RPC_CHAR_DATA_UUID, byteSend)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * This is false while rxLength is still -1, meaning no length has been received yet. Receiving
     * more bytes than announced also counts as finished.
     */
    val isFinishedRead: Boolean get() {
        return response.rxLength > -1 &&
                response.rxReceived > -1 &&
                (response.rxLength == response.rxReceived ||
                response.rxLength < response.rxReceived)
    }

    val isFinishedWrite: Boolean get() {
        // Without a cached payload, the write is never finished, even for an empty request.
        val cached = this.cachedByteArray ?: return false
        return cached.size <= sentLength
    }

    override fun toString(): String {
        return "RpcRequest(jsonString='$jsonString', completion=$completion, jsonRpc=$jsonRpc, byteArray=${cachedByteArray.contentToString()}, response=$response, isTimeout=$isTimeout, sentLength=$sentLength)"
    }

    companion object {
        const val TAG: String = "RpcRequest"
        const val TAG_CLASS: String = "RpcRequest.kt"
        const val NONCE_COUNT_MAX: Int = 30000


        // A message id counter, incremented during the session.
        var messageIdCounter = 1
        var nonceCount = 1

        var digestPassword: String? = null
        var authHeader: JSONObject? = null
        var deviceAuthChallenge: JSONObject? = null

        var deviceAddress: String? = null
        /**
         * Every call uses the next id, even if a put later throws. params and auth are left out
         * when they are null.
         */
        fun createRequestFrame(method: String, params: JSONObject?, auth: JSONObject?): JSONObject {
            val frame = JSONObject()
            val id = messageIdCounter
            messageIdCounter += 1

            try {
                frame.put("id", id)
                frame.put("src", "shelly-app")
                frame.put("method", method)

                if (params != null) {
                    frame.put("params", params)
                }
                if (auth != null) {
                    frame.put("auth", auth)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return frame
        }

        /**
         * Returns everything after the first '=' of the first &-separated part that contains
         * "frame" anywhere. For example, "a=1&frame=xyz" gives "xyz". A part with no '=' is
         * returned whole, and an empty string is returned when nothing matches.
         */
        fun getRequestFrame(url: String): String {
            for (params in url.split("&")) {
                if (!params.contains("frame")) continue
                return params.substring(
                    startIndex = params.indexOf("=") + 1,
                    endIndex = params.length
                )
            }
            return ""
        }

        /**
         * The unauthorised code is checked at the top level first, then inside an "error" object.
         * On a match, its "message" object is stored as deviceAuthChallenge, or an empty object if
         * there is none. Malformed text is not caught here, so the JSONObject constructor's
         * exception propagates.
         */
        fun isAuthChallenge(str: String): Boolean {
            val jsonObject: JSONObject = JSONObject(str)
            if (jsonObject.has("code") && jsonObject.optInt("code") == RpcConstants.RPC_UNAUTHORISED) {
                val authMessage = jsonObject.optJSONObject("message")
                if (authMessage != null) {
                    deviceAuthChallenge = authMessage
                } else {
                    deviceAuthChallenge = JSONObject()
                }
                return true
            }
            if (jsonObject.has("error")) {
                val errorObject = jsonObject.optJSONObject("error")
                if (errorObject != null && errorObject.optInt("code") == RpcConstants.RPC_UNAUTHORISED) {
                    val authMessage = errorObject.optJSONObject("message")
                    if (authMessage != null) {
                        deviceAuthChallenge = authMessage
                    } else {
                        deviceAuthChallenge = JSONObject()
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Checks the same two places for the unavailable code and returns true with "retry-after",
         * which is 0 when absent. Every other case, including parse failures, returns false with
         * -1.
         */
        fun isUnavailable(str: String): Pair<Boolean, Int> {
            var errorObject = JSONObject()
            try {
                val jsonObject = JSONObject(str)
                if (jsonObject.has("code") && jsonObject.optInt("code") == RpcConstants.RPC_UNAVAILABLE) {
                    jsonObject.optString("message")
                    val i = jsonObject.optInt("retry-after")
                    return Pair(true, i)
                }
                if (jsonObject.has("error")) {
                    errorObject = jsonObject.optJSONObject("error") ?: JSONObject()
                    if (errorObject.optInt("code") == RpcConstants.RPC_UNAVAILABLE) {
                        errorObject.optString("message")
                        val i = errorObject.optInt("retry-after")
                        return Pair(true, i)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return Pair(false, -1)
        }

        /**
         * A null or empty password, or a null challenge, gives an empty object.
         */
        fun getAuthDigestObject(authChallenge: JSONObject?, password: String?): JSONObject {
            if (password == null || password.length == 0) {
                return JSONObject()
            }
            var auth = JSONObject()
            if (authChallenge == null) {
                return auth
            }

            try {
                val nonce = authChallenge.optString("nonce")
                val nc = authChallenge.optString("nc")
                val realm = authChallenge.optString("realm")
                // The client nonce is the current Unix time in seconds.
                val cNonce = (System.currentTimeMillis() / 1000).toString()
                val algorithm = authChallenge.optString("algorithm", "SHA-256")


                val ha1 = "admin:$realm:$password"
                val qop = authChallenge.optString("qop", "auth")

                val ha2 = "dummy_method:dummy_uri"
                // Builds the digest input as hash(ha1):nonce:nc:cnonce:qop:hash(ha2). Each hash
                // uses UtilsBle.sha with the challenge's algorithm, which defaults to SHA-256. The
                // nc value is copied unchanged from the challenge.
                val preResponse = UtilsBle.sha(ha1, algorithm) + ":" + nonce + ":" + nc + ":" + cNonce + ":" + qop + ":" + UtilsBle.sha(ha2, algorithm)
                auth = auth.put("realm", realm)
                    .put("username", "admin")
                    .put("nonce", nonce)
                    .put("nc", nc)
                    .put("cnonce", cNonce)
                    .put("response", UtilsBle.sha(preResponse, algorithm))
                    .put("algorithm", algorithm)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }

            return auth
        }

        /**
         * This follows the same digest as getAuthDigestObject, but the nc value comes from the
         * shared nonceCount rather than straight from the challenge.
         */
        fun getAuthDigestObject_1_8_0(authChallenge: JSONObject?, password: String?): JSONObject {
            if (password == null || password.length == 0) {
                return JSONObject()
            }
            var auth = JSONObject()
            if (authChallenge == null) {
                return auth
            }
            try {
                val nonce = authChallenge.optString("nonce")
                val nc = authChallenge.optString("nc")
                val realm = authChallenge.optString("realm")
                val cNonce = (System.currentTimeMillis() / 1000).toString()
                val algorithm = authChallenge.optString("algorithm", "SHA-256")

                val ha1 = "admin:$realm:$password"
                val qop = authChallenge.optString("qop", "auth")

                val ha2 = "dummy_method:dummy_uri"

                try {
                    // A numeric nc in the challenge reseeds the shared counter. A missing or
                    // non-numeric nc keeps the previous count.
                    if (!TextUtils.isEmpty(nc)) nonceCount = nc.toInt()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // The count is incremented and wraps back to 1 once it goes past NONCE_COUNT_MAX.
                // For example, nc "5" gives 6, and a count of 30000 becomes 1.
                nonceCount++
                if (nonceCount > NONCE_COUNT_MAX) {
                    nonceCount = 1
                }
                // The count is turned into bytes by UtilsBle.intValue and then into text by
                // UtilsBle.hexValue. That text is used both in the digest and in the "nc" field.
                val nc_hex = UtilsBle.hexValue(UtilsBle.intValue(nonceCount, ByteOrder.BIG_ENDIAN))

                val preResponse = UtilsBle.sha(ha1, algorithm) + ":" + nonce + ":" + nc_hex + ":" + cNonce + ":" + qop + ":" + UtilsBle.sha(ha2, algorithm)

                auth = auth.put("realm", realm)
                    .put("username", "admin")
                    .put("nonce", nonce)
                    .put("nc", nc_hex)
                    .put("cnonce", cNonce)
                    .put("response", UtilsBle.sha(preResponse, algorithm))
                    .put("algorithm", algorithm)

            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
            return auth
        }
    }
}
