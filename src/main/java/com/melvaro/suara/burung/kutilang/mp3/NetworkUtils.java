package com.melvaro.suara.burung.kutilang.mp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks for downloads.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Queued downloads restart by themselves only on an unmetered network: a Wi-Fi or Ethernet
     * interface (wlan*, eth*) that is up and has an address.
     */
    static boolean canAutoDownload() {
        try {
            // Android gives null when the device has no interface at all
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while ((networks != null) && networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                String name = network.getName();
                if ((name.startsWith("wlan") || name.startsWith("eth")) && network.isUp()
                        && network.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network to count on
        }
        return false;
    }
}
