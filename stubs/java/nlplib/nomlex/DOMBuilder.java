// Stand-in for the NOMLEX reader nlplib.nomlex, which no registry serves: the called members, reading NOMLEX lexicon files.
package nlplib.nomlex;

import nlplib.nomlex.dom.IndirectObjectRestriction;
import nlplib.nomlex.dom.NomType;
import nlplib.nomlex.dom.Nominalization;
import nlplib.nomlex.dom.ObjectRestriction;
import nlplib.nomlex.dom.PVal;
import nlplib.nomlex.dom.Restriction;
import nlplib.nomlex.dom.SOAttribute;
import nlplib.nomlex.dom.SubjectRestriction;
import nlplib.nomlex.dom.VerbSubcategorization;
import nlplib.nomlex.dom.VerbSubj;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a NOMLEX lexicon file into Nominalization entries. The file is a sequence of
 * S-expressions such as
 * <pre>
 * (NOM :ORTH "destruction" :VERB "destroy" :PLURAL "destructions"
 *      :NOM-TYPE ((VERB-NOM))
 *      :VERB-SUBJ ((DET-POSS) (N-N-MOD) (PP :PVAL ("by")))
 *      :VERB-SUBC ((NOM-NP :OBJECT ((DET-POSS) (N-N-MOD) (PP :PVAL ("of"))))))
 * </pre>
 * i.e. a head word followed by keyword/value pairs; ';' starts a comment running to the end of the
 * line. Every top-level list with an :ORTH becomes an entry; keywords not modelled are skipped.
 */
public class DOMBuilder {

	protected Map<String, Nominalization> nomMap = new LinkedHashMap<>();

	static final List<String> NOM_TYPES = Arrays.asList("VERB-NOM", "SUBJECT", "OBJECT",
			"IND-OBJ", "VERB-PART", "SUBJECT-PART", "OBJECT-PART", "IND-OBJ-PART");
	static final List<String> POSITIONS = Arrays.asList("DET-POSS", "N-N-MOD", "PP");
	static final List<String> ATTRIBUTES = Arrays.asList("UNIT", "HUMAN", "COMMUNICATOR",
			"LOCATION", "REFLEXIVE", "TIME");

