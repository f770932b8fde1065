/*
 * Reads an index XML file from the home directory as UTF-8 and writes it back as UTF-8 to the same
 * path with ".sc" appended, adding a creator comment that names this class. The test passes if no
 * exception is thrown; nothing is compared.
 */
package dorvefen.util.nif.test;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.jdom.Comment;

public class MiscTests extends TestCase {

	public MiscTests(String testName) {
		super(testName);
	}
	
	public void testUTF8EncIO() throws Exception {
		String idxFile = FileUtils.adjustPath("${home}/x.xml");
		String outIdxXmlFile = idxFile + ".sc";
		FileInfo fi = new FileInfo(idxFile, CharSetEncoding.UTF8);
		Comment comment = new Comment(GenUtils.prepCreatorComment(getClass().getName()));
		fi.saveAsXML(outIdxXmlFile, comment, CharSetEncoding.UTF8);
		System.out.println("saved " + outIdxXmlFile);
	}
	
	
	 /** Builds test suite
     *  @return a test suite
     */
    public static TestSuite suite() {
            TestSuite suite = new TestSuite();
            suite.addTest(new MiscTests("testUTF8EncIO"));
            return suite;
    }
    
	public static void main(String[] args) throws Exception {
		junit.textui.TestRunner.run(suite());
	}
}
