/*
 * Turns SVM training data files into human-readable listings by mapping the instance ids recorded
 * in each .dat file back to instance descriptions from an XML instance map. Paths come from a
 * properties file. init loads the predicate feature info map and then the instance-index map
 * siiMap, which prepareHumanReadableSVMTrainingFiles reads, so init must run first.
 */
package dorvefen.nlp.util;

import dorvefen.nlp.common.classification.InstanceInfo;
import dorvefen.nlp.common.classification.SentenceInstancesInfo;
import dorvefen.nlp.sp.InstanceInfoWrapper;
import dorvefen.nlp.types.PredicateFEInfo;
import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Element;

public class SVMDebugUtils {
	protected Properties props;
	protected String svmSRLInfoFile;
	protected String svmModelDir;
	protected String di2XMLMapFile;
	/**
	 * Maps each instance index to an InstanceInfoWrapper pairing the instance with its sentence; a
	 * repeated index keeps the last one put.
	 */
	protected TIntObjectHashMap siiMap = new TIntObjectHashMap();
	protected Map<String, PredicateFEInfo> pfeiMap = new HashMap<String, PredicateFEInfo>();

	/**
	 * Reads the three paths from the srl.* properties and resolves each through
	 * FileUtils.adjustPath before any loading.
	 */
	public SVMDebugUtils(String propsFile) throws Exception {
		props = FileUtils.loadProperties(propsFile);
		svmSRLInfoFile = props.getProperty("srl.svmSRLInfoFile");
		svmModelDir = props.getProperty("srl.svmModelDir");
		di2XMLMapFile = props.getProperty("srl.di2XMLMapFile");

		svmSRLInfoFile = FileUtils.adjustPath(svmSRLInfoFile);
		svmModelDir = FileUtils.adjustPath(svmModelDir);
		di2XMLMapFile = FileUtils.adjustPath(di2XMLMapFile);
	}

	public void init() throws Exception {
		prepPredicateFEInfoMap();
		prepSentenceInstancesInfoMap();
	}

	public void prepPredicateFEInfoMap() throws Exception {
		Element rootElem = GenUtils.loadXML(svmSRLInfoFile);
		List<?> predicateElems = rootElem.getChildren("predicate");
		Iterator<?> iter = predicateElems.iterator();
		while (iter.hasNext()) {
			Element predicateElem = (Element) iter.next();
			PredicateFEInfo pfei = PredicateFEInfo.fromXML(predicateElem);
			// Keyed by predicate, so a predicate appearing twice keeps the later element's info.
			pfeiMap.put(pfei.getPredicate(), pfei);
		}
	}

	public List<SentenceInstancesInfo> prepSentenceInstancesInfoList() throws Exception {
		List<SentenceInstancesInfo> list = new LinkedList<SentenceInstancesInfo>();
		Element rootElem = GenUtils.loadXML(di2XMLMapFile);
		List<?> stElems = rootElem.getChildren("sentence");
		Iterator<?> iter = stElems.iterator();
		while (iter.hasNext()) {
			Element stElem = (Element) iter.next();
			SentenceInstancesInfo sii = SentenceInstancesInfo.fromXML(stElem);
			list.add(sii);
		}
		return list;
	}

	public void prepSentenceInstancesInfoMap() throws Exception {
		List<SentenceInstancesInfo> list = prepSentenceInstancesInfoList();
		Iterator<SentenceInstancesInfo> iter = list.iterator();
		while (iter.hasNext()) {
			SentenceInstancesInfo sii = iter.next();
			for (InstanceInfo ii : sii.getInstList()) {
				siiMap.put(ii.getInstanceIdx(), new InstanceInfoWrapper(ii, sii));
			}
		}
	}

	/**
	 * Pairs the i-th .mdl file with the i-th .dat file, so the two listings must match one to one
	 * in count and order. Each .dat file gets a sibling .hr file, e.g. train_A0.dat gives
	 * train_A0.hr, with one line per listed id found in siiMap; ids with no entry are skipped.
	 */
	public void prepareHumanReadableSVMTrainingFiles() throws Exception {
		File[] mdlFiles = GenUtils.getFilesMatching(svmModelDir, ".+\\.mdl$");
		File[] datFiles = GenUtils.getFilesMatching(svmModelDir, ".+\\.dat$");

		for (int i = 0; i < mdlFiles.length; i++) {
			File mdlFile = mdlFiles[i];
			File datFile = datFiles[i];
			String fe = mdlFile.getName();
			fe = fe.replaceFirst("\\.mdl", "");
			fe = fe.replaceFirst("train_", "");
			String hrFile = datFile.getAbsolutePath().replaceFirst("\\.dat$", ".hr");

			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new FileWriter(hrFile));
				TIntArrayList idList = FileUtils.loadDocIdsFromComments(datFile.getAbsolutePath());
				for (int j = 0; j < idList.size(); j++) {
					int instanceIdx = idList.get(j);
					InstanceInfoWrapper iw = (InstanceInfoWrapper) siiMap.get(instanceIdx);
					if (iw != null) {
						InstanceInfo ii = iw.getIi();
						out.write(ii.toString());
						out.write("\n");
					}
				}

			} finally {
				// The writer is closed even when loading ids or writing fails.
				FileUtils.close(out);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		SVMDebugUtils sdu = new SVMDebugUtils("debug.properties");
		sdu.init();
		sdu.prepareHumanReadableSVMTrainingFiles();
	}

}
