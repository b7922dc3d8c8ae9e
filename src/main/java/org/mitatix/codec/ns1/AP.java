package org.mitatix.codec.ns1;

import java.util.Date;

/**
 * One access point record of an NS1 file.
 */
public class AP {
    String ssid;
    /**
     * Six zero bytes until the reader replaces the array with the six it read.
     */
    byte[] bssid = new byte[6];
    int channel;
    Date firstSeen;
    Date lastSeen;
    double bestLat;
    double bestLon;

    AP() {
    }

    public String getSSID() {
        return ssid;
    }

    /**
     * @return the BSSID as six hex bytes joined by colons, e.g. 00:0c:41:aa:bb:cc
     */
    public String getBSSID() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bssid.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Or-ing 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: 0x0c
            // gives "10c", then "0c", never a lone "c".
            sb.append(Integer.toHexString((bssid[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /**
     * @return the channel, 0 where the file version holds none
     */
    public int getChannel() {
        return channel;
    }

    /**
     * @return first seen, null in a version 1 file
     */
    public Date getFirstSeen() {
        return firstSeen;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public double getBestLat() {
        return bestLat;
    }

    public double getBestLon() {
        return bestLon;
    }
}
