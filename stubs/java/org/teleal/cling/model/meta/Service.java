// Stand-in for Cling 1.x (not served): a device's service. The stand-in renderer's AVTransport
// service keeps the transport state here: the URI, the state, and a position that advances with
// the clock while playing. Every URI plays for TRACK_SECONDS (the stand-in decodes no media).
package org.teleal.cling.model.meta;

import android.os.SystemClock;

import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.support.model.TransportState;

public class Service {
    public static final int TRACK_SECONDS = 24 * 60;

    private final UDAServiceId serviceId;
    private String currentURI;
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private long positionMs;
    private long playingSince;

    public Service(String serviceId) { this.serviceId = new UDAServiceId(serviceId); }

    public UDAServiceId getServiceId() { return serviceId; }

    public synchronized String getCurrentURI() { return currentURI; }

    public synchronized TransportState getTransportState() { advance(); return state; }

    /** Seconds into the current URI. */
    public synchronized int getPosition() { advance(); return (int) (positionMs / 1000); }

    // Brings the position up to the clock; at the end of the track the renderer stops.
    private void advance() {
        if (state != TransportState.PLAYING) return;
        long now = SystemClock.elapsedRealtime();
        positionMs += now - playingSince;
        playingSince = now;
        if (positionMs >= TRACK_SECONDS * 1000L) { state = TransportState.STOPPED; positionMs = 0; }
    }

    public synchronized void setURI(String uri) {
        if (uri == null || uri.isEmpty()) throw new IllegalStateException("Resource not found (716)");
        currentURI = uri;
        positionMs = 0;
        state = TransportState.STOPPED;
    }

    public synchronized void play() {
        advance();
        if (state == TransportState.NO_MEDIA_PRESENT) throw new IllegalStateException("Transition not available (701)");
        if (state != TransportState.PLAYING) { state = TransportState.PLAYING; playingSince = SystemClock.elapsedRealtime(); }
    }

    public synchronized void pause() {
        advance();
        if (state != TransportState.PLAYING) throw new IllegalStateException("Transition not available (701)");
        state = TransportState.PAUSED_PLAYBACK;
    }

    public synchronized void stop() {
        advance();
        if (state == TransportState.NO_MEDIA_PRESENT) throw new IllegalStateException("Transition not available (701)");
        state = TransportState.STOPPED;
        positionMs = 0;
    }

    public synchronized void seek(String target) {
        advance();
        if (state == TransportState.NO_MEDIA_PRESENT) throw new IllegalStateException("Transition not available (701)");
        long ms;
        try {
            String[] p = target.split(":");
            if (p.length != 3) throw new NumberFormatException();
            ms = (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60) * 1000 + Math.round(Double.parseDouble(p[2]) * 1000);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Illegal seek target (711)");
        }
        if (ms < 0 || ms > TRACK_SECONDS * 1000L) throw new IllegalStateException("Illegal seek target (711)");
        positionMs = ms;
        playingSince = SystemClock.elapsedRealtime();
    }

    @Override public String toString() { return "(Service) " + serviceId; }
}
