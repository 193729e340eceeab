// Stand-in for Chroma's ColorMode (library not available here): the channel sets the stand-in picker offers.
package me.priyesh.chroma;

public enum ColorMode {
    /** Red, green, blue; the picked colour is opaque. */
    RGB,
    /** Alpha plus red, green, blue. */
    ARGB
}
