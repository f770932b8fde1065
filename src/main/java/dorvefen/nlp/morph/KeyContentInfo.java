/*
 * Holds two parallel arrays of empty StringBuffers, one key and one content per slot, which
 * callers fill in place through the arrays returned by the getters.
 */
package dorvefen.nlp.morph;

public class KeyContentInfo {

    private StringBuffer[] keys;
    private StringBuffer[] contents;

    public KeyContentInfo() {
        this(4);
    }

    public KeyContentInfo(int size) {
        keys = new StringBuffer[size];
        contents = new StringBuffer[size];
        for (int i = 0; i < size; i++) {
            keys[i] = new StringBuffer();
            contents[i] = new StringBuffer();
        }
    }
    public StringBuffer[] getContents() {
        return contents;
    }

    public StringBuffer[] getKeys() {
        return keys;
    }
}
