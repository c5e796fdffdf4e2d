/*
 * Holds a card's three colors as ARGB ints. It defaults to light gray text on dark gray and can be
 * built from ints, from a JSON object of hex strings, or from a Parcel. getBytes turns the colors
 * into UTF-8 JSON with lowercase "#rrggbb" strings. The Parcel is written and read in the same
 * field order: primary, secondary, background.
 */
package syvodex.io.cardcast

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

class Style : Parcelable {
    var primaryColor = Color.LTGRAY
    var secondaryColor = Color.LTGRAY
    var backgroundColor = Color.DKGRAY

    /**
     * These strings drop the alpha byte, as the JSON output does.
     */
    val primaryColorString: String
        get() = hexString(primaryColor)
    val secondaryColorString: String
        get() = hexString(secondaryColor)
    val backgroundColorString: String
        get() = hexString(backgroundColor)

    constructor(primaryColor: Int, secondaryColor: Int, backgroundColor: Int) {
        this.primaryColor = primaryColor
        this.secondaryColor = secondaryColor
        this.backgroundColor = backgroundColor
    }

    constructor() {
        primaryColor = Color.LTGRAY
        secondaryColor = Color.LTGRAY
        backgroundColor = Color.DKGRAY
    }

    /**
     * Calls the no-argument constructor first, then overwrites each color. A missing key makes
     * getString throw JSONException, and a badly formed value makes parseColor throw. Because the
     * stored strings have six digits, parsed colors come back fully opaque, so an alpha of 0x80 is
     * lost in a JSON round trip.
     */
    constructor(json: JSONObject) : this() {
        primaryColor = Color.parseColor(json.getString("primary_color").toUpperCase())
        secondaryColor = Color.parseColor(json.getString("secondary_color").toUpperCase())
        backgroundColor = Color.parseColor(json.getString("background_color").toUpperCase())
    }

    /**
     * Reads the three ints in the order writeToParcel writes them.
     */
    constructor(pc: Parcel) : this(pc.readInt(), pc.readInt(), pc.readInt())

    private fun getJson() = JSONObject().apply {
        put("primary_color", hexString(primaryColor))
        put("secondary_color", hexString(secondaryColor))
        put("background_color", hexString(backgroundColor))
    }

    /**
     * If building the JSON fails, an empty array is returned instead of an error.
     */
    fun getBytes(): ByteArray {
        return try {
            getJson().toString().toByteArray()
        } catch (e: JSONException) {
            ByteArray(0)
        }
    }

    /**
     * Masks off the alpha byte and pads to six hex digits, so Color.argb(255, 255, 119, 0), which
     * is 0xFFFF7700, becomes "#ff7700", and pure blue becomes "#0000ff".
     */
    private fun hexString(color: Int) = String.format("#%06x", ( 0xFFFFFF and color))

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(primaryColor)
        parcel.writeInt(secondaryColor)
        parcel.writeInt(backgroundColor)
    }

    override fun describeContents() = 0

    companion object CREATOR: Parcelable.Creator<Style> {
        override fun createFromParcel(parcel: Parcel): Style {
            return Style(parcel)
        }

        override fun newArray(size: Int): Array<Style?> {
            return arrayOfNulls(size)
        }
    }
}
