/*
 * Represents a sentence with one POS tag and one NPC flag per whitespace token, an optional parse
 * string, document and sentence indices, and frame labels, on top of the named entities handled by
 * NERSentence. Instances are read from XML elements, where both factory methods finish in prepare
 * to load entities and labels, or from extended IOB text with tokens such as word|TAG:{POS,NPC};
 * toIOB and toXML write them back out. The label helpers move label ends to word boundaries, sort
 * labels by start, find the matching sentence in another list, and remap a tagged sentence's label
 * offsets onto this sentence's text.
 */
package dorvefen.nlp.types;

import dorvefen.nlp.common.SentenceNormalizer;
import dorvefen.nlp.types.framenet.LabelAnnotation;
import dorvefen.nlp.util.StringUtils;
import dorvefen.util.Assertion;
import dorvefen.util.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

public class AnnotatedSentence extends NERSentence
{
	
	/**
	 * One POS tag per whitespace token; only the token-parts constructor fills it, and toIOB and
	 * tokenInfoIterator rely on it.
	 */
	protected String[] posTags;
	/**
	 * Parallel to posTags: true where the token's IOB form had text after a comma inside its
	 * :{...} part.
	 */
	protected boolean[] npcIndicators;
	protected String parsedSentence;
	protected int sentenceIdx;
	protected int docIdx;
	protected int placeIdx = 0;
	protected String predicate;
	protected boolean title;
	protected int ptIdx;
	/**
	 * Filled from the label child elements in prepare; stays null when the element has none.
	 */
	protected LabelAnnotation[] labels;
	
	
	
	public AnnotatedSentence(String sentence, String parsedSentence, int sentenceIdx, int docIdx)
	{
		this(sentence, parsedSentence, sentenceIdx, docIdx, 0);
	}
	
	public AnnotatedSentence(String sentence, String parsedSentence, int sentenceIdx, int docIdx, int placeIdx)
	{
		super(sentence);
		this.parsedSentence = parsedSentence;
		this.sentenceIdx = sentenceIdx;
		this.docIdx = docIdx;
		this.placeIdx = placeIdx;
	}
	
	/**
	 * Takes the rows produced by toTokenParts: column 2 is the POS tag, and a non-null column 3
	 * sets the NPC flag.
	 */
	public AnnotatedSentence(String sentence, String[][] tokenParts)
	{
		super(sentence);
		posTags = new String[tokenParts.length];
		npcIndicators = new boolean[tokenParts.length];
		for (int i = 0; i < tokenParts.length; i ++)
		{
			posTags[i] = tokenParts[i][2];
			npcIndicators[i] = tokenParts[i][3] != null;
		}
	}
	
	public void setSentence(String sentence)
	{
		this.sentence = sentence;
	}
	
	/**
	 * The first label's frame is used as the frame of the whole sentence; the result is null when
	 * there are no labels.
	 */
	public String getFrame()
	{
		if (labels == null || labels.length == 0)
		{
			return null;
		}
		
		return labels[0].getFrame();
	}
	
	/**
	 * Passes each label's end offset through findEndIdx; start offsets are left unchanged.
	 */
	public void adjustLabelBoundaries()
	{
		if (labels == null || labels.length == 0)
		{
			return;
		}
		
		for (int i = 0; i < labels.length; i ++)
		{
			LabelAnnotation la = labels[i];
			int endIdx = findEndIdx(sentence, la.getEndIdx());
			if (endIdx != la.getEndIdx())
			{
				la.setEndIdx(endIdx);
			}
		}
	}
	
	/**
	 * Moves an end offset to the nearer boundary character (whitespace, '.' or ','), choosing the
	 * right side on a tie, and clamps offsets past the end to the last character. Example: in "big
	 * dog ran" with origEndIdx 5, the right scan stops at 7 (distance 2) and the left scan stops
	 * at 3 (distance 2), so 7 is returned.
	 */
	public static int findEndIdx(String sentence, int origEndIdx)
	{
		char[] carr = sentence.toCharArray();
		int len = carr.length;
		int leftDist = 0;
		int rightDist = 0;
		
		if (origEndIdx >= len)
		{
			origEndIdx = len - 1;
		}
		
		char c = carr[origEndIdx];
		if (Character.isWhitespace(c) || c == '.' || c == ',')
		{
			return origEndIdx;
		}
		else
		{
			int idx = origEndIdx;
			// When no boundary follows, idx ends at len, one past the last character.
			while (idx < len && ! isLabelBoundary(carr[idx]))
			{
				idx ++;
				rightDist ++;
			}
			
			int leftIdx = origEndIdx;
			// Stops at index 0 even if that character is not a boundary.
			while (leftIdx > 0 && ! isLabelBoundary(carr[leftIdx]))
			{
				leftIdx --;
				leftDist ++;
			}
			
			if (origEndIdx == 0)
			{
				// if we are at the first idx, we cannot go left
				return idx;
			}
			
			if (leftDist < rightDist)
			{
				return leftIdx;
			}
			else
			{
				return idx;
			}
		}
	}
	
