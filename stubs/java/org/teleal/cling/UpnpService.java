// Stand-in for Cling 1.x (not served): the UPnP stack MyUpnpService holds, with only the members it calls.
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface UpnpService {
    Registry getRegistry();
    ControlPoint getControlPoint();
    void shutdown();
}
