// Stand-in for Cling 1.x (not served): the AVTransport Seek action (REL_TIME target "H:MM:SS").
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.SeekMode;

public abstract class Seek extends ActionCallback {
    private final String target;

    public Seek(Service service, SeekMode mode, String target) {
        super(service, "Seek");
        this.target = target;
    }

    @Override protected void invoke(Service service) { service.seek(target); }

    @Override public void success(ActionInvocation invocation) {}
}
