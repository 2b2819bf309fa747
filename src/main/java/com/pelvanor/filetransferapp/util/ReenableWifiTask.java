/*
 * Undo task returned by WifiEnabler.enable after it turned Wi-Fi on. execute runs on the work
 * handler: it turns Wi-Fi off again, waits two seconds, and switches tethering back on if enable
 * had turned it off, ignoring an unsupported controller.
 */
package com.pelvanor.filetransferapp.util;

class ReenableWifiTask extends WifiEnabler.WifiEnableTask {
    final boolean enableTethering;
    final WifiEnabler wifiEnabler;

    ReenableWifiTask(WifiEnabler wifiEnabler, boolean enableTethering) {
        wifiEnabler.super();
        this.wifiEnabler = wifiEnabler;
        this.enableTethering = enableTethering;
    }

    @Override
    public void execute() {
        wifiEnabler.workHandler.post(() -> {
            wifiEnabler.wifiManager.setWifiEnabled(false);
            wifiEnabler.sleep(2000);
            if (enableTethering) {
                //noinspection EmptyCatchBlock
                try {
                    wifiEnabler.tethering.setEnabled(true);
                } catch (UnsupportedOperationException ex) {

                }
            }
        });
    }
}
