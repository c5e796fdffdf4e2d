package syvodex.io.cardcast.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

class ImageHelpers {
    companion object {
        /**
         * Longest side, in pixels, of an image in a card.
         */
        private const val MAX_SIDE = 256

        /**
         * Two images of this size, in Base64, keep a card file under the 65,535 bytes that
         * PacketizerPayload can address, with room left for the text.
         */
        private const val MAX_BYTES = 20000

        /**
         * The image as JPEG, scaled down to MAX_SIDE; the quality, and then the size, drop until
         * it fits in MAX_BYTES.
         */
        @JvmStatic
        fun getOptimalImageBytes(bitmap: Bitmap): ByteArray {
            var scaled = scaleDown(bitmap, MAX_SIDE)
            var quality = 90
            while (true) {
                val stream = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                if (stream.size() <= MAX_BYTES) {
                    return stream.toByteArray()
                }
                if (quality > 30) {
                    quality -= 20
                } else {
                    scaled = scaleDown(scaled, Math.max(scaled.width, scaled.height) / 2)
                }
            }
        }

        private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
            val side = Math.max(bitmap.width, bitmap.height)
            if (side <= maxSide) {
                return bitmap
            }
            return Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, bitmap.width * maxSide / side),
                    Math.max(1, bitmap.height * maxSide / side), true)
        }
    }
}
