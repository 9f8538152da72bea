// Stand-in for Cling 1.x (not served): a UPnP-forum service id such as "AVTransport".
package org.teleal.cling.model.types;

public class UDAServiceId {
    private final String id;

    public UDAServiceId(String id) { this.id = id; }

    @Override public boolean equals(Object o) { return o instanceof UDAServiceId && ((UDAServiceId) o).id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "urn:upnp-org:serviceId:" + id; }
}
