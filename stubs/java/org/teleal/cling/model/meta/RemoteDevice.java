// Stand-in for Cling 1.x (not served): a media renderer found on the network, with an AVTransport service.
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device {
    public RemoteDevice(String friendlyName) {
        super(new DeviceDetails(friendlyName));
        addService(new Service("AVTransport"));
    }
}
