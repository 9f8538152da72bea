// Stand-in for Cling 1.x (not served): transport info, only the current state.
package org.teleal.cling.support.model;

public class TransportInfo {
    private final TransportState currentTransportState;

    public TransportInfo(TransportState state) { this.currentTransportState = state; }

    public TransportState getCurrentTransportState() { return currentTransportState; }
}
