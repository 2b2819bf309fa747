package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.transfer.TransferSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dispatches protocol values to per-type codecs; reads return either the value or a CodecResult,
 * so callers test with instanceof.
 */
public class ProtocolCodec {
    public enum CodecResult {
        DONE,
        IO_EXCEPTION,
        TIMEOUT,
        MISMATCH,
        UNSUPPORTED_CODE
    }

    public static class UnknownCodecException extends IllegalArgumentException {}

    public static class MissingFieldException extends IllegalArgumentException {}

    /**
     * DONE has no entry, so mapResult returns null for it.
     */
    private static final TreeMap<CodecResult, TransferSession.ErrorReason> errorMap = new TreeMap<>();
    static {
        errorMap.put(CodecResult.MISMATCH, TransferSession.ErrorReason.VERIFICATION_FAILED);
        errorMap.put(CodecResult.TIMEOUT, TransferSession.ErrorReason.TIMEOUT_IN_READ_WRITE);
        errorMap.put(CodecResult.IO_EXCEPTION, TransferSession.ErrorReason.IO_EXCEPTION_IN_READ_WRITE);
        errorMap.put(CodecResult.UNSUPPORTED_CODE, TransferSession.ErrorReason.UNSUPPORTED_OPERATION);
    }

    public static synchronized TransferSession.ErrorReason mapResult(CodecResult result) {
        return errorMap.get(result);
    }

    public static synchronized TransferSession.ErrorReason mapException(IOException e) {
        // A SessionException's own reason takes precedence over the timeout check.
        if (e instanceof TransferSession.SessionException) {
            return ((TransferSession.SessionException) e).reason;
        }
        return e instanceof SocketTimeoutException
                ? TransferSession.ErrorReason.TIMEOUT_IN_READ_WRITE
                : TransferSession.ErrorReason.IO_EXCEPTION_IN_READ_WRITE;
    }

    /**
     * One instance per type is shared by every caller, including FeedbackCodec, which keeps state
     * across reads.
     */
    private static final TreeMap<Command.ValueType, Codec> codecs = new TreeMap<>();
    static {
        codecs.put(Command.ValueType.INTEGER, new IntegerCodec());
        codecs.put(Command.ValueType.LONG, new LongCodec());
        codecs.put(Command.ValueType.STRING_VARIABLE_LENGTH, new VariableStringCodec());
        codecs.put(Command.ValueType.VALIDATOR_STRING, new ValidatorStringCodec());
        codecs.put(Command.ValueType.TRANSFER, new TransferCodec());
        codecs.put(Command.ValueType.TRANSFERS, new TransfersCodec());
        codecs.put(Command.ValueType.BYTE, new ByteCodec());
        codecs.put(Command.ValueType.FEEDBACK, new FeedbackCodec());
    }

    // A simple codec that can read from an InputStream or write to an OutputStream
    interface Codec {
        // Writes the object to the output stream
        CodecResult write(Object obj, OutputStream stream);
        // Reads the object from the stream and returns it
        Object read(Object obj, InputStream stream);
    }

    // This function maps a value to its codec and calls the write function
    // Codec returns the CodecResult directly
    public static CodecResult writeValue(Command.ValueType type, Object val, OutputStream stream) {
        // An unregistered type throws instead of returning a CodecResult.
        Codec codec = codecs.get(type);
        if (codec == null) {
            throw new UnknownCodecException();
        }

        return codec.write(val, stream);
    }

    // This function maps a field to its codec and calls the read function
    // Returns the CodecResult if the codec returned one (else the value is put in
    // the result map)
    private static CodecResult readField(Command field, Map<String, Object> result, InputStream stream) {
        // The field's previous value in the map is handed to the codec as its obj argument.
        Object prev = result.get(field.name);
        Object obj = readValue(field.type, prev, stream);

        if (obj instanceof CodecResult) {
            return (CodecResult) obj;
        }

        // The map is written only on success; a failed read leaves the earlier value in place.
        result.put(field.name, obj);
        return CodecResult.DONE;
    }

    // This function maps a field to its codec and calls the write function
    // Codec returns the CodecResult directly
    private static CodecResult writeField(Command field, Map<String, Object> fields, OutputStream stream) {
        Object val = fields.get(field.name);

        // A null value counts as missing, so no field can be sent as null.
        if (val == null) {
            // The field with the given name must exist in fields
            throw new MissingFieldException();
        }

        return writeValue(field.type, val, stream);
    }

    // Reads each of the fields in the given order
    // Fills in the result map with the values of these fields
    public static CodecResult readFields(Command[] cmds, Map<String, Object> result, InputStream stream) {
        CodecResult res;
        // Stops at the first failure; fields already read stay in result, later ones keep their
        // old values.
        for (Command cmd : cmds) {
            res = readField(cmd, result, stream);
            if (res != CodecResult.DONE) {
                return res;
            }
        }

        return CodecResult.DONE;
    }

    // Writes each of the fields in the given order from the map given
    public static CodecResult writeFields(Command[] cmds, Map<String, Object> fields, OutputStream stream) {
        CodecResult res;
        // Stops at the first failure, with the earlier fields already on the stream.
        for (Command cmd : cmds) {
            res = writeField(cmd, fields, stream);
            if (res != CodecResult.DONE) {
                return res;
            }
        }

        return CodecResult.DONE;
    }

    // This function maps a value to its codec and calls the read function
    public static Object readValue(Command.ValueType type, Object obj, InputStream stream) {
        Codec codec = codecs.get(type);
        if (codec == null) {
            throw new UnknownCodecException();
        }

        return codec.read(obj, stream);
    }
}
