/*
 * Drives SplashActivity under Robolectric for four cases: a first start, a returning user who
 * holds the location permission, a returning user who lacks it, and a phone without Bluetooth.
 * Each test builds the splash with setup() and reads the next started intent from its shadow. It
 * then builds MainActivity from that intent and idles the main looper so that queued work runs.
 * Only after that does it count the app's bound service connections, which should show that the
 * Bluetooth service started exactly once.
 */
package syvodex.io.cardcast.activity

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import syvodex.io.cardcast.BluetoothLeService
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore
import syvodex.io.cardcast.Global
import syvodex.io.cardcast.R

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test so that Bluetooth services started by one test are stopped before the
     * next test begins.
     */
    @After
    fun stopService() = Global.stopBluetoothServices()

    /** How many times the app bound the Bluetooth service, which starts it. */
    private fun serviceStarts() = shadowOf(app).boundServiceConnections.size

    /**
     * Asserts that the next started intent targets MainActivity, then builds MainActivity from
     * that same intent so it gets the extras the splash put in.
     */
    private fun startedMain(activity: android.app.Activity): MainActivity {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun firstStartExplainsAndRequestsPermissionsThenStartsTheServiceOnceAndOpensMain() {
        CardStore.save(Card("draft"), "tempCards", app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // Bluetooth is off: the user is asked to switch it on; the temporary cards are gone.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(splash).nextStartedActivity.action)
        assertNull(CardStore.get("draft", "tempCards", app))

        // The button only shows an explanation dialog. The permission request comes only after its
        // positive button is clicked.
        splash.findViewById<Button>(R.id.splash_activity_button_get_started).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.request_permissions_explanation), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs any work the click queued on the main looper before the recorded request is read.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(SplashActivity.REQUEST_CODE, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(splash.isFinishing)
        val main = startedMain(splash)
        shadowOf(Looper.getMainLooper()).idle()

        // One binding in total, even though both the splash and main have run.
        assertEquals(1, serviceStarts())
        assertEquals(BluetoothLeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(shadowOf(main).lastRequestedPermission)
        val tabs = main.findViewById<TabLayout>(R.id.main_activity_tab_layout)
        assertEquals(listOf("Nearby", "Saved", "My Cards"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
    }

    @Test
    fun returningUserWithPermissionGoesStraightToMainAndStartsTheService() {
        Global.setDoneTutorial(app, true)
        // Together with the finished tutorial and Bluetooth switched on, this is the state in
        // which the splash skips every prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        BluetoothAdapter.getDefaultAdapter().enable()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        val main = startedMain(splash)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, serviceStarts())
        assertNull(shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun returningUserWithoutPermissionIsAskedByMainThenTheServiceStarts() {
        Global.setDoneTutorial(app, true)
        BluetoothAdapter.getDefaultAdapter().enable()

        val main = startedMain(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        // Without the permission, nothing binds the service before MainActivity's own request is
        // answered.
        assertEquals(0, serviceStarts())
        val request = shadowOf(main).lastRequestedPermission
        // MainActivity makes its request with code 101, and the same code is passed back in the
        // result below.
        assertEquals(101, request.requestCode)

        main.onRequestPermissionsResult(101, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, serviceStarts())
    }

    @Test
    fun aPhoneWithoutBluetoothIsTold() {
        // With Bluetooth reported as unsupported, setup alone must produce the dialog, and no
        // click is needed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals("Your device does not support Bluetooth Low Energy Advertising.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
