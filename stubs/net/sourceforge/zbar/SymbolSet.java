/*
 * Stands in for ZBar's Android Java API (net.sourceforge.zbar) on the JVM, where that API's
 * Android native code does not load. The decoding is handed to ZBar itself, libzbar, through JNA.
 */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/** The symbols found by one scan. */
public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
