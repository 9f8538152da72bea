// Stand-in for Cling 1.x (not served): the AVTransport states the stand-in renderer goes through.
package org.teleal.cling.support.model;

public enum TransportState { STOPPED, PLAYING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT }
