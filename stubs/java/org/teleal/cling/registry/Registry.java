// Stand-in for Cling 1.x (not served): the registry of devices found on the network and its listeners.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.List;

public class Registry {
    private final List<DefaultRegistryListener> listeners = new ArrayList<>();
    private final List<RemoteDevice> devices = new ArrayList<>();

    public synchronized void addListener(DefaultRegistryListener listener) { listeners.add(listener); }
    public synchronized void removeListener(DefaultRegistryListener listener) { listeners.remove(listener); }

    /** A device answered a search: listeners hear of it the first time only. */
    public void discovered(RemoteDevice device) {
        List<DefaultRegistryListener> toTell;
        synchronized (this) {
            if (devices.contains(device)) return;
            devices.add(device);
            toTell = new ArrayList<>(listeners);
        }
        for (DefaultRegistryListener l : toTell) l.remoteDeviceAdded(this, device);
    }

    /** On shutdown every known device leaves the registry. */
    public void shutdown() {
        List<RemoteDevice> gone;
        List<DefaultRegistryListener> toTell;
        synchronized (this) {
            gone = new ArrayList<>(devices);
            devices.clear();
            toTell = new ArrayList<>(listeners);
        }
        for (RemoteDevice d : gone) for (DefaultRegistryListener l : toTell) l.remoteDeviceRemoved(this, d);
    }
}
