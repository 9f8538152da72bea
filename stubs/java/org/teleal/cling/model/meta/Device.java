// Stand-in for Cling 1.x (not served): a UPnP device with its details and services.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDAServiceId;

import java.util.ArrayList;
import java.util.List;

/**
 * Neither generic nor abstract here, unlike Cling's Device.
 */
public class Device {
    private final DeviceDetails details;
    private final List<Service> services = new ArrayList<>();

    protected Device(DeviceDetails details) { this.details = details; }

    public DeviceDetails getDetails() { return details; }

    protected void addService(Service service) { services.add(service); }

    public Service findService(UDAServiceId serviceId) {
        for (Service s : services) if (s.getServiceId().equals(serviceId)) return s;
        return null;
    }

    @Override public String toString() { return "(Device) " + details.getFriendlyName(); }
}
