/*
 * Encodes an int as four bytes, most significant first, and decodes the same layout. I/O failures
 * become CodecResult values instead of exceptions. read returns either the Integer or a
 * CodecResult, so callers must check the result's type, as VariableStringCodec does.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.cache.ProtocolCodec.Codec;
import com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.DONE;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.IO_EXCEPTION;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.TIMEOUT;

final class IntegerCodec implements Codec {
    @Override
    public CodecResult write(Object value, OutputStream out) {
        // Example: 0x01020304 goes out as bytes 1, 2, 3, 4, because the mask keeps only the low
        // eight bits after each shift.
        int write = (int) value;
        int mask = 0xff;
        try {
            out.write(write >> 24 & mask);
            out.write(write >> 16 & mask);
            out.write(write >> 8 & mask);
            out.write(write & mask);
        } catch (IOException e) {
            // A socket timeout is reported as TIMEOUT and any other write failure as IO_EXCEPTION.
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
        return DONE;
    }
    @Override
    public Object read(Object def, InputStream input) {
        // def is not used; the value comes only from the four bytes read.
        int read = 0;
        try {
            read |= readByte(input) << 24;
            read |= readByte(input) << 16;
            read |= readByte(input) << 8;
            read |= readByte(input);
            return read;
        } catch (IOException e) {
            // An EOFException from readByte on a truncated stream ends up here as IO_EXCEPTION.
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
    }
    // A stream that ends before the value does is an error, not a byte of -1.
    static int readByte(InputStream input) throws IOException {
        int b = input.read();
        if (b < 0) throw new EOFException();
        return b;
    }
}
