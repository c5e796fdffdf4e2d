/*
 * Reassembles a card stream from packets that may arrive in any order. Each PacketizerPayload is
 * stored by its byte offset and progress is broadcast as a percentage. Once the stored bytes reach
 * the largest announced total, the pieces are joined in offset order and passed to
 * processAndNotify, which subclasses override. An end-of-stream packet skips assembly and reaches
 * processAndNotify as is.
 */
package syvodex.io.cardcast;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

abstract class Decoder {
    /**
     * Largest byteTotal seen in any packet; it only ever grows.
     */
    private int byteTotal = 0;
    /**
     * The TreeMap keeps offsets sorted, so assembly writes chunks in stream order; a repeated
     * offset replaces the earlier chunk.
     */
    private Map<Integer, byte[]> dataMap = new TreeMap<>();
    private String cardId;
    private Context context;

    void append(byte[] data) {
        if (PacketizerPayload.isFinished(data)) {
            processAndNotify(data);
            return;
        }

        PacketizerPayload payload = PacketizerPayload.fromBytes(data);
        // Packets that cannot be parsed are ignored.
        if (payload == null) {
            return;
        }

        if (payload.byteTotal > byteTotal) {
            byteTotal = payload.byteTotal;
        }

        dataMap.put(payload.byteOffset, payload.data);
        Log.v("DECODER", String.format("(%d -> %d) / %d", payload.byteOffset, payload.byteOffset + payload.data.length, byteTotal));


        // Progress is broadcast only after setCardId has given an id.
        if (cardId != null) {
            Global.broadcastCardProgress(cardId, getProgress(), context);
        }


        // Example: chunks of 507 and 493 bytes against a total of 1000 reach 1000 and trigger
        // assembly, while 507 alone gives a progress of 50 and waits.
        if (totalBytesReceived() < byteTotal) {
            return;
        }

        try {
            assembleData();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private int getProgress() {
        return (int) ((double) totalBytesReceived() / byteTotal * 100);
    }

    private int totalBytesReceived() {
        int total = 0;
        for (byte[] data : dataMap.values()) {
            total += data.length;
        }
        return total;
    }

    private void assembleData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> offset : dataMap.entrySet()) {
            out.write(offset.getValue());
        }

        byte[] fullData = out.toByteArray();
        Log.v("DECODER-ASSEMBLE", String.format("Decoder assembled bytes is %d", fullData.length));
        processAndNotify(fullData);
    }

    /**
     * Empty hook; CardCastFileDecoder supplies the real handling.
     */
    void processAndNotify(byte[] data) {

    }

    void setCardId(String cardId) {
        this.cardId = cardId;
    }

    void setContext(Context context) {
        this.context = context;
    }

    public String getCardId() {
        return cardId;
    }
}
