/*
 * Presents the sentence elements of an index tree, nested as file, document, sentence, as one flat
 * iterator. Three nested iterators are advanced lazily: hasNext skips documents and files with no
 * sentences, and nextStElem takes the next sentence. nextStElem records its index, place and
 * predicate, which the getters report until the following call. Only hasNext moves to a new
 * document or file, so it must be called before each next.
 */
package dorvefen.nlp.fn.xml;

import dorvefen.util.NumberUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SentenceElementIterator implements Iterator<Object>  {
	protected Element rootElem;
	protected Iterator<?> fileElemIter,docElemIter,stElemIter;
	protected Element curFileElem, curDocElem;
	/**
	 * False only when the root has no file elements; stElemIter and docElemIter are then null and
	 * this flag keeps hasNext from touching them.
	 */
	protected boolean hasNext = true;
	/**
	 * Stays -1 before the first sentence, and takes -1 whenever the idx attribute cannot be read,
	 * since -1 is the fallback passed to toInt.
	 */
	protected int curSentenceIdx =-1;
	protected int curDocIdx = -1;
	protected int curPlaceIdx = 0;
	protected String curPredicate = null;
	
	public SentenceElementIterator(Element indexXMLRootElem)
	{
		rootElem = indexXMLRootElem;
		List<?> fileElems = rootElem.getChildren("file");
		fileElemIter = fileElems.iterator();
		
		if (fileElemIter.hasNext())
		{
			curFileElem = (Element) fileElemIter.next();
			docElemIter = curFileElem.getChildren("document").iterator();
			if (docElemIter.hasNext())
			{
				curDocElem = (Element) docElemIter.next();
				curDocIdx = NumberUtils.toInt(curDocElem.getAttributeValue("idx"),-1);
				// an empty first document is passed over by hasNext(), like any later one
				stElemIter = curDocElem.getChildren("sentence").iterator();
			}
			else stElemIter = Collections.emptyList().iterator(); // later files are searched by hasNext()
		}
		else hasNext = false; // no sentence at all!
		
	}
	
	@Override
	public boolean hasNext() 
	{
		if (!hasNext) return false;
		if (stElemIter.hasNext()) return true;
		
		// Example: file A has one empty document and file B has a document with two sentences. The
		// loop skips A's document, runs out of documents, moves to B, takes its document and
		// returns true.
		while (true)
		{
			if (docElemIter.hasNext())
			{
				curDocElem = (Element) docElemIter.next();
				curDocIdx = NumberUtils.toInt(curDocElem.getAttributeValue("idx"),-1);
				stElemIter = curDocElem.getChildren("sentence").iterator();
				if (stElemIter.hasNext()) return true;
				else continue;
			}
			
			// If there are still files left, move on to the next file and 
			// repeat the above again.
			//
			// If not, simply return false (false for hasNext()).
			if (fileElemIter.hasNext())
			{
				curFileElem = (Element) fileElemIter.next();
				// curDocIdx keeps the old document's value until a document of the new file is
				// taken.
				docElemIter = curFileElem.getChildren("document").iterator();
			}
			else return false;
		}
	}
	
	public Element nextStElem()
	{
		// After the current document's sentences run out, this throws NoSuchElementException
		// unless hasNext has moved on first.
		Element stElem = (Element) stElemIter.next();
		// Every sentence needs a text child, or this throws a NullPointerException.
		curSentenceIdx = NumberUtils.toInt(stElem.getChild("text").getAttributeValue("idx"),-1);
		
		// for frames only 
		if (stElem.getAttribute("place")!=null) curPlaceIdx = 
			NumberUtils.getInt(stElem.getAttributeValue("place")); 
		else curPlaceIdx = 0;
		
		
		if (stElem.getAttribute("lu")!=null) {
			String predicate = stElem.getAttributeValue("lu");
			// Example: "run.v" becomes "run", while "run.n" is kept unchanged.
			predicate = predicate.replaceFirst("\\.v$", "");
			curPredicate = predicate;
		}
		else curPredicate = null;
		
		return stElem;
	}
	
	@Override
	public Object next()  
	{
		return nextStElem();
	}
	
	public int getCurDocIdx()
	{
		return curDocIdx;
	}
	
	public int getCurSentenceIdx()
	{
		return curSentenceIdx;
	}

	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException();
	}

	public int getCurPlaceIdx() {
		return curPlaceIdx;
	}

	public String getCurPredicate() {
		return curPredicate;
	}
	
	public Element getCurDocElement()
	{
		return curDocElem;
	}
	
}
