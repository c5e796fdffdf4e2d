package syvodex.io.cardcast.util

import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.File

/**
 * Hands a shared card file to the app that the user picks, as a content URI.
 */
class GenericFileProvider : FileProvider() {
    companion object {
        /**
         * Kotlin callers don't see the static method that FileProvider declares through this
         * subclass's name, so it is passed on here.
         */
        fun getUriForFile(context: Context, authority: String, file: File): Uri =
                FileProvider.getUriForFile(context, authority, file)
    }
}
