/*
 * Reads a hardware address from wlan0, then eth0, and puts it in one canonical form; read
 * hex-encodes each interface's six bytes and passes them through normalize, returning the first
 * that survives, or an empty string if none does.
 */
package com.daldano.mobile.data;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Locale;

public final class DeviceMac {
    private DeviceMac() {}

    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // Separators are stripped first, so "AA-BB-CC-DD-EE-FF" becomes "aabbccddeeff" before the
        // 12-hex-digit check.
        String compact = value.trim().replace(":", "").replace("-", "").toLowerCase(Locale.ROOT);
        if (!compact.matches("[0-9a-f]{12}") || compact.equals("000000000000")) {
            return "";
        }
        // Reject multicast and locally administered addresses.
        if ((Integer.parseInt(compact.substring(0, 2), 16) & 0x03) != 0) {
            return "";
        }

        // Rebuilds colon-separated pairs, e.g. "aa:bb:cc:dd:ee:ff".
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < compact.length(); index += 2) {
            if (index > 0) out.append(':');
            out.append(compact, index, index + 2);
        }
        return out.toString();
    }

    public static String read() {
        String[] names = {"wlan0", "eth0"};
        for (String name : names) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                if (networkInterface == null) continue;
                byte[] raw = networkInterface.getHardwareAddress();
                if (raw == null || raw.length != 6) continue;

                StringBuilder builder = new StringBuilder();
                for (byte value : raw) {
                    // Masking with 0xff stops sign extension, so byte -86 prints "aa" rather than
                    // "ffffffaa".
                    builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                String normalized = normalize(builder.toString());
                if (!normalized.isEmpty()) {
                    return normalized;
                }
            } catch (SocketException unavailable) {
                // Lookup failures or denied access move on to the next interface instead of ending
                // the search.
                continue;
            } catch (SecurityException denied) {
                continue;
            }
        }
        return "";
    }
}