	public static boolean isLabelBoundary(char c)
	{
		return Character.isWhitespace(c) || c == '.' || c == ',';
	}
	
	/**
	 * Sorts the labels array in place by ascending start offset.
	 */
	public void orderLabels()
	{
		if (labels == null || labels.length < 2)
		{
			return;
		}
		
		Arrays.sort(labels, new Comparator<LabelAnnotation>() {

			@Override
			public int compare(LabelAnnotation o1, LabelAnnotation o2)
			{
				return o1.getStartIdx() - o2.getStartIdx();
			}});
	}
	
	/**
	 * Returns the first sentence in asList whose text equals this one when whitespace is ignored
	 * and whose frame equals this sentence's frame, or null. This sentence needs a frame, because
	 * getFrame's result is dereferenced.
	 */
	public AnnotatedSentence findMatching(List<AnnotatedSentence> asList)
	{
		for (AnnotatedSentence as: asList)
		{
			String theFrame = getFrame();
			if (StringUtils.matchesNoWhiteSpace(as.getSentence(), getSentence()) &&
					theFrame.equals(as.getFrame()))
			{
				return as;
			}
		}
		
		return null;
	}
	
	/**
	 * Has the same frame requirement as findMatching. Both texts first have '' and `` replaced by
	 * a double quote. A full pass looking for an exact whitespace-free match runs before a second
	 * pass using fuzzyMatchNoSpace, so an exact match anywhere wins over an earlier fuzzy one.
	 */
	public AnnotatedSentence findFuzzyMatching(List<AnnotatedSentence> asList)
	{
		String s2 = getSentence();
		s2 = s2.replaceAll("''", "\"");
		s2 = s2.replaceAll("``", "\"");
		
		String theFrame = getFrame();
		
		for (AnnotatedSentence as: asList)
		{
			if (theFrame.equals(as.getFrame()))
			{
				String s1 = as.getSentence();
				s1 = s1.replaceAll("''", "\"");
				s1 = s1.replaceAll("``", "\"");
				
				if (StringUtils.matchesNoWhiteSpace(s1, s2))
				{
					return as;
				}
			}
		}
		
		for (AnnotatedSentence as: asList)
		{
			if (theFrame.equals(as.getFrame()))
			{
				String s1 = as.getSentence();
				s1 = s1.replaceAll("''", "\"");
				s1 = s1.replaceAll("``", "\"");
				
				if (StringUtils.fuzzyMatchNoSpace(s1, s2))
				{
					return as;
				}
			}
		}
		
		System.out.println("No pair match for :" + s2);
		return null;
	}
	
