/*
 * Stand-in for a Google Maps camera move; the stand-in map does not draw, so it carries nothing.
 */
package com.google.android.gms.maps;

public class CameraUpdate {
}
