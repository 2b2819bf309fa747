package com.pelvanor.filetransferapp.transfer;

/*package-local*/ class TransitionState {

    /**
     * Set by the enter and exit callbacks. cancelled becomes true on the first abort and never
     * resets.
     */
    boolean enterDone;
    boolean exitDone;
    boolean cancelled;
    final ConnectionGuard guard;

    /*package-local*/ TransitionState(ConnectionGuard guard) {
        this.guard = guard;
    }

    // The session is verified only once both the enter and the exit protocol have completed
    final void completeIfReady() {
        if (enterDone && exitDone) {
            TransferSession session = guard.session;
            session.hostName = session.receiver.getDeviceName();
            session.setState(TransferSession.State.VERIFIED);
        }
    }

    final void abort(TransferSession.ErrorReason reason) {
        // The connection is closed before the error and DISCONNECTED state are published. Later
        // aborts do nothing.
        if (!cancelled) {
            cancelled = true;
            TransferSession session = guard.session;
            session.closeConnection();
            session.errorReason = reason;
            session.setState(TransferSession.State.DISCONNECTED);
        }
    }

}
