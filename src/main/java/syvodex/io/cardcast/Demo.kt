/*
 * Builds five fixed sample cards for demonstration, each with a name, title, some contact text, a
 * profile bitmap decoded from app resources and a style of white text on an opaque colored
 * background. Each card method fills a new Card through apply, and timeAgo staggers their
 * createdAt values. getCards is the entry point: it creates a Demo and returns the cards in a new
 * ArrayList, ordered from oldest (4000 ms back) to newest (0 ms back).
 */
package syvodex.io.cardcast

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color

import java.util.Date

class Demo {

    /**
     * Returns the current time minus offset milliseconds, so offsets 0 to 4000 give the demo
     * cards createdAt values a few seconds apart.
     */
    fun timeAgo(offset: Long): Long {
        return Date().time - offset
    }

    /**
     * Passes white as the primary and secondary color and the argument as the background,
     * following the Style constructor's parameter order.
     */
    fun whiteTextWithColor(color: Int): Style {
        return Style(Color.WHITE, Color.WHITE, color)
    }

    fun ayushmanSharmaCard(c: Context): Card {
        return Card("samCarter").apply {
            name = "Sam Carter"
            title = "Mech. Engineering Student"
            createdAt = timeAgo(1000)
            // Alpha 255 makes the background fully opaque; this one is orange (red 255, green 119,
            // blue 0).
            style = whiteTextWithColor(Color.argb(255, 255, 119, 0))
            // The bitmap is decoded from resources on every call, so each getCards call decodes
            // five bitmaps anew.
            profile = BitmapFactory.decodeResource(c.resources, R.mipmap.ayushman_sharma)
            // Every demo card sets downloadProgress to 101, the same value NearbyCardListFragment
            // gives its tutorial card.
            downloadProgress = 101
        }
    }

    fun brockRomitoCard(c: Context) = Card("jordanEllis").apply {
        name = "Jordan Ellis"
        title = "Associate"
        company = "Geos Consulting"
        description = "Looking for minerals? Let's talk!"
        email = "jellis@consulting.example"
        createdAt = timeAgo(2000)
        profile = BitmapFactory.decodeResource(c.resources, R.mipmap.brock_romito)
        style = whiteTextWithColor(Color.argb(255, 0, 175, 0))
        downloadProgress = 101
    }

    fun reubenPhamCard(c: Context) = Card("rileyQuinn").apply {
        name = "Riley Quinn"
        title = "Chief Technical Officer"
        company = "Quinn Media, LLC"
        description = "I help small businesses increase their marketing presence. Interested? Come talk to me!"
        phone = "(555) 555-5555"
        email = "riley@media.example"
        createdAt = timeAgo(3000)
        profile = BitmapFactory.decodeResource(c.resources, R.mipmap.reuben_pham)
        style = whiteTextWithColor(Color.argb(255, 255, 90, 87))
        downloadProgress = 101
    }

    fun adamSullivanCard(c: Context) = Card("taylorBrooks").apply {
        name = "Taylor Brooks"
        title = "Director of HR"
        company = "Tango Red"
        createdAt = timeAgo(0)
        profile = BitmapFactory.decodeResource(c.resources, R.mipmap.adam_sullivan)
        style = whiteTextWithColor(Color.argb(255, 255, 20, 20))
        downloadProgress = 101
    }

    fun toniCruzCard(c: Context) = Card("caseyNolan").apply {
        name = "Casey Nolan"
        title = "Social Media Manager"
        company = "Vibrant Solutions"
        createdAt = timeAgo(4000)
        profile = BitmapFactory.decodeResource(c.resources, R.mipmap.toni_cruz)
        style = whiteTextWithColor(Color.argb(255, 255, 0, 223))
        downloadProgress = 101
    }

    companion object {
        const val isEnabled = false

        /**
         * Each call builds fresh Card objects and bitmaps; no instance is cached between calls.
         */
        @JvmStatic fun getCards(c: Context) : ArrayList<Card> {
            val demo = Demo()
            return arrayListOf(
                    demo.toniCruzCard(c),
                    demo.reubenPhamCard(c),
                    demo.brockRomitoCard(c),
                    demo.ayushmanSharmaCard(c),
                    demo.adamSullivanCard(c)
            )
        }
    }
}
