/*
 * Task handed back by WifiEnabler.enable when Wi-Fi was already on; its execute does nothing,
 * since nothing was changed.
 */
package com.pelvanor.filetransferapp.util;

class NoopTask extends WifiEnabler.WifiEnableTask {
    final WifiEnabler wifiEnabler;

    NoopTask(WifiEnabler wifiEnabler) {
        wifiEnabler.super();
        this.wifiEnabler = wifiEnabler;
    }

    @Override
    public void execute() {}
}
