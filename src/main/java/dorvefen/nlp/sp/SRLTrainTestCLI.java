/*
 * Command-line driver that turns flags into feature-set names, a run number, index files and a
 * command bit mask, then trains and/or tests through ProcessConfiguratorBuilder.trainAndTest. main
 * builds the object, calls setUserParams and then run, and this order matters because
 * setUserParams reads back the "option" value the constructor stores. Settings reach the pipeline
 * through userSelMap, a string-to-string map that keeps the option bit set as a decimal string.
 * run creates the run directory, records the arguments in its README, then makes one trainAndTest
 * call for each set bit of the command mask.
 */
package dorvefen.nlp.sp;

import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.ParseTreeManager;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.svm.SVMClassifierFactory;
import dorvefen.nlp.util.cli.CLIUtils;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.util.LogMultiplexer;
import dorvefen.util.NumberUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class SRLTrainTestCLI implements PCBConstants {
	String runNo;
	PCBuilderGUI.Config config;
	/**
	 * Settings passed to trainAndTest; values are strings, so numeric options are written with
	 * String.valueOf and parsed back with NumberUtils.getInt.
	 */
	Map<String, String> userSelMap;
	protected String configFile = "${home}/dev/java/dorvefen/conf/pcb-gui-conf_set2_revised.xml";
	protected CharSetEncoding csEncoding;

	public SRLTrainTestCLI(String runNo, String aConfConfigFile, CharSetEncoding csEncoding) throws Exception {
		// A null path, or one that is not an existing regular file, keeps the default, so a
		// mistyped -cf value is ignored without any error.
		if (aConfConfigFile != null && new File(aConfConfigFile).isFile()) {
			configFile = aConfConfigFile;
		}

		Element rootElem = GenUtils.loadXML(configFile);
		this.config = PCBuilderGUI.Config.fromXML(rootElem);
		this.runNo = runNo;

		this.csEncoding = csEncoding;
		userSelMap = new HashMap<>(7);

		// Initial option bit set, which setUserParams may extend by OR-ing in further bits.
		int options = 24;

		userSelMap.put("option", String.valueOf(options));

	}

	public void setUserParams(String aiFeatureSet, String acFeatureSet, boolean useFSD, boolean useACCost) {
		userSelMap.put("aiFeatureSet", aiFeatureSet);
		userSelMap.put("acFeatureSet", acFeatureSet);

		if (useFSD) {
			// Reads back the stored value, ORs in bits 0x80 and 0x100, and stores it again, so
			// earlier bits are kept; with the initial 24 the result is 408.
			int options = NumberUtils.getInt(userSelMap.get("option"));
			// enable frame sense disambiguation
			options |= 0x180;

			userSelMap.put("option", String.valueOf(options));
		}

		// The cost key is written only when the flag is true, so when it is off the key is absent
		// rather than set to "false".
		if (useACCost) {
			userSelMap.put("ac-use-cost-model", String.valueOf(useACCost));
		}
	}

	/**
	 * Each set bit of command triggers one trainAndTest call with that bit as the action, in the
	 * fixed order 1, 2, 0x400, 0x80; main's default of 3 therefore trains and then tests.
	 * Exceptions from those calls are printed rather than rethrown, and LogMultiplexer.exit runs
	 * in every case.
	 */
	public void run(int command, String args[], String trainingIdxFile, String testingIdxFile) throws Exception {
		long start = System.currentTimeMillis();

		boolean doBackup = false;

		int options = NumberUtils.getInt(userSelMap.get("option"));

		// The run directory is the parent of this README path, which is config.rootDir/runNo after
		// adjustPath.
		String readmeFile = config.rootDir + "/" + runNo + "/README";

		readmeFile = FileUtils.adjustPath(readmeFile);

		File runDir = new File(readmeFile).getParentFile();

		System.out.println(runDir);

		if (!runDir.exists()) {
			// mkdir creates only the last level, so config.rootDir must already exist; its result
			// is not checked.
			runDir.mkdir();

		}
		CLIUtils.saveArgsInfo(args, readmeFile);

		String testIndexFile = config.testIndexFile;
		// A -test file overrides the configured test index, while the training index is passed on
		// as given, possibly null.
		if (testingIdxFile != null) {
			System.out.println("Using test index file:" + testingIdxFile);
			testIndexFile = testingIdxFile;
		}
		int action = 1;
		String classifierType = "svmlight";

		IClassifierFactory cf = new SVMClassifierFactory();

		try {

			if ((command & 1) > 0) {
				action = 1;
				ProcessConfiguratorBuilder.trainAndTest(runNo, action, doBackup, options, userSelMap, config.rootDir,
						testIndexFile, config.pcmdConfXMLFile, config.acrExpansionFile, config.pstiXMLFile,
						classifierType, cf, trainingIdxFile, csEncoding);
			}

			if ((command & 2) > 0) {
				action = 2;
				ProcessConfiguratorBuilder.trainAndTest(runNo, action, doBackup, options, userSelMap, config.rootDir,
						testIndexFile, config.pcmdConfXMLFile, config.acrExpansionFile, config.pstiXMLFile,
						classifierType, cf, trainingIdxFile, csEncoding);
			}

			if ((command & 0x400) > 0) {
				action = 1024;
				ProcessConfiguratorBuilder.trainAndTest(runNo, action, doBackup, options, userSelMap, config.rootDir,
						testIndexFile, config.pcmdConfXMLFile, config.acrExpansionFile, config.pstiXMLFile,
						classifierType, cf, trainingIdxFile, csEncoding);
			}

			if ((command & 0x80) > 0) {
				action = 128;
				ProcessConfiguratorBuilder.trainAndTest(runNo, action, doBackup, options, userSelMap, config.rootDir,
						testIndexFile, config.pcmdConfXMLFile, config.acrExpansionFile, config.pstiXMLFile,
						classifierType, cf, trainingIdxFile, csEncoding);
			}

			// Reached only when every call succeeds; for example, 90500 ms prints 90.50.
			long diff = System.currentTimeMillis() - start;
			System.out.printf("Total elapsed time (secs): %.2f\n", diff / 1000d);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			LogMultiplexer.exit();
		}

	}

	public static String usageText = "Usage:SRLTrainTestCLI <OPTIONS>  -run <run-no> -ai <AI-Feature Set> -ac <AC-Feature Set> [-c <train|test|tr_after_ident> ] [-train <training-idx-file>] [-test <testing-idx-file>]\n\t"
			+ "-ai <AI-Feature Set> one of baseline, xue_palmer_ident, extended_xue_palmer_ident\n\text_sem_xue_palmer_ident, extended_sem, full\n\t"
			+ "-ac <AC-Feature Set> one of baseline,extended,extended_sem, extended_sem_umls, full\n\t"
			+ "-train <training-idx-file>\n\t"
			+ "-test <testing-idx-file>\n\n"
			+ "Feature sets can be customized by adding or removing features. For example\n"
			+ "base:-path corresponds to base feature set minus the path feature\n"
			+ "For the list of features check\n"
			+ "\tdorvefen.nlp.sp.sequence.EligibleFeaturesRepository\n" + "\tdorvefen.nlp.types.IFeatureNames\n"
			+ "\nOptions include;\n\t"
			+ "-cf <config-file> (default $HOME/dev/java/dorvefen/conf/pcb-gui-conf_set2_revised.xml)\n\t"
			+ "-fsd use frame classifiers (for frame sense disambiguation)\n\t"
			+ "-pb use ProbBank (default option)\n\t" + "-cost use Cost model for Argument Classification\n";

	/**
	 * Upper-cases only the text before the first colon and leaves the modifier list as typed:
	 * "full" becomes "FULL" and "base:-path" becomes "BASE:-path". A null name throws
	 * NullPointerException.
	 */
	public static String conditionFeatureSetName(String fsetName) {
		int idx = fsetName.indexOf(':');
		if (idx == -1) {
			return fsetName.toUpperCase();
		}
		String prefix = fsetName.substring(0, idx).toUpperCase();
		return prefix + fsetName.substring(idx);
	}

	public static void main(String args[]) throws Exception {
		CLIUtils cu = new CLIUtils(usageText);
		int i = 0;

		String aiFeatureSet = null, acFeatureSet = null, configFile = null, runNo = null;
		boolean useFSD = false, usePB = false, useACCost = false;
		String trainingIdxFile = null, testingIdxFile = null;
		// The default of 3 sets bits 1 and 2, which makes run train and then test.
		int command = 3;

		// Six tokens is the minimum needed for -run, -ai and -ac with their values.
		if (args.length < 6) {
			cu.usage();
		}

		// Flags that take a value advance the index by two and bare flags by one; unknown tokens
		// are skipped one at a time.
		while (i < args.length) {
			if (args[i].equals("-ai")) {
				aiFeatureSet = cu.getArgValue(i + 1, args);
				aiFeatureSet = conditionFeatureSetName(aiFeatureSet);
				i += 2;
			} else if (args[i].equals("-ac")) {
				acFeatureSet = cu.getArgValue(i + 1, args);
				acFeatureSet = conditionFeatureSetName(acFeatureSet);
				i += 2;
			} else if (args[i].equals("-cf")) {
				configFile = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-run")) {
				runNo = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-fsd")) {
				useFSD = true;
				i++;
			} else if (args[i].equals("-pb")) {
				usePB = true;
				i++;
			} else if (args[i].equals("-cost")) {
				useACCost = true;
				i++;
			} else if (args[i].equals("-c")) {
				// "train" and "test" match without regard to case, while the other two values must
				// match exactly; any other value leaves command at its previous setting.
				String s = cu.getArgValue(i + 1, args);
				if (s.equalsIgnoreCase("train")) {
					command = 1;
				} else if (s.equalsIgnoreCase("test")) {
					command = 2;
				} else if (s.equals("tr_after_ident")) {
					command = 1024;
				} else if (s.equals("after_ident_tr")) {
					command = 128;
				}
				i += 2;
			} else if (args[i].equals("-train")) {
				trainingIdxFile = cu.getArgValue(i + 1, args);
				i += 2;
			} else if (args[i].equals("-test")) {
				testingIdxFile = cu.getArgValue(i + 1, args);
				i += 2;
			} else {
				i++;
			}
		} // while

		// ensure we have read in ai and ac feature set names and the run number
		if (aiFeatureSet == null || acFeatureSet == null || runNo == null) {
			cu.usage();
		}
		// Training and testing index files must be given together or not at all.
		if ((trainingIdxFile != null && testingIdxFile == null) || (trainingIdxFile == null && testingIdxFile != null)) {
			cu.usage();
		}
		if (usePB) {
			ParseTreeManager.setUseSpecialCharConversion(false);
		}
		SRLTrainTestCLI cli = new SRLTrainTestCLI(runNo, configFile, CharSetEncoding.UTF8);
		cli.setUserParams(aiFeatureSet, acFeatureSet, useFSD, useACCost);
		cli.run(command, args, trainingIdxFile, testingIdxFile);
	}
}
