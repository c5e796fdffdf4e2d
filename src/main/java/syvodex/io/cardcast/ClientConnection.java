/*
 * Runs the client side of one Bluetooth LE card exchange with a peer. It connects, negotiates the
 * MTU, discovers the broadcast service, reads the peer's card identity and writes its own. It then
 * receives the peer's card through data notifications or takes it from the cache, while streaming
 * the local broadcasting card to the peer. Reads, writes and notification settings go through
 * connQueue and run one at a time, each completion callback calling processTxQueue to start the
 * next. The exchange ends once both isFinishedStreaming and isFinishedDecoding are true, or when
 * the timeout fires; close() then tells the listener.
 */
package syvodex.io.cardcast;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import syvodex.io.cardcast.activity.MainActivity;
import syvodex.io.cardcast.ble.BroadcastService;
import syvodex.io.cardcast.ble.DataCharacteristic;
import syvodex.io.cardcast.ble.DataStreamer;
import syvodex.io.cardcast.ble.VersionCharacteristic;
import syvodex.io.cardcast.ble.WritableDataCharacteristic;
import syvodex.io.cardcast.ble.WritableVersionCharacteristic;
import syvodex.io.cardcast.util.Bencher;
import syvodex.io.cardcast.util.CardCacheChecker;
import syvodex.io.cardcast.util.CardCastFileConverter;
import syvodex.io.cardcast.util.ConnectionHelpers;
import syvodex.io.cardcast.util.TimeoutTimer;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class ClientConnection {
    /**
     * One deferred GATT call; queued items run strictly one after another, since the Android GATT
     * client handles one outstanding request at a time.
     */
    interface GenericQueueItem {
        void execute();
    }

    /**
     * didFinish is sent at most once, from close(); shouldAttemptReconnect carries the attempt
     * count this connection was built with, so the listener can decide whether to try again.
     */
    interface Listener {
        void didFinish(ClientConnection clientConnection);

        void shouldAttemptReconnect(ClientConnection clientConnection, int numberOfAttempts);
    }

    /**
     * True while a queued request is in flight; addToTxQueue then only enqueues and leaves
     * starting the next item to the completion callback.
     */
    private boolean isProcessing = false;
    private Queue<GenericQueueItem> connQueue = new LinkedList<>();
    /**
     * Requested MTU, replaced by the negotiated value in onMtuChanged; each data packet is sized
     * mtu - 10.
     */
    private int mtu = 517;
    private DataStreamer dataStreamer;
    /**
     * Both flags must be true before the connection closes on completion: one for sending the
     * local card, one for receiving the peer's.
     */
    private boolean isFinishedStreaming = false;
    private boolean isFinishedDecoding = false;
    private Context context;
    private CardCastFileDecoder decoder;
    private Listener listener;
    /**
     * Passed back unchanged in shouldAttemptReconnect; this class never changes it.
     */
    private int connectionAttempts;
    private TimeoutTimer timeoutTimer;
    /**
     * Main-looper handler used to retry refused requests after the current one returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set first in close(); checks on it keep close() and delayed retries from running again after
     * the connection is gone.
     */
    private boolean closeTriggered = false;

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing it switches a
     * characteristic's notifications on or off at the peer.
     */
    private static final String notificationUuid = "00002902-0000-1000-8000-00805f9b34fb";
    private BluetoothGatt bluetoothGatt;

    ClientConnection(Context context, BluetoothDevice bluetoothDevice, int connectionAttempts, Listener listener) {
        this.context = context;
        // gattCallback is a field initializer, so it already exists here; autoConnect false asks
        // for a direct connection now rather than waiting for the device to appear.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        this.listener = listener;
        this.connectionAttempts = connectionAttempts;
    }

    private boolean isFinished() {
        return (isFinishedStreaming && isFinishedDecoding);
    }

    /**
     * Notify delegate that we should attempt to reconnect (in case of error/failure)
     */

    private void notifyAttemptReconnect() {
        if (listener == null) {
            return;
        }
        listener.shouldAttemptReconnect(this, connectionAttempts);
    }


    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            final String introMessage = " CLIENT ";
            Log.v("Connection Changed", introMessage +
                    "newState: " + ConnectionHelpers.parseState(newState) +
                    ", status: " + ConnectionHelpers.parseStatus(status));

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // A fresh decoder for each connection, so no chunks from an earlier session are
                // mixed in.
                decoder = new CardCastFileDecoder(decoderListener);

                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                // MTU negotiation comes first; service discovery starts only from onMtuChanged, so
                // packet sizes are known before any data moves.
                gatt.requestMtu(mtu);
                String benchName = gatt.getDevice().getAddress() + "client";
                Bencher.sharedInstance().start(benchName);

                // Start the connection timer
                timeoutTimer = new TimeoutTimer(4, () -> {
                    close();
                });
                timeoutTimer.start();

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                String benchName = gatt.getDevice().getAddress() + "client";
                Bencher.sharedInstance().stop(benchName);

                Log.v("Lock Change", "Client got disconnected. Releasing Client Lock");
                // Releases the client lock kept in MainActivity.clientConnection.
                MainActivity.clientConnection = "";

                // A progress of -1 tells the UI that this card's transfer failed; it is sent only
                // when a version read has already set the card id.
                if (decoder != null && decoder.getCardId() != null) {
                    //Notify UI that decoding failed
                    Global.broadcastCardProgress(decoder.getCardId(), -1, context);
                }
                decoder = null;

                //Close just in case. An error status is left to the reconnect below, whose listener
                //closes this connection: close() would drop that listener first.
                if (!closeTriggered && !shouldReconnect(status)) {
                    close();
                }
            }

            // Checked on every state change, not just on disconnection; statuses 133 and 19 drop
            // the decoder and hand the reconnect decision to the listener.
            if (shouldReconnect(status)) {
                // Error statuses: drop the decoder and ask the listener to reconnect
                Log.v("onConnectionStateChange", String.format("status %d caught, closing and reconnecting", status));
                decoder = null;
                notifyAttemptReconnect();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            BluetoothGattService service = gatt.getService(BroadcastService.uuid);

            if (service == null) {
                Log.e("Device Discovery", "Unable to find BroadcastService.");
                // The service may not be listed yet, so discovery is simply retried, and each
                // retry lands back here.
                gatt.discoverServices();
            } else {
                discoverCharacteristics(service);
            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i("Client MTU", String.valueOf(mtu));
            ClientConnection.this.mtu = mtu;
            // The negotiated size is stored before discovery begins, and sendNextPacket reads it
            // for every packet.
            gatt.discoverServices();

            timeoutTimer.reset();

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            timeoutTimer.reset();

            Log.v("OnCharacteristicRead", "Triggered for... " + characteristic.getStringValue(0));
            // A read from any other characteristic just advances the queue.
            if (!VersionCharacteristic.isValid(characteristic)) {
                processTxQueue();
                return;
            }

            // An end-of-stream marker means the peer has no card to send; handing it to the
            // decoder ends decoding as an empty decode.
            if (PacketizerPayload.isFinished(characteristic.getValue())) {
                Log.v("Client Char Read", "Received 0xD0 finishing assembler and returning");
                decoder.append(characteristic.getValue());
                processTxQueue();
                return;
            }

            // Any other value is the peer's card identity, which decides between the cache and a
            // download.
            processVersionCharacteristic(gatt, characteristic.getValue());
            processTxQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            timeoutTimer.reset();

            // Each notification carries one packet of the peer's card; the decoder assembles the
            // packets and reports through decoderListener when the card is complete.
            decoder.append(characteristic.getValue());
            Log.v("Char Changed", "Char: " + BroadcastService.getName(characteristic));
            processTxQueue();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            timeoutTimer.reset();

            String charUUID = descriptor.getCharacteristic().getUuid().toString();
            Log.v("ClientConnection", String.format("onDescriptorWrite, Char: %s, Status: %d", charUUID, status));

            // Status 133 on a descriptor write re-queues the same notification setting, with
            // enable or disable taken from the descriptor's current value.
            if (status == 133) {
                boolean shouldEnable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE == descriptor.getValue();
                queueSetNotificationForCharacteristic(descriptor.getCharacteristic(), shouldEnable);
            }

            processTxQueue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            timeoutTimer.reset();

            Log.v("ClientConnection", String.format("status is %d", status));
            if (WritableVersionCharacteristic.isValid(characteristic)) {
                // A peer that accepts the identity write gets the local card streamed to it; one
                // that answers GATT_WRITE_NOT_PERMITTED gets nothing, and sending counts as
                // finished.
                if (shouldSendData(status) && WritableVersionCharacteristic.isValid(characteristic)) {
                    Log.v("ClientConnection", "I SHOULD BE SENDING STUFF OVER");
                    BluetoothGattService bluetoothGattService = gatt.getService(BroadcastService.uuid);
                    processWritableCharacteristics(bluetoothGattService);
                } else {
                    isFinishedStreaming = true;
                    finishIfNeeded();
                }
            }

            // Runs for every write, including each data packet, so the next queued packet is sent
            // from here.
            processTxQueue();
        }
    };

    /**
     * Determines whether this device should send its own card over to the server.
     *
     * @param status BluetoothGatt Status
     * @return Whether or not to initiate a data send (false when the server refuses the write).
     */
    private boolean shouldSendData(int status) {
        return status != BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }

    /**
     * The error statuses, 133 and 19, after which the listener is asked to reconnect.
     */
    private boolean shouldReconnect(int status) {
        return status == 133 || status == 19;
    }

    private void processVersionCharacteristic(BluetoothGatt gatt, byte[] data) {
        try {
            // Any exception from parsing or the later steps is only logged, leaving no
            // subscription and decoding unfinished.
            CardIdentity receivedVersion = new CardIdentity(data);

            // The decoder gets the checksum, id and context before any data is subscribed to, so
            // the progress broadcasts and the checksum check have them.
            decoder.setExpectedCheckSum(receivedVersion.getCheckSum());
            decoder.setCardId(receivedVersion.getId());
            decoder.setContext(context);

            // A cached copy matching this identity skips the download entirely.
            Card cachedCard = CardCacheChecker.getCachedCard(receivedVersion, context);
            if (cachedCard == null) {
                Log.v("ProcessVersion", "Subscribe to data");
                subscribeDataCharacteristic(gatt);

            } else {
                Log.v("ProcessVersion", "Finish with card");
                finishWithCachedCard(cachedCard);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finishWithCachedCard(Card card) {
        // Cached cards are re-saved as nearby and announced the same way as freshly decoded ones.
        CardStore.save(card, CardStore.NEARBY_CARDS, context);
        Global.broadcastCardUpdate(card.getId(), CardStore.NEARBY_CARDS, context);

        isFinishedDecoding = true;
        finishIfNeeded();
    }

    private void subscribeDataCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BroadcastService.uuid);
        // Only the subscription is queued here; the data then arrives through
        // onCharacteristicChanged.
        BluetoothGattCharacteristic dataChar = service.getCharacteristic(DataCharacteristic.uuid);
        queueSetNotificationForCharacteristic(dataChar, true);
    }

    private void processWritableCharacteristics(BluetoothGattService service) {
        Card card = Global.getBroadcastingCard(context);

        // With no card to broadcast, sending is marked finished without queueing anything.
        if (card == null) {
            isFinishedStreaming = true;
            return;
        }

        // The whole card is serialized once up front, and DataStreamer then hands it out in
        // packets.
        byte[] data = CardCastFileConverter.toCardCastFile(card);
        Log.v("Data Streamer Setup", "Data length: " + String.valueOf(data.length));
        BluetoothGattCharacteristic dataChar = service.getCharacteristic(WritableDataCharacteristic.uuid);
        Log.v("Data Streamer Setup", dataChar.toString());

        // onSendFn writes each packet to the peer's writable data characteristic; streamerListener
        // marks sending finished when the streamer reports completion.
        dataStreamer = new DataStreamer(data, onSendFn(dataChar), streamerListener);
        Log.v("Data Streamer Setup", "isFinished?: " + String.valueOf(dataStreamer.isFinished()));
        Log.v("Data Streamer Setup", "Streamer null?: " + String.valueOf(dataStreamer == null));
        // Added straight to the queue rather than through addToTxQueue; the processTxQueue call
        // that ends onCharacteristicWrite starts it.
        connQueue.add(() -> sendNextPacket(dataStreamer));
    }

    private void sendNextPacket(DataStreamer streamer) {
        // Once all packets are sent, the queue is advanced directly, since no write callback will
        // follow.
        if (streamer == null || streamer.isFinished()) {
            Log.v("Streamer Finishing", "Streamer found to be null or finished.");
            isFinishedStreaming = true;
            processTxQueue();
            return;
        }

        // Ten bytes below the MTU are held back from each packet; with the default MTU of 517 the
        // streamer is given 507.
        streamer.sendNextPacket(mtu - 10);
        // Re-queues itself, so the next packet goes out only after this write's callback runs
        // processTxQueue.
        connQueue.add(() -> sendNextPacket(streamer));
    }

    private DataStreamer.Listener streamerListener = streamer -> {
        isFinishedStreaming = true;
        finishIfNeeded();
    };

    private CardCastFileDecoder.Listener decoderListener = new CardCastFileDecoder.Listener() {
        @Override
        public void onFinishDecode(Decoder decoder, Card card) {

            // Decoded cards are stored under NEARBY_CARDS and announced by id.
            CardStore.save(card, CardStore.NEARBY_CARDS, context);
            Global.broadcastCardUpdate(card.getId(), CardStore.NEARBY_CARDS, context);

            isFinishedDecoding = true;
            finishIfNeeded();
        }

        @Override
        public void onFinishEmptyDecode(Decoder decoder) {
            isFinishedDecoding = true;
            finishIfNeeded();
        }

        @Override
        public void onDecodeFail(Decoder decoder) {
            Log.e("Decoder Failure", "Decoder unable to assemble in ClientConnection");
            // A failed decode still counts as finished, so the connection can close rather than
            // wait for the timeout.
            isFinishedDecoding = true;
            finishIfNeeded();
        }
    };

    private DataStreamer.OnSend onSendFn(BluetoothGattCharacteristic characteristic) {
        // Returns to DataStreamer whether the stack accepted the write; returns false when
        // bluetoothGatt is null.
        return (byte[] data) -> {
            if (bluetoothGatt == null) {
                return false;
            }

            characteristic.setValue(data);
            return bluetoothGatt.writeCharacteristic(characteristic);
        };
    }

    private void discoverCharacteristics(BluetoothGattService bluetoothGattService) {
        if (bluetoothGattService == null) {
            Log.e("Service NULL", "Device discovery found to be null.");
            if (!closeTriggered) {
                close();
            }
            return;
        }

        Log.v("discoverCharacteristics", "Que version char read");
        // The peer's identity is read before the local one is written; both go through the queue,
        // so they run in this order.
        queueCharacteristicRead(bluetoothGattService.getCharacteristic(VersionCharacteristic.uuid));

        CardIdentity identity = Global.getBroadcastingCardIdentity(context);
        byte[] identityData;

        // With no card to broadcast, a single end-stream preamble byte is written in place of an
        // identity.
        if (identity == null) {
            identityData = new byte[1];
            identityData[0] = PacketizerPayload.END_STREAM_PREAMBLE;
        } else {
            identityData = identity.getBytes();
        }

        Log.v("discoverCharacteristics", "Queing write of... " + new String(identityData));
        Log.v("Service Chars", bluetoothGattService.getCharacteristics().toString());
        Log.v("Writable get", String.valueOf(bluetoothGattService.getCharacteristic(WritableVersionCharacteristic.uuid)));
        queueCharacteristicWrite(bluetoothGattService.getCharacteristic(WritableVersionCharacteristic.uuid), identityData);
    }

    private void queueSetNotificationForCharacteristic(BluetoothGattCharacteristic characteristic, boolean enable) {
        addToTxQueue(() -> setNotificationForCharacteristic(characteristic, enable));
    }

    private void queueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] data) {
        addToTxQueue(() -> writeCharacteristicValue(characteristic, data));
    }

    private void queueCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        addToTxQueue(() -> requestCharacteristicValue(characteristic));
    }

    /**
     * The queue is started only when idle; otherwise the next completion callback reaches this
     * item.
     */
    private void addToTxQueue(GenericQueueItem queueItem) {
        connQueue.add(queueItem);
        Log.v("ClientConnection", String.format("Adding, Type is: %s", queueItem.getClass().getSimpleName()));

        if (isProcessing) {
            Log.v("addToTxQueue", "Que is processing, doing nothing and returning...");
            return;
        }

        processTxQueue();
    }

    private void processTxQueue() {
        Log.v("ClientConnection", String.format("Processing Queue, Size: %d", connQueue.size()));

        // Completion is rechecked after every step; the close runs 1000 ms later on a Timer
        // thread, and closeTriggered keeps it from closing a second time.
        if (isFinished()) {
            //Provide a time delay to validate we are really finished.
            Timer myTimer = new Timer();
            myTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (!closeTriggered) {
                                close();
                            }
                        }
                    },
                    1000
            );
        }

        // An empty queue is the only point where isProcessing goes back to false.
        if (connQueue.isEmpty()) {
            isProcessing = false;
            return;
        }
        Log.v("isProcessing is tru", "");

        // Marked busy before the item runs, since execute may re-enter addToTxQueue when a request
        // is refused.
        isProcessing = true;
        GenericQueueItem queItem = connQueue.remove();
        //Executes current connection que item (either reading or writing)
        queItem.execute();
        Log.v("queItem executed", "");

        //Give timeoutTimer a reset, unless the item closed the connection
        if (timeoutTimer != null) {
            timeoutTimer.reset();
        }
    }

    /**
     * A request that the stack refused is queued again, but no callback comes to process it, so
     * the queue is processed from the main looper, unless the connection has closed by then.
     */
    private void processTxQueueLater() {
        handler.post(() -> {
            if (!closeTriggered) {
                processTxQueue();
            }
        });
    }


    private void requestCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            return;
        }
        Log.v("reading char", "reading");
        boolean success = bluetoothGatt.readCharacteristic(characteristic);
        Log.v("reading char", "successful");

        if (!success) {
            queueCharacteristicRead(characteristic);
            processTxQueueLater();
        }
    }

    private void writeCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (bluetoothGatt == null) {
            return;
        }
        characteristic.setValue(data);
        boolean writeResult = bluetoothGatt.writeCharacteristic(characteristic);

        if (!writeResult) {
            queueCharacteristicWrite(characteristic, data);
            processTxQueueLater();
        }
    }

    /**
     * setCharacteristicNotification only enables delivery locally; the descriptor write below asks
     * the peer to send.
     */
    private void setNotificationForCharacteristic(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (!success) {
            Log.e("------", "Seting proper notification status for characteristic failed!");
        }

        Log.v("Descriptor retrieved", "For UUID: " + characteristic.getUuid().toString());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(notificationUuid));
        if (descriptor == null) {
            Log.e("Descriptor Null", "Descriptor for " + characteristic.getUuid().toString());
            return;
        }
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        boolean writeSuccess = bluetoothGatt.writeDescriptor(descriptor);

        Log.v("Descriptor Written", "Value: " + enabled + "\tChar: " + characteristic.getUuid().toString() + "\tSuccess?: " + writeSuccess);

        // A refused descriptor write is re-queued and retried from the main looper; a missing
        // descriptor is logged and dropped without a retry.
        if (!writeSuccess) {
            Log.v("Descriptor Written", "Failed to write. Retrying.");
            queueSetNotificationForCharacteristic(characteristic, enabled);
            processTxQueueLater();
        }
    }

    /**
     * Does nothing once close() has cleared the listener, so a finished connection cannot close
     * twice through this path.
     */
    private void finishIfNeeded() {
        Log.v("finishIfNeeded", "Decoder: " + String.valueOf(isFinishedDecoding) + "\nStreamer: " + String.valueOf(isFinishedStreaming) + "\nlistener is null: " + String.valueOf(listener == null));
        if (listener == null) {
            return;
        }

        if (isFinished()) {
            if (!closeTriggered) {
                close();
            }
        }
    }

    /**
     * The order matters: closeTriggered is set first so pending retries and delayed closes skip,
     * the timer is stopped so it cannot fire close again, and the listener is cleared after
     * didFinish so it is told only once.
     */
    void close() {
        closeTriggered = true;
        Log.v("Client Connection", "Close triggered. Disconnected hopefully.");
        if (timeoutTimer != null) {
            timeoutTimer.stop();
            timeoutTimer = null;
        }
        bluetoothGatt.close();
        if (listener != null) {
            listener.didFinish(this);
            listener = null;
        }
    }
}
