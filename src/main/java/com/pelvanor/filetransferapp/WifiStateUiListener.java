/*
 * Shows the receiver's Wi-Fi state in the notification and starts the connect once the device
 * joins a network. A state outside the four known ones throws. When the gateway becomes connected
 * while a pin is set, connectTo runs 2000 ms later on the main thread. The pin is read when that
 * delayed task runs, not when it is scheduled.
 */
package com.pelvanor.filetransferapp;

class WifiStateUiListener implements BackService.WifiStateListener {
        final BackService service;

        WifiStateUiListener(BackService service) {
            this.service = service;
        }

        @Override
        public void onWifiStateChanged(BackService.WifiState state) {
            int resId;

            switch (state) {
                case FAILED:
                    resId = R.string.text_client_wifi_failed;
                    break;
                case STARTING:
                    resId = R.string.text_client_wifi_starting;
                    break;
                case STOPPED:
                    resId = R.string.text_client_wifi_stopped;
                    break;
                case STARTED:
                    resId = R.string.text_client_wifi_started;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid wifiState");
            }

            service.statusDisplay.showStatus(resId);
        }

        @Override
        public void onGatewayChanged(BackService.GatewayInfo info) {
            if (info.isConnected() && service.targetPin != null) {
                service.mainHandler.postDelayed(() -> {
                    service.connectTo(service.targetPin);
                }, 2000);
            }
        }
    }
