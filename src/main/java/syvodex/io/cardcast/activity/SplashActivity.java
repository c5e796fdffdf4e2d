/*
 * First screen: it sets up crash reporting, checks Bluetooth state, empties the temporary card
 * store, then either forwards a returning user straight to MainActivity or waits for Get Started.
 * Get Started goes to MainActivity when Bluetooth permissions are held; otherwise it explains them
 * in a dialog, asks the system, and opens MainActivity from the permission callback. Bluetooth
 * services are started before MainActivity whenever permission is held or a request from here
 * returns. Every path to MainActivity finishes this activity.
 */
package syvodex.io.cardcast.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import syvodex.io.cardcast.CardStore;
import syvodex.io.cardcast.Global;
import syvodex.io.cardcast.R;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity {

    /**
     * Sent with the permission request made here and checked in onRequestPermissionsResult;
     * MainActivity uses its own code 101 for the same request.
     */
    public static final int REQUEST_CODE = 420;
    private static final String TAG = "CardCast";

    Button termsButton;
    Button privacyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        termsButton = findViewById(R.id.splash_activity_button_terms_of_service);
        privacyButton = findViewById(R.id.splash_activity_button_privacy_policy);
        setLegalClickListeners();

        // Runs before the returning-user shortcut below, so reporting is set up on both paths.
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        // Required for enabling BLE
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The disabled-adapter branch wins, so the capability check only runs when there is no
        // default adapter or Bluetooth is already on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {

            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Code 101 matches the case in onActivityResult, which takes no action on the answer.
            startActivityForResult(bluetoothIntent, 101);

        } else if (!isBluetoothSupported()) {
            alertBluetoothNotSupported();
        }

        // Flush card storage
        CardStore.flushStorage("tempCards", getApplicationContext());

        Button getStartedButton = findViewById(R.id.splash_activity_button_get_started);
        // Permissions are checked at tap time, so a grant made since the screen opened skips the
        // dialog.
        getStartedButton.setOnClickListener(view -> {

            if (Global.hasBluetoothPermissions(getApplicationContext())) {

                startBluetoothServices();
                startMainActivity();

            } else {

                requestPermissions();
            }
        });

        // Set Status Bar translucency
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Skip Splash Activity if the tutorial has already been done
        if (Global.hasDoneTutorial(getApplicationContext())) {

            // This runs after the listeners are set. finish() closes the splash, so returning
            // users skip this prompt; without the permissions, MainActivity asks for them.
            if (Global.hasBluetoothPermissions(getApplicationContext())) {
                startBluetoothServices();
            }
            startMainActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets up click listeners for the "Terms" and "Privacy" buttons
     */
    private void setLegalClickListeners() {

        termsButton.setOnClickListener(view -> openURL("https://app.example/terms"));
        privacyButton.setOnClickListener(view -> openURL("https://app.example/privacy"));
    }

    /**
     * Opens the specified URL in a web browser
     */
    private void openURL(String url) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Starts the MainActivity that contains view pager for all 3 cards lists
     */
    private void startMainActivity() {

        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void startBluetoothServices() {

        Global.startBluetoothServices(getApplicationContext());
    }

    /**
     * The dialog only informs; dismissing it leaves the user on this screen with nothing else
     * changed.
     */
    private void alertBluetoothNotSupported() {

        AlertDialog acceptDeviceAlert = new AlertDialog.Builder(this).create();
        acceptDeviceAlert.setTitle("Alert");
        acceptDeviceAlert.setMessage("Your device does not support Bluetooth Low Energy Advertising.");
        acceptDeviceAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", (dialog, which) -> {
            dialog.dismiss();
        });
        acceptDeviceAlert.show();
    }

    /**
     * Bluetooth LE advertisements are not supported on all phones. This checks to find out.
     * @return true if advertising, offloaded filtering and offloaded scan batching are all supported
     */
    private boolean isBluetoothSupported() {

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // No adapter means no Bluetooth at all, counted as unsupported.
        if (bluetoothAdapter == null) {
            return false;
        }

        boolean isMultipleAdvertisementSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
        boolean isOffloadedFilteringSupported = bluetoothAdapter.isOffloadedFilteringSupported();
        boolean isOffloadedScanBatchingSupported = bluetoothAdapter.isOffloadedScanBatchingSupported();

        // All three must hold: a device that advertises but lacks offloaded scan batching returns
        // false and gets the alert.
        return isMultipleAdvertisementSupported && isOffloadedFilteringSupported && isOffloadedScanBatchingSupported;
    }

    /**
     * Explains why permissions are needed, then requests the Bluetooth permissions.
     */
    private void requestPermissions() {

        // Returns early so the explanation dialog never shows when nothing needs asking.
        if (Global.hasBluetoothPermissions(this)) {
            return;
        }

        final AlertDialog requestPermissionsDialog = new AlertDialog.Builder(this).create();
        requestPermissionsDialog.setTitle(R.string.get_started);
        requestPermissionsDialog.setMessage(getString(R.string.request_permissions_explanation));
        requestPermissionsDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), (dialog, which) -> {

            dialog.dismiss();
            // The system request is only made after the user acknowledges the explanation.
            Global.requestBluetoothPermissions(SplashActivity.this, REQUEST_CODE);
        });
        requestPermissionsDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only this screen's request code starts services, whatever the user granted.
        if (requestCode == REQUEST_CODE) {

            startBluetoothServices();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // MainActivity opens after any permission result, granted or not, and for any request
        // code.
        startMainActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The enable-Bluetooth answer stops here without reaching super; every other code goes to
        // super.
        switch (requestCode) {

            // Result of the Bluetooth enable request
            case 101:
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
