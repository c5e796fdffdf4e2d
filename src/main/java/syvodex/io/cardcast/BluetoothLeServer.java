/*
 * Runs a Bluetooth LE peripheral that streams the broadcast card file to subscribed centrals and
 * receives cards written by them. initialize opens a GATT server holding a BroadcastService,
 * advertises that service's UUID and starts a repeating connection log, and the anonymous server
 * callback then routes every request into the helpers below. A write to the version characteristic
 * carries a CardIdentity: a cached card is stored at once and the write refused, otherwise the
 * device's decoder is primed and later writes to other characteristics feed it. Enabling
 * notifications on the data characteristic adds a DataStreamer. The per-device maps of streamers,
 * decoders and MTUs are shared by all callbacks, and one packet at a time is in flight across all
 * devices.
 */
package syvodex.io.cardcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import syvodex.io.cardcast.activity.MainActivity;
import syvodex.io.cardcast.ble.BroadcastService;
import syvodex.io.cardcast.ble.DataCharacteristic;
import syvodex.io.cardcast.ble.DataStreamer;
import syvodex.io.cardcast.ble.SubscribeDescriptor;
import syvodex.io.cardcast.ble.WritableVersionCharacteristic;
import syvodex.io.cardcast.util.Bencher;
import syvodex.io.cardcast.util.CardCacheChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BluetoothLeServer {

  @SuppressWarnings("unused")
  private static final String TAG = "BluetoothLeServer";

  /**
   * Opened in initialize and used by every callback to answer requests; null before initialize.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private BluetoothGattServer mGattServer;
  private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
  private BluetoothManager mBluetoothManager;

  /**
   * Kept so logConnectedDevices can restart the same countdown.
   */
  private CountDownTimer timer;
  
  /**
   * Set only by the one-argument constructor; initialize, the cache lookup, card saving and
   * broadcasts all read it.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private Context context;

  public BluetoothLeServer() {
  }

  public BluetoothLeServer(Context context) {
    this.context = context;
  }

  /**
   * True from the moment a streamer is asked for a packet until its turn ends; addStreamer checks
   * it so a second send chain is not started while one is running.
   */
  private boolean isStreaming = false;
  /**
   * The streamer whose packet is in flight.
   */
  private DataStreamer streamingStreamer;
  /**
   * One streamer per subscribed device; a repeated subscription from the same device replaces the
   * earlier streamer through put.
   */
  private Map<BluetoothDevice, DataStreamer> streamers = new HashMap<>();

  private Map<BluetoothDevice, CardCastFileDecoder> decoders = new HashMap<>();

  /**
   * Holds each device's negotiated MTU minus 10; getMinMtu reads the smallest, and the entry is
   * dropped on disconnect.
   */
  private Map<BluetoothDevice, Integer> mtus = new HashMap<>();

  private static final int SUCCESS = BluetoothGatt.GATT_SUCCESS;
  private static final int WRITE_NOT_PERMITTED = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;

  private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
      super.onConnectionStateChange(device, status, newState);

      Log.v(TAG, String.format("SERVER onConnectionStateChange, status: %d, newState: %d", status, newState));

      switch (newState) {
        case BluetoothProfile.STATE_DISCONNECTED:
          tearDownForDisconnect(device);
          break;
        case BluetoothProfile.STATE_CONNECTED:
          setupForConnect(device);
          break;
      }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
      super.onMtuChanged(device, mtu);
      handleMtuChange(device, mtu);
    }

    // The status is ignored: each finished notification, successful or not, starts the next packet
    // turn.
    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
      super.onNotificationSent(device, status);
      processNextPacket();
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
      super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
      handleCharacteristicSubscribe(device, requestId, descriptor, value, responseNeeded);
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
      super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

      // Writes at a nonzero offset are refused, so the peer is not left waiting for a response.
      if (offset != 0) {
        Log.e("Offset != 0", "<---");
        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
        return;
      }

      // Any characteristic other than the version one is treated as a chunk of card data: it is
      // appended to this device's decoder, created here if absent, and acknowledged with success.
      if (!WritableVersionCharacteristic.isValid(characteristic)) {
        Log.v("OnCharWriteRequest", String.format("byte length is %d", value.length));
        getDecoder(device).append(value);
        mGattServer.sendResponse(device, requestId, SUCCESS, 0, null);
        return;
      }


      // Check for empty card
      if (Arrays.equals(value, new byte[]{PacketizerPayload.END_STREAM_PREAMBLE})) {
        mGattServer.sendResponse(device, requestId, WRITE_NOT_PERMITTED, 0, null);
        return;
      }

      // SUCCESS tells the peer to go on sending card data; only a cache hit or a parse error turns
      // it into a refusal.
      int permission = SUCCESS;

      // Attempt to parse the card ID
      try {
        // If the identity fails to parse, the exception is printed and the write is refused, so the
        // peer sends no card data that could not be checked.
        CardIdentity identity = new CardIdentity(value);
        Log.v("Parsed CardIdentity", identity.toString());

        // The three getDecoder calls reach the same decoder, since the first stores it in the map;
        // checksum, card id and context are set before any data chunk for this device arrives.
        getDecoder(device).setExpectedCheckSum(identity.getCheckSum());
        getDecoder(device).setCardId(identity.getId());
        getDecoder(device).setContext(context);

        Card card;

        // Check the cache
        if ((card = CardCacheChecker.getCachedCard(identity, context)) != null) {
          permission = WRITE_NOT_PERMITTED;
          finishDecode(device, card);
        }

      } catch (Exception e) {
        e.printStackTrace();
        permission = WRITE_NOT_PERMITTED;
      }

      mGattServer.sendResponse(device, requestId, permission, 0, null);
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
      super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

      // Reads of the data characteristic get an empty success response; every other characteristic
      // read returns the identity of the card this device is broadcasting.
      if (DataCharacteristic.isValid(characteristic)) {
        mGattServer.sendResponse(device, requestId, SUCCESS, 0, null);
        return;
      }

      Log.v("CharReadRequest", "");
      CardIdentity identity = Global.getBroadcastingCardIdentity(context);

      if (identity == null) {
        Log.v("CardID obj", "IS NULL");
      }

      // With no broadcast card the reply is the single END_STREAM_PREAMBLE byte, the same marker
      // the write handler treats as an empty card.
      byte[] cid = identity == null
          ? new byte[]{PacketizerPayload.END_STREAM_PREAMBLE}
          : identity.getBytes();

      Log.v("RespondWithCardID", cid.toString());
      boolean result = mGattServer.sendResponse(device, requestId, SUCCESS, 0, cid);
      Log.v("RespondWithCardID", "Result: " + result);

    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
      super.onDescriptorReadRequest(device, requestId, offset, descriptor);
    }
  };

  // ********** END CALLBACKS ***********************************************************************

  private DataStreamer.Listener streamerListener = streamer -> {
    // Given to every DataStreamer; when a streamer calls it, that streamer leaves the map and
    // another turn starts, which ends with isStreaming false if no streamers remain.
    isStreaming = false;
    removeStreamer(streamer);
    processNextPacket();
  };

  private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
      Log.i(TAG, "Peripheral Advertise Started.");
    }

    @Override
    public void onStartFailure(int errorCode) {
      Log.w(TAG, "Peripheral Advertise Failed: " + errorCode);
    }
  };

  /**
   * Needs a Context from the constructor and must run before any callback. Returns false only when
   * the manager or adapter is unavailable; a missing advertiser still yields true, with
   * advertising skipped.
   */
  @SuppressWarnings({"SameReturnValue", "BooleanMethodIsAlwaysInverted"})
  boolean initialize() {

    if (!initBluetoothManager()) {
      Log.e(TAG, "Unable to initialize BluetoothManager.");
      return false;
    }


    // Initializes a Bluetooth adapter.  For API level 18 and above, obtain a reference to BluetoothAdapter
    BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();

    // Checks if Bluetooth is supported on the device.
    if (bluetoothAdapter == null) {
      Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
      return false;
    }

    mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
    // Opened before initServer because the service is added to it; binding mGattServerCallback
    // here routes all later requests to it.
    mGattServer = mBluetoothManager.openGattServer(context, mGattServerCallback);
    initServer();


    startAdvertising();

    Log.e(TAG, "Starting LeServer and advertising...");
    
    // Started last; shutdownServer cancels it through the timer field.
    setupConnectionChecker();

    return true;
  }

  /**
   * Initializes the Bluetooth manager.
   */
  private boolean initBluetoothManager() {
    if (mBluetoothManager != null) {
      return true;
    }

    mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    return mBluetoothManager != null;
  }

  // *********** SERVER SHIZ ****************************************************************************


  private void initServer() {
    if (mGattServer == null) {
      return;
    }

    BroadcastService service = new BroadcastService();
    mGattServer.addService(service);
  }

  void shutdownServer() {
    // The connection checker stops with the server, even while the adapter is off.
    if (timer != null) {
      timer.cancel();
    }

    // Does nothing else while the adapter is off.
    if (mGattServer == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      return;
    }

    // Advertising stops before the server closes; any exception is printed and swallowed, so
    // shutdown does not throw from here.
    try {
      stopAdvertising();
      mGattServer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  // *********** CALLBACK SOLVERS ****************************************************************************


  private void setupForConnect(BluetoothDevice device) {
    // Records the peer address for MainActivity and starts a Bencher timing under the address plus
    // server, the key tearDownForDisconnect stops.
    MainActivity.serverConnections.add(device.getAddress());
    Bencher.sharedInstance().start(device.getAddress() + "server");
  }

  private void tearDownForDisconnect(BluetoothDevice device) {
    Bencher.sharedInstance().stop(device.getAddress() + "server");

    // getDecoder creates a decoder if none exists, so the card id check is what decides; a card in
    // progress has its progress broadcast as -1, and the decoder is removed below either way.
    if (getDecoder(device) != null && getDecoder(device).getCardId() != null) {
      // Device disconnected; clear the card's download progress.
      Global.broadcastCardProgress(getDecoder(device).getCardId(), -1, context);
    }

    // A packet in flight to this device gets no onNotificationSent, so the turn passes on here.
    if (removeStreamer(device) == streamingStreamer && isStreaming) {
      processNextPacket();
    }
    removeDecoder(device);

    // Dropping the MTU entry means this device's MTU no longer limits packet size for the others.
    MainActivity.serverConnections.remove(device.getAddress());
    mtus.remove(device);
  }

  private void handleCharacteristicSubscribe(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, byte[] value, boolean responseNeeded) {

    // Every descriptor write is acknowledged before validation, so a write to another descriptor
    // or a disable value still gets success.
    if (responseNeeded) {
      mGattServer.sendResponse(device, requestId, SUCCESS, 0, null);
    }

    if (!SubscribeDescriptor.isValid(descriptor)) {
      return;
    }

    // Only the enable-notification value adds a streamer; disabling notifications leaves an
    // existing streamer in place.
    if (isEnableNotificationValue(value)) {
      addSubscription(descriptor.getCharacteristic(), device);
    }

  }

  private void handleMtuChange(BluetoothDevice device, int mtu) {
    Log.i("Server MTU", String.valueOf(mtu));
    // A negotiated MTU of 185 is kept as 175, and the smallest such figure is what getMinMtu
    // passes as packet size.
    mtus.put(device, mtu - 10);
    Log.i("Server MTU List", mtus.toString());
  }

  private void addSubscription(BluetoothGattCharacteristic characteristic, BluetoothDevice device) {

    // With no card file to broadcast the subscription is dropped without a streamer, even on the
    // data characteristic.
    byte[] payload = Global.getBroadcastingCardFile(context);

    // Do nothing.
    if (payload == null) {
      return;
    }

    if (DataCharacteristic.isValid(characteristic)) {
      Log.v("addSubscription", "adding data streamer");
      addStreamer(characteristic, device, payload);
    } else {
      Log.v("SERVER", characteristic.getUuid().toString());
    }
  }

  private void createDecoder(final BluetoothDevice device) {
    // The listener captures the device, so each decoder's outcome is applied to its own map entry;
    // an empty or failed decode only removes the decoder, and the next data write creates a fresh
    // one.
    CardCastFileDecoder decoder = new CardCastFileDecoder(new CardCastFileDecoder.Listener() {

      @Override
      public void onFinishDecode(Decoder decoder, Card card) {
        finishDecode(device, card);
      }

      @Override
      public void onFinishEmptyDecode(Decoder decoder) {
        removeDecoder(device);
      }

      @Override
      public void onDecodeFail(Decoder decoder) {
        Log.e("Decoder", "Failed to decode for device: " + device.toString());
        removeDecoder(device);
      }
    });

    decoders.put(device, decoder);
  }

  private void finishDecode(BluetoothDevice device, Card card) {
    // The decoder goes first, so later writes from this device start a new decoder; the card is
    // then saved under nearbyCards, announced and its device handed to LeScanner.
    removeDecoder(device);
    CardStore.save(card, "nearbyCards", context);
    Global.broadcastCardUpdate(card.getId(), "nearbyCards", context);

    LeScanner.addDiscoveredDevice(device);
  }

  private void removeDecoder(BluetoothDevice device) {
    decoders.remove(device);
  }

  /**
   * Never returns null: a missing decoder is created and stored before the lookup.
   */
  private CardCastFileDecoder getDecoder(BluetoothDevice device) {
    if (decoders.get(device) == null) {
      createDecoder(device);
    }

    return decoders.get(device);
  }

  /**
   * 0x01 0x00 is the standard client characteristic configuration value for enabling
   * notifications; the indication value 0x02 0x00 and shorter arrays are rejected, while extra
   * trailing bytes are accepted.
   */
  private boolean isEnableNotificationValue(byte[] value) {
    return value != null && value.length >= 2 && value[0] == 0x01 && value[1] == 0x00;
  }

  // *********** STREAMER STREAMIN' AROUND ****************************************************************************


  private void addStreamer(BluetoothGattCharacteristic characteristic, BluetoothDevice device, byte[] value) {
    // The send function puts the packet into the characteristic and notifies only this device,
    // with no confirmation requested, returning whether the notification was triggered.
    DataStreamer streamer = new DataStreamer(value, packet -> {
      characteristic.setValue(packet);
      return mGattServer.notifyCharacteristicChanged(device, characteristic, false);
    }, streamerListener);

    streamers.put(device, streamer);

    // A turn starts only when idle; otherwise this streamer waits to be picked by a later
    // processNextPacket.
    if (!isStreaming) {
      processNextPacket();
    }
  }

  /**
   * Returns the removed streamer, or null when the device had none, so tearDownForDisconnect can
   * compare it with the one in flight.
   */
  private DataStreamer removeStreamer(BluetoothDevice device) {
    return streamers.remove(device);
  }

  private void removeStreamer(DataStreamer streamer) {
    streamers.values().remove(streamer);
  }

  private void processNextPacket() {

    // An empty map ends the chain: nothing is sent until addStreamer starts it again.
    if (streamers.isEmpty()) {
      isStreaming = false;
      return;
    }

    isStreaming = true;
    // One packet per turn from a randomly chosen streamer interleaves the devices; with streamers
    // for two devices, each turn serves either with equal chance.
    DataStreamer streamer = randomStreamer();
    streamingStreamer = streamer;
    // Packet size is the smallest stored MTU, e.g. 175 when the stored values are 175 and 502.
    streamer.sendNextPacket(getMinMtu());
  }

  /**
   * Callers check for an empty map first, because nextInt(0) throws IllegalArgumentException.
   */
  private DataStreamer randomStreamer() {
    List<DataStreamer> streams = new ArrayList<>(streamers.values());
    Random random = new Random();
    return streams.get(random.nextInt(streams.size()));
  }
  

  private void startAdvertising() {

    if (mBluetoothLeAdvertiser == null) {
      return;
    }

    // Balanced, connectable advertising with timeout 0, which Android treats as no time limit; the
    // data carries only the BroadcastService UUID so scanners can filter on it.
    AdvertiseSettings settings = new AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
        .setConnectable(true)
        .setTimeout(0)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
        .build();

    AdvertiseData data = new AdvertiseData.Builder()
        .addServiceUuid(BroadcastService.parcelUuid)
        .build();

    mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
  }

  private void stopAdvertising() {
    if (mBluetoothLeAdvertiser == null) {
      return;
    }

    mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
  }

  /**
   * Falls back to 158 when no device has reported an MTU yet.
   */
  private int getMinMtu() {
    if (mtus.isEmpty()) {
      return 158;
    }

    //noinspection ConstantConditions
    return Collections.min(mtus.values());
  }

  
  // ********* CONNECTION CHECKER ******************************************************************
  
  private void setupConnectionChecker() {

    // Start a timer. onFinish, log the connected GATT devices and restart it.
    CountDownTimer timer = new CountDownTimer(5000, 2500) {

      @Override
      public void onTick(long l) {
        // do nothing
      }

      @Override
      public void onFinish() {
        logConnectedDevices();
      }
    };

    // start returns the same timer, so the field keeps it for logConnectedDevices to restart and
    // shutdownServer to cancel.
    this.timer = timer.start();
  }
  
  /**
   * Restarting the timer repeats the check every 5 seconds, until shutdownServer cancels it.
   */
  private void logConnectedDevices() {
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    
    List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    
    if (!devices.isEmpty()) {
      Log.v("Connected Devices", devices.toString());
    }
    
    timer.start();
  }

}
