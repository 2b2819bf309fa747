/*
 * Stores or releases the hotspot reservation and reports hotspot state to both service listeners.
 * onStarted keeps a reservation only while the service still wants the hotspot; if stopHotspot ran
 * before the reservation arrived, it is stopped right away. onFailed records the error, which the
 * service's location listener checks before retrying, and leaves hotspotStarted set. onStopped
 * drops the reservation, so the QR code and config getters return null.
 */
package com.pelvanor.filetransferapp;

import com.pelvanor.filetransferapp.util.HotspotManager;

class HotspotCallback implements HotspotManager.HotspotCallback{
        final BackService service;

        HotspotCallback(BackService service) {
            this.service = service;
        }

        @Override
        public void onStopped() {
            service.hotspotHandle = null;
            service.hotspotStatus.state = BackService.HotspotState.STOPPED;

            if (service.statusListener != null) {
                service.statusListener.onStatusChanged(service.hotspotStatus);
            }

            if (service.externalListener != null) {
                service.externalListener.onStatusChanged(service.hotspotStatus);
            }
        }

        @Override
        public void onFailed(HotspotManager.HotspotError error) {
            service.hotspotStatus.state = BackService.HotspotState.FAILED;
            service.hotspotStatus.error = error;

            if (service.statusListener != null) {
                service.statusListener.onStatusChanged(service.hotspotStatus);
            }

            if (service.externalListener != null) {
                service.externalListener.onStatusChanged(service.hotspotStatus);
            }
        }

        @Override
        public void onStarted(HotspotManager.HotspotReservation reservation) {
            if (service.hotspotStarted) {
                service.hotspotHandle = reservation;
                service.hotspotStatus.state = BackService.HotspotState.STARTED;

                if (service.statusListener != null) {
                    service.statusListener.onStatusChanged(service.hotspotStatus);
                }

                if (service.externalListener != null) {
                    service.externalListener.onStatusChanged(service.hotspotStatus);
                }
            } else {
                reservation.stop();
            }
        }
    }
