package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.transfer.TransferEntry;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Encodes a collection as an INTEGER count followed by that many TRANSFER records.
 */
final class TransfersCodec implements ProtocolCodec.Codec {
    @Override
    public ProtocolCodec.CodecResult write(Object obj, OutputStream stream) {
        // Get the collection of transfers
        // We are assuming that it will never exceed 2^31-1 elements
        Collection<TransferEntry> transfers = (Collection<TransferEntry>) obj;
        // Collection.size caps at Integer.MAX_VALUE, so the count matches the elements written
        // only below that.
        int num = transfers.size();

        // Write the size of the array
        ProtocolCodec.CodecResult res = ProtocolCodec.writeValue(Command.ValueType.INTEGER, num, stream);
        if (res != ProtocolCodec.CodecResult.DONE) {
            return res;
        }

        // Write each element
        for (TransferEntry transfer : transfers) {
            // Write and check the result
            res = ProtocolCodec.writeValue(Command.ValueType.TRANSFER, transfer, stream);
            // The count already sent still claims num elements, so the stream is left with fewer
            // records than announced.
            if (res != ProtocolCodec.CodecResult.DONE) {
                // Something wrong
                return res;
            }
        }

        return ProtocolCodec.CodecResult.DONE;
    }

    @Override
    public Object read(Object obj, InputStream stream) {
        // Read the size of the array
        Object res = ProtocolCodec.readValue(Command.ValueType.INTEGER, null, stream);
        if (res instanceof ProtocolCodec.CodecResult) {
            // An error must have occurred
            return res;
        }

        // Array size found
        int count = (int) res;
        // Zero is valid and yields an empty list.
        if (count < 0) {
            // A negative size cannot be valid
            return ProtocolCodec.CodecResult.UNSUPPORTED_CODE;
        }
        // Array is initialized and grows as elements are actually read
        ArrayList<TransferEntry> transfers = new ArrayList<>();

        // Read each element and put in array
        for (int i = 0; i < count; i++) {
            // Read and check the result
            res = ProtocolCodec.readValue(Command.ValueType.TRANSFER, null, stream);
            // One failed element discards all elements read so far.
            if (res instanceof ProtocolCodec.CodecResult) {
                // Something wrong
                return res;
            }

            // Everything fine, put the transfer in array
            transfers.add((TransferEntry) res);
        }

        return transfers;
    }
}
