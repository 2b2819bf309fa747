package com.pelvanor.filetransferapp.transfer;

import com.pelvanor.filetransferapp.BackService;
import com.pelvanor.filetransferapp.cache.SendSession;

import java.util.List;

/*package-local*/ class ServiceCallback implements SendSession.SendListener {

    final TransferSession outer;

    /*package-local*/ ServiceCallback(TransferSession outer) {
        this.outer = outer;
    }

    @Override
    public void onError(TransferSession.ErrorReason reason) {
        // The connection closes on the calling thread. The disconnect task runs later on the main
        // thread.
        outer.closeConnection();
        outer.errorReason = reason;
        outer.mainHandler.post(outer.disconnectTask);
    }

    @Override
    public void onTransfers(List<TransferEntry> tasks) {
        // Tasks are appended on the callback thread. The main thread reads the whole list later,
        // when the posted notification runs.
        outer.transfers.addAll(tasks);
        outer.mainHandler.post(() -> {
            BackService service = outer.config.service;
            service.notifyFiles(outer, outer.transfers);
        });
    }
}
