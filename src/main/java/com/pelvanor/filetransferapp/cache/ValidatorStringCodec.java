/*
 * Writes a string as a one-byte length followed by its encoded bytes. On read, it checks the
 * incoming bytes against the expected string in def and returns DONE or MISMATCH rather than a
 * string.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.cache.ProtocolCodec.Codec;
import com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult;
import com.pelvanor.filetransferapp.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.DONE;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.IO_EXCEPTION;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.MISMATCH;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.TIMEOUT;

final class ValidatorStringCodec implements Codec {
    @Override
    public CodecResult write(Object value, OutputStream out) {
        byte[] utf = FileUtils.encodeChars((String) value);
        try {
            // The length takes one byte, since OutputStream.write keeps only the low eight bits of
            // its argument.
            out.write(utf.length);
            out.write(utf);
        } catch (IOException e) {
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
        return DONE;
    }

    @Override
    public Object read(Object def, InputStream input) {
        byte[] buf;
        try {
            // At the end of the stream read gives -1, which never equals an array length, so that
            // case becomes MISMATCH.
            int len = input.read();
            byte[] comparison = FileUtils.encodeChars((String) def);
            // Lengths are compared before the body is read, so a wrong length returns MISMATCH and
            // leaves the body bytes unread.
            if (len == comparison.length) {
                buf = new byte[len];
                FileUtils.readFully(buf, 0, len, input);
                for (int i = 0; i < len; i++) {
                    if (comparison[i] != buf[i]) {
                        // The first differing byte stops the comparison.
                        return MISMATCH;
                    }
                }
                return DONE;
            } else return MISMATCH;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
    }
}
