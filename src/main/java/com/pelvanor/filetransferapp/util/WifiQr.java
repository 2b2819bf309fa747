/*
 * Converts Wi-Fi credentials plus a PIN to and from a text form, and renders that text as a QR
 * bitmap. encode writes WIFI:T:..;S:..;P:..;;PIN:..; with backslash escapes taken from the escapes
 * table. parse reads such text back with a recursive parser in which a name before ':' opens a
 * nested value and ';' closes it. It then builds a WifiConfiguration from the resulting nested
 * maps of strings. The static tables are filled once in the static block and shared by every call.
 */
package com.pelvanor.filetransferapp.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class WifiQr {
    private static QRCodeWriter qrWriter = new QRCodeWriter();
    private static TreeMap<Character, String> escapes = new TreeMap<>();
    /**
     * Only letters whose escaped meaning differs need an entry here. Any other escaped character
     * stands for itself, which covers quote, semicolon, comma, colon, backslash and apostrophe.
     */
    private static TreeMap<Character, Character> unescapes = new TreeMap<>();
    private static Handler handler = new Handler();

    static {
        escapes.put('"', "\\\"");
        escapes.put(';', "\\;");
        escapes.put(',', "\\,");
        escapes.put(':', "\\:");
        escapes.put('\\', "\\\\");
        escapes.put('\n', "\\n");
        escapes.put('\r', "\\r");
        escapes.put('\b', "\\b");
        escapes.put('\'', "\\'");
        unescapes.put('n', '\n');
        unescapes.put('r', '\r');
        unescapes.put('b', '\b');
    }

    /**
     * Encodes a 500x500 QR code. Returns null when encoding throws WriterException.
     */
    public static Bitmap createQrCode(WifiConfiguration config, String pin) {
        try {
            String encoded = encode(config, pin);
            BitMatrix matrix = qrWriter.encode(encoded, BarcodeFormat.QR_CODE,
                    500, 500);
            // Filled row by row: index i is column i % width and row i / width, so with width 500,
            // index 1001 is column 1, row 2.
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static class WifiCredentials {
        public final WifiConfiguration configuration;
        public final String pin;

        public WifiCredentials(WifiConfiguration configuration, String pin) {
            this.configuration = configuration;
            this.pin = pin;
        }
    }

    /**
     * Needs a PIN string that passes FileUtils.isPin and a WIFI group with a string S. P and T
     * are optional. An absent or empty password gives an open network, T "WEP" uses WEP key slot
     * 0, and any other type uses WPA. Throws IllegalArgumentException on anything else.
     */
    public static WifiCredentials parse(String encoded) {
        Map<String, Object> parsed = parseEncoded(encoded);
        Object wifiValue = parsed.get("WIFI");
        Object pinValue = parsed.get("PIN");
        String pin;
        String ssid, password, type;
        Object ssidValue, passwordValue, typeValue;

        // instanceof also rejects a missing PIN and a PIN given as a nested group.
        if (!(pinValue instanceof String)) {
            throw new IllegalArgumentException("Invalid PIN");
        }
        pin = (String) pinValue;
        if (!FileUtils.isPin(pin)) {
            throw new IllegalArgumentException("Invalid PIN");
        }
        if (wifiValue instanceof Map) {
            // A WIFI value that is a plain string, rather than a group, falls to the else branch
            // and is rejected.
            Map wifi = (Map) wifiValue;
            ssidValue = wifi.get("S");
            passwordValue = wifi.get("P");
            typeValue = wifi.get("T");
            if (ssidValue instanceof String) {
                ssid = (String) ssidValue;
            } else {
                throw new IllegalArgumentException("Invalid encoded string");
            }
            password = passwordValue instanceof String ? (String) passwordValue : null;
            type = typeValue instanceof String ? (String) typeValue : null;
        } else {
            throw new IllegalArgumentException("Invalid encoded string");
        }
        WifiConfiguration configuration = new WifiConfiguration();
        // The SSID and keys are wrapped in double quotes, the form WifiConfiguration uses for
        // plain-text values.
        configuration.SSID = "\"" + ssid + "\"";
        if (password == null || password.length() <= 0) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            if (!"WEP".equals(type)) {
                // WPA
                configuration.preSharedKey = "\"" + password + "\"";
            } else {
                configuration.wepKeys[0] = "\"" + password + "\"";
                configuration.wepTxKeyIndex = 0;
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
        }
        return new WifiCredentials(configuration, pin);
    }

    /**
     * Cursor over the characters; next does no bounds check, so callers test hasNext first.
     */
    private static class QrReader {
        private final char[] chars;
        private int pos;

        private QrReader(char[] chars) {
            this.chars = chars;
            pos = 0;
        }

        private boolean hasNext() {
            return pos < chars.length;
        }

        private char next() {
            return chars[pos++];
        }
    }

    /**
     * Reads one value from the reader's position. Text builds up until ':' makes it a key whose
     * value is parsed recursively, or until ';' ends the value. With no keys seen, ';' returns the
     * text as a String; after keys, it returns the map only if no text is pending. For
     * WIFI:S:ab;;PIN:1234; plus the appended ';', the innermost call returns "ab", the next ';'
     * closes {S=ab}, PIN yields "1234", and the final ';' returns {PIN=1234, WIFI={S=ab}}.
     */
    private static Object parseValue(QrReader reader) {
        Map<String, Object> map = null;
        StringBuilder nameBuilder = new StringBuilder(), valueBuilder;
        boolean escaped;
        char c;

        while (reader.hasNext()) {
            // valueBuilder is the same object as nameBuilder; the collected text becomes a key if
            // ':' follows and a value if ';' follows.
            valueBuilder = nameBuilder;
            escaped = false;
            while (true) {
                if (reader.hasNext()) {
                    c = reader.next();
                } else {
                    // Input ending in the middle of a name or value, including right after a lone
                    // backslash, is rejected.
                    throw new IllegalArgumentException("Invalid encoded string");
                }
                if (escaped) {
                    if (unescapes.containsKey(c)) {
                        valueBuilder.append(unescapes.get(c));
                    } else {
                        valueBuilder.append(c);
                    }
                    escaped = false;
                } else {
                    if (c == '\\') {
                        escaped = true;
                    } else if (c == ':') {
                        if (map == null) {
                            map = new TreeMap<>();
                        }
                        // Duplicate keys keep the last value, because TreeMap.put replaces the
                        // earlier one.
                        map.put(nameBuilder.toString(), parseValue(reader));
                        nameBuilder = new StringBuilder();
                        break;
                    } else if (c == ';') {
                        if (map == null) {
                            return valueBuilder.toString();
                        }
                        if (nameBuilder.length() == 0) {
                            return map;
                        } else {
                            throw new IllegalArgumentException("Invalid encoded string");
                        }
                    } else {
                        valueBuilder.append(c);
                    }
                }
            }
        }

        // Reached when the input is empty, or ends right after a complete key and value without
        // the ';' that closes the enclosing level.
        throw new IllegalArgumentException("Invalid encoded string");
    }

    /**
     * Any non-empty preSharedKey counts as WPA. Otherwise a non-null first WEP key counts as WEP,
     * and anything else gives null, which leaves out the T field.
     */
    private static String getSecurityType(WifiConfiguration config) {
        if (config.preSharedKey != null && config.preSharedKey.length() > 0) {
            return "WPA"; // Treat any pre-shared key as WPA
        } else {
            if (config.wepKeys != null && config.wepKeys.length > 0 && config.wepKeys[0] != null) {
                return "WEP"; // Assume WEP if there is at least one WEP key
            }
        }
        return null;
    }

    private static String encode(WifiConfiguration configuration, String pin) {
        String ssid = configuration.SSID;
        String type = getSecurityType(configuration);
        // For WEP the first WEP key is the password. Otherwise it is preSharedKey, which with a
        // null type may be null (P omitted) or empty (an empty P written).
        String password = "WEP".equals(type) ? configuration.wepKeys[0]
                : configuration.preSharedKey;

        StringBuilder sb = new StringBuilder();
        sb.append("WIFI:");
        if (type != null) { sb.append("T:").append(escape(type)).append(";"); }
        if (ssid != null) { sb.append("S:").append(escape(ssid)).append(";"); }
        if (password != null) { sb.append("P:").append(escape(password)).append(";"); }
        // The extra ';' closes the WIFI group. The PIN is written unescaped, so a PIN containing
        // ':', ';' or a backslash would not parse back as written.
        sb.append(";").append("PIN:").append(pin).append(";");

        return sb.toString();
    }

    /**
     * Each character in the escapes table becomes its backslash form, so a;b turns into a\;b; all
     * other characters pass through unchanged.
     */
    private static String escape(String input) {
        StringBuilder escaped = new StringBuilder();
        char[] chars = input.toCharArray();

        for (char c : chars) {
            if (escapes.containsKey(c)) {
                escaped.append(escapes.get(c));
            } else {
                escaped.append(c);
            }
        }

        return escaped.toString();
    }

    private static Map<String, Object> parseEncoded(String encoded) {
        // The appended ';' closes the outermost group, so the text itself ends with the ';' that
        // closes its last value.
        char[] chars = encoded.concat(";").toCharArray();
        QrReader qrReader = new QrReader(chars);
        Object value = parseValue(qrReader);

        // The top level must be a map and must use up all the input; characters left after the
        // level closes are rejected.
        if (value instanceof Map && !qrReader.hasNext()) {
            return (Map<String, Object>) value;
        }
        throw new IllegalArgumentException("Invalid encoded string");
    }
}
