/*
 * Hands out consecutive int IDs from zero or a given start, e.g. start 5 yields 5, 6, 7.
 */
package dorvefen.nlp.util;

public class SimpleSequentialIDGenerator {
    private int counter = 0;

    public SimpleSequentialIDGenerator() {
    }

    public SimpleSequentialIDGenerator(int start) {
        this.counter = start;
    }

    public int nextID() {
        int id = counter;
        counter++;
        return id;
    }
}
