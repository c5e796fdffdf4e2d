/*
 * Runs two phones in one Robolectric process to test the Bluetooth card exchange end to end: B is
 * the app with its service and screens, and A is a second Context with its own card store and
 * BluetoothLeServer. Radio.Client and Radio.Server are installed as shadows. Each test sets
 * Radio's switches (deaf, refusals) before meet, then checks Radio's counters and
 * MainActivity.clientConnection, which the tests expect empty once an exchange is over. Services
 * are stopped after every test so that the next one starts fresh.
 */
package syvodex.io.cardcast

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import org.robolectric.shadows.ShadowDialog
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import syvodex.io.cardcast.activity.EditableCardActivity
import syvodex.io.cardcast.activity.MainActivity
import syvodex.io.cardcast.ble.BroadcastService
import syvodex.io.cardcast.ble.DataCharacteristic
import syvodex.io.cardcast.ble.SubscribeDescriptor
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Radio.Client::class, Radio.Server::class])
class BluetoothExchangeTest {
    /** Phone B is the app under test; phone A stands beside it. */
    private val app = RuntimeEnvironment.getApplication()
    private val phoneA = Phone(app, "a")
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val deviceA = adapter.getRemoteDevice("AA:AA:AA:AA:AA:AA")
    /**
     * Every DOWNLOAD_PROGRESS value broadcast during a test, in arrival order; an event without
     * the extra is recorded as 0, which the range check in the first test rejects.
     */
    private val progress = ArrayList<Int>()

