/*
 * Scans for BLE advertisements that carry BroadcastService's service UUID and opens at most one
 * client connection at a time to a newly seen device. Scan results are queued and drained
 * synchronously. A device is connected only if it was not seen in the last three minutes, is not
 * already a server connection, and the shared MainActivity.clientConnection lock is empty. Taking
 * the lock, recording the device and creating a ClientConnection happen together. The connection's
 * listener either retries up to three more times or releases the lock when done. The seen-device
 * maps are static, so the three-minute rule spans every LeScanner instance.
 */
package syvodex.io.cardcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import syvodex.io.cardcast.activity.MainActivity;
import syvodex.io.cardcast.ble.BroadcastService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LeScanner {

  private static final String TAG = "LeScanner";
  protected Context context;
  private ParcelUuid serviceUuid;
  private BluetoothLeScanner bluetoothLeScanner;

  /**
   * These two maps are always written together by addDiscoveredDevice and cleared together by
   * resetDeviceCache. So whenever a device is present here, its connect time is present too.
   */
  private static HashMap<String, BluetoothDevice> discoveredDevices = new HashMap<>();
  private static HashMap<String, Long> deviceConnectedAtTimes = new HashMap<>();

  private Queue<BluetoothDevice> scanQueue = new LinkedList<>();
  private boolean isProcessing = false;

  private ArrayList<ClientConnection> connections = new ArrayList<>();

  /**
   * 1000 × 60 × 3 = 180000 milliseconds.
   */
  private static final long threeMinutes = 1000 * 60 * 3;

  // Device scan callback.
  private ScanCallback scanCallback =
      new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          super.onScanResult(callbackType, result);
          // Each single result is handed to the queue; batch results only log, which fits the zero
          // report delay.
          addScanDevice(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
          super.onBatchScanResults(results);
          Log.v(TAG, "Batch results triggered");
        }

        @Override
        public void onScanFailed(int errorCode) {
          super.onScanFailed(errorCode);
        }
      };

  LeScanner(Context context) {
    this.context = context.getApplicationContext();
    serviceUuid = BroadcastService.parcelUuid;
    // May be null when Bluetooth is off or absent; startScan and stopScan try again.
    bluetoothLeScanner = attemptLeScannerGet();
  }

  private BluetoothLeScanner attemptLeScannerGet() {
    final BluetoothManager bluetoothManager =
        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

    if (bluetoothManager == null) {
      Log.e(TAG, "attemptLeScannerGet: blueoothManager is null");
      return null;
    }

    if (bluetoothManager.getAdapter() == null) {

      return null;
    }

    return bluetoothManager.getAdapter().getBluetoothLeScanner();
  }

  private List<ScanFilter> setupScanFilter() {
    // Only advertisements with the BroadcastService UUID reach the callback.
    ScanFilter filter = new ScanFilter.Builder().setServiceUuid(serviceUuid).build();

    List<ScanFilter> filters = new ArrayList<>();
    filters.add(filter);
    return filters;
  }

  /**
   * A report delay of zero delivers every match at once through onScanResult, not in batches.
   */
  private ScanSettings setupScanSettings() {
    return new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .setReportDelay(0)
        .build();
  }

  void startScan() {
    if (bluetoothLeScanner == null) {
      bluetoothLeScanner = attemptLeScannerGet();
    }

    if (bluetoothLeScanner != null) {
      bluetoothLeScanner.startScan(setupScanFilter(), setupScanSettings(), scanCallback);
      Log.v(TAG, "Starting scan");
    } else {
      Log.e(TAG, "Unable to start scan. Can't retrieve bleScanner reference.");
    }
  }

  void stopScan() {

    if (bluetoothLeScanner == null) {
      bluetoothLeScanner = attemptLeScannerGet();
    }

    // Calls stopScan only while the default adapter is enabled; otherwise it takes the
    // error-logging branch.
    if (bluetoothLeScanner != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      try{
        bluetoothLeScanner.stopScan(scanCallback);
        Log.v(TAG, "Stopping scan");
      } catch (Exception e){
        e.printStackTrace();
      }

    } else {
      Log.e(TAG, "Unable to stop scan. Can't retrieve bleScanner reference.");
    }
  }

  private void addScanDevice(BluetoothDevice device) {
    // Results that arrive while the queue is being drained are dropped, not queued.
    if (isProcessing) {
      return;
    }
    scanQueue.add(device);
    processScanDevice();
  }

  /**
   * Drains the queue recursively until it is empty, then clears isProcessing. At most one device
   * per pass can take the lock, because shouldConnect then sees a non-empty clientConnection.
   */
  private void processScanDevice() {
    if (scanQueue.isEmpty()) {
      isProcessing = false;
      return;
    }

    isProcessing = true;
    final BluetoothDevice device = scanQueue.remove();

    if (shouldConnect(device.getAddress())) {
      Log.v("Adding Device", device.getAddress());
      addDiscoveredDevice(device);
      Log.v("Lock Change",
          "Client connection found to be empty setting client lock. " + device.getAddress());
      // Taking the lock here, before the connection exists, keeps other scan results from starting
      // a second client connection.
      MainActivity.clientConnection = device.getAddress();
      addNewConnection(device, 0);
    }

    processScanDevice();
  }

  /**
   * A device is connectable if it is new or was last recorded at least three minutes ago. For
   * example, a device recorded 200000 ms ago passes, and one recorded 100000 ms ago does not.
   */
  private boolean shouldConnect(String macAddress) {
    boolean connectable =
        discoveredDevices.get(macAddress) == null || timeIsLongerThan3Min(
            deviceConnectedAtTimes.get(macAddress));
    return connectable
        && !MainActivity.serverConnections.contains(macAddress)
        && MainActivity.clientConnection.equalsIgnoreCase("");
  }

  /**
   * Attempts are numbered 0 to 3, so one discovery leads to at most four connections. Each retry
   * first closes all connections, which clears the lock, then takes the lock again.
   */
  private void addNewConnection(final BluetoothDevice device, int attemptCount) {
    connections.add(
        new ClientConnection(
            context,
            device,
            attemptCount,
            new ClientConnection.Listener() {
              @Override
              public void shouldAttemptReconnect(ClientConnection connection, int attemptCount) {
                closeConnections();
                if (attemptCount < 3) {
                  attemptCount += 1;
                  Log.v("shouldAttemptReconnect", "Attempt #: " + attemptCount);
                  MainActivity.clientConnection = device.getAddress();
                  addNewConnection(device, attemptCount);
                }
              }

              @Override
              public void didFinish(ClientConnection connection) {
                // Releases the lock and drops every connection reference, so the next scan result
                // may connect again.
                MainActivity.clientConnection = "";
                connections = new ArrayList<>();
              }
            }));
  }

  void resetDeviceCache() {
    // Forgets every seen device, so all of them become connectable at once, subject to the lock.
    discoveredDevices.clear();
    deviceConnectedAtTimes.clear();
    Log.v("CacheReset", connections.size() + " <-- # of connections");
    Log.v("CacheReset", "CC Lock state: " + MainActivity.clientConnection);
  }

  /**
   * Also releases the lock, which lets shouldConnect pass on the next result.
   */
  void closeConnections() {
    for (ClientConnection connection : connections) {
      connection.close();
    }
    connections = new ArrayList<>();
    MainActivity.clientConnection = "";
  }

  static void addDiscoveredDevice(BluetoothDevice device) {
    discoveredDevices.put(device.getAddress(), device);
    deviceConnectedAtTimes
        .put(device.getAddress(), Calendar.getInstance().getTimeInMillis());
  }

  /**
   * Returns true once at least 180000 ms have passed since the given epoch-millisecond time.
   */
  boolean timeIsLongerThan3Min(long time) {
    long currentTime = Calendar.getInstance().getTimeInMillis();
    return (currentTime - time) >= threeMinutes;
  }
}
