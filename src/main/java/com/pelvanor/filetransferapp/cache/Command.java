/*
 * Pairs a name with the ValueType that ProtocolCodec uses to pick an encoding, such as INTEGER or
 * LONG.
 */
package com.pelvanor.filetransferapp.cache;

public class Command {

    public final String name;
    public final ValueType type;

    Command(String name, ValueType type) {
        this.name = name;
        this.type = type;
    }

    public enum ValueType {
        INTEGER,
        LONG,
        STRING_VARIABLE_LENGTH,
        VALIDATOR_STRING,
        TRANSFER,
        TRANSFERS,
        BYTE,
        FEEDBACK
    }

}
