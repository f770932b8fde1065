/*
 * Pipeline process that scores SVM predictions against gold labels and writes per-label
 * performance reports. execute maps a process name to one of two report builders. Each builder
 * first uses prepSIIMap to build a table from instance index to sentence, obtains a prediction for
 * each instance index from classifiers made by the injected factory, and tallies hits and misses
 * into ClassPerformance objects keyed by label. prepPerfReport then sorts these by label and
 * renders them through a Velocity template into the report file.
 */
package dorvefen.nlp.sp;

import dorvefen.learning.svm.ProbSVMOutputManager;
import dorvefen.learning.svm.SVMProbOutInfo;
import dorvefen.nlp.common.CharSetEncoding;
import dorvefen.nlp.common.DI2XMLMapperXMLHandler;
import dorvefen.nlp.common.classification.ClassifierParams;
import dorvefen.nlp.common.classification.IClassifier;
import dorvefen.nlp.common.classification.IClassifierFactory;
import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.nlp.common.pipeline.AbstractProcess;
import dorvefen.nlp.common.pipeline.ProcessConfigurator;
import dorvefen.nlp.common.pipeline.ProcessException;
import dorvefen.nlp.common.pipeline.ProcessMetaDataManager;
import dorvefen.util.Assertion;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.xmlpull.v1.XmlPullParserException;

public class SVMPerformanceAnalyzer extends AbstractProcess {
	protected IClassifierFactory cf;
	protected String classifierType;

	public SVMPerformanceAnalyzer(ProcessMetaDataManager pmdMan, String wfConfXMLFile, String classifierType,
			IClassifierFactory cf) throws Exception {
		super(pmdMan, wfConfXMLFile);
		this.classifierType = classifierType;
		this.cf = cf;
	}

	/**
	 * Scores one binary identification classifier, counting each instance under its gold label. A
	 * positive prediction is correct for ARG and a false positive for any other label; a negative
	 * prediction is a false negative for ARG and a correct result otherwise.
	 */
	public void prepArgIdentPerformanceReport(ProcessConfigurator pc) throws Exception {
		String di2XMLMapFile = pc.getValue("di2xml-map-file");
		boolean useProbalisticOutputs = pc.getBoolValue("use-prob-outputs");
		String spoiMapFile = pc.getValue("spoi-map-file");
		String svmFile = pc.getValue("svm-file");
		String reportFile = pc.getValue("report-file");
		String modelFile = pc.getValue("model-file");
		boolean skipClassification = pc.getBoolValue("skip-classification");

		SVMProbOutInfo spoi = null;
		// Only the first entry the map's iterator returns is used; an empty map makes next() throw
		// before the assertion runs.
		if (useProbalisticOutputs) {
			Map<String, SVMProbOutInfo> classifierID2SPOIMap = ProbSVMOutputManager
					.loadClassifier2SPOIMap(spoiMapFile);
			spoi = classifierID2SPOIMap.values().iterator().next();
			Assertion.assertNotNull(spoi);
		}
		// Both paths are derived from the data file, so "ident.dat" gives "ident.mdl" and
		// "ident.pout"; a name not ending in .dat is left unchanged. model-file, when set,
		// overrides the derived model path.
		String mdlFile = svmFile.replaceFirst("\\.dat$", ".mdl");
		if (modelFile != null) {
			mdlFile = modelFile;
		}
		String svmPredFile = svmFile.replaceFirst("\\.dat$", ".pout");

		ClassifierParams params = new ClassifierParams();
		params.put(svmFile, mdlFile, svmFile);
		IClassifier classifier = cf.createClassifier(classifierType, params);
		Map<Integer, Float> id2PredMap = null;
		// With skip-classification the classifier is not run, and predictions are loaded from the
		// .pout file, which must already exist.
		if (!skipClassification) {
			id2PredMap = classifier.classify();
		} else {
			id2PredMap = classifier.loadInstanceId2PredMap(svmFile, svmPredFile);
		}

		TIntObjectHashMap siiMap = prepSIIMap(di2XMLMapFile);
		Map<String, ClassPerformance> cpMap = new HashMap<String, ClassPerformance>();
		for (Integer instIdx : id2PredMap.keySet()) {
			float svmOut = id2PredMap.get(instIdx);
			// Every predicted instance index must appear in the mapping file, otherwise sii is
			// null here.
			SentenceInstancesInfo sii = (SentenceInstancesInfo) siiMap.get(instIdx);
			InstanceInfo ii = sii.findInstance(instIdx);
			ClassPerformance cp = cpMap.get(ii.getClassLabel());
			if (cp == null) {
				cp = new ClassPerformance(ii.getClassLabel());
				cpMap.put(cp.label, cp);
			}
			// A probability below 0.70 counts as negative; without calibration the raw output must
			// be above zero to count as positive, so exactly 0 counts as negative.
			if (useProbalisticOutputs) {
				float condProp = spoi.calculateProbability(svmOut);
				if (condProp < 0.70) { // failed to receive this label
					if (ii.getClassLabel().equals("ARG")) {
						cp.addFN(ii.getInstanceIdx(), ii.getClassLabel());
					} else {
						// otherCP is keyed by the same gold label as cp, so a true negative
						// credits that label's own entry.
						ClassPerformance otherCP = cpMap.get(ii.getClassLabel());
						if (otherCP == null) {
							otherCP = new ClassPerformance(ii.getClassLabel());
							cpMap.put(otherCP.label, otherCP);
						}
						otherCP.incrCorrect();
					}
				} else { // classified
					if (ii.getClassLabel().equals("ARG")) {
						cp.incrCorrect();
					} else {
						cp.addFP(ii.getInstanceIdx(), ii.getClassLabel());
					}
				}
			} else {
				if (svmOut <= 0) { // failed to receive this label
					if (ii.getClassLabel().equals("ARG")) {
						cp.addFN(ii.getInstanceIdx(), ii.getClassLabel());
					} else {
						ClassPerformance otherCP = cpMap.get(ii.getClassLabel());
						if (otherCP == null) {
							otherCP = new ClassPerformance(ii.getClassLabel());
							cpMap.put(otherCP.label, otherCP);
						}
						otherCP.incrCorrect();
					}
				} else { // classified
					if (ii.getClassLabel().equals("ARG")) {
						cp.incrCorrect();
					} else {
						cp.addFP(ii.getInstanceIdx(), ii.getClassLabel());
					}
				}
			}
		}

		// The overall row combines ARG's correct and false-negative counts with NULL's false
		// positives, for example 80, 20 and 10. Both ARG and NULL must occur among the instances,
		// because a missing entry is null here.
		ClassPerformance argCP = cpMap.get("ARG");
		ClassPerformance nullCP = cpMap.get("NULL");
		ClassPerformance overallCP = new ClassPerformance("ARG", argCP.getNumCorrect(), argCP.getNumFN(),
				nullCP.getNumFP());

		prepPerfReport(reportFile, cpMap, overallCP);
	}

