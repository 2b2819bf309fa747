/*
 * Declares the ordered field lists, each a name with a wire type, that ProtocolCodec.readFields
 * and writeFields walk for the handshake, validator, auth PIN and auth result messages. Every list
 * except the handshake sits in a per-version table, and each getter returns the newest row not
 * past the requested version.
 */
package com.pelvanor.filetransferapp.cache;

public class ProtocolSpecs {
    /**
     * Array order is wire order, and the names must match the keys put by
     * ProtocolDefaults.putHandshakeDefaults, or writeFields throws MissingFieldException.
     */
    public static final Command[] handshakeFields = {
        new Command("ProtocolValidator", Command.ValueType.VALIDATOR_STRING),
        new Command("ProtocolVersion", Command.ValueType.INTEGER),
        new Command("MinSupportedVersion", Command.ValueType.INTEGER)
    };

    /**
     * A version past the last row falls back to it, so version 4 with one row gives row 0. A null
     * row makes the search go lower, and a negative version returns null.
     */
    private static Command[] selectVersion(Command[][] types, int version) {
        for (int row = Math.min(version, types.length - 1); row >= 0; row--) {
            if (types[row] != null) {
                return types[row];
            }
        }

        return null;
    }

    /**
     * ProtocolDefaults.putValidatorString supplies ValidatorString, but DeviceName must also be in
     * the map before writeFields is called.
     */
    private static final Command[][] validatorFields = {
        {
            new Command("ValidatorString", Command.ValueType.VALIDATOR_STRING),
            new Command("DeviceName", Command.ValueType.STRING_VARIABLE_LENGTH)
        }
    };

    public static Command[] getValidatorFields(int version) {
        return selectVersion(validatorFields, version);
    }

    private static final Command[][] authPinFields = {
        {
            new Command("AuthPIN", Command.ValueType.INTEGER)
        }
    };

    public static Command[] getAuthPinFields(int version) {
        return selectVersion(authPinFields, version);
    }

    private static final Command[][] authResultFields = {
        {
            new Command("AuthResult", Command.ValueType.INTEGER)
        }
    };

    public static Command[] getAuthResultFields(int version) {
        return selectVersion(authResultFields, version);
    }
}
