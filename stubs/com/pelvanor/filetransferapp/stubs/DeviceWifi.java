package com.pelvanor.filetransferapp.stubs;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Random;

/**
 * Stand-in for the phone's Wi-Fi radio, a device that Robolectric does not play, on top of its
 * WifiManager shadow (use it with {@code @Config(shadows = DeviceWifi.class)}):
 * <ul>
 * <li>the local-only hotspot: startLocalOnlyHotspot hands the callback, on the given handler, a
 * reservation whose configuration carries a name and a password made up as a phone does; while
 * location is off it throws the SecurityException that a phone throws;</li>
 * <li>joining a network: when the app enables a network that it added and reconnects, the phone
 * joins it only if it is that hotspot, its SSID and preSharedKey (each in quotes, as the app writes
 * them) the hotspot's name and password; it then reports that network connected
 * (NETWORK_STATE_CHANGED) and its DHCP server address is this machine (loopback), where the other
 * phone's server listens. Any other network reports nothing and reconnect returns false.</li>
 * </ul>
 */
@Implements(WifiManager.class)
public class DeviceWifi extends ShadowWifiManager {
    private final Random random = new Random();
    private int enabledNetwork = -1;
    private SoftApConfiguration hotspot;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!location.isLocationEnabled()) {
            throw new SecurityException("Location mode needs to be enabled to use LocalOnlyHotspot.");
        }
        SoftApConfiguration config = hotspot = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                .setPassphrase(Long.toString(Math.abs(random.nextLong()), 36),
                        SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        WifiManager.LocalOnlyHotspotReservation reservation;
        try {
            reservation = WifiManager.LocalOnlyHotspotReservation.class
                    .getConstructor(WifiManager.class, SoftApConfiguration.class)
                    .newInstance(context.getSystemService(WifiManager.class), config);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> callback.onStarted(reservation));
    }

    @Override
    @Implementation
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        enabledNetwork = netId;
        return super.enableNetwork(netId, attemptConnect);
    }

    @Override
    @Implementation
    protected boolean reconnect() {
        if (!joinsHotspot()) return false;
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte as on a phone
        setDhcpInfo(dhcp);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        return true;
    }

    /** The network enabled last is the hotspot, by name and password */
    private boolean joinsHotspot() {
        if (hotspot == null) return false;
        for (WifiConfiguration network : getConfiguredNetworks()) {
            if (network.networkId == enabledNetwork) {
                return ('"' + hotspot.getSsid() + '"').equals(network.SSID)
                        && ('"' + hotspot.getPassphrase() + '"').equals(network.preSharedKey);
            }
        }
        return false;
    }
}
