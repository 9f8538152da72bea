// Stand-in for Cling 1.x (not served): the AVTransport Stop action.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {
    public Stop(Service service) { super(service, "Stop"); }

    @Override protected void invoke(Service service) { service.stop(); }

    @Override public void success(ActionInvocation invocation) {}
}
