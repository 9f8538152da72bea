// Stand-in for Cling 1.x (not served): the AVTransport SetAVTransportURI action.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {
    private final String uri;

    public SetAVTransportURI(Service service, String uri) {
        super(service, "SetAVTransportURI");
        this.uri = uri;
    }

    /**
     * Sets the URI on the in-process service object, unlike Cling, which sends the action to the
     * device over the network.
     */
    @Override protected void invoke(Service service) { service.setURI(uri); }

    @Override public void success(ActionInvocation invocation) {}
}
