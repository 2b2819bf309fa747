package com.pelvanor.filetransferapp.transfer;

/**
 * Direction is fixed at construction. Subclasses report their kind through getKind.
 */
public abstract class TransferEntry {

    public enum Direction {
        SEND, RECEIVE
    }

    public final Direction direction;

    public TransferEntry(Direction direction) {
        this.direction = direction;
    }

    public abstract int getKind();

}
