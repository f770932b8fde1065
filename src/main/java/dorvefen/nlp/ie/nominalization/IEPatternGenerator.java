/*
 * Builds IE regex patterns from a nominalization lexicon loaded from a serialized file and can
 * serialize them to disk. Each nominalization with exactly one nom type of type 1 has every
 * verb-subject entry paired with each eligible verb subcategorization. IEPatternRegexBuilder turns
 * each pair into patterns. The distinct regex strings are printed, and the full list is stored
 * under the unquoted headword. The command line reads -cmd and -o, then builds the patterns and
 * saves them if a path was given.
 */
package dorvefen.nlp.ie.nominalization;

import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nlplib.nomlex.DOMBuilder;
import nlplib.nomlex.dom.NomType;
import nlplib.nomlex.dom.Nominalization;
import nlplib.nomlex.dom.VerbSubcategorization;
import nlplib.nomlex.dom.VerbSubj;

public class IEPatternGenerator {

    protected Map<String,Nominalization> nomMap;
    /**
     * Keyed by unquoted headword, in nomMap iteration order; saveIEPatterns serializes this map.
     */
    protected Map<String,List<IEPatternRegex>> nom2IEPatternRegexMap = new LinkedHashMap<String,List<IEPatternRegex>>();

    public static final String usageTxt =
        "Usage: IEPatternGenerator -cmd <command> [-h] [-o <ser-file-path>] \n\n" +
        "where\n" +
            "\t-cmd <command> gen - to generate patterns\n" +
            "\t-o <ser-file-path> is the full path for the file where the\n " +
            "generated nominalization IE patterns will be saved.\n";


    public IEPatternGenerator() throws Exception{
        // The lexicon path is fixed and contains a ${home} placeholder that is passed to
        // FileUtils.adjustPath.
        String serFile = FileUtils.adjustPath("${home}/dev/java/dorvefen/conf/nomlex/nomlex_dom.ser");
        DOMBuilder domBuilder = new DOMBuilder(serFile);
        this.nomMap = domBuilder.getNomMap();
    }

    public void buildExtractionPatterns(){

        for(Nominalization nom: nomMap.values()){
            List<NomType> nomTypes = nom.getNomTypes();
            if (nomTypes==null)  continue;
            // Entries with no nom-type list, or more than one nom type, are skipped. An empty list
            // passes both checks, and get(0) then throws.
            if (nomTypes.size()>1) continue;

            NomType nt = nomTypes.get(0);
            if (!(nt.getType()==1)) continue;
            System.out.println(nom.getOrth());

            buildExtractionPatterns(nom);
        }
    }

    //Try for each verb-subj, each verb-subcategorization
    public void buildExtractionPatterns(Nominalization nom){

        String orth= GenUtils.removeQuotes(nom.getOrth());

        if (nom.getPlural()!=null){
            // A plural is appended after '|', so singular "study" with plural "studies" becomes
            // the regex alternation study|studies.
            orth += '|'+GenUtils.removeQuotes(nom.getPlural());
        }

        boolean hasVerbSubjectList= nom.getVerbSubjectList()!=null && !nom.getVerbSubjectList().isEmpty();
        // Without verb-subject entries nothing is built or stored for this nominalization.
        if (!hasVerbSubjectList) return;

        List<IEPatternRegex> patterns = new ArrayList<IEPatternRegex>();

        for(VerbSubj vs: nom.getVerbSubjectList()){

            // Every subject is paired with every subcategorization, so 2 subjects and 3 eligible
            // classes call the builder 6 times.
            for(VerbSubcategorization vsc: nom.getVerbSubcList()){
                String vscName = vsc.getVerbSubCatClass();

                // Only the NOM-NP, NOM-NP-PP and NOM-PP classes produce patterns.
                boolean eligible= vscName.equals("NOM-NP")
                        || vscName.equals("NOM-NP-PP")
                        || vscName.equals("NOM-PP");

                if (!eligible) continue;

                IEPatternRegexBuilder builder = new IEPatternRegexBuilder(nom,vs,vsc,orth);
                List<IEPatternRegex> iePatterns = builder.buildPatterns();
                patterns.addAll(iePatterns);
            }
        }

        System.out.println("Patterns\n-----------");

        // The set drops repeated regex strings for printing and keeps first-seen order; the stored
        // list still holds the repeats.
        Set<String> regexSet = new LinkedHashSet<String>();
        for(IEPatternRegex pattern: patterns){
            regexSet.add(pattern.getRegex());
        }

        // The list is stored even when it is empty, for example when no subcategorization was
        // eligible.
        nom2IEPatternRegexMap.put(GenUtils.removeQuotes(nom.getOrth()),patterns);

        for(String regexPattern:regexSet){
            System.out.println(regexPattern);
        }
    }

    public void saveIEPatterns(String serFile) throws IOException{
        GenUtils.serialize(nom2IEPatternRegexMap,serFile);
    }

    public static void cli(String[] args) throws Exception{
        CLIUtils cu = new CLIUtils(usageTxt);
        // Fewer than two arguments cannot hold -cmd and its value, so the usage text is shown.
        if (args.length<2){
            cu.usage();
        }

        int i=0;
        String serFile = null;
        String cmd = null;

        while (i<args.length){
            // Each flag takes the next argument as its value and advances past both; unknown
            // tokens are skipped one at a time.
            if (args[i].equals("-o")){
                serFile = cu.getArgValue(i+1, args);
                i+=2;
            }else if (args[i].equals("-h")){
                cu.usage();
            } else if (args[i].equals("-cmd")){
                cmd = cu.getArgValue(i+1,args);
                i+=2;
            }else{
                i++;
            }
        }

        // Only the presence of -cmd is checked; generation runs whatever its value is.
        if (cmd==null) cu.usage();

        IEPatternGenerator ipg = new IEPatternGenerator();
        ipg.buildExtractionPatterns();
        // Without -o the patterns are printed but not saved.
        if (serFile!=null){
            ipg.saveIEPatterns(serFile);
        }
    }

    public static void main(String[] args) throws Exception{
        cli(args);
    }
}
