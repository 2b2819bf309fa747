/*
 * Puts fixed handshake values into a field map and picks a validator string for a protocol version
 * from a table.
 */
package com.pelvanor.filetransferapp.cache;

import java.util.Map;

public class ProtocolDefaults {
    private static final String[] encodedStrings = {
            "baccha102\n98\r36%^$@\b s\u00a0d1oa['/\\?@@$!`~`ZAJS{"
    };

    /**
     * Starts at the requested version, capped at the last row, and walks down to the nearest
     * non-null entry. With one row, any version of 0 or more gives row 0, and a negative version
     * returns null.
     */
    private static String selectString(int version) {
        for (int row = Math.min(version, encodedStrings.length - 1); row >= 0; row--) {
            if (encodedStrings[row] != null) {
                return encodedStrings[row];
            }
        }

        return null;
    }

    public static void putHandshakeDefaults(Map<String, Object> fields) {
        // Start with the handshake
        fields.put("ProtocolValidator",
                "SampleDev-com.mohitatray.filetransferapp:Sendex&kladhfyw293\n&^$#\r&@\\\b!*@(#{[");
        // Both version fields are 0, the only row the version tables hold.
        fields.put("ProtocolVersion", 0);
        fields.put("MinSupportedVersion", 0);
    }

    public static void putValidatorString(Map<String, Object> fields, int version) {
        // Put the validator string for the given version
        fields.put("ValidatorString", selectString(version));
    }
}
