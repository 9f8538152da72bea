// Stand-in for Cling 1.x (not served): the Android configuration; the stand-in network needs no settings.
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

public class AndroidUpnpServiceConfiguration {
    public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {}
}
