/*
 * Generates regular English inflected forms of a base word from its last letter and pairs each
 * form with a content string made of the root, a tab and a tag from Coding's inflections table.
 * Each method fills a fixed-size KeyContentInfo, putting forms in keys and the matching contents
 * at the same index. baseWord must be non-empty. When it ends in 'y' it also needs at least two
 * chars, because the letter before the 'y' is checked.
 */
package dorvefen.nlp.morph;

/**
 * Handles rudimentary inflections for 
 * some basic parts of speech including
 * nouns, verbs and adjectives.
 */
public class InflectionMan {
    //will be used for creating
    //inflections of nouns.
    public KeyContentInfo createNounInflections(String baseWord, 
            String rootWord) {
        //get the terminal VC
        //of the term.
        //get the last character
        String suffix = baseWord.substring(baseWord.length()-1);
        // There are four slots: singular, singular genitive, plural and plural genitive. The
        // plural genitive key is the plain plural, with no apostrophe.
        KeyContentInfo kci = new KeyContentInfo();
        StringBuffer[] keys = kci.getKeys();
        StringBuffer[] contents = kci.getContents();
        keys[0].append(baseWord);
        contents[0].append(rootWord).append("\tN 3sg");
        keys[1].append(baseWord).append("'s");
        contents[1].append(rootWord).append("\tN 3sg GEN");
        // Examples: "bus" gives "buses", "city" gives "cities" because 't' is a consonant, and
        // "day" gives "days" because 'a' is a vowel.
        if(suffix.equals("s")) {
            keys[2].append(baseWord).append("es");
            keys[3].append(baseWord).append("es");
        } else {
            if(suffix.equals("y") && 
                    isConsonant(baseWord.charAt(baseWord.length()-2))) {
                keys[2].append(baseWord.substring(0, baseWord.length()-1)).
                    append("ies");
                keys[3].append(baseWord.substring(0, baseWord.length()-1)).
                    append("ies");
            } else {
                //everything else.
                keys[2].append(baseWord).append("s");
                keys[3].append(baseWord).append("s");
            }
        }
        contents[2].append(rootWord).append("\tN 3pl");
        contents[3].append(rootWord).append("\tN 3pl GEN");
        return kci;
    }

    /**
     * Anything other than lower-case a, e, i, o or u counts as a consonant, so 'y', upper-case
     * vowels and digits are treated as consonants.
     */
    boolean isConsonant(char c) {
        //I'll keep it simple.
        return !(c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u');
    }

    public KeyContentInfo createAdjectiveInflections(String baseWord,
            String rootWord) {
        //get the terminal VC
        //of the term.
        //get the last character
        String suffix = baseWord.substring(baseWord.length()-1);
        // There are three slots: positive, comparative and superlative.
        KeyContentInfo kci = new KeyContentInfo(3);
        StringBuffer[] keys = kci.getKeys();
        StringBuffer[] contents = kci.getContents();
        keys[0].append(baseWord);
        contents[0].append(rootWord).append("\tA");
        // Examples: "large" gives "larger"/"largest", "happy" gives "happier"/"happiest", and
        // "tall" gives "taller"/"tallest".
        if(suffix.equals("e")) {
            keys[1].append(baseWord).append("r");
            keys[2].append(baseWord).append("st");
        } else {
            if(suffix.equals("y") && 
                    isConsonant(baseWord.charAt(baseWord.length()-2))) {
                keys[1].append(baseWord.substring(0, baseWord.length()-1)).
                    append("ier");
                keys[2].append(baseWord.substring(0, baseWord.length()-1)).
                    append("iest");
            } else {
                //everything else.
                keys[1].append(baseWord).append("er");
                keys[2].append(baseWord).append("est");
            }
        }
        contents[1].append(rootWord).append("\tA COMP");
        contents[2].append(rootWord).append("\tA SUPER");
        return kci;
    }

    public KeyContentInfo createVerbInflections(String baseWord, 
            String rootWord) {
        //get the terminal VC
        //of the term.
        //get the last character
        String suffix = baseWord.substring(baseWord.length()-1);
        // There are five slots: infinitive, third person singular present, progressive, weak past
        // and weak past participle. The last two always get the same key.
        KeyContentInfo kci = new KeyContentInfo(5);
        StringBuffer[] keys = kci.getKeys();
        StringBuffer[] contents = kci.getContents();
        keys[0].append(baseWord);
        contents[0].append(rootWord).append("\tV INF");
        // The final 'e' is dropped before each suffix: "bake" gives "bakes", "baking" and "baked".
        if(suffix.equals("e")) {
            keys[1].append(baseWord.substring(0, baseWord.length()-1)).
                append("es");
            keys[2].append(baseWord.substring(0, baseWord.length()-1)).
                append("ing");
            keys[3].append(baseWord.substring(0, baseWord.length()-1)).
                append("ed");
            keys[4].append(baseWord.substring(0, baseWord.length()-1)).
                append("ed");
        } else {
            // The whole base is kept, so "pass" gives "passes", "passing" and "passed".
            if(suffix.equals("s")) {
                //we also need this in english.
                keys[1].append(baseWord).append("es");
                keys[2].append(baseWord).append("ing");
                keys[3].append(baseWord).append("ed");
                keys[4].append(baseWord).append("ed");
            } else {
                // For example, "try" gives "tries", "trying" and "tried". A vowel before the 'y',
                // as in "play", falls to the plain rule and gives "plays", "playing" and "played".
                if(suffix.equals("y") && 
                        isConsonant(baseWord.charAt(baseWord.length()-2))) {
                    //verbs ending with y, marry, try, etc.
                    keys[1].append(baseWord.substring(0, baseWord.length()-1)).
                        append("ies");
                    keys[2].append(baseWord.substring(0, baseWord.length()-1)).
                        append("ying");
                    keys[3].append(baseWord.substring(0, baseWord.length()-1)).
                        append("ied");
                    keys[4].append(baseWord.substring(0, baseWord.length()-1)).
                        append("ied");
                } else {
                    //everything else.
                    keys[1].append(baseWord).append("s");
                    keys[2].append(baseWord).append("ing");
                    keys[3].append(baseWord).append("ed");
                    keys[4].append(baseWord).append("ed");
                }
            }
        }
        // These tags are entries 52, 67, 59 and 63 of Coding's table.
        contents[1].append(rootWord).append("\tV 3sg PRES");
        contents[2].append(rootWord).append("\tV PROG");
        contents[3].append(rootWord).append("\tV PAST WK");
        contents[4].append(rootWord).append("\tV PPART WK");
        return kci;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }

}
