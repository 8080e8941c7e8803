/*
 * Holds one advertisement entry (a name, an optional type byte and optional raw bytes) and
 * compares entries by content.
 */
package cloud.elrarex.blelib

data class AdvData(
    var name: String,
    var type: Byte?,
    var bytes: ByteArray?
) {
    // Equality ignores the name and compares type and raw bytes only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AdvData
        if (type?.toInt() != other.type?.toInt()) return false
        if (!bytes.contentEquals(other.bytes)) return false
        return true
    }

    /**
     * The hash uses the same two fields as equals, so entries that differ only by name collide; a
     * null type or null bytes contributes 0.
     */
    override fun hashCode(): Int {
        var result = (type?.toInt() ?: 0) * 31
        result += bytes?.contentHashCode() ?: 0
        return result
    }
}
