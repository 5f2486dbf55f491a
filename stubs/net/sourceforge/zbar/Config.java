/*
 * Stands in for ZBar's Android Java API (net.sourceforge.zbar) on the JVM, where that API's
 * Android native code does not load. The decoding is handed to ZBar itself, libzbar, through JNA.
 */
package net.sourceforge.zbar;

/** Scanner settings, with ZBar's own values for zbar_image_scanner_set_config(). */
public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
