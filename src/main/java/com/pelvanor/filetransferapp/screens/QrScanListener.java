/*
 * Turns each QR code that the reader reports into a Wi-Fi connect request on the owning
 * SearchingScreen's BackService, but only while the screen's decoding flag is set. A code that
 * parses shows the connecting loading state before the request. An IllegalArgumentException shows
 * an invalid-code toast instead.
 */
package com.pelvanor.filetransferapp.screens;

import android.graphics.PointF;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.util.WifiQr;

class QrScanListener implements QRCodeReaderView.OnQRCodeReadListener {
    final SearchingScreen owner;

    QrScanListener(SearchingScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        if (owner.decoding) {
            try {
                WifiQr.WifiCredentials wifiCredentials = WifiQr.parse(text);
                owner.showLoading(R.string.connecting);
                owner.backService.connectWifi(wifiCredentials.configuration, wifiCredentials.pin);
            } catch (IllegalArgumentException e) {
                // If WifiQr.parse throws, showLoading has not run yet, so the toast is the only
                // visible change.
                Toast.makeText(owner.getActivity(), R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
