package com.pelvanor.filetransferapp.transfer;

/**
 * Ensures that both local and remote peer agree that they can talk terms with each other.
 */
class ConnectionGuard {
    final TransferSession session;
    /**
     * Each flag is set by its own verify callback. Work goes on only once both are true, whichever
     * order they arrive in.
     */
    boolean localVerified, remoteVerified;
    /**
     * Once set, late successes are ignored and later failures are not recorded.
     */
    boolean aborted;

    ConnectionGuard(TransferSession session) {
        this.session = session;
    }

    /**
     * Called when the local or the remote side is verified; continues only once both are.
     */
    final void onBothVerified() {
        // Called by both verify callbacks, so only the second call gets past this check.
        if (localVerified && remoteVerified) {
            // verified
            session.negotiatedVersion = Math.min(0,
                    session.receiver.getProtocolVersion());
            String name = session.config.service.getDeviceName();

            // negotiatedVersion is assigned just above, before either end is given it as client
            // id.
            session.receiver.setClientId(session.negotiatedVersion);
            session.sender.setClientId(session.negotiatedVersion);
            session.sender.setDeviceName(name);

            // The send and fetch callbacks share one state object.
            DeviceInfoExchange state = new DeviceInfoExchange(this);
            session.sender.sendDeviceInfo(new DeviceInfoSentCallback(this, state));
            session.receiver.fetchDeviceName(new DeviceNameFetchedCallback(this, state));
        }
    }

    final void fail(TransferSession.ErrorReason reason) {
        // Only the first failure is recorded, and the connection is closed only once.
        if (!aborted) {
            aborted = true;
            session.closeConnection();
            // The reason is set before setState, so it is already in place when the service is
            // notified.
            session.errorReason = reason;
            session.setState(TransferSession.State.DISCONNECTED);
        }
    }
}
