/*
 * Splits a byte array into consecutive chunks and sends them one per call through the OnSend
 * callback, each wrapped in a PacketizerPayload that carries the chunk, its offset and the total
 * length. The offset moves forward only when onSend returns true, so a refused send or an
 * IOException resends the same chunk on the next call. Once the offset reaches the data length,
 * the next call notifies the Listener instead of sending. setData swaps the array but keeps the
 * current offset.
 */
package syvodex.io.cardcast.ble;

import android.util.Log;

import syvodex.io.cardcast.PacketizerPayload;

import java.io.IOException;
import java.util.Arrays;

public class DataStreamer {

    public interface OnSend {
        /**
         * @param data byte[] to send over a BLE Bluetooth Characteristic
         * @return Boolean representing whether send succeeded
         */
        boolean onSend(byte[] data);
    }

    public interface Listener {
        void didFinishStreaming(DataStreamer streamer);
    }

    private byte[] data;
    private int currentOffset = 0;
    private OnSend onSend;
    Listener listener;

    public DataStreamer(byte[] data, OnSend onSend, Listener listener) {
        this.data = data;
        this.onSend = onSend;
        this.listener = listener;
    }

    public void sendNextPacket(int packetSize){

        // Send next packet
        if(currentOffset < data.length){
            Log.v("DATA STREAMER", "Building chunk with size: " + packetSize + "\tcurrentOffset: " + currentOffset + "\tdata length: " + data.length);
            final byte[] chunk = getChunk(data, currentOffset, packetSize);

            PacketizerPayload payload = new PacketizerPayload(chunk, currentOffset, data.length);

            try {
                final byte[] bytes = payload.encodedBytes();

                if ( onSend.onSend(bytes) ){
                    // The offset grows by the full packetSize even when the last chunk was
                    // shorter, so it can pass data.length; isFinished tests with >= for this
                    // reason.
                    currentOffset += packetSize;
                } else {
                    Log.e("DATA STREAMER", "failure.");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // complete!

            Log.v("DATA STREAMER", "Finished for " + data.length + " packets.");

            if ( listener != null ) {
                listener.didFinishStreaming(this);
            }

        }
    }


    private byte[] getChunk(byte[] data, int offset, int packetSize) {
        // Math.min trims the final chunk, e.g. length 10, offset 8, packetSize 4 copies bytes 8
        // and 9 only.
        return Arrays.copyOfRange(data, offset, offset + Math.min(packetSize, data.length - offset));
    }


    public boolean isFinished() {
        // A data array holding only the single END_STREAM_PREAMBLE byte also counts as finished,
        // whatever the offset.
        return currentOffset >= data.length || Arrays.equals(data, new byte[]{PacketizerPayload.END_STREAM_PREAMBLE});
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
