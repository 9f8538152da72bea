// Stand-in for Cling 1.x (not served): a UPnP network seen from this device, holding one media
// renderer. search() makes it known to the registry; actions run at once on the caller's thread.
package org.teleal.cling;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

public class UpnpServiceImpl implements UpnpService {
    private final Registry registry = new Registry();
    private final ControlPoint controlPoint;

    public UpnpServiceImpl(AndroidUpnpServiceConfiguration configuration) {
        // The one renderer on the network: answers searches and runs AVTransport actions.
        RemoteDevice renderer = new RemoteDevice("客厅电视 (DLNA)");
        controlPoint = new ControlPoint(registry, renderer);
    }

    @Override public Registry getRegistry() { return registry; }
    @Override public ControlPoint getControlPoint() { return controlPoint; }
    @Override public void shutdown() { registry.shutdown(); }
}
