package dorvefen.nlp.morph;

import java.io.Serializable;

/**
 * One morphological reading of a term: its base word, its POS ("N", "V", "A", "Pron", ...) and
 * the inflection features that follow the POS in the morphology data, e.g. "3pl" for "mice" or
 * "PAST WK" for "walked" (null when the record has none).
 */
public class TermMorphRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String baseWord;
    protected String inflection;
    protected String POS;

    public TermMorphRecord(String baseWord, String inflection, String POS) {
        this.baseWord = baseWord;
        this.inflection = inflection;
        this.POS = POS;
    }

    public String getBaseWord() {
        return baseWord;
    }

    /**
     * Null when the morphology data gives no features after the POS.
     */
    public String getInflection() {
        return inflection;
    }

    public String getPOS() {
        return POS;
    }

    /**
     * True if a feature gives plural number: "3pl", "1pl", "2pl" or "pl".
     */
    public boolean isPlural() {
        return hasFeature("pl");
    }

    /**
     * True if a feature gives singular number: "3sg", "1sg" or "2sg".
     */
    public boolean isSingular() {
        return hasFeature("sg");
    }

    /**
     * Person and number come as one feature (person digit optional), so "ref3pl", which tells the
     * number of the referent of a possessive, does not count.
     */
    protected boolean hasFeature(String number) {
        // A record without features is neither singular nor plural.
        if (inflection == null)
            return false;
        // A leading space would give an empty first feature, which matches neither number.
        for (String feature : inflection.split("\\s+")) {
            // matches() needs the whole feature to fit: "3pl" and "pl" pass for "pl", "ref3pl"
            // does not. The argument goes into the pattern as is, so it must hold no regex
            // characters.
            if (feature.matches("[123]?" + number))
                return true;
        }
        return false;
    }
}
