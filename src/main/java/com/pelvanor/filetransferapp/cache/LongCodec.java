/*
 * Encodes a long as eight bytes, most significant first, and decodes them back. It uses the same
 * error mapping as IntegerCodec and reuses its readByte, so a truncated stream gives IO_EXCEPTION
 * rather than a partial value.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.cache.ProtocolCodec.Codec;
import com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.DONE;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.IO_EXCEPTION;
import static com.pelvanor.filetransferapp.cache.ProtocolCodec.CodecResult.TIMEOUT;

final class LongCodec implements Codec {
    @Override
    public CodecResult write(Object value, OutputStream out) {
        // The mask is a long, so each shift and mask stays in 64-bit arithmetic before the cast to
        // int picks out one byte. For 0x0102030405060708 the first write sends 1 and the last
        // sends 8.
        long write = (long) value, mask = 0xff;
        try {
            out.write((int) (write >> 56 & mask));
            out.write((int) (write >> 48 & mask));
            out.write((int) (write >> 40 & mask));
            out.write((int) (write >> 32 & mask));
            out.write((int) (write >> 24 & mask));
            out.write((int) (write >> 16 & mask));
            out.write((int) (write >> 8 & mask));
            out.write((int) (write & mask));
        } catch (IOException e) {
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
        return DONE;
    }
    @Override
    public Object read(Object def, InputStream input) {
        long read = 0;
        try {
            // The cast must come before the shift. An int shifted by 56 actually shifts by 24,
            // because Java masks int shift counts to five bits.
            read |= (long) IntegerCodec.readByte(input) << 56;
            read |= (long) IntegerCodec.readByte(input) << 48;
            read |= (long) IntegerCodec.readByte(input) << 40;
            read |= (long) IntegerCodec.readByte(input) << 32;
            read |= (long) IntegerCodec.readByte(input) << 24;
            read |= (long) IntegerCodec.readByte(input) << 16;
            read |= (long) IntegerCodec.readByte(input) << 8;
            // The last byte needs no shift and is widened to long by the OR.
            read |= IntegerCodec.readByte(input);
            return read;
        } catch (IOException e) {
            return e instanceof SocketTimeoutException ? TIMEOUT : IO_EXCEPTION;
        }
    }
}
