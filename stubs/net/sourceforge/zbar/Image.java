/*
 * Stands in for ZBar's Android Java API (net.sourceforge.zbar) on the JVM, where that API's
 * Android native code does not load. The decoding is handed to ZBar itself, libzbar, through JNA.
 */
package net.sourceforge.zbar;

/** Image bytes in a fourcc format, such as "Y800", at a given size; scanned by ImageScanner. */
public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void destroy() {
        data = null;
    }
}
