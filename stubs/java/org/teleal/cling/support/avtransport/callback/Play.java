// Stand-in for Cling 1.x (not served): the AVTransport Play action.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class Play extends ActionCallback {
    public Play(Service service) { super(service, "Play"); }

    @Override protected void invoke(Service service) { service.play(); }

    @Override public void success(ActionInvocation invocation) {}
}
