package syvodex.io.cardcast.util

import android.app.Activity
import android.graphics.PorterDuff
import android.view.Menu

class MenuTint {
    companion object {
        /**
         * Tints each item's icon with the colour; items without an icon are left as they are.
         */
        @JvmStatic
        fun colorIcons(activity: Activity, menu: Menu, color: Int) {
            for (i in 0 until menu.size()) {
                menu.getItem(i).icon?.mutate()?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }
}