	/**
	 * @param nomlexFile a file in the NOMLEX format (read as Latin-1)
	 */
	public DOMBuilder(String nomlexFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(nomlexFile)),
				StandardCharsets.ISO_8859_1);
		for (Object expr : parse(text, nomlexFile)) {
			if (!(expr instanceof List)) continue;
			Map<String, Object> props = keywords((List<?>) expr);
			if (!(props.get(":ORTH") instanceof String)) continue;
			Nominalization nom = toNominalization(props);
			String key = unquote(nom.getOrth());
			// A second entry with the same spelling is kept under "orth#2", and so on.
			for (int n = 2; nomMap.containsKey(key); n++) {
				key = unquote(nom.getOrth()) + "#" + n;
			}
			nomMap.put(key, nom);
		}
	}

	/**
	 * @return the entries in file order, keyed by their spelling without quotes
	 */
	public Map<String, Nominalization> getNomMap() {
		return nomMap;
	}

	/**
	 * Splits the text into S-expressions: a list becomes a List, an atom or a quoted string (quotes
	 * kept) a String.
	 */
	static List<Object> parse(String text, String fileName) throws IOException {
		List<Object> top = new ArrayList<>();
		Deque<List<Object>> open = new ArrayDeque<>();
		int line = 1;
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (c == ';') {
				while (i < n && text.charAt(i) != '\n') i++;
			} else if (c == '(') {
				open.push(new ArrayList<>());
				i++;
			} else if (c == ')') {
				if (open.isEmpty()) {
					throw new IOException(fileName + ":" + line + ": unbalanced ')'");
				}
				List<Object> done = open.pop();
				(open.isEmpty() ? top : open.peek()).add(done);
				i++;
			} else {
				int start = i;
				if (c == '"') {
					i++;
					while (i < n && text.charAt(i) != '"') {
						if (text.charAt(i) == '\\') i++;
						else if (text.charAt(i) == '\n') line++;
						i++;
					}
					if (i >= n) throw new IOException(fileName + ":" + line + ": unclosed string");
					i++;
				} else {
					while (i < n && !Character.isWhitespace(text.charAt(i))
							&& "()\";".indexOf(text.charAt(i)) < 0) {
						i++;
					}
				}
				(open.isEmpty() ? top : open.peek()).add(text.substring(start, i));
			}
		}
		if (!open.isEmpty()) {
			throw new IOException(fileName + ": " + open.size() + " list(s) not closed at the end");
		}
		return top;
	}

	/**
	 * The keyword/value pairs following the head of a list, e.g. (PP :PVAL ("of")) gives
	 * {:PVAL=["of"]}.
	 */
	static Map<String, Object> keywords(List<?> list) {
		Map<String, Object> props = new LinkedHashMap<>();
		for (int i = 1; i + 1 < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof String && ((String) o).startsWith(":")) {
				props.put((String) o, list.get(i + 1));
				i++;
			}
		}
		return props;
	}

	protected Nominalization toNominalization(Map<String, Object> props) {
		String orth = (String) props.get(":ORTH");
		Object pl = props.get(":PLURAL");
		// *NONE* (or any other unquoted marker) means the noun has no plural.
		String plural = pl instanceof String && ((String) pl).startsWith("\"") ? (String) pl : null;

		List<NomType> nomTypes = new ArrayList<>();
		for (Object e : elements(props.get(":NOM-TYPE"))) {
			nomTypes.add(new NomType(NOM_TYPES.indexOf(head(e)) + 1));
		}
		List<VerbSubj> verbSubjs = new ArrayList<>();
		for (Object e : elements(props.get(":VERB-SUBJ"))) {
			verbSubjs.add(new VerbSubj(POSITIONS.indexOf(head(e)) + 1, pval(e)));
		}
		List<VerbSubcategorization> subcs = new ArrayList<>();
		for (Object e : elements(props.get(":VERB-SUBC"))) {
			subcs.add(toVerbSubcategorization(e));
		}
		return new Nominalization(orth, plural, nomTypes, verbSubjs, subcs,
				attributes(props.get(":SUBJ-ATTRIBUTE")), attributes(props.get(":OBJ-ATTRIBUTE")));
	}

	protected VerbSubcategorization toVerbSubcategorization(Object frame) {
		List<Restriction> restrictions = new ArrayList<>();
		PVal pval = null;
		if (frame instanceof List) {
			for (Map.Entry<String, Object> kv : keywords((List<?>) frame).entrySet()) {
				String k = kv.getKey();
				if (!k.equals(":OBJECT") && !k.equals(":IND-OBJ") && !k.equals(":SUBJECT")) continue;
				for (Object e : elements(kv.getValue())) {
					int code = POSITIONS.indexOf(head(e)) + 1;
					if (k.equals(":OBJECT")) {
						restrictions.add(new ObjectRestriction(code, pval(e)));
					} else if (k.equals(":IND-OBJ")) {
						restrictions.add(new IndirectObjectRestriction(code, pval(e)));
					} else {
						restrictions.add(new SubjectRestriction(code, pval(e)));
					}
				}
			}
			pval = pval(frame);
		}
		return new VerbSubcategorization(head(frame), restrictions, pval);
	}

	protected List<SOAttribute> attributes(Object value) {
		List<SOAttribute> attrs = new ArrayList<>();
		for (Object e : elements(value)) {
			String name = head(e);
			boolean not = name.startsWith("NOT-");
			if (not) name = name.substring(4);
			attrs.add(new SOAttribute(ATTRIBUTES.indexOf(name) + 1, not));
		}
		return attrs;
	}

	/** The elements of a list value; a lone atom counts as a one-element list. */
	static List<?> elements(Object value) {
		if (value == null) return Collections.emptyList();
		if (value instanceof List) return (List<?>) value;
		return Collections.singletonList(value);
	}

	/** The name of an element: the atom itself, or the first atom of a list. */
	static String head(Object e) {
		if (e instanceof List) {
			List<?> l = (List<?>) e;
			return l.isEmpty() || !(l.get(0) instanceof String) ? "" : (String) l.get(0);
		}
		return (String) e;
	}

	/** The :PVAL of a list element, or null. */
	static PVal pval(Object e) {
		if (!(e instanceof List)) return null;
		Object v = keywords((List<?>) e).get(":PVAL");
		if (v == null) return null;
		List<String> values = new ArrayList<>();
		for (Object p : elements(v)) {
			if (p instanceof String) values.add((String) p);
		}
		return new PVal(values);
	}

	static String unquote(String s) {
		return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")
				? s.substring(1, s.length() - 1) : s;
	}
}
