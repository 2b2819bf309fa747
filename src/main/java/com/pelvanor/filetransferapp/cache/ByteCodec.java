/*
 * Reads and writes one raw byte for the BYTE value type, turning socket timeouts into TIMEOUT and
 * other I/O errors into IO_EXCEPTION.
 */
package com.pelvanor.filetransferapp.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

final class ByteCodec implements ProtocolCodec.Codec {
    @Override
    public ProtocolCodec.CodecResult write(Object byteVal, OutputStream stream) {
        // Just write the byte code
        try {
            // The value must be a boxed Integer or the cast throws ClassCastException, and only
            // its low eight bits are sent, so 300 goes out as 44.
            stream.write((int) byteVal);
            return ProtocolCodec.CodecResult.DONE;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException
                    ? ProtocolCodec.CodecResult.TIMEOUT
                    : ProtocolCodec.CodecResult.IO_EXCEPTION;
        }
    }

    @Override
    public Object read(Object useless, InputStream stream) {
        // Just read the byte code
        try {
            // At end of stream this returns -1 as a plain Integer, not as a CodecResult.
            return stream.read();
        } catch (IOException e) {
            return e instanceof SocketTimeoutException
                    ? ProtocolCodec.CodecResult.TIMEOUT
                    : ProtocolCodec.CodecResult.IO_EXCEPTION;
        }
    }
}
