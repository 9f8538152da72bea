// Stand-in for Cling 1.x (not served): the AVTransport GetPositionInfo action; received() gets
// the position and the track duration.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportState;

/**
 * Unlike Cling's, which builds the result from the renderer's reply, this reads the Service object
 * directly.
 */
public abstract class GetPositionInfo extends ActionCallback {
    private PositionInfo info;

    public GetPositionInfo(Service service) { super(service, "GetPositionInfo"); }

    @Override protected void invoke(Service service) {
        boolean media = service.getTransportState() != TransportState.NO_MEDIA_PRESENT;
        // Duration is always TRACK_SECONDS, not the renderer's value; both times are zero without
        // media.
        info = new PositionInfo(media ? Service.TRACK_SECONDS : 0, media ? service.getPosition() : 0);
    }

    @Override public void success(ActionInvocation invocation) { received(invocation, info); }

    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
