/*
 * Carries a card's id, protocol version, revision, checksum and name, and converts them to and
 * from a JSON object serialised as bytes. An instance is built from a Card plus a checksum, from
 * explicit values, or by parsing bytes such as getBytes produces. Both directions use the same
 * five keys from the companion object.
 */
package syvodex.io.cardcast

import android.util.Log
import org.json.JSONObject

class CardIdentity {
    var id : String
    var protocolVersion : Int
    var revision : Int
    var checkSum : String
    var name : String

    constructor(card: Card, checkSum: String) : this(card.id, card.protocolVersion, card.revision, checkSum, card.name)

    constructor(id: String, protocolVersion: Int, revision: Int, checkSum: String, name: String) {
        this.id = id
        this.protocolVersion = protocolVersion
        this.revision = revision
        this.checkSum = checkSum
        this.name = name
    }

    /**
     * Decodes the bytes with the platform default charset and parses them as JSON; a missing key,
     * or a version or revision that is not an integer, makes JSONObject throw a JSONException out
     * of this constructor.
     */
    constructor(data : ByteArray) {
        val jsonString = String(data)
        val json = JSONObject(jsonString)
        this.id = json.getString(ID_KEY)
        this.protocolVersion = json.getInt(PROTOCOL_VERSION_KEY)
        this.revision = json.getInt(REVISION_KEY)
        this.checkSum = json.getString(CHECKSUM_KEY)
        this.name = json.getString(NAME_KEY)

        Log.v("checksum", "setting checksum: ${this}.checkSum")
    }

    companion object {
        // JSON key values
        const val ID_KEY = "id"
        const val PROTOCOL_VERSION_KEY = "protocol_version"
        const val REVISION_KEY = "revision"
        const val CHECKSUM_KEY = "checksum"
        const val NAME_KEY = "name"
    }

    private fun getJson() : JSONObject {
        val json = JSONObject()
        json.put(ID_KEY, this.id)
        json.put(REVISION_KEY, this.revision)
        json.put(PROTOCOL_VERSION_KEY, this.protocolVersion)
        json.put(CHECKSUM_KEY, this.checkSum)
        json.put(NAME_KEY, this.name)
        return json
    }

    /**
     * Serialises the five fields; on any exception it prints the stack trace and returns an empty
     * array, so callers must handle zero-length output.
     */
    fun getBytes(): ByteArray {
        try
        {
            Log.v("Checksum", "Encoding: " + this.checkSum)

            val bytes = getJson().toString().toByteArray()
            Log.v("Version Bytes", bytes.size.toString())
            return bytes
        }
        catch (e : Exception) {
            e.printStackTrace()
            return ByteArray(0)
        }
    }

    override fun toString(): String {
        return "\n" +
                "        ID: $id\n" +
                "        Revision: $revision\n" +
                "        Protocol: $protocolVersion\n" +
                "        Checksum: $checkSum\n" +
                "        Name: $name\n" +
                "        "
    }
}
