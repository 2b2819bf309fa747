package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.transfer.SimpleItem;
import com.pelvanor.filetransferapp.transfer.TransferItem;
import com.pelvanor.filetransferapp.transfer.TransferTask;
import com.pelvanor.filetransferapp.transfer.TransferEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * Encodes one transfer as task type, category, one file-type byte (1 file, 2 folder), name, then
 * a length marker byte followed by the length when it is known.
 */
final class TransferCodec implements ProtocolCodec.Codec {
    @Override
    public ProtocolCodec.CodecResult write(Object obj, OutputStream stream) {
        TransferEntry transfer = (TransferEntry) obj;
        try {
            // Write the task type
            ProtocolCodec.CodecResult res = ProtocolCodec.writeValue(Command.ValueType.INTEGER,
                    transfer.getKind(), stream);
            if (res != ProtocolCodec.CodecResult.DONE) {
                return res;
            }

            // Only task type 1 can be written
            if (transfer.getKind() != 1) {
                // The type value is already on the stream when this throws, so the stream holds a
                // partial record.
                throw new ProtocolCodec.MissingFieldException();
            }

            // The cast assumes a task reporting 1 is a TransferTask; any other subclass fails with
            // ClassCastException here.
            TransferItem item = ((TransferTask) transfer).item;

            // Write category
            res = ProtocolCodec.writeValue(Command.ValueType.INTEGER,
                    item.getType(), stream);
            if (res != ProtocolCodec.CodecResult.DONE) {
                return res;
            }

            // Write file type
            stream.write(item.isDirectory() ? 2 : 1);

            // Write filename
            res = ProtocolCodec.writeValue(Command.ValueType.STRING_VARIABLE_LENGTH, item.getName(), stream);
            if (res != ProtocolCodec.CodecResult.DONE) {
                return res;
            }

            // Write transfer length
            long len = item.getSize();
            // A negative length is sent as the lone marker byte 27 with no value after it and is
            // read back as -1; otherwise marker 8 precedes the long.
            if (len < 0) {
                stream.write(27);
                return ProtocolCodec.CodecResult.DONE;
            }
            stream.write(8);
            return ProtocolCodec.writeValue(Command.ValueType.LONG, len, stream);
        } catch (IOException e) {
            // Timeouts are kept apart from other I/O failures so they map to different error
            // reasons.
            return e instanceof SocketTimeoutException
                    ? ProtocolCodec.CodecResult.TIMEOUT
                    : ProtocolCodec.CodecResult.IO_EXCEPTION;
        }
    }

    @Override
    public Object read(Object obj, InputStream stream) {
        // Mirrors write field by field; a nested read may return a CodecResult, so each result is
        // checked before its cast.
        try {
            // Read the task type and proceed only if it is 1
            Object res = ProtocolCodec.readValue(Command.ValueType.INTEGER, null, stream);
            if (res instanceof ProtocolCodec.CodecResult) {
                // An error occurred, return it
                return res;
            }
            // Anything but 1 is rejected before the remaining bytes are consumed, leaving the rest
            // of the record unread.
            if ((int) res != 1) {
                return ProtocolCodec.CodecResult.UNSUPPORTED_CODE;
            }

            // Now read the TransferTask variables
            // Read category
            res = ProtocolCodec.readValue(Command.ValueType.INTEGER, null, stream);
            if (res instanceof ProtocolCodec.CodecResult) {
                // An error occurred, return it
                return res;
            }
            int category = (int) res;

            // Read file type
            int fileType = stream.read();
            boolean folder;
            // End of stream gives -1, which lands in default, so a truncated record reports
            // UNSUPPORTED_CODE rather than IO_EXCEPTION.
            switch (fileType) {
                case 1:
                    folder = false;
                    break;
                case 2:
                    folder = true;
                    break;
                default:
                    // Value we receive seems garbage. :/
                    return ProtocolCodec.CodecResult.UNSUPPORTED_CODE;
            }

            // Read filename
            res = ProtocolCodec.readValue(Command.ValueType.STRING_VARIABLE_LENGTH, null, stream);
            if (res instanceof ProtocolCodec.CodecResult) {
                // An error occurred, return it
                return res;
            }
            String filename = (String) res;

            // Read transfer length
            long len;
            // As with the file type, end of stream (-1) falls to default.
            switch (stream.read()) {
                case 8:
                    res = ProtocolCodec.readValue(Command.ValueType.LONG, null, stream);
                    if (res instanceof ProtocolCodec.CodecResult) {
                        // An error occurred, return it
                        return res;
                    }

                    len = (long) res;
                    break;
                case 27:
                    // Any negative length written comes back as -1.
                    len = -1;
                    break;
                default:
                    // Value we receive seems garbage. :/
                    return ProtocolCodec.CodecResult.UNSUPPORTED_CODE;
            }

            // Decoded tasks are always marked RECEIVE.
            return new TransferTask(TransferEntry.Direction.RECEIVE,
                    new SimpleItem(category, filename, len, folder));
        } catch (IOException e) {
            return e instanceof SocketTimeoutException
                    ? ProtocolCodec.CodecResult.TIMEOUT
                    : ProtocolCodec.CodecResult.IO_EXCEPTION;
        }
    }
}
