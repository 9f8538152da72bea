// Stand-in for Cling 1.x (not served): the AVTransport Pause action.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class Pause extends ActionCallback {
    public Pause(Service service) { super(service, "Pause"); }

    @Override protected void invoke(Service service) { service.pause(); }

    @Override public void success(ActionInvocation invocation) {}
}
