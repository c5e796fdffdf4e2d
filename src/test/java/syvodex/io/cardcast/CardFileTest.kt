/*
 * Tests the .ccf format on its own. A full card must survive toCardCastFile and toCard, stay under
 * 65,535 bytes with two large noisy images, and give identical bytes when stored and read back
 * twice. Bad input must give null, and a streamed decode must succeed only when its expected
 * checksum matches.
 */
package syvodex.io.cardcast

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syvodex.io.cardcast.ble.DataStreamer
import syvodex.io.cardcast.util.CardCastFileConverter
import syvodex.io.cardcast.util.MD5
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class CardFileTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A photo-sized image of noise, the hardest kind to compress. */
    private fun noise(width: Int, height: Int, seed: Long): Bitmap {
        val random = Random(seed)
        // OR with Color.BLACK sets the alpha byte to 0xFF, so every pixel is opaque.
        return Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or Color.BLACK },
                width, height, Bitmap.Config.ARGB_8888)
    }

    private val card = Card("ada").apply {
        revision = 7
        protocolVersion = 1
        name = "Ada Lovelace"
        company = "Analytical Engines"
        title = "Analyst"
        // The non-ASCII characters check the UTF-8 round trip.
        description = "Notes on the engine — ünïcode too"
        phone = "555 0100"
        email = "ada@example.org"
        link = "https://example.org"
        style = Style(Color.RED, Color.WHITE, Color.BLUE)
        // Both images are far above 256 pixels a side, so the stored copies must be scaled down.
        profile = noise(1200, 900, 1)
        logo = noise(600, 600, 2)
    }

    @Test
    fun aCardWithBothImagesComesBackWholeAndFitsOneTransfer() {
        val bytes = CardCastFileConverter.toCardCastFile(card)
        assertTrue("${bytes.size} bytes", bytes.size < 65535)

        val back = CardCastFileConverter.toCard(bytes)!!
        assertEquals(card.toString(), back.toString())
        assertArrayEquals(card.style.getBytes(), back.style.getBytes())
        // The longest side becomes 256: 1200 by 900 gives 256 by 900 × 256 / 1200 = 192, and the
        // square 600 by 600 gives 256 by 256.
        assertEquals(listOf(256, 192, 256, 256),
                listOf(back.profile.width, back.profile.height, back.logo.width, back.logo.height))

        // A stored card gives the same bytes each time: their MD5 is its identity's checksum.
        CardStore.save(card, "myCards", app)
        assertArrayEquals(CardCastFileConverter.toCardCastFile(CardStore.get("ada", "myCards", app)),
                CardCastFileConverter.toCardCastFile(CardStore.get("ada", "myCards", app)))
    }

    @Test
    fun bytesThatAreNoCardGiveNone() {
        assertNull(CardCastFileConverter.toCard(null))
        assertNull(CardCastFileConverter.toCard("not json".toByteArray()))
        // Valid JSON without an id is rejected as well.
        assertNull(CardCastFileConverter.toCard("""{"name": "no id"}""".toByteArray()))
    }

    /** Streams the file in packets, as a phone sends it, into a decoder expecting the checksum. */
    private fun decode(file: ByteArray, checkSum: String?): String {
        // Stays "none" if the decoder calls none of its listener methods.
        var outcome = "none"
        val decoder = CardCastFileDecoder(object : CardCastFileDecoder.Listener {
            override fun onFinishDecode(decoder: Decoder, card: Card) { outcome = card.name }
            override fun onFinishEmptyDecode(decoder: Decoder) { outcome = "empty" }
            override fun onDecodeFail(decoder: Decoder) { outcome = "failed" }
        })
        decoder.setExpectedCheckSum(checkSum)
        val streamer = DataStreamer(file, { decoder.append(it); true }, null)
        // Each sendNextPacket call is given 180, and every packet goes straight into the decoder
        // until the streamer reports it is finished.
        while (!streamer.isFinished) {
            streamer.sendNextPacket(180)
        }
        return outcome
    }

    @Test
    fun aDecodeChecksTheChecksum() {
        val file = CardCastFileConverter.toCardCastFile(card)
        assertEquals("Ada Lovelace", decode(file, MD5.calculateMD5(file)))
        // The same bytes checked against another file's checksum must fail instead of producing a
        // card.
        assertEquals("failed", decode(file, MD5.calculateMD5("another card".toByteArray())))
    }

    @Test
    fun theDemoCardsComeWithTheirPhotos() {
        val cards = Demo.getCards(app)
        assertEquals(5, cards.size)
        assertTrue(cards.all { it.profile != null && it.downloadProgress == 101 })
    }
}
