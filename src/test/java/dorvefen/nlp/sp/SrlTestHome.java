package dorvefen.nlp.sp;

import static dorvefen.nlp.sp.PCBConstants.*;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.fn.xml.FrameMan;
import dorvefen.nlp.morph.MorphDBLoader;
import dorvefen.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * One user home for all SRL tests (SRLConstants fixes ${home} when it is first loaded):
 * ${home}/dev/java/dorvefen (= qametasearch) with a copy of the checkout's conf/ (with the report
 * templates of src/main/resources/conf/srl) and runs/common templates, the hand-made indexes of
 * src/test/resources/srl in runs/common and genia/, and
 * ${home}/tools/framenet_1.3 pointing at the FrameNet sample. The verbs of the indexes are loaded
 * into the morphology database. Needs the svm stand-ins of stubs/bin on the PATH.
 */
class SrlTestHome {
	/**
	 * It is absolute because it becomes user.home, and ${home} paths must not depend on the
	 * working directory.
	 */
	static final File HOME = new File("target/srl-test-home").getAbsoluteFile();
	static final File CO = new File(HOME, "dev/java/dorvefen");
	static final File COMMON = new File(CO, "runs/common");
	static final String RES = "src/test/resources/srl";
	static final String PROC_MD = "${home}/dev/java/dorvefen/conf/srl/proc_metadata.xml";
	static boolean prepared = false;
	static Map<String, String> trained = new HashMap<String, String>();
	static String oldHome;

	/**
	 * The home is built once per JVM, guarded by prepared; later calls only switch user.home,
	 * which is set before the early return.
	 */
	static synchronized void enter() throws Exception {
		// Each enter must be paired with a leave, because a second enter in between would save
		// HOME itself as the old value.
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", HOME.getPath());
		if (prepared) {
			return;
		}
		if (HOME.exists()) {
			try (Stream<Path> s = Files.walk(HOME.toPath())) {
				// Paths are sorted in reverse so children are deleted before their directories,
				// since File.delete does not remove a non-empty directory.
				s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		copyDir(new File("conf"), new File(CO, "conf"));
		// This copy comes after conf/, so the report templates replace files of the same name in
		// conf/srl.
		copyDir(new File("src/main/resources/conf/srl"), new File(CO, "conf/srl"));
		copyDir(new File("runs/common"), COMMON);
		new File(CO, "runs/genia").mkdirs();
		new File(CO, "genia").mkdirs();
		copy(RES + "/srl_train_index.xml", new File(COMMON, "finished_framenet_train_index.xml"));
		copy(RES + "/srl_test_index.xml", new File(COMMON, "finished_doc_1_hand_index.xml"));
		copy(RES + "/pb_train_index.xml", new File(CO, "genia/genia_idx_train.xml"));
		copy(RES + "/pb_test_index.xml", new File(CO, "genia/genia_idx_test.xml"));
		// createSymbolicLink throws if the link already exists, which is why an old home is wiped
		// first. The qametasearch paths reach the same copy.
		Files.createSymbolicLink(new File(HOME, "dev/java/qametasearch").toPath(), CO.toPath());
		new File(HOME, "tools").mkdirs();
		Files.createSymbolicLink(new File(HOME, "tools/framenet_1.3").toPath(),
				new File("src/test/resources/fn").getAbsoluteFile().toPath());
		// The verbs of the hand-made indexes go into the morphology database before any run is
		// trained.
		MorphDBLoader.main(new String[] { RES + "/morph_srl.txt" });
		// the frame element colour map of the reports, as FrameMan's main writes it
		FrameMan fm = new FrameMan();
		fm.load(FileUtils.adjustPath("${home}/tools/framenet_1.3/frXML/frames.xml"));
		// This needs the framenet_1.3 link and conf/srl to exist, so it comes after both.
		fm.createFEColorMapXML(new File(CO, "conf/srl/fe-colormap.xml").getPath());
		// prepared is set only at the end, so a failed setup is rebuilt from scratch on the next
		// enter.
		prepared = true;
	}

	static void leave() {
		System.setProperty("user.home", oldHome);
	}

	/** FrameNet-style run under runs/: trained on the training index, tested on the test index. */
	static synchronized File trainFN(String run, String acFeatureSet, int options) throws Exception {
		// The key is the run name only, so a later call with the same run and another acFeatureSet
		// returns the first run unchanged.
		if (!trained.containsKey(run)) {
			Map<String, String> cfParamMap = new HashMap<String, String>();
			cfParamMap.put("acFeatureSet", acFeatureSet);
			cfParamMap.put("aiFeatureSet", "BASELINE");
			ProcessConfiguratorBuilder.trainAndTest(run, TRAIN_ACTION | TEST_ACTION, false, options, cfParamMap,
					new File(CO, "runs").getPath(), new File(COMMON, "finished_doc_1_hand_index.xml").getPath(),
					PROC_MD, null, null, "svmlight", new SVMClassifierFactory(),
					new File(COMMON, "finished_framenet_train_index.xml").getPath(), CharSetEncoding.UTF8);
			trained.put(run, acFeatureSet);
		}
		return new File(CO, "runs/" + run);
	}

	/** PropBank-style run under runs/genia/ (proc_metadata_pb.xml turns use-pb on). */
	static synchronized File trainPB(String run) throws Exception {
		// The "genia/" prefix keeps PropBank runs apart from FrameNet runs of the same name.
		if (!trained.containsKey("genia/" + run)) {
			Map<String, String> cfParamMap = new HashMap<String, String>();
			cfParamMap.put("aiFeatureSet", "BASELINE");
			ProcessConfiguratorBuilder.trainAndTest(run, TRAIN_ACTION | TEST_ACTION, false, OPTION_ARG_IDENT_USE_REGULAR_OUTPUTS | OPTION_ARG_IDENT_USE_COST_MODEL, cfParamMap,
					new File(CO, "runs/genia").getPath(), new File(CO, "genia/genia_idx_test.xml").getPath(),
					"${home}/dev/java/dorvefen/conf/srl/proc_metadata_pb.xml", null, null, "svmlight",
					new SVMClassifierFactory(), new File(CO, "genia/genia_idx_train.xml").getPath(),
					CharSetEncoding.UTF8);
			trained.put("genia/" + run, "EXTENDED");
		}
		return new File(CO, "runs/genia/" + run);
	}

	static void copy(String from, File to) throws Exception {
		to.getParentFile().mkdirs();
		// REPLACE_EXISTING lets a file be copied over an existing one.
		Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static void copyDir(File from, File to) throws Exception {
		to.mkdirs();
		// listFiles returns null for a path that is not a directory, so a missing source directory
		// throws NullPointerException here.
		for (File f : from.listFiles()) {
			if (f.isDirectory()) {
				copyDir(f, new File(to, f.getName()));
			} else {
				copy(f.getPath(), new File(to, f.getName()));
			}
		}
	}

	static String read(File f) throws Exception {
		// ISO-8859-1 maps every byte to one char, so any file reads without decoding errors; the
		// checks search ASCII text.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}
}
