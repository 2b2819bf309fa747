package com.pelvanor.filetransferapp.transfer;

/*package-local*/ class DeviceInfoExchange {

    /**
     * Set by the device info and device name callbacks. cancelled becomes true on the first abort and never
     * resets.
     */
    boolean infoSent;
    boolean nameFetched;
    boolean cancelled;
    final ConnectionGuard guard;

    /*package-local*/ DeviceInfoExchange(ConnectionGuard guard) {
        this.guard = guard;
    }

    // The session is verified only once the device info is sent and the device name fetched
    final void completeIfReady() {
        if (infoSent && nameFetched) {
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
