/*
 * Translates each transfer failure reason to the small integer code sent in status packets, and
 * back again. One two-way map, filled once in the static block with the five pairs listed in the
 * comment, serves both directions.
 */
package com.pelvanor.filetransferapp.cache;

import com.pelvanor.filetransferapp.collections.BiMap;
import com.pelvanor.filetransferapp.transfer.TransferTask;

public class ErrorCodes {

    /*
     * Common error codes:
     *   1 - inaccessible
     *   2 - insufficient storage
     *   3 - user action
     *   4 - unknown error
     *   5 - unable to write
     */

    private static BiMap<TransferTask.TaskFailureReason, Integer> codes = new BiMap<>();

    static {
        codes.put(TransferTask.TaskFailureReason.INACCESSIBLE, 1);
        codes.put(TransferTask.TaskFailureReason.UNKNOWN, 4);
        codes.put(TransferTask.TaskFailureReason.INSUFFICIENT_STORAGE, 2);
        codes.put(TransferTask.TaskFailureReason.USER_ACTION, 3);
        codes.put(TransferTask.TaskFailureReason.UNABLE_TO_WRITE, 5);
    }

    public static int toCode(TransferTask.TaskFailureReason reason) {
        return codes.getValueForKey(reason);
    }

    /**
     * Codes read from the stream arrive here, and only the values 1 to 5 have an entry in the map.
     */
    public static TransferTask.TaskFailureReason fromCode(int code) {
        return codes.getKeyForValue(code);
    }

}
