/*
 * Declares reads and writes keyed by a UUID string, with reads answering through a callback.
 */
package cloud.elrarex.blelib

interface IOInterface {
    fun read(uuid: String, result: (uuid: String, value: ByteArray) -> Boolean)
    fun write(uuid: String, data: ByteArray)
}