	/**
	 * Remaps each label of taggedAS onto this sentence's text. The label's substring is cut from
	 * taggedAS's text and located here by containingRangeNoWhiteSpace, and the label's offsets are
	 * replaced with that range. Label end offsets are treated as inclusive.
	 */
	public void normalize(AnnotatedSentence taggedAS)
	{
		LabelAnnotation[] labels = taggedAS.getLabels();
		if (labels == null)
		{
			return;
		}
		
		String gsSentence = this.getSentence();
		
		for (int i = 0; i < labels.length; i ++)
		{
			// Makes the inclusive end an exclusive substring bound unless that would pass the text
			// length. Example: in a 20-character text, a label 4..6 gives substring(4, 7), while
			// an end of 19 stays 19.
			int endIdx = taggedAS.getSentence().length() > labels[i].getEndIdx() + 1 ?
					labels[i].getEndIdx() + 1 : labels[i].getEndIdx();
			
			String labelStr = taggedAS.getSentence().substring(labels[i].getStartIdx(), 
					endIdx);
			
			Range range = StringUtils.containingRangeNoWhiteSpace(labelStr, gsSentence);
			if (range == null)
			{
				System.out.println("Range is null for " + labelStr+ "\nSentence:" + gsSentence);
			}
			Assertion.assertNotNull(range);
			labels[i].setStartIdx(range.getStartIdx());
			labels[i].setEndIdx(range.getEndIdx());
		}
		
		// Done only after the loop, because the loop still reads taggedAS's original text to cut
		// each label substring.
		taggedAS.setSentence(gsSentence);
	}

	
	public String getParsedSentence()
	{
		return parsedSentence;
	}

	
	public int getSentenceIdx()
	{
		return sentenceIdx;
	}

	
	public boolean isTitle()
	{
		return title;
	}
	
	
	public int getPtIdx()
	{
		return ptIdx;
	}

	
	public int getDocIdx()
	{
		return docIdx;
	}
	
		
	/**
	 * Pairs tokens with posTags and npcIndicators by position, so the sentence must split into
	 * exactly posTags.length whitespace tokens.
	 */
	public Iterator<TokenInfo> tokenInfoIterator()
	{
		TermPosInfo tpiArr[] = tokenizeWithPositionInfo(sentence, posTags.length);
		List<TokenInfo> tiList = new ArrayList<TokenInfo>(tpiArr.length);
		
		for (int i = 0; i < tpiArr.length; i ++)
		{
			TokenInfo ti = new TokenInfo(tpiArr[i].term, posTags[i], tpiArr[i].startIdx,
					tpiArr[i].endIdx);
			ti.inNP = npcIndicators[i];
			tiList.add(ti);
		}
		
		return tiList.iterator();
	}

	/**
	 * Splits on runs of whitespace and records each token's start offset and exclusive end offset.
	 * numTerms sizes the array and must equal the token count: extra tokens do not fit, and fewer
	 * tokens leave trailing nulls. Example: "a bc" gives (a,0,1) and (bc,2,4).
	 */
	public static TermPosInfo[] tokenizeWithPositionInfo(String s, int numTerms)
	{
		TermPosInfo[] tpiArr = new TermPosInfo[numTerms];
		char[] carr = s.toCharArray();
		int idx = 0, i = 0;
		int startIdx = -1;
		StringBuilder buf = new StringBuilder();
		while (i < carr.length)
		{
			if (Character.isWhitespace(carr[i]))
			{
				if (startIdx != -1)
				{
					tpiArr[idx] = new TermPosInfo(buf.toString(), startIdx, i);
					idx ++;
					
					startIdx = -1;
					buf = new StringBuilder();
				}
				
				i ++;
				continue;
			}
			
			if (startIdx == -1)
			{
				buf = new StringBuilder();
				startIdx = i;
			}
			buf.append(carr[i]);	
			i ++;
		}
		
		// Stores the last token when the text does not end in whitespace.
		if (buf.length() > 0)
		{
			tpiArr[idx] = new TermPosInfo(buf.toString(), startIdx, i);
		}
		
		return tpiArr;
	}
	
	
	/**
	 * A token's text with its start offset and exclusive end offset in the sentence.
	 */
	public static class TermPosInfo
	{
		String term;
		int startIdx;
		int endIdx;
		
		public TermPosInfo(String term, int startIdx, int endIdx)
		{
			this.term = term;
			this.startIdx = startIdx;
			this.endIdx = endIdx;
		}
		
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("TermPosInfo::[");
			buf.append("term=").append(term);
			buf.append(",startIdx=").append(startIdx);
			buf.append(",endIdx=").append(endIdx);
			buf.append(']');
			