	/**
	 * Reads sentence records until nextSII returns null and maps each instance index to the
	 * sentence that holds it, so several keys can share one SentenceInstancesInfo. An instance
	 * labelled "N/A" fails the assertion, and shutdown still closes the handler.
	 */
	protected TIntObjectHashMap prepSIIMap(String di2XMLMapFile) throws XmlPullParserException, IOException {
		DI2XMLMapperXMLHandler handler = new DI2XMLMapperXMLHandler(di2XMLMapFile);
		TIntObjectHashMap siiMap = new TIntObjectHashMap();
		try {

			SentenceInstancesInfo sii = null;
			do {
				sii = handler.nextSII();
				if (sii == null) {
					break;
				}
				List<InstanceInfo> instList = sii.getInstList();
				for (InstanceInfo ii : instList) {
					Assertion.assertTrue(!ii.getClassLabel().equals("N/A"));
					siiMap.put(ii.getInstanceIdx(), sii);
				} // for
			} while (sii != null);
		} finally {
			handler.shutdown();
		}
		return siiMap;
	}

	/**
	 * Evaluates one classifier per model file against every instance. Each classifier is labelled
	 * by its file name without "train_" and ".mdl", so "train_ARG0.mdl" gives "ARG0", and that
	 * label also keys the calibration map.
	 */
	public void prepArgClassPerformanceReport(ProcessConfigurator pc) throws Exception {
		String di2XMLMapFile = pc.getValue("di2xml-map-file");
		boolean useProbalisticOutputs = pc.getBoolValue("use-prob-outputs");
		String spoiMapFile = pc.getValue("spoi-map-file");
		String svmModelDir = pc.getValue("model-dir");
		String reportFile = pc.getValue("report-file");

		Map<String, SVMProbOutInfo> classifierID2SPOIMap = null;
		if (useProbalisticOutputs) {
			classifierID2SPOIMap = ProbSVMOutputManager.loadClassifier2SPOIMap(spoiMapFile);
		}
		// Model and data files are paired by position, so both listings must hold the same
		// classifiers in the same order.
		File[] mdlFiles = GenUtils.getFilesMatching(svmModelDir, ".+\\.mdl$", "^ident_.+$");
		File[] datFiles = GenUtils.getFilesMatching(svmModelDir, ".+\\.dat$", "^ident_.+$");

		TIntObjectHashMap siiMap = prepSIIMap(di2XMLMapFile);

		Properties props = new Properties();
		props.setProperty("svmlight.dir", "not used");
		Map<String, ClassPerformance> cpMap = new HashMap<String, ClassPerformance>();
		cpMap.put("others", new ClassPerformance("others"));

		for (int i = 0; i < mdlFiles.length; i++) {
			File mdlFile = mdlFiles[i];
			File datFile = datFiles[i];

			String fe = mdlFile.getName();
			fe = fe.replaceFirst("\\.mdl", "");
			fe = fe.replaceFirst("train_", "");

			ClassifierParams params = new ClassifierParams();
			params.put(datFile.getAbsolutePath(), mdlFile.getAbsolutePath(), datFile.getAbsolutePath());
			IClassifier classifier = cf.createClassifier(classifierType, params);
			Map<Integer, Float> id2PredMap = classifier.classify();
			SVMProbOutInfo spoi = null;
			if (useProbalisticOutputs) {
				// Each classifier needs a calibration entry under its derived label.
				spoi = classifierID2SPOIMap.get(fe);
				Assertion.assertNotNull(spoi);
			}

			ClassPerformance cp = cpMap.get(fe);
			if (cp == null) {
				cp = new ClassPerformance(fe);
				cpMap.put(cp.label, cp);
			}

			for (Integer instIdx : id2PredMap.keySet()) {
				float svmOut = id2PredMap.get(instIdx);

				SentenceInstancesInfo sii = (SentenceInstancesInfo) siiMap.get(instIdx);
				InstanceInfo ii = sii.findInstance(instIdx);
				if (useProbalisticOutputs) {
					float condProp = spoi.calculateProbability(svmOut);
					// Below 0.60 counts as a negative prediction. Negatives of other labels credit
					// that label's entry, which is created if not yet in cpMap.
					if (condProp < 0.60) {
						if (ii.getClassLabel().equals(fe)) {
							cp.addIncorrect(ii.getInstanceIdx(), ii.getClassLabel());
						} else {
							ClassPerformance otherCP = cpMap.get(ii.getClassLabel());
							if (otherCP == null) {
								otherCP = new ClassPerformance(ii.getClassLabel());
								cpMap.put(otherCP.label, otherCP);
							}
							otherCP.incrCorrect();
						}
					} else {
						if (ii.getClassLabel().equals(fe)) {
							cp.incrCorrect();
						} else {
							cp.addIncorrect(ii.getInstanceIdx(), ii.getClassLabel());
						}
					}
				}
			} // for instances
		} // for

		prepPerfReport(reportFile, cpMap, null);
	}

