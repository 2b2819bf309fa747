/*
 * Writes a string as a four-byte length from the INTEGER codec followed by its encoded bytes, and
 * reads the same layout back. read returns the decoded String on success or a CodecResult on
 * failure.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.cache.ProtocolCodec.Codec;
import com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.DONE;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.IO_EXCEPTION;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.MISMATCH;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.TIMEOUT;

final class VariableStringCodec implements Codec {
    @Override
    public CodecResult write(Object value, OutputStream out) {
        byte[] utf = FileUtils.encodeChars((String) value);
        try {
            // If the length write fails, its result is returned as is and the body is not written.
            CodecResult result = ProtocolCodec.writeValue(Command.ValueType.INTEGER, utf.length, out);
            if (result == DONE) {
                out.write(utf);
            } else return result;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
        return DONE;
    }

    @Override
    public Object read(Object def, InputStream input) {
        try {
            Object result = ProtocolCodec.readValue(Command.ValueType.INTEGER, null, input);
            // readValue returns a CodecResult instead of a number on failure, and that result is
            // passed through unchanged.
            if (!(result instanceof CodecResult)) {
                int len = (int) result;
                // A negative length, such as one whose first byte has its high bit set, is
                // reported as MISMATCH.
                if (len < 0) {
                    return MISMATCH;
                }
                //Read in chunks so that memory grows only with the data actually received
                byte[] chunk = new byte[8192];
                // Example: a 20000-byte string is read as 8192, 8192 and 3616 bytes. The starting
                // capacity is at most 8192 whatever length was announced.
                ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(len, chunk.length));
                int remaining = len;
                while (remaining > 0) {
                    int n = Math.min(remaining, chunk.length);
                    FileUtils.readFully(chunk, 0, n, input);
                    data.write(chunk, 0, n);
                    remaining -= n;
                }
                // The string is decoded from exactly len bytes of the collected data.
                return FileUtils.readChars(data.toByteArray(), 0, len);
            } else return result;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
    }
}
