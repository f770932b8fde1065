package dorvefen.util.nif.ner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.index.FileInfo;
import dorvefen.nlp.common.index.NEInfo;
import dorvefen.nlp.common.index.SentenceInfo;
import dorvefen.nlp.util.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dictionary taggers (SimpleLookupNETagger, SimpleResourceTagger, AnimalLookupTagger with its
 * AnimalNameTokenizer) with small hand-made lookup tables; their fixed table paths are set here.
 */
public class LookupTaggersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets a private field by reflection before initialize() reads it. getDeclaredField finds only
	 * fields declared on the runtime class itself, not on its superclasses.
	 */
	static void setField(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/**
	 * Replaces the second sentence of the first document; null keeps idx_a.xml as it is.
	 */
	File idx(String text) throws Exception {
		File f = tmp.newFile();
		String s = new String(Files.readAllBytes(new File(CRFRecognizersTest.res("idx_a.xml")).toPath()), StandardCharsets.UTF_8);
		if (text != null) {
			s = s.replace("Images were analyzed with ImageJ software .", text);
		}
		// A ".xml" path is written beside the temporary file, because the taggers' output names
		// are derived by swapping that suffix (see the "_lt.xml" and "_resource.xml" lookups).
		f = new File(f.getPath() + ".xml");
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Returns "type:text" entries for one sentence of the first document, or an empty list when it
	 * has no NEs.
	 */
	static List<String> nes(String file, int sent) throws Exception {
		SentenceInfo si = new FileInfo(file, CharSetEncoding.UTF8).getDiList().get(0).getSiList().get(sent);
		List<String> nes = new ArrayList<String>();
		if (si.hasNamedEntities()) {
			for (NEInfo ne : si.getNeList()) {
				nes.add(ne.getType() + ":" + ne.extractNE(si.getText().getText()));
			}
		}
		return nes;
	}

	@Test
	public void simpleLookupTaggerTagsEachTable() throws Exception {
		// input NEs are replaced; matching ignores case
		File in = idx(null);
		SimpleLookupNETagger tagger = new SimpleLookupNETagger(in.getPath());
		setField(tagger, "ltXmlFile", CRFRecognizersTest.res("antibody_lt.xml"));
		tagger.initialize();
		tagger.tag();
		// The tagger writes its output beside the input with "_lt.xml" in place of ".xml".
		List<String> nes = nes(in.getPath().replaceFirst("\\.xml", "_lt.xml"), 0);
		assertTrue(nes.containsAll(Arrays.asList("vendor:Dako", "catnum:Z0334", "source_organism:rabbit")));
	}

	@Test
	public void resourceTaggerFindsNamesAndSynonyms() throws Exception {
		File in = idx("Data were plotted with Prism and ImageJ .");
		SimpleResourceTagger tagger = new SimpleResourceTagger(in.getPath(), CharSetEncoding.UTF8);
		setField(tagger, "ltFile", CRFRecognizersTest.res("resources.txt"));
		tagger.initialize();
		tagger.tag();
		// List equality also checks order: Prism before ImageJ, as in the text.
		assertEquals(Arrays.asList("resource:Prism", "resource:ImageJ"),
				nes(in.getPath().replaceFirst("\\.xml", "_resource.xml"), 1));
	}

	@Test
	public void namesEndingTheSentenceAreTagged() throws Exception {
		// No closing " ." here, so a name that ends the sentence must still be matched.
		File in = idx("Sections were stained for tyrosine hydroxylase");
		SimpleLookupNETagger tagger = new SimpleLookupNETagger(in.getPath());
		setField(tagger, "ltXmlFile", CRFRecognizersTest.res("antibody_lt.xml"));
		tagger.initialize();
		tagger.tag();
		assertEquals(Arrays.asList("antibody:tyrosine hydroxylase"), nes(in.getPath().replaceFirst("\\.xml", "_lt.xml"), 1));
		in = idx("Images were analyzed with Image J");
		SimpleResourceTagger rTagger = new SimpleResourceTagger(in.getPath(), CharSetEncoding.UTF8);
		setField(rTagger, "ltFile", CRFRecognizersTest.res("resources.txt"));
		rTagger.initialize();
		rTagger.tag();
		assertEquals(Arrays.asList("resource:Image J"), nes(in.getPath().replaceFirst("\\.xml", "_resource.xml"), 1));
		AnimalLookupTagger aTagger = new AnimalLookupTagger();
		setField(aTagger, "ltXmlFile", CRFRecognizersTest.res("animal_lt.xml"));
		aTagger.initialize();
		// tag returns true for a file containing an animal name.
		assertTrue(aTagger.tag(idx("The rats were Sprague Dawley")));
	}

	@Test
	public void animalTaggerFindsStrainNames() throws Exception {
		AnimalLookupTagger tagger = new AnimalLookupTagger();
		setField(tagger, "ltXmlFile", CRFRecognizersTest.res("animal_lt.xml"));
		tagger.initialize();
		assertTrue(tagger.tag(idx("Adult C57BL/6J mice were approved by the animal care committee .")));
		assertTrue(tagger.isCandidatePaper(idx("Adult C57BL/6J mice were approved by the animal care committee .")));
		// The unchanged file has no strain name, so tag returns false.
		assertFalse(tagger.tag(idx(null)));
	}

	@Test
	public void animalNameTokenizerSplitsOnBracketsAndSlashes() {
		List<String> toks = new ArrayList<String>();
		// Brackets, colon and slash each become a token of their own; "+" stays as a token too.
		for (StringUtils.TokenInfo ti : new AnimalNameTokenizer().tokenize("Tg(lhx5:GFP)b1205/+")) {
			toks.add(ti.getToken());
		}
		assertEquals(Arrays.asList("Tg", "(", "lhx5", ":", "GFP", ")", "b1205", "/", "+"), toks);
	}
}
