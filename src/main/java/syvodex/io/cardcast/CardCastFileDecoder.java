/*
 * Turns the bytes that Decoder assembles into a Card and reports the result to its listener. An
 * end-of-stream marker becomes an empty decode, a checksum mismatch or a conversion error becomes
 * a failure, and anything else is converted and delivered.
 */
package syvodex.io.cardcast;

import android.util.Log;

import syvodex.io.cardcast.util.CardCastFileConverter;
import syvodex.io.cardcast.util.MD5;

class CardCastFileDecoder extends Decoder {
    interface Listener {
        void onFinishDecode(Decoder decoder, Card card);

        void onFinishEmptyDecode(Decoder decoder);

        void onDecodeFail(Decoder decoder);
    }

    private Listener listener;
    private String expectedCheckSum;

    CardCastFileDecoder(Listener listener) {
        this.listener = listener;
    }

    @Override
    void processAndNotify(byte[] assembledData) {
        // With no listener the data is dropped, since nothing could receive the result.
        if (listener == null) {
            return;
        }

        if (assembledData == null) {
            listener.onDecodeFail(this);
            return;
        }

        if (PacketizerPayload.isFinished(assembledData)) {
            listener.onFinishEmptyDecode(this);
            return;
        }

        //Check Checksum
        if (!MD5.checkMD5(expectedCheckSum, assembledData) && expectedCheckSum != null) {
            Log.e("Decoder", "Checksum does not match");
            listener.onDecodeFail(this);
            return;
        }

        try {
            Card card = CardCastFileConverter.toCard(assembledData);
            listener.onFinishDecode(this, card);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onDecodeFail(this);
        }
    }

    /**
     * ClientConnection sets this from the peer's CardIdentity before subscribing to data, so the
     * value is in place when assembly finishes.
     */
    void setExpectedCheckSum(String expectedCheckSum) {
        this.expectedCheckSum = expectedCheckSum;
    }
}
