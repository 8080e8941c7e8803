/*
 * Abstract transport that writes and reads byte payloads addressed by UUID strings.
 */
package cloud.elrarex.blelib.rpc

abstract class RpcInterface {
    abstract fun write(uuid: String, data: ByteArray)
    abstract fun read(uuid: String, result: (resultUuid: String, result: ByteArray) -> Boolean)
}
