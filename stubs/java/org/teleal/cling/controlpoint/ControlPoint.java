// Stand-in for Cling 1.x (not served): the control point. search() reaches the one renderer on the
// stand-in network; execute() runs an action against its service and calls back at once.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

public class ControlPoint {
    private final Registry registry;
    private final RemoteDevice renderer;

    public ControlPoint(Registry registry, RemoteDevice renderer) {
        this.registry = registry;
        this.renderer = renderer;
    }

    public void search() { registry.discovered(renderer); }

    public void execute(ActionCallback callback) { callback.run(); }
}
