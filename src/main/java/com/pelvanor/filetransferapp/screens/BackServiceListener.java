/*
 * Passes each Wi-Fi state change from BackService to its SearchingScreen through
 * onServiceStateChanged and ignores gateway changes. The screen is fixed at construction, and the
 * listener keeps no other state.
 */
package com.pelvanor.filetransferapp.screens;

import com.pelvanor.filetransferapp.BackService;

class BackServiceListener implements BackService.WifiStateListener {
    final SearchingScreen owner;

    BackServiceListener(SearchingScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onGatewayChanged(BackService.GatewayInfo gatewayInfo) {
        // no-op
    }

    @Override
    public void onWifiStateChanged(BackService.WifiState state) {
        owner.onServiceStateChanged();
    }
}
