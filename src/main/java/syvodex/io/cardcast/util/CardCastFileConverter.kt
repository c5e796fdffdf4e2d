/*
 * Turns a Card into the .ccf bytes and back. Text fields go into a flat JSON object, the style is
 * nested as its own JSON object rebuilt from the style's bytes, and each image is one Base64
 * string without line breaks. Reading requires id, revision, protocol version, style and both
 * image keys; a missing one throws, and toCard turns that into null.
 */
package syvodex.io.cardcast.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import org.json.JSONObject
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardIdentity
import syvodex.io.cardcast.Style

/**
 * The .ccf card file: one UTF-8 JSON object, with the images as Base64 JPEG. The same card gives
 * the same bytes each time, since their MD5 is the card identity's checksum.
 */
class CardCastFileConverter {
    companion object {
        @JvmStatic
        fun toCardCastFile(card: Card?): ByteArray {
            // A null card gives an empty array, not a JSON object.
            if (card == null) {
                return ByteArray(0)
            }
            // For a null text field, JSONObject.put with a null value leaves the key out, and
            // toCard's optString with a null fallback gives null back.
            val json = JSONObject()
                    .put(CardIdentity.ID_KEY, card.id)
                    .put(CardIdentity.REVISION_KEY, card.revision)
                    .put(CardIdentity.PROTOCOL_VERSION_KEY, card.protocolVersion)
                    .put(CardIdentity.NAME_KEY, card.name)
                    .put("company", card.company)
                    .put("title", card.title)
                    .put("description", card.description)
                    .put("phone", card.phone)
                    .put("email", card.email)
                    .put("link", card.link)
                    .put("style", JSONObject(String(card.style.getBytes())))
                    .put("profile", Base64.encodeToString(card.profileImageBytes, Base64.NO_WRAP))
                    .put("logo", Base64.encodeToString(card.logoImageBytes, Base64.NO_WRAP))
            // Kotlin's toByteArray encodes as UTF-8.
            return json.toString().toByteArray()
        }

        /**
         * Null for null bytes, or bytes that are not a card file.
         */
        @JvmStatic
        fun toCard(bytes: ByteArray?): Card? {
            if (bytes == null) {
                return null
            }
            return try {
                // Kotlin's String(bytes) decodes as UTF-8, matching the writer, so non-ASCII text
                // survives the round trip.
                val json = JSONObject(String(bytes))
                // getString throws for a missing id, so valid JSON without one, such as {"name":
                // "no id"}, ends in the catch.
                Card(json.getString(CardIdentity.ID_KEY)).apply {
                    revision = json.getInt(CardIdentity.REVISION_KEY)
                    protocolVersion = json.getInt(CardIdentity.PROTOCOL_VERSION_KEY)
                    name = json.optString(CardIdentity.NAME_KEY, null)
                    company = json.optString("company", null)
                    title = json.optString("title", null)
                    description = json.optString("description", null)
                    phone = json.optString("phone", null)
                    email = json.optString("email", null)
                    link = json.optString("link", null)
                    style = Style(json.getJSONObject("style"))
                    profile = image(json, "profile")
                    logo = image(json, "logo")
                }
            } catch (e: Exception) {
                // Any failure, from bad JSON to a bad style object, is printed and becomes null;
                // no partly filled card is returned.
                e.printStackTrace()
                null
            }
        }

        /**
         * Null where the card had no image, as its bytes are then empty.
         */
        private fun image(json: JSONObject, key: String): Bitmap? {
            // getString throws when the key is absent, so a card file must carry both image keys
            // even when they are empty. decodeByteArray also gives null for bytes that are not an
            // image.
            val bytes = Base64.decode(json.getString(key), Base64.NO_WRAP)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}
