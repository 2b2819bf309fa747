/*
 * Encodes a feedback record held in a SendSession.SendState as a code byte, then one extra byte
 * for code 5 or an INTEGER-encoded count for codes 3 and 7, then a trailing value byte. Reading
 * follows the same layout and fills a single cached SendState. Both directions turn socket
 * timeouts into TIMEOUT and other I/O errors into IO_EXCEPTION.
 */
package com.pelvanor.filetransferapp.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

final class FeedbackCodec implements ProtocolCodec.Codec {
    // The same object is filled and returned by every read
    private final SendSession.SendState cachedFeedback = new SendSession.SendState();

    @Override
    public ProtocolCodec.CodecResult write(Object stateObj, OutputStream stream) {
        SendSession.SendState state = (SendSession.SendState) stateObj;
        // Writes the feedback code, its extra information and the trailing value
        int code = state.type;
        // The field named count carries the trailing byte, while secondArg carries the INTEGER
        // sent for codes 3 and 7.
        int value = state.count;
        int extra = state.firstArg;
        int count = state.secondArg;

        try {
            // Write code
            stream.write(code);

            // Write extra information
            if (code == 5) {
                // Only the low eight bits of firstArg are sent, matching the single-byte read of
                // the extra value.
                stream.write(extra);
            } else if (code == 7 || code == 3) {
                ProtocolCodec.CodecResult res =
                        ProtocolCodec.writeValue(Command.ValueType.INTEGER, count, stream);
                if (res != ProtocolCodec.CodecResult.DONE) {
                    // When the INTEGER write fails, the trailing value is never written, so the
                    // record on the stream is left partial.
                    return res;
                }
            }

            // Write trailing value
            stream.write(value);
            return ProtocolCodec.CodecResult.DONE;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException
                    ? ProtocolCodec.CodecResult.TIMEOUT
                    : ProtocolCodec.CodecResult.IO_EXCEPTION;
        }
    }

    @Override
    public Object read(Object obj, InputStream stream) {
        // Read the byte
        try {
            // At end of stream the code is -1, which takes the last branch and reads one more byte
            // as the value.
            int code = stream.read();
            int value;

            // Parse the extra information depending on the code
            int extra = -1;
            // -1 marks a part that the code does not carry: code 5 leaves count at -1, and codes 3
            // and 7 leave extra at -1.
            int count = -1;
            if (code == 5) {
                extra = stream.read();
                value = stream.read();
            } else if (code == 3 || code == 7) {
                Object res = ProtocolCodec.readValue(Command.ValueType.INTEGER, null, stream);
                if (res instanceof ProtocolCodec.CodecResult) {
                    // The error is returned before the cached object is touched, so it still holds
                    // the previous record.
                    return res;
                }
                count = (int) res;
                value = stream.read();
            } else {
                value = stream.read();
            }

            // Put all the information in a cached SendState object
            cachedFeedback.type = code;
            cachedFeedback.count = value;
            cachedFeedback.firstArg = extra;
            cachedFeedback.secondArg = count;

            return cachedFeedback;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException
                    ? ProtocolCodec.CodecResult.TIMEOUT
                    : ProtocolCodec.CodecResult.IO_EXCEPTION;
        }
    }
}