    @Before
    fun setUp() {
        adapter.enable()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Global.setDoneTutorial(app, true)
        Radio.reset(adapter.getRemoteDevice("BB:BB:BB:BB:BB:BB"))
        Radio.link(deviceA)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                progress.add(intent.getIntExtra(Global.DOWNLOAD_PROGRESS, 0))
            }
        }, IntentFilter(Global.CARD_PROGRESS_EVENT))
    }

    @After
    fun stopServices() = Global.stopBluetoothServices()

    /**
     * Runs the tasks already due on the main looper, which is where connections, callbacks and
     * timers proceed in these tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives the phone behind context a card in "myCards" with a 64 by 64 profile image, so
     * transfers carry image data, and makes it that phone's broadcast card; a higher revision
     * marks a newer copy of the same id.
     */
    private fun broadcast(context: Context, id: String, name: String, revision: Int = 0) {
        CardStore.save(Card(id).apply {
            this.name = name
            this.revision = revision
            profile = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        }, "myCards", context)
        Global.setBroadcastingCardId(context, id)
    }

    /** Starts B's Bluetooth service, as the app does, then A's server. */
    private fun startPhones() {
        Global.startBluetoothServices(app)
        idle()
        Global.resetDeviceCache()
        BluetoothLeServer(phoneA).initialize()
    }

    /** B's scanner finds A, and the radio runs whatever follows. */
    private fun meet() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Every registered scan callback gets the same result for A with an RSSI of -50, as if A
        // were heard once.
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(deviceA, null, -50, 0)) }
        idle()
    }

    /**
     * single() fails the test unless MainActivity hosts exactly one NearbyCardListFragment.
     */
    private fun nearby(main: MainActivity) =
            main.supportFragmentManager.fragments.filterIsInstance<NearbyCardListFragment>().single()

    private fun pullToRefresh(main: MainActivity) {
        val layout = nearby(main).swipeRefreshLayout
        // The support library keeps the refresh listener in the private mListener field; calling
        // it directly does what a pull gesture would, without touch events.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun phonesSwapTheirCardsAndFetchOnlyNewRevisions() {
        broadcast(phoneA, "x", "Xavier")
        broadcast(app, "y", "Yara")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startPhones()

        meet()
        assertEquals("Xavier", CardStore.get("x", "nearbyCards", app)!!.name)
        // Both phones' events reach the one LocalBroadcastManager in this process, so B's list
        // also holds A's download of B's card; X is there in full.
        val list = nearby(main)
        val row = list.row(list.adapter.cards.position("x"))!!
        assertEquals("Xavier", row.findViewById<TextView>(R.id.card_view_text_view_name).text.toString())
        // Progress must have arrived at least once, and only as values from 1 to 100.
        assertTrue(progress.toString(), progress.isNotEmpty() && progress.all { it in 1..100 })
        assertEquals("Yara", CardStore.get("y", "nearbyCards", phoneA)!!.name)
        assertTrue(Radio.dataPackets > 0)
        assertEquals("", MainActivity.clientConnection)

        // A phone just met is not met again until the Nearby list is pulled to refresh.
        Radio.dataPackets = 0
        val connections = shadowOf(deviceA).bluetoothGatts.size
        meet()
        // A second sighting of A opens no new GATT connection.
        assertEquals(connections, shadowOf(deviceA).bluetoothGatts.size)
        pullToRefresh(main)
        meet()
        assertEquals(connections + 1, shadowOf(deviceA).bluetoothGatts.size)
        // After the refresh A is connected once more, yet no data packets move, because B already
        // holds A's card at its current revision.
        assertEquals(0, Radio.dataPackets)

        // A now broadcasts revision 1 of the same id with a new name, which B must fetch.
        broadcast(phoneA, "x", "Xavier Roe", 1)
        pullToRefresh(main)
        meet()
        assertTrue(Radio.dataPackets > 0)
        assertEquals("Xavier Roe", CardStore.get("x", "nearbyCards", app)!!.name)
    }

    /**
     * With nothing broadcast, B still connects once to A, but must store nothing, close that
     * connection and send no data packets.
     */
    @Test
    fun aPhoneThatBroadcastsNothingEndsTheExchangeEmpty() {
        startPhones()
        meet()
        assertTrue(CardStore.getCardType("nearbyCards", app).isEmpty())
        assertTrue(shadowOf(deviceA).bluetoothGatts.single().let { shadowOf(it).isClosed })
        assertEquals("", MainActivity.clientConnection)
        assertEquals(0, Radio.dataPackets)
    }

    @Test
    fun aPhoneThatStopsAnsweringIsLeftAfterFourSeconds() {
        startPhones()
        // A stops answering, so B's connection stays open and clientConnection keeps A's address.
        Radio.deaf = true
        meet()
        assertEquals(deviceA.address, MainActivity.clientConnection)

        // Four seconds of main-looper time let B's timeout fire, which closes and releases the
        // connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("", MainActivity.clientConnection)
        assertTrue(shadowOf(shadowOf(deviceA).bluetoothGatts.single()).isClosed)
    }

    @Test
    fun aConnectionThatFailsIsRetriedHoldingTheLock() {
        broadcast(phoneA, "x", "Xavier")
        startPhones()
        Radio.deaf = true
        meet()
        val failed = shadowOf(deviceA).bluetoothGatts.single()
        // Reports status 133 with a disconnected state on the first connection; B must open a
        // second connection to A without clearing clientConnection.
        shadowOf(failed).gattCallback.onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(2, shadowOf(deviceA).bluetoothGatts.size)
        assertEquals(deviceA.address, MainActivity.clientConnection)

        // Once A answers again, the retried connection completes the exchange and clears
        // clientConnection.
        Radio.deaf = false
        idle()
        assertEquals("Xavier", CardStore.get("x", "nearbyCards", app)!!.name)
        assertEquals("", MainActivity.clientConnection)
    }

    @Test
    fun aReadTheStackRefusesIsSentAgain() {
        broadcast(phoneA, "x", "Xavier")
        startPhones()
        // One read is refused; sending it again uses up the refusal and still delivers the card.
        Radio.refusals = 1
        meet()
        assertEquals(0, Radio.refusals)
        assertEquals("Xavier", CardStore.get("x", "nearbyCards", app)!!.name)
    }

    @Test
    fun aStreamGoesOnWhenThePhoneItWasSendingToLeaves() {
        broadcast(app, "y", "Yara")
        // Only B's server runs here; the two subscribers are fed straight into its callback.
        BluetoothLeServer(app).initialize()
        val server = Radio.servers.last()
        val callback = shadowOf(server).gattServerCallback
        val subscribe = server.getService(BroadcastService.uuid).getCharacteristic(DataCharacteristic.uuid)
                .getDescriptor(SubscribeDescriptor.uuid)
        val (first, second) = listOf("C1:C1:C1:C1:C1:C1", "C2:C2:C2:C2:C2:C2").map { adapter.getRemoteDevice(it) }
        for (device in listOf(first, second)) {
            // Both devices enable notifications on the data characteristic's subscribe descriptor.
            callback.onDescriptorWriteRequest(device, 0, subscribe, false, false, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }
        // Only the first subscriber is sent to while its stream runs.
        assertEquals(listOf(first), Radio.notified)

        callback.onConnectionStateChange(first, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // When the first subscriber disconnects, the waiting one is sent to next.
        assertEquals(listOf(first, second), Radio.notified)
    }

    @Test
    fun theServiceRunsInTheForegroundAndCleansUpWhenTheTaskIsRemoved() {
        val service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
        service.initialize()

        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // B scans only for the broadcast service's UUID and advertises the same UUID.
        assertEquals(BroadcastService.parcelUuid, scanner.activeScans.single().scanFilters().single().serviceUuid)
        assertEquals(listOf(BroadcastService.parcelUuid),
                shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
        assertNotNull(Radio.servers.single().getService(BroadcastService.uuid))
        val notification = shadowOf(service).lastForegroundNotification
        // A foreground service needs a notification; its small icon must be the app logo.
        assertEquals(R.drawable.ic_logo, notification.smallIcon.resId)

        // A card file in the cache and a saved card: removing the task must delete the first and
        // keep the second.
        val cached = File(app.cacheDir, "shared.ccf")
        cached.writeText("card")
        CardStore.save(Card("kept"), "savedCards", app)
        service.onTaskRemoved(Intent())
        // Removing the task stops scanning, closes the GATT server and leaves the foreground.
        assertTrue(scanner.activeScans.isEmpty())
        assertTrue(shadowOf(Radio.servers.single()).isClosed)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(cached.exists())
        assertNotNull(CardStore.get("kept", "savedCards", app))
    }

    @Test
    fun switchingTheBroadcastCardRestartsTheService() {
        CardStore.save(Card("mine").apply { name = "Ada" }, "myCards", app)
        Global.startBluetoothServices(app)
        idle()
        val servers = Radio.servers.size

        val intent = Intent(app, EditableCardActivity::class.java)
                .putExtra("cardId", "mine").putExtra("cardStoreName", "myCards")
        val screen = Robolectric.buildActivity(EditableCardActivity::class.java, intent).setup().get()
        // The broadcast card is switched through the screen's toggle button, then confirmed in its
        // dialog.
        screen.findViewById<View>(R.id.editable_card_activity_fab_toggle_broadcast).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals("mine", Global.getBroadcastingCardId(app))
        // Exactly one new server is opened and the one before it is closed, and only one scan
        // stays active, so the restart leaves no second copy running.
        assertEquals(servers + 1, Radio.servers.size)
        assertTrue(shadowOf(Radio.servers[servers - 1]).isClosed)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
    }
}
