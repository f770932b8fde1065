package dorvefen.nlp.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts how often each value is added.
 */
public class FrequencyTable<T> {
    /**
     * LinkedHashMap keeps first-added order, which the stable sort in dumpSortedByFreq keeps for
     * ties.
     */
    protected Map<T, Counter<T>> counterMap = new LinkedHashMap<T, Counter<T>>();
    protected int total = 0;

    public void addValue(T value) {
        Counter<T> counter = counterMap.get(value);
        if (counter == null) {
            counter = new Counter<T>(value);
            counterMap.put(value, counter);
        }
        counter.incr();
        // total counts every addition, duplicates included; counterMap.size() is the number of
        // distinct values.
        ++total;
    }

    /**
     * Prints one "value : count" line per value, the most frequent first; equal counts keep the
     * order in which the values were first added.
     */
    public void dumpSortedByFreq() {
        List<Counter<T>> counters = new ArrayList<Counter<T>>(counterMap.values());
        // Collections.sort is stable, so values with equal counts stay in insertion order.
        Collections.sort(counters, new Comparator<Counter<T>>() {
            public int compare(Counter<T> c1, Counter<T> c2) {
                return c2.getCount() - c1.getCount();
            }
        });
        for (Counter<T> counter : counters) {
            System.out.println(counter.getEntity() + " : " + counter.getCount());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FrequencyTable::[");
        sb.append("distinct values=").append(counterMap.size());
        sb.append(",total=").append(total);
        sb.append(']');
        return sb.toString();
    }
}
