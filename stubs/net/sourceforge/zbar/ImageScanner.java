/*
 * Stands in for ZBar's Android Java API (net.sourceforge.zbar) on the JVM, where that API's
 * Android native code does not load. The decoding is handed to ZBar itself, libzbar, through JNA.
 */
package net.sourceforge.zbar;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

/** A libzbar image scanner: zbar_image_scanner_t. */
public class ImageScanner {
    /** The part of libzbar's C API (zbar.h) that the scanner calls. */
    interface LibZBar extends Library {
        LibZBar INSTANCE = Native.load("zbar", LibZBar.class);

        Pointer zbar_image_scanner_create();
        void zbar_image_scanner_destroy(Pointer scanner);
        int zbar_image_scanner_set_config(Pointer scanner, int symbology, int config, int value);
        int zbar_scan_image(Pointer scanner, Pointer image);
        Pointer zbar_image_create();
        void zbar_image_destroy(Pointer image);
        void zbar_image_set_format(Pointer image, NativeLong fourcc);
        void zbar_image_set_size(Pointer image, int width, int height);
        void zbar_image_set_data(Pointer image, Pointer data, NativeLong length, Pointer cleanup);
        Pointer zbar_image_first_symbol(Pointer image);
        Pointer zbar_symbol_next(Pointer symbol);
        Pointer zbar_symbol_get_data(Pointer symbol);
    }

    private static final LibZBar ZBAR = LibZBar.INSTANCE;

    private Pointer peer = ZBAR.zbar_image_scanner_create();
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public void setConfig(int symbology, int config, int value) {
        ZBAR.zbar_image_scanner_set_config(peer, symbology, config, value);
    }

    /** Scans the image's bytes; returns the number of symbols found (-1 on error), as libzbar does. */
    public int scanImage(Image image) {
        byte[] data = image.getData();
        Memory buffer = new Memory(data.length);
        buffer.write(0, data, 0, data.length);
        String f = image.getFormat();
        long fourcc = f.charAt(0) | f.charAt(1) << 8 | f.charAt(2) << 16 | (long) f.charAt(3) << 24;

        Pointer zimage = ZBAR.zbar_image_create();
        ZBAR.zbar_image_set_format(zimage, new NativeLong(fourcc));
        ZBAR.zbar_image_set_size(zimage, image.getWidth(), image.getHeight());
        ZBAR.zbar_image_set_data(zimage, buffer, new NativeLong(data.length), null);
        int found = ZBAR.zbar_scan_image(peer, zimage);
        List<Symbol> symbols = new ArrayList<Symbol>();
        for (Pointer s = ZBAR.zbar_image_first_symbol(zimage); s != null; s = ZBAR.zbar_symbol_next(s)) {
            symbols.add(new Symbol(ZBAR.zbar_symbol_get_data(s).getString(0, "UTF-8")));
        }
        ZBAR.zbar_image_destroy(zimage);
        results = new SymbolSet(symbols);
        return found;
    }

    public SymbolSet getResults() {
        return results;
    }

    public void destroy() {
        ZBAR.zbar_image_scanner_destroy(peer);
        peer = null;
    }
}
