/*
 * Builds a small NS1 stumbler file in memory and checks Ns1.readNs1FromStream against it. A whole
 * file gives both APs with SSID, BSSID, position, channel and first and last seen times. A file
 * cut short gives the APs before the cut plus an error state. A text stumble, or a file with
 * another version number, throws DataFormatException. sample() is public so other tests can feed
 * the same bytes to other readers.
 */
package org.mitatix.codec.ns1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.Test;

public class Ns1Test {

  /** 2004-05-16 00:00:00 UTC as a FILETIME */
  private static final long SEEN = 1084665600000L * 10000 + 116444736000000000L;

  /**
   * A version 12 file of two APs; the first has one data record with a GPS fix.
   */
  public static byte[] sample() {
    // All numbers are little-endian. The 1024-byte buffer is larger than two APs need and is
    // trimmed to the written length at the end.
    ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    // Magic, version 12 and an AP count of 2.
    b.put("NetS".getBytes()).putInt(12).putInt(2);
    ap(b, "greenlake", 0x01, 47.68f, -122.34f, true);
    ap(b, "linksys", 0x02, 47.61f, -122.33f, false);
    return Arrays.copyOf(b.array(), b.position());
  }

  private static void ap(ByteBuffer b, String ssid, int last, float lat, float lon, boolean gps) {
    // SSID with a one-byte length prefix.
    b.put((byte) ssid.length()).put(ssid.getBytes());
    // Six BSSID bytes, 00:0c:41:aa:bb followed by last, which are read back as the colon-separated
    // hex string.
    b.put(new byte[] {0, 0x0c, 0x41, (byte) 0xaa, (byte) 0xbb, (byte) last});
    b.putInt(-40).putInt(-95).putInt(55).putInt(1).putInt(100);
    // First seen, then last seen 600000000 ticks (60 seconds) later, matching the 60000 ms gap
    // readsVersion12 expects. Latitude and longitude follow as doubles.
    b.putLong(SEEN).putLong(SEEN + 600000000L).putDouble(lat).putDouble(lon);
    // Count of the data records that follow: one when gps is set, none otherwise.
    b.putInt(gps ? 1 : 0);
    if (gps) {
      b.putLong(SEEN).putInt(-40).putInt(-95).putInt(1);
      b.putDouble(lat).putDouble(lon).putDouble(50.0).putInt(6);
      b.putDouble(1.0).putDouble(2.0).putDouble(3.0).putDouble(0.9);
    }
    // Remaining fields, the same for both APs; readsVersion12 expects channel 6 for the first AP.
    b.put((byte) 0).putLong(1L << 6).putInt(6).putInt(0);
    b.putInt(-90).putInt(-60).putInt(110).putInt(0).putInt(0);
    b.putInt(0).putInt(3).put(new byte[] {0, 1, 'x'});
  }

  @Test
  public void readsVersion12() throws Exception {
    Ns1ErrorState state = new Ns1ErrorState();
    List aps = Ns1.readNs1FromStream(new ByteArrayInputStream(sample()), state).getAPs();
    assertFalse(state.getError());
    assertEquals(2, aps.size());
    AP first = (AP) aps.get(0);
    AP second = (AP) aps.get(1);
    assertEquals("greenlake", first.getSSID());
    assertEquals("00:0c:41:aa:bb:01", first.getBSSID());
    assertEquals(47.68, first.getBestLat(), 1e-5);
    assertEquals(-122.34, first.getBestLon(), 1e-5);
    assertEquals(6, first.getChannel());
    assertEquals(1084665600000L, first.getFirstSeen().getTime());
    assertEquals(1084665660000L, first.getLastSeen().getTime());
    assertEquals("linksys", second.getSSID());
    assertEquals("00:0c:41:aa:bb:02", second.getBSSID());
  }

  @Test
  public void cutShortKeepsTheAPsBeforeIt() throws Exception {
    byte[] whole = sample();
    // The second AP's last three write lines alone take 48 bytes, so dropping 20 bytes cuts only
    // into that AP and leaves the first one whole.
    byte[] cut = Arrays.copyOf(whole, whole.length - 20);
    Ns1ErrorState state = new Ns1ErrorState();
    List aps = Ns1.readNs1FromStream(new ByteArrayInputStream(cut), state).getAPs();
    assertTrue(state.getError());
    // The reason names the zero-based index of the broken AP. The offset is where input ran out,
    // which is the cut length.
    assertTrue(state.getReason(), state.getReason().indexOf("AP 1") >= 0);
    assertEquals(cut.length, state.getOffset());
    assertEquals(1, aps.size());
    assertEquals("greenlake", ((AP) aps.get(0)).getSSID());
  }

  @Test
  public void textAndOtherVersionsAreNotNs1() throws Exception {
    byte[] text = "# $Creator: Network Stumbler Version 0.4.0\nN 47.6810000\tW 122.3398000\n".getBytes();
    byte[] version7 = sample();
    // Byte 4 is the low byte of the little-endian version that follows the 4-byte magic, so this
    // makes the version 7.
    version7[4] = 7;
    byte[][] files = new byte[][] {text, version7};
    for (int i = 0; i < files.length; i++) {
      try {
        Ns1.readNs1FromStream(new ByteArrayInputStream(files[i]), new Ns1ErrorState());
        // Reaching this line means the reader accepted the file, which fails the test.
        fail("read file " + i + " as NS1");
      } catch (DataFormatException expected) {
      }
    }
  }
}
