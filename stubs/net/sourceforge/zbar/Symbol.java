/*
 * Stands in for ZBar's Android Java API (net.sourceforge.zbar) on the JVM, where that API's
 * Android native code does not load. The decoding is handed to ZBar itself, libzbar, through JNA.
 */
package net.sourceforge.zbar;

/** One decoded barcode; the symbology constants keep ZBar's own values. */
public class Symbol {
    public static final int EAN13 = 13;
    public static final int CODE39 = 39;
    public static final int QRCODE = 64;

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
