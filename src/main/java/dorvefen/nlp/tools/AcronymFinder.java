/*
 * Tokenizes passages and counts candidate acronyms in a Trove object-to-int map, accumulating
 * across calls. saveAcronymMap writes the counts as alphabetically sorted "acronym<TAB>(count)"
 * lines. loadAcronymMap reads lines of that shape back and groups the entries by their first word
 * into CommonHeadAcronymSet objects, kept in a separate map.
 */
package dorvefen.nlp.tools;

import dorvefen.nlp.util.StringUtils;
import dorvefen.util.FileUtils;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class contains methods to find acronyms in a given target passage. More specifically,
 * it defines a token 'S' to be (the start of) a possible acronym if:
 *
 * a) 'S' contains and ends with a period and its first letter is upper case; following
 *    tokens ending with a period are joined to it
 * b) 'S' contains no period, does not end with ':', is longer than one character
 *    and contains only capital letters
 */
public class AcronymFinder {

    /**
     * Filled only by loadAcronymMap, keyed by each entry's first word.
     */
    protected Map<String, CommonHeadAcronymSet> acroMap;
    /**
     * Candidate acronym text mapped to its occurrence count across all passages passed in.
     */
    protected TObjectIntHashMap acrMap;
    protected int minCount = 1;

    public AcronymFinder(int minCount) {
        this.acrMap = new TObjectIntHashMap();
        this.minCount = minCount;
    }

    public AcronymFinder() {
        this(1);
    }

    public void findPossibleAcronyms(String passage) {
        // Only space, tab, '=', '<' and '>' separate tokens, so text joined by a newline stays in
        // one token.
        StringTokenizer stok = new StringTokenizer(passage, " \t=<>");
        while (stok.hasMoreTokens()) {
            String tok = stok.nextToken();
            int idx = 0;
            StringBuffer buf = new StringBuffer();
            if ((idx = tok.indexOf('.')) != -1) {
                if (tok.endsWith(".") && Character.isUpperCase(tok.charAt(0))) {
                    buf.append(tok);
                    int tokCount = 0;
                    // Joins the following tokens that end in '.'; the first token that does not is
                    // consumed here and is never examined as a candidate itself.
                    while (stok.hasMoreTokens()) {
                        String tok2 = stok.nextToken();
                        if (!tok2.endsWith(".")) {
                            break;
                        }
                        buf.append(" ").append(tok2);
                        ++tokCount;
                    }
                    // Accepted when other dotted tokens were joined, when a period occurs before
                    // the end (e.g. "U.S."), or when StringUtils.isAllCapital accepts the token; a
                    // lone "Dr." passes only through that last test.
                    if (tokCount != 0 || idx != (tok.length()-1) || StringUtils.isAllCapital(tok)) {
                        String acronym = StringUtils.removeBrackets(buf.toString());
			int count = acrMap.get(acronym);
			System.out.println("count:"+count);
			// Any negative value from the map is treated as an absent key, so a new acronym starts
			// at 1.
			count = (count >= 0) ? count + 1 : 1;
			acrMap.put(acronym, count);
                    }
                }
            } else if (!tok.endsWith(":") && tok.length() > 1 && StringUtils.isAllCapital(tok)) {
                tok = StringUtils.removeBrackets(tok);
                int count = acrMap.get(tok);
                count = (count >= 0) ? count + 1 : 1;
                acrMap.put(tok, count);
            }
        }
    }

    public void showAcronyms() {
        TObjectIntIterator iter = acrMap.iterator();
        while (iter.hasNext()) {
            iter.advance();
            String acronym = (String) iter.key();
            int count = iter.value();
            System.out.println(acronym + " (" + count + ")");
        }
    }

    public TObjectIntHashMap getAcrMap() {
        return acrMap;
    }

    /**
     * Output is sorted by String.compareTo, which is case-sensitive, so uppercase entries sort
     * before lowercase ones.
     */
    public void saveAcronymMap(String acronymFile) throws Exception {
        // 1st put all acronyms in a list
        List<AcronymStat> asList = new ArrayList<AcronymStat>(acrMap.size());
        TObjectIntIterator iter = acrMap.iterator();
        while (iter.hasNext()) {
            iter.advance();
            String acronym = (String) iter.key();
            int count = iter.value();
            System.out.println(acronym + " (" + count + ")");
            asList.add(new AcronymStat(acronym, count));
        }
        System.out.println("Tot num of possible acronyms: " + acrMap.size());
        Collections.sort(asList,
                new Comparator<AcronymStat>() {
                    @Override
                    public int compare(AcronymStat a1, AcronymStat a2) {
                        int value = a1.acronym.compareTo(a2.acronym);
                        return value;
                    }
                });
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(acronymFile));
            for (Iterator<AcronymStat> iter1 = asList.iterator(); iter1.hasNext(); ) {
                AcronymStat as = iter1.next();
                // loadAcronymMap reads this shape back: the tab makes a second field, and only
                // lines with one are used.
                out.write(as.acronym + "\t(" + as.count + ")");
                out.newLine();
            }
        } finally {
            FileUtils.close(out);
        }
    }

    public static class AcronymStat {

        String acronym;
        int count;

        public AcronymStat(String acronym, int count) {
            this.acronym = acronym;
            this.count = count;
        }
    }

    /**
     * Replaces acroMap on each call. For a line "U. S. A.\t(3)", the final period is stripped and
     * the text split on whitespace, giving head "U" and rests ["S", "A"]. A one-word acronym adds
     * an empty rests array, and a repeated line adds its rests again.
     */
    public Map<String,CommonHeadAcronymSet> loadAcronymMap(String acronymListFile) throws Exception {
        acroMap = new HashMap<String,CommonHeadAcronymSet>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(acronymListFile));
            String line = null;
            while ( (line = in.readLine()) != null ) {
                StringTokenizer stok = new StringTokenizer(line, "\t");
                if (stok.countTokens() > 1) {
                    String acronym = stok.nextToken().trim();
                    acronym = StringUtils.stripLastPeriod(acronym);
                    StringTokenizer st = new StringTokenizer(acronym);
                    String head = StringUtils.stripLastPeriod(st.nextToken());
                    // Sized after the head was taken, so it holds exactly the remaining words.
                    String[] rest = new String[st.countTokens()];
                    for (int i=0; st.hasMoreTokens(); ) {
                        rest[i++] = StringUtils.stripLastPeriod(st.nextToken());
                    }
                    CommonHeadAcronymSet chas = acroMap.get(head);
                    if (chas == null) {
                        chas = new CommonHeadAcronymSet(head);
                        acroMap.put(head, chas);
                    }
                    chas.addRests(rest);
                }
            }
        } finally {
            FileUtils.close(in);
        }
        return acroMap;
    }
}
