package syvodex.io.cardcast;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This is the opposite of a wrapper, this is the guts of the packetizer. It has an offset, a total,
 * and some data to be sent. It gets encoded a single time, with an offset and total at proper
 * locations.
 */
public class PacketizerPayload {

  public static byte PREAMBLE = (byte) 0xC0;
  public static byte END_STREAM_PREAMBLE = (byte) 0xD0;

  int byteOffset;
  int byteTotal;
  byte[] data;

  public PacketizerPayload(byte[] data, int byteOffset, int byteTotal) {
    this.data = data;
    this.byteOffset = byteOffset;
    this.byteTotal = byteTotal;
  }

  static boolean isFinished(byte[] buffer) {
    // A null or empty buffer also counts as the end of the stream.
    return buffer == null || buffer.length == 0 || buffer[0] == END_STREAM_PREAMBLE;
  }

  /**
   * Layout: byte 0 preamble (not checked here), bytes 1-2 offset, bytes 3-4 total, both
   * big-endian, then data. Fewer than 5 bytes gives null; exactly 5 gives empty data.
   */
  static PacketizerPayload fromBytes(byte[] data) {
    if (data == null || data.length < 5) {
      return null;
    }

    // & 0xFF stops bytes of 0x80 and above from sign-extending. For example, 0x01 0x2C reads as
    // 300.
    int offset = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
    int total = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);

    byte[] bytes = new byte[data.length - 5];
    System.arraycopy(data, 5, bytes, 0, bytes.length);

    return new PacketizerPayload(bytes, offset, total);
  }

  /**
   * Only the low 16 bits of offset and total are kept, so 70000 encodes as 4464.
   */
  public byte[] encodedBytes() throws IOException {
    byte preamble = PREAMBLE;
    byte offsetHigh = (byte) toUnsignedInt(byteOffset >> 8);
    byte offsetLow = (byte) toUnsignedInt(byteOffset);
    byte totalHigh = (byte) toUnsignedInt(byteTotal >> 8);
    byte totalLow = (byte) toUnsignedInt(byteTotal);

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    outputStream.write(preamble);
    outputStream.write(offsetHigh);
    outputStream.write(offsetLow);
    outputStream.write(totalHigh);
    outputStream.write(totalLow);
    outputStream.write(data);

    return outputStream.toByteArray();
  }

  @SuppressLint("DefaultLocale")
  @Override
  public String toString() {
    return String.format("PacketizerPayload<offset: %d, total: %d, data: %d bytes>",
        byteOffset, byteTotal, data.length);
  }

  private static int toUnsignedInt(int val) {
    return val & 0xFF;
  }
}
