// Stand-in for Cling 1.x (not served): the AVTransport GetTransportInfo action; received() gets the state.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.TransportInfo;

public abstract class GetTransportInfo extends ActionCallback {
    private TransportInfo info;

    public GetTransportInfo(Service service) { super(service, "GetTransportInfo"); }

    /**
     * The state comes straight from the Service object, not from a renderer's reply as in Cling.
     */
    @Override protected void invoke(Service service) { info = new TransportInfo(service.getTransportState()); }

    @Override public void success(ActionInvocation invocation) { received(invocation, info); }

    public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
