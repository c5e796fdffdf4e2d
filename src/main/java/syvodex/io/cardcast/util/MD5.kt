package syvodex.io.cardcast.util

import java.security.MessageDigest

/**
 * MD5 digests as lower-case hex, the checksum that a card identity carries for its card file.
 */
class MD5 {
    companion object {
        @JvmStatic
        fun calculateMD5(data: ByteArray): String =
                MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

        /**
         * A null checksum matches nothing.
         */
        @JvmStatic
        fun checkMD5(checkSum: String?, data: ByteArray): Boolean =
                checkSum != null && checkSum.equals(calculateMD5(data), ignoreCase = true)
    }
}
