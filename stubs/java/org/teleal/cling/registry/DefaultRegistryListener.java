// Stand-in for Cling 1.x (not served): registry listener with empty defaults.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener {
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {}
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {}
}
