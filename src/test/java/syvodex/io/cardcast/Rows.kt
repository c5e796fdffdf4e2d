package syvodex.io.cardcast

import android.view.View
import android.widget.TextView

/** Lays the tab's list out on a phone-sized screen and gives the row at that position. */
fun CardListFragment.row(position: Int): View? {
    recyclerView.measure(0, 0)
    recyclerView.layout(0, 0, 1080, 1920)
    return recyclerView.findViewHolderForAdapterPosition(position)?.itemView
}

/** The names that a tab's list shows, in order. */
fun CardListFragment.names() = (0 until adapter.itemCount).map {
    row(it)!!.findViewById<TextView>(R.id.card_view_text_view_name).text.toString()
}
