package org.mitatix.codec.ns1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * Reader of NS1, the binary stumble file: little-endian numbers, strings as a length byte and
 * that many bytes, versions 1, 6, 8, 11 and 12.
 */
public class Ns1 {
    /**
     * FILETIME counts 100-nanosecond ticks; this is the tick count at the Unix epoch.
     */
    private static final long FILETIME_UNIX_EPOCH = 116444736000000000L;

    private int version;
    private List aps = new ArrayList();

    private InputStream in;
    /**
     * Bytes consumed so far, advanced only by readByte; reported as the failure position.
     */
    private long offset = 0;

    private Ns1(InputStream in) {
        this.in = in;
    }

    /**
     * Reads an NS1 stream. A record cut short or broken stops the read: it is noted in errorState
     * and the APs read before it are kept.
     *
     * @throws DataFormatException when the stream is not NS1 or of a version not covered
     */
    public static Ns1 readNs1FromStream(InputStream in, Ns1ErrorState errorState) throws DataFormatException, IOException {
        Ns1 ns1 = new Ns1(in);
        long count;
        try {
            byte[] sig = ns1.readBytes(4);
            // ISO-8859-1 maps each byte to one char, so the four bytes compare one to one.
            if (!"NetS".equals(new String(sig, "ISO-8859-1"))) {
                throw new DataFormatException("not an NS1 file");
            }
            // A value past Integer.MAX_VALUE turns negative here and fails the version check
            // below.
            ns1.version = (int) ns1.readUInt32();
            count = ns1.readUInt32();
        } catch (EOFException e) {
            throw new DataFormatException("NS1 header cut short");
        }
        int v = ns1.version;
        if (v != 1 && v != 6 && v != 8 && v != 11 && v != 12) {
            throw new DataFormatException("unsupported NS1 version " + v);
        }
        // count is unsigned 32 bits held in a long, so it is never negative; the loop ends at the
        // first failing record.
        for (long i = 0; i < count; i++) {
            try {
                ns1.aps.add(ns1.readAP());
            } catch (IOException e) {
                errorState.setError("AP " + i + " of " + count + ": " + e, ns1.offset);
                break;
            }
        }
        return ns1;
    }

    public List getAPs() {
        return aps;
    }

    /**
     * Fields follow in a fixed order and each version returns at the end of its own part, so a
     * field added for a later version goes after the last return it must skip.
     */
    private AP readAP() throws IOException {
        AP ap = new AP();
        ap.ssid = readString();
        ap.bssid = readBytes(6);
        readBytes(12); // max signal, min noise, max SNR
        // Version 1 holds the channel here and version 6 holds skipped channel bits; versions 8
        // and up give the channel after the name.
        if (version == 1) {
            ap.channel = (int) readUInt32();
        } else if (version == 6) {
            readUInt32(); // channel bits
        }
        readBytes(8); // flags, beacon interval
        if (version == 1) {
            return ap;
        }
        ap.firstSeen = readFiletime();
        ap.lastSeen = readFiletime();
        ap.bestLat = readDouble();
        ap.bestLon = readDouble();
        long dataCount = readUInt32();
        for (long i = 0; i < dataCount; i++) {
            readBytes(8 + 8); // time, signal, noise
            // A nonzero location source means 60 bytes of position data follow; zero means none.
            if (readUInt32() != 0) { // location source
                readBytes(24 + 4 + 32); // lat, lon, alt, satellites, speed, track, variation, hdop
            }
        }
        readString(); // name
        if (version == 6) {
            return ap;
        }
        readBytes(8); // channel bits
        ap.channel = (int) readUInt32(); // last channel
        readUInt32(); // IP address
        if (version == 8) {
            return ap;
        }
        readBytes(8 + 12); // min signal, max noise, data rate, IP subnet, IP mask
        if (version == 11) {
            return ap;
        }
        readUInt32(); // AP flags
        // The IE bytes are read one at a time, so a length up to 4294967295 needs no array.
        long ieLength = readUInt32();
        for (long i = 0; i < ieLength; i++) {
            readByte();
        }
        return ap;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("cut short");
        }
        // Counted only after a byte arrives, so offset never covers the byte that failed.
        offset++;
        return b;
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) readByte();
        }
        return b;
    }

    private long readLong(int n) throws IOException {
        long v = 0;
        for (int i = 0; i < n; i++) {
            // Little-endian: byte i lands at bits 8*i, e.g. bytes 01 02 00 00 give 0x0201 = 513.
            // The cast to long comes before the shift so shifts of 32 and more are not wrapped.
            v |= ((long) readByte()) << (8 * i);
        }
        return v;
    }

    /**
     * Unsigned: 0 to 4294967295, never negative.
     */
    private long readUInt32() throws IOException {
        return readLong(4);
    }

    private double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong(8));
    }

    private Date readFiletime() throws IOException {
        // Ticks past the epoch divided by 10000 give milliseconds; FILETIME_UNIX_EPOCH + 10000
        // gives 1 ms. Division truncates toward zero.
        return new Date((readLong(8) - FILETIME_UNIX_EPOCH) / 10000);
    }

    private String readString() throws IOException {
        // readByte is unsigned, so the length is 0 to 255; a length of 0 gives an empty string.
        return new String(readBytes(readByte()), "ISO-8859-1");
    }
}
