/*
 * Supplies three tab pages (nearby, saved and own cards) to a pager, and keeps a reference to the
 * fragment instance that each page currently uses.
 */
package syvodex.io.cardcast

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

/**
 * List of pages under the tab view
 *
 */
class CardListFragmentPagerAdapter(fm: FragmentManager, val context: Context) : FragmentPagerAdapter(fm) {
    private val tabTitles = arrayOf("Nearby", "Saved", "My Cards")
    private val pageCount = tabTitles.size

    var nearbyCardListFragment = NearbyCardListFragment()
    var savedCardListFragment = SavedCardListFragment()
    var myCardListFragment = MyCardListFragment()

    /**
     * The pager calls this only when it has no fragment for that position; any position outside 0
     * to 2 throws.
     */
    override fun getItem(position: Int): Fragment {
        return when(position) {
            0 -> NearbyCardListFragment()
            1 -> SavedCardListFragment()
            2 -> MyCardListFragment()
            else -> throw Exception("Invalid item position")
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position]
    }

    /**
     * The superclass may return a fragment restored by the FragmentManager rather than one made by
     * getItem, so the fields are refreshed here to point at the instance actually shown.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = super.instantiateItem(container, position)
        when(position) {
            0 -> {
                nearbyCardListFragment = item as NearbyCardListFragment
            }
            1 -> {
                savedCardListFragment = item as SavedCardListFragment
            }
            2 -> {
                myCardListFragment = item as MyCardListFragment
            }
        }
        return item
    }



    // Return the total number of pages.
    override fun getCount(): Int {
        return pageCount
    }
}
