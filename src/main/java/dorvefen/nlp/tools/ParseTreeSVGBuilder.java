package dorvefen.nlp.tools;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.Node;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.index.DocumentInfo;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.common.util.SRLUtils;
import dorvefen.util.Assertion;
import dorvefen.util.Executor;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.jdom.Element;

/**
 * Writes one SVG image per parsed sentence of an index file plus an HTML page listing them,
 * rendered from the svg.vm Velocity template.
 */
public class ParseTreeSVGBuilder {
	FileInfo theFI;
	protected String workDir;
	protected String indexFileName;

	public ParseTreeSVGBuilder(String indexXmlFile, String workDir)
			throws Exception {
		this.workDir = workDir;
		this.indexFileName = new File(indexXmlFile).getName();

		Element rootElem = GenUtils.loadXML(indexXmlFile);
		theFI = new FileInfo(rootElem.getChild("file"), true);
		System.out.println("Loaded " + theFI.getDiList().size()
				+ " documents from " + indexXmlFile);
	}

	public void build() throws Exception {
		File svgDir = new File(workDir, "svg");
		if (!svgDir.exists()) {
			svgDir.mkdir();
		}
		String svgDirPath = workDir + "/svg";
		String templateDir = FileUtils
				.adjustPath("${home}/dev/java/qametasearch/conf");
		templateDir = FileUtils.adjustPath(templateDir);

		Properties p = new Properties();
		p.setProperty("file.resource.loader.path", templateDir);
		Velocity.init(p);

		// Make a context object and populate with the data. This
		// is where the Velocity engine gets the data to resolve the
		// references (ex. $list) in the template
		VelocityContext ctx = new VelocityContext();

		int idx = 1;
		List svgInfoList = new ArrayList();

		for (DocumentInfo di : theFI.getDiList()) {
			Iterator iter = di.getSiList().iterator();
			while (iter.hasNext()) {
				SentenceInfo si = (SentenceInfo) iter.next();
				String pt = si.getPt().getText();
				Node rootNode = ParseTreeManager.asParseTree(pt);
				String sentence = ParseTreeManager.parseTree2Sentence(rootNode);

				// Files are numbered from 1 in the order sentences are visited, and the same
				// number goes into SVGInfo so the page rows and image files line up.
				String svgFile = svgDirPath + "/" + idx + ".svg";
				toSVG(svgFile, rootNode);
				String svgFilePathFrag = "svg/" + idx + ".svg";

				ParseTreeSVGBuilder.SVGInfo svgi = new ParseTreeSVGBuilder.SVGInfo(
						idx, sentence, svgFilePathFrag);
				svgInfoList.add(svgi);
				System.out.println("finished " + svgFilePathFrag);
				idx++;
			}
			// The limit is checked only after a whole document is done, so more than 250 sentence
			// images can be written; idx is not capped mid-document.
			if (idx > 250) {
				break;
			}
		}

		ctx.put("svgInfoList", svgInfoList);
		// Now we need to make an output file.
		Template template = null;
		// Replaces everything from the first dot to the end, so "a.b.xml" becomes "a_svg.html"; a
		// name with no dot is left unchanged and the assertion below then fails.
		String htmlFileName = indexFileName.replaceFirst("\\..+$", "_svg.html");
		Assertion.assertTrue(!htmlFileName.equals(indexFileName));
		File sentencesFile = new File(workDir, htmlFileName);

		try {
			// we need to make a Writer for the template to
			// go into. We can use any Writer, but here we just
			// use a StringWriter
			StringWriter sw = new StringWriter();

			// Get the template itself. If there is a parsing error
			// (ex. mismatched #foreach #end pairs) the getTemplate()
			// (or mergeTemplate) will throw a ParseErrorException.
			// Thus it is a good idea to wrap this in a try/catch block
			// for ParseErrorException.
			template = Velocity.getTemplate("svg.vm");

			// now render the template into a Writer, here
			// a StringWriter
			template.merge(ctx, sw);

			FileUtils.saveText(sw.toString(), sentencesFile.getAbsolutePath(),
					CharSetEncoding.LATIN1);
		} catch (Exception x) {
			// A template or write failure is only printed; the SVG files already written stay on
			// disk and build returns normally.
			x.printStackTrace();
		}
	}

	protected void toSVG(String svgFilePath, Node rootNode) throws Exception {
		String dotText = SRLUtils.toDOT(rootNode);
		// Every sentence reuses the same tmp.dot in workDir, so toSVG calls must not run
		// concurrently against one workDir.
		File dotFile = new File(workDir, "tmp.dot");
		File svgFile = new File(svgFilePath);
		FileUtils.saveText(dotText, dotFile.getAbsolutePath(),
				CharSetEncoding.LATIN1);

		// Runs the Graphviz dot program, which must be on the path; the charset flag matches the
		// Latin-1 encoding used to save the DOT text.
		Executor executor = new Executor("dot", true);
		String argStr = " -Tsvg " + dotFile.getAbsolutePath() + " -o "
				+ svgFile.getAbsolutePath()
				+ " -Gcharset=latin1 -Gfontsize=10";
		executor.execute3(argStr, new String[0]);
	}

	/**
	 * Row data handed to the template; svgFile is a path relative to workDir so the HTML page can
	 * link to it.
	 */
	public static class SVGInfo {
		int id;
		String sentence;
		String svgFile;

		public SVGInfo(int id, String sentence, String svgFile) {
			this.id = id;
			this.sentence = sentence;
			this.svgFile = svgFile;
		}

		public int getId() {
			return id;
		}

		public String getSentence() {
			return sentence;
		}

		public String getSvgFile() {
			return svgFile;
		}
	}

	public static void main(String[] args) throws Exception {
		String indexXmlFile = FileUtils
				.adjustPath("${home}/dev/java/qametasearch/runs/common/doc_2_index-stripped.xml");
		String workDir = FileUtils
				.adjustPath("${home}/dev/java/qametasearch/reports/pt");
		ParseTreeSVGBuilder builder = new ParseTreeSVGBuilder(indexXmlFile,
				workDir);
		builder.build();
	}
}
