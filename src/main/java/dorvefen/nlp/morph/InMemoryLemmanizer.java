/*
 * Loads a morphology file into a map from each term to its analyses, then answers lemma lookups
 * from that map. Each data line holds a term, a tab, then '#'-separated records, each made of a
 * base word, a tab and a tag whose first word is the part of speech. extract turns these records
 * into TermMorphRecord arrays. getLemma returns the term's first record with the requested part of
 * speech, optionally going through cacheMap, whose last-used times cleanupCacheLRU sorts on to
 * evict the oldest entries.
 */
package dorvefen.nlp.morph;

import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implementation which handles morphology
 * methods by keeping the data in memory.
 */
public class InMemoryLemmanizer implements ILemmanizer {

    //a map for the morphology data
    protected Map<String,TermMorphRecord[]> morphMap = new HashMap<String,TermMorphRecord[]>();

    //will be used for caching if activated.
    protected boolean useLRUCache;
    //LRU cache for inflections.
    protected Map<String,TermCacheRecord> cacheMap = new HashMap<String,TermCacheRecord>(1017);

    /**
     * The whole file is read up front, and lines without a tab are skipped. A key that appears
     * twice keeps the records from its last line. A record without a tab makes extract throw,
     * which stops loading.
     */
    public InMemoryLemmanizer(String morphDBFile) throws IOException {
        BufferedReader in = null;
        long start = System.currentTimeMillis();
        try {
            in = new BufferedReader(new FileReader(morphDBFile));
            String line = null;
            while((line = in.readLine()) != null) {
                //if it is a comment line, just
                //keep scanning.
                if(line.startsWith(";;;")) {
                    continue;
                }
                //if not...
                int idx = line.indexOf('\t');
                if(idx != -1) {
                    String key = line.substring(0, idx);
                    String value = line.substring(idx+1);
                    //extract the term morph records array.
                    TermMorphRecord[] tmr = extract(value);
                    // Keys are trimmed here, but getLemma looks terms up exactly as they are
                    // passed.
                    morphMap.put(key.trim(), tmr);
                }
            }
        } finally {
            FileUtils.close(in);
        }
        long diff = (System.currentTimeMillis()-start);
        System.out.println("InMemoryLemmanizer (initialization) : "+diff);
        System.out.println("# of morph entries: "+morphMap.size());
    }

    public boolean getUseLRUCache() {
        return useLRUCache;
    }

    public void setUseLRUCache(boolean useLRUCache) {
        this.useLRUCache = useLRUCache;
    }

    @Override
    public TermMorphRecord getInfinitive(String verb) throws MorphException {
        // Returns null for every verb.
        return null;
    }

    @Override
    public TermMorphRecord getLemma(String term, String posType) throws MorphException {
        TermMorphRecord[] tmr = null;
        //the map is searched directly when the LRU cache
        //is off, otherwise through the cache.
        if(!useLRUCache) {
            tmr = morphMap.get(term);
        } else {
            // A hit refreshes lastUsed. A miss falls back to morphMap and caches the term only if
            // it was found, so unknown terms reach the map every time. The cache only shrinks
            // through cleanupCacheLRU.
            TermCacheRecord tcr = cacheMap.get(term);
            if(tcr != null) {
                tcr.lastUsed = System.currentTimeMillis();
                tmr = tcr.tmrArr;
            } else {
                tmr = morphMap.get(term);
                if(tmr != null) {
                    cacheMap.put(term, new TermCacheRecord(term, tmr));
                }
            }
        }
        if(tmr == null) {
            return null;
        } 
        // The first record from the file line with a matching part of speech wins; null means the
        // term or that part of speech is absent.
        for (TermMorphRecord aTmr : tmr) {
            if (aTmr.getPOS().equals(posType)) {
                return aTmr;
            }
        }
        return null;
    }

    protected void cleanupCacheLRU(int cleanupSize) {
        //get the values and sort it by last used.
        List<TermCacheRecord> tcrList = new ArrayList<TermCacheRecord>(cacheMap.values());
        Collections.sort(tcrList, new Comparator<TermCacheRecord>() {
                @Override
                public int compare(TermCacheRecord o1, TermCacheRecord o2) {
                    // The sort is by ascending lastUsed, so the least recently used entries come
                    // first.
                    return (int)(o1.lastUsed-o2.lastUsed);
                }
            });
        // cleanupSize must not exceed the cache size, or tcrList.get throws
        // IndexOutOfBoundsException.
        for(int i=0; i < cleanupSize; i++) {
            cacheMap.remove(tcrList.get(i).term);
        }
    }

    @Override
    public void shutdown() {
        //nothing to do
    }

    protected TermMorphRecord[] extract(String content) {
        StringTokenizer stok = new StringTokenizer(content, "#");
        //count, since we need the length
        //of the array at this point.
        int numForms = stok.countTokens();
        TermMorphRecord[] tmrArr = new TermMorphRecord[numForms];
        int idx = 0;
        while(stok.hasMoreTokens()) {
            String recStr = stok.nextToken();
            StringTokenizer st = new StringTokenizer(recStr, "\t");
            String baseWord = st.nextToken();
            String s = st.nextToken();
            // The tag is split at its first space: "V PAST WK" gives POS "V" and inflection "PAST
            // WK", while "A" alone leaves inflection null.
            int placeIdx = s.indexOf(' ');
            String POS;
            String inflection = null;
            if(placeIdx != -1) {
                POS = s.substring(0, placeIdx);
                inflection = s.substring(placeIdx+1);
            } else {
                POS = s;
            }
            TermMorphRecord tmr = new TermMorphRecord(baseWord, 
                                                      inflection, POS);
            tmrArr[idx] = tmr;
            idx++;
        }
        return tmrArr;
    }

    /**
     * The term is kept so that an evicted record can be removed from cacheMap by its key.
     */
    public static class TermCacheRecord{
        TermMorphRecord[] tmrArr;
        String term;
        long lastUsed;

        public TermCacheRecord(String term, TermMorphRecord[] tmrArr) {
            this.term = term;
            this.tmrArr = tmrArr;
            lastUsed = System.currentTimeMillis();
        }
    }
}
