// Stand-in for Cling 1.x (not served): an action on a service with its success/failure callbacks.
// A renderer error (IllegalStateException from the service) is reported through failure().
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

public abstract class ActionCallback {
    private final Service service;
    private final String actionName;

    protected ActionCallback(Service service, String actionName) {
        this.service = service;
        this.actionName = actionName;
    }

    /** Runs the action on the renderer's service. */
    protected abstract void invoke(Service service);

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    void run() {
        ActionInvocation invocation = new ActionInvocation(actionName);
        try {
            invoke(service);
        } catch (IllegalStateException e) {
            failure(invocation, new UpnpResponse(500), "Error: " + e.getMessage());
            return;
        }
        success(invocation);
    }
}
