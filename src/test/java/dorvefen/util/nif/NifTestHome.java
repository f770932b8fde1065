package dorvefen.util.nif;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.sbt.SentenceBoundaryDetector;

import java.io.File;
import java.nio.file.Files;

/**
 * A user home for the nif parsing jobs: ${home}/dev/java/qametasearch/conf/sbt from the checkout,
 * the sentence boundary model trained there with the project's trainer (SBTPipeline reads
 * ${home}/dev/java/qametasearch/preprocess/sbt/classifier.mdl), and bin/stanford_parser.sh of the
 * checkout (dorvefen and qametasearch name the same folder). The script runs on the checkout's
 * target/classes and target/lib (and $CLASSPATH). Needs the svm stand-ins of stubs/bin on the PATH.
 */
class NifTestHome {
	static File prepare(File home) throws Exception {
		File co = new File(home, "dev/java/qametasearch");
		File sbtDir = new File(co, "conf/sbt");
		sbtDir.mkdirs();
		for (File f : new File("conf/sbt").listFiles()) {
			Files.copy(f.toPath(), new File(sbtDir, f.getName()).toPath());
		}
		File bin = new File(co, "bin");
		bin.mkdirs();
		File script = new File(bin, "stanford_parser.sh");
		Files.copy(new File("bin/stanford_parser.sh").toPath(), script.toPath());
		Files.createSymbolicLink(new File(co, "target").toPath(), new File("target").getAbsoluteFile().toPath());
		Files.createSymbolicLink(new File(home, "dev/java/dorvefen").toPath(), co.toPath());
		System.setProperty("user.home", home.getPath());

		SentenceBoundaryDetector.Config config = new SentenceBoundaryDetector.Config(co + "/preprocess");
		config.setSbtTrainingFile("${home}/dev/java/qametasearch/conf/sbt/train2.txt");
		new SentenceBoundaryDetector(config, 2, CharSetEncoding.UTF8).train();
		return co;
	}
}
