/*
 * Describes one slot fragment of an extraction pattern: a regex piece plus integer codes for its
 * form, grammatical function and semantic restriction, with an optional preposition. Semantic type
 * codes map both ways to lowercase labels through two static maps built once when the class loads.
 * Grammatical function codes map to labels through a switch. Instances are serializable, so they
 * can be stored inside serialized IEPatternRegex lists.
 */
package dorvefen.nlp.ie.nominalization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Fragment implements Serializable {

    private static final long serialVersionUID = 1L;

    String regPattern;
    int code;
    int gfType;
    /**
     * Both constructors overwrite this NONE default.
     */
    int semanticType=NONE;
    String preposition;

    public static final int NONE = 0;

    /**
     * Codes fall into ranges: 1 to 3 here, 10 to 13 for grammatical functions read by
     * getGrammaticalFunctionString, and 100 to 108 plus 120 for semantic types.
     */
    public static final int N_N_MOD = 1;
    public static final int DET_POS = 2;
    public static final int PP = 3;

    public static final int SUBJECT = 10;
    public static final int OBJECT = 11;
    public static final int IND_OBJECT = 12;
    public static final int PP_COMP = 13;

    public static final int UNIT = 100;
    public static final int NOT_UNIT = 101;
    public static final int HUMAN = 102;
    public static final int NOT_HUMAN = 103;
    public static final int COMMUNICATOR = 104;
    public static final int NOT_COMMUNICATOR =105;
    public static final int LOCATION = 106;
    public static final int NOT_LOCATION =107;
    public static final int NOT_TIME =108;

    public static final int REFLEXIVE=120;

    /**
     * semTypeCodes and semTypeLabels are parallel arrays: index 2 pairs HUMAN (102) with "human".
     * A new type needs an entry at the same index in both arrays.
     */
    static int[] semTypeCodes = {UNIT, NOT_UNIT, HUMAN, NOT_HUMAN, COMMUNICATOR, NOT_COMMUNICATOR, LOCATION, NOT_LOCATION, NOT_TIME, REFLEXIVE};

    static String[] semTypeLabels = { "unit", "not_unit",  "human",  "not_human", "communicator", "not_communicator","location", "not_location", "not_time", "reflexive"};

    static Map<String, Integer> semTypeStr2CodeMap = new HashMap<String, Integer>(23);
    static Map<Integer, String> semTypeCode2StrMap = new HashMap<Integer, String>(23);

    static {

        // Fills both lookup maps from the parallel arrays once, when the class is initialised.
        for(int i=0;i<semTypeCodes.length;i++){
            semTypeStr2CodeMap.put(semTypeLabels[i], semTypeCodes[i]);
            semTypeCode2StrMap.put(semTypeCodes[i], semTypeLabels[i]);
        }
    }

    public Fragment(String regPattern, int code, int gfType, int semanticType) {
        this.regPattern = regPattern;
        this.code = code;
        this.gfType = gfType;
        this.semanticType = semanticType;
    }

    /**
     * Works like the four-argument constructor but also records a preposition, which toString
     * prints only when it is non-null.
     */
    public Fragment(String regPattern, int code, int gfType, String preposition, int semanticType) {
        this.regPattern = regPattern;
        this.code = code;
        this.gfType = gfType;
        this.semanticType = semanticType;
        this.preposition = preposition;
    }

    public String getRegPattern() {
        return regPattern;
    }

    public int getCode() {
        return code;
    }

    public int getGfType() {
        return gfType;
    }

    public String getPreposition() {
        return preposition;
    }

    public String toString(){
        StringBuilder sb= new StringBuilder();
        sb.append("Fragment::[");
        sb.append("regPattern:").append(regPattern);
        sb.append(",code:").append(code);
        sb.append(",gfType:").append(gfType);
        sb.append(",semanticType:").append(semanticType);
        if (preposition!=null){
            sb.append(",preposition:").append(preposition);
        }
        sb.append(']');
        return sb.toString();
    }

    public static String getSemTypeString(int semTypeCode){
        // Returns null for a code not in semTypeCodes, including NONE (0).
        return semTypeCode2StrMap.get(semTypeCode);
    }

    public static int getSemTypeCode(String semTypeStr){
        // For an unknown label get returns null, and unboxing it to int throws
        // NullPointerException.
        return semTypeStr2CodeMap.get(semTypeStr);
    }

    public static String getGrammaticalFunctionString(int gfType){
        // Only codes 10 to 13 are accepted; any other, such as NONE, throws RuntimeException.
        switch (gfType){
            case SUBJECT: return "subject";
            case OBJECT: return "object";
            case IND_OBJECT: return "ind_object";
            case PP_COMP: return "pp_comp";
            default:
                throw new RuntimeException("Unrecognized grammatical function type:"+gfType);
        }
    }
}
