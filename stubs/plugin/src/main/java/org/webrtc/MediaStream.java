package org.webrtc;

/**
 * Stand-in for the WebRTC media stream that the call client hands to its listener. No call
 * server exists here, so no stream is ever made.
 */
public class MediaStream {
}
