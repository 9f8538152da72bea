// Stand-in for Cling 1.x (not served): the response of a failed action (UPnP errors come as HTTP 500).
package org.teleal.cling.model.message;

public class UpnpResponse {
    private final int statusCode;

    public UpnpResponse(int statusCode) { this.statusCode = statusCode; }

    @Override public String toString() { return "(UpnpResponse) " + statusCode; }
}
