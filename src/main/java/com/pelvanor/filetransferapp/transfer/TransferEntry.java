package com.pelvanor.filetransferapp.transfer;

/**
 * Direction is fixed at construction. Subclasses report progress through getProgress.
 */
public abstract class TransferTask2 {

    public enum Direction {
        SEND, RECEIVE
    }

    public final Direction direction;

    public TransferTask2(Direction direction) {
        this.direction = direction;
    }

    public abstract int getProgress();

}
