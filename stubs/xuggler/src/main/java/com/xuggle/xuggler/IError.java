package com.xuggle.xuggler;

/**
 * Stands in for the Xuggler API: an error a media reader reports. The readers here report none.
 */
public class IError {
}