	protected void prepPerfReport(String reportFile, Map<String, ClassPerformance> cpMap, ClassPerformance overallCP)
			throws Exception {
		// Sorting makes report rows come out in alphabetical order of label, whatever the HashMap
		// order is.
		List<String> classLabels = new ArrayList<String>(cpMap.keySet());
		Collections.sort(classLabels);
		List<ClassPerformance> cpList = new ArrayList<ClassPerformance>(classLabels.size());
		for (Iterator<String> it = classLabels.iterator(); it.hasNext();) {
			String classLabel = it.next();
			ClassPerformance cp = cpMap.get(classLabel);
			cpList.add(cp);

		}

		String templateDir = "${home}/dev/java/qametasearch/runs/common";
		templateDir = FileUtils.adjustPath(templateDir);
		Properties p = new Properties();
		p.setProperty("file.resource.loader.path", templateDir);

		// Velocity is initialised on each call with the template directory as its file loader
		// path, which is where svm_report.vm is resolved.
		Velocity.init(p);
		VelocityContext ctx = new VelocityContext();
		ctx.put("cpList", cpList);
		ctx.put("overallCP", overallCP);
		Template template = null;
		try {
			StringWriter sw = new StringWriter();
			// Template errors are printed and rethrown to the caller.
			template = Velocity.getTemplate("/svm_report.vm");
			template.merge(ctx, sw);
			System.out.println(sw.toString());
			// The merged report is printed and also saved in Latin-1.
			FileUtils.saveText(sw.toString(), reportFile, CharSetEncoding.LATIN1);
		} catch (Exception x) {
			x.printStackTrace();
			throw x;
		}
	}

	@Override
	public void execute(String processName) throws ProcessException {
		// Names with no configuration are rejected, and a configured name that matches neither
		// branch does nothing. Any failure from the builders is wrapped in ProcessException.
		ProcessConfigurator pc = findProcConfig(processName);
		if (pc == null) {
			throw new ProcessException("Not a supported process:" + processName);
		}
		try {
			if (processName.equals("arg-ident-perf-report")) {
				prepArgIdentPerformanceReport(pc);

			} else if (processName.equals("arg-class-per-report")) {
				prepArgClassPerformanceReport(pc);
			}
		} catch (Exception x) {
			throw new ProcessException(x);
		}

	}

	@Override
	public String[] getSupportedProcessNames() {

		return new String[] { "arg-ident-perf-report", "arg-class-per-report" };
	}

}