			return buf.toString();
		}
	}
	
	/**
	 * Per-token record returned by tokenInfoIterator, which sets the term, the offsets, the POS
	 * tag and inNP.
	 */
	public static class TokenInfo
	{
		String term;
		String posTag;
		boolean inNP;
		boolean inNE;
		String neType;
		int startIdx;
		int endIdx;
		
		public TokenInfo(String term, String posTag, int startIdx, int endIdx)
		{
			this.term = term;
			this.posTag = posTag;
			this.startIdx = startIdx;
			this.endIdx = endIdx;
		}
		
		
		public boolean isInNE()
		{
			return inNE;
		}

		
		public boolean isInNP()
		{
			return inNP;
		}

		
		public String getNeType()
		{
			return neType;
		}

		
		public String getPosTag()
		{
			return posTag;
		}

		
		public String getTerm()
		{
			return term;
		}

		
		public int getEndIdx()
		{
			return endIdx;
		}

		
		public int getStartIdx()
		{
			return startIdx;
		}
	}
	
	
	/**
	 * Writes each token as word|TAG:{POS} or word|TAG:{POS,NPC}, the format tokenize reads back.
	 * With no named entities every tag is O. Otherwise a token gets B- plus the upper-cased type
	 * of the entity findAt returns for its offsets when the previous token had no entity, I- when
	 * it did, and O when it has none.
	 */
	@Override
	public String toIOB()
	{
		StringBuilder buf = new StringBuilder(100);
		
		if (neList == null)
		{
			String[] toks = sentence.split("\\s+");
			// Checked only when the JVM runs with assertions enabled.
			assert (toks.length == posTags.length): toks.length;
			
			for (int i = 0; i < toks.length; i ++)
			{
				buf.append(toks[i]).append("|O:{").append(posTags[i]);
				if (npcIndicators[i])
				{
					buf.append(",NPC} ");
				}
				else
				{
					buf.append("} ");
				}
			}
		}
		else
		{
			TermPosInfo[] tpiArr = tokenizeWithPositionInfo(sentence, posTags.length);
			int npIdx = -1;
			for (int i = 0; i < tpiArr.length; i ++)
			{
				NamedEntity ne = findAt(tpiArr[i].startIdx, tpiArr[i].endIdx);
				if (ne == null)
				{
					buf.append(tpiArr[i].term).append("|O");
					npIdx = -1;
				}
				else if (npIdx == -1)
				{
					buf.append(tpiArr[i].term).append("|B-")
					.append(ne.getType().toUpperCase());
					npIdx = i;
				}
				else
				{
					buf.append(tpiArr[i].term).append("|I-")
					.append(ne.getType().toUpperCase());
					npIdx = i;
				}
				buf.append(":{").append(posTags[i]);
				if (npcIndicators[i])
				{
					buf.append(",NPC} ");
				}
				else
				{
					buf.append("} ");
				}
			}
		}
		
		return buf.toString().trim();
	}
	
	/**
	 * Splits one extended IOB token into {word, tag, POS, flag}. The POS part starts at the last
	 * ":{" and its final character is dropped as the closing brace. The word is everything before
	 * the last '|', and a token without '|' is rejected. Example: "U.S.|B-LOC:{NNP,NPC}" gives
	 * {"U.S.", "B-LOC", "NNP", "NPC"}, and "run|O" gives {"run", "O", null, null}.
	 */
	public static String[] tokenize(String token)
	{
		int posTagIdx = token.lastIndexOf(":{");
		String[] toks = new String[4];

		String firstPart = token;

		if (posTagIdx != -1)
		{
			firstPart = token.substring(0, posTagIdx);

			assert (posTagIdx >= 0);
			String rest = token.substring(posTagIdx + 2, token.length() - 1).trim();
			int commaIdx = rest.indexOf(',');
			String posTag = null;
			if (commaIdx != -1)
			{
				posTag = rest.substring(0, commaIdx);
				toks[3] = rest.substring(commaIdx + 1);
			}
			else
			{
				posTag = rest;
			}

			toks[2] = posTag;
		}

		int idx = firstPart.lastIndexOf('|');
		if (idx == -1)
		{
			throw new RuntimeException("Bad formatted extended IOB token: " + token);
		}

		toks[0] = firstPart.substring(0, idx);
		toks[1] = firstPart.substring(idx + 1).trim();
		
		return toks;
	}
	
	
	/**
	 * Splits on whitespace and gives one tokenize row per token, in order.
	 */
	public static String[][] toTokenParts(String iobSentence)
	{
		StringTokenizer stok = new StringTokenizer(iobSentence);
		String[][] tokenParts = new String[stok.countTokens()][];
		
		int i = 0;
		while (stok.hasMoreTokens())
		{
			String token = stok.nextToken();
	
			String[] t = tokenize(token);
			
			tokenParts[i] = t;
			i ++;
		}
		
		return tokenParts;
	}

	/**
	 * Rebuilds the sentence by joining the words with single spaces, then normalizes it. The
	 * constructor and extractNamedEntities both receive that normalized text together with the raw
	 * token rows.
	 */
	public static AnnotatedSentence fromExtendedIOB(String iobSentence)
	{
		String[][] tokenParts = toTokenParts(iobSentence);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < tokenParts.length; i ++)
		{
			buf.append(tokenParts[i][0]).append(' ');
		}
		
		String sentence = buf.toString().trim();
		sentence = SentenceNormalizer.normalize(sentence, 1);
		
		AnnotatedSentence as = new AnnotatedSentence(sentence, tokenParts);
		extractNamedEntities(tokenParts, sentence, as);
		
		return as;
	}
	
	public LabelAnnotation[] getLabels()
	{
		return labels;
	}

	/**
	 * Strict reader: it reads both idx values with getInt and requires a pt child. fromXMLRelaxed
	 * instead uses toInt with a -1 default and allows pt to be missing. Only this reader
	 * normalizes the sentence text.
	 */
	public static AnnotatedSentence fromXML(int docIdx, Element e)
	{
		// <text idx="0">CONFEDERATE ARMY DEFEATED ROMANES .</text>
		Element textElem = e.getChild("text");
		int sentenceIdx = NumberUtils.getInt(textElem.getAttributeValue("idx"));
		
		// take frame from the sentence
		String frame = null;
		// The frame attribute is given to every LabelAnnotation built in prepare; it stays null
		// when the attribute is absent.
		if (e.getAttribute("frame") != null)
			frame = e.getAttributeValue("frame");
		
		String sentence = textElem.getTextTrim();
		sentence = SentenceNormalizer.normalize(sentence, 1);
	
		Element ptElem = e.getChild("pt");
		int ptIdx = NumberUtils.getInt(ptElem.getAttributeValue("idx"));
		String parsedSentence = ptElem.getTextTrim();
		
		AnnotatedSentence as = new AnnotatedSentence(sentence, parsedSentence, sentenceIdx, docIdx);
		as.ptIdx = ptIdx;
		
		if (e.getAttribute("place") != null)
		{
			as.placeIdx = NumberUtils.getInt(e.getAttributeValue("place"));
		}
		
		prepare(e, as, frame);
		
		return as;
	}
	
	
	/**
	 * Also sets the predicate from the lu attribute with the first ".v" removed, so "attack.v"
	 * becomes "attack".
	 */
	public static AnnotatedSentence fromXMLRelaxed(int docIdx, Element e)
	{
		// <text idx="0">...</text>
		Element textElem = e.getChild("text");
		int sentenceIdx = NumberUtils.toInt(textElem.getAttributeValue("idx"), -1);
		String sentence = textElem.getTextTrim();
		
		String frame = null;
		if (e.getAttribute("frame") != null)
			frame = e.getAttributeValue("frame");
	
		int ptIdx = -1;
		String parsedSentence = null;
		
		Element ptElem = e.getChild("pt");
		if (ptElem != null)
		{
			ptIdx = NumberUtils.toInt(ptElem.getAttributeValue("idx"), -1);
			parsedSentence = ptElem.getTextTrim();
		}
		
		AnnotatedSentence as = new AnnotatedSentence(sentence, parsedSentence, sentenceIdx, docIdx);
		as.ptIdx = ptIdx;
		
		if (e.getAttribute("place") != null)
		{
			as.placeIdx = NumberUtils.getInt(e.getAttributeValue("place"));
		}
		
		if (e.getAttribute("lu") != null)
		{
			as.predicate = e.getAttributeValue("lu");
			as.predicate = as.predicate.replaceFirst("\\.v", "");
		}
		
		as.title = e.getAttribute("title") != null && e.getAttributeValue("title").equalsIgnoreCase("true");
		
		as.loadFromXML(e);
		prepare(e, as, frame);
		
		return as;
	}
	
	/**
	 * Shared final step of both XML readers. It sets the title flag, loads the superclass data
	 * from the element, and builds one LabelAnnotation per label child in document order, each
	 * given the sentence-level frame. With no label children, labels is not touched.
	 */
	protected static void prepare(Element e, AnnotatedSentence as, String frame)
	{
		as.title = e.getAttribute("title") != null && e.getAttributeValue("title").equalsIgnoreCase("true");
		as.loadFromXML(e);
		
		List<?> labelElems = e.getChildren("label");
		if (! labelElems.isEmpty())
		{
			as.labels = new LabelAnnotation[labelElems.size()];
			
			int i = 0;
			for (Iterator<?> it = labelElems.iterator(); it.hasNext();)
			{
				Element le = (Element) it.next();
				as.labels[i ++] = LabelAnnotation.fromXML(le, frame);
			}
		}
	}
	
	
	/**
	 * Writes the title flag, the text with its idx, the pt with its idx and parse string, and then
	 * the entities through namedEntitiesToXML; labels, frame and place are not part of the output.
	 */
	public Element toXML()
	{
		Element sentElem = new Element("sentence");
		if (title)
		{
			sentElem.setAttribute("title", "true");
		}
		
		Element textElem = new Element("text");
		// <text idx="0">
		textElem.setAttribute("idx", String.valueOf(sentenceIdx));
		textElem.addContent(sentence);
		sentElem.addContent(textElem);
		
		Element ptElem = new Element("pt");
		ptElem.setAttribute("idx", String.valueOf(ptIdx));
		// <pt idx="0">

		ptElem.addContent(parsedSentence);
		sentElem.addContent(ptElem);
		
		namedEntitiesToXML(sentElem);
		
		return sentElem;		
	}
	
	
	/**
	 * Includes toIOB, so it has the same need for posTags and npcIndicators.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("AnnotatedSentence::[");
		buf.append("sentence=").append(sentence);
		buf.append(",iob=").append(toIOB());
		
		buf.append(']');
		
		return buf.toString();
	}
	
	/**
	 * Returns the first label, in array order, that has theLA's frame and frame element and whose
	 * phrase in the given sentence matches theLA's phrase, either fuzzily or exactly with
	 * whitespace ignored; returns null when none does.
	 */
	public LabelAnnotation findClosestMatch(LabelAnnotation theLA, String sentence)
	{
		if (labels == null || labels.length == 0)
		{
			return null;
		}
		
		String thePhrase = StringUtils.extractPhrase(sentence, theLA.getStartIdx(), theLA.getEndIdx());

		for (int i = 0; i < labels.length; i ++)
		{
			LabelAnnotation la = labels[i];
			if (! la.getFrame().equals(theLA.getFrame()) ||
					! la.getFrameElement().equals(theLA.getFrameElement()))
			{
				continue;
			}
			
			String phrase = StringUtils.extractPhrase(sentence, la.getStartIdx(), la.getEndIdx());
			
			boolean ok = StringUtils.fuzzyMatchNoSpace(thePhrase, phrase);
			if (! ok)
			{
				ok = StringUtils.matchesNoWhiteSpace(thePhrase, phrase);
			}
			
			if (ok)
			{
				return la;
			}
		}
		
		return null;
	}
	
	/**
	 * Keeps labels that start before theLA ends, skipping la2Exclude by identity; when afterLA is
	 * given, a label must also start after afterLA ends. Example: with theLA ending at 30 and
	 * afterLA at 10, a label starting at 15 is kept, while labels starting at 5 or 40 are not.
	 */
	public List<LabelAnnotation> getSRLabelsBefore(LabelAnnotation theLA, 
			LabelAnnotation la2Exclude, LabelAnnotation afterLA)
	{
		if (labels == null || labels.length == 0)
		{
			return new ArrayList<LabelAnnotation>(0);
		}
		
		List<LabelAnnotation> list = new ArrayList<LabelAnnotation>(labels.length);
		for (int i = 0; i < labels.length; i ++)
		{
			LabelAnnotation la = labels[i];
			
			if (la.getStartIdx() < theLA.getEndIdx() && la != la2Exclude)
			{
				if (afterLA == null || afterLA != null && afterLA.getEndIdx() < la.getStartIdx())
				{
					list.add(la);
				}
			}
			
		}
		
		return list;
	}
	
	/**
	 * Returns labels whose start offset is strictly greater than theLA's end offset, in array
	 * order.
	 */
	public List<LabelAnnotation> getSRLabelsAfter(LabelAnnotation theLA)
	{
		if (labels == null || labels.length == 0)
		{
			return new ArrayList<LabelAnnotation>(0);
		}
		
		List<LabelAnnotation> list = new ArrayList<LabelAnnotation>(1);
		for (int i = 0; i < labels.length; i ++)
		{
			LabelAnnotation la = labels[i];
			
			if (la.getStartIdx() > theLA.getEndIdx())
			{
				list.add(la);
			}
			
		}
		
		return list;
	}

	public int getPlaceIdx()
	{
		return placeIdx;
	}

	public String getPredicate()
	{
		return predicate;
	}
	
	public void setPredicate(String predicate)
	{
		this.predicate = predicate;
	}

	
	/**
	 * Prints the five tokens of a fixed sentence with their offsets to exercise
	 * tokenizeWithPositionInfo.
	 */
	public static void main(String[] args)
	{
		String s = "This is a sentence .";
		TermPosInfo tpiArr[] = tokenizeWithPositionInfo(s, 5);
		for (int i = 0; i < tpiArr.length; i++)
		{
			System.out.println(tpiArr[i]);
		}
	}
	
}
