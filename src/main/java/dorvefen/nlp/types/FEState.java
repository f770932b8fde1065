/*
 * Holds one fixed record of an id, a run id, a last-update time, a frame, a frame element and a
 * model file name; the constructor sets every field and only getters follow, so nothing changes
 * after creation.
 */
package dorvefen.nlp.types;

import java.util.Date;

public class FEState {

	private int id;
	private int runId;
	private Date lastUpdate;
	private String frame;
	private String frameElem;
	private String modelFile;
	
	public FEState(int id, int runId, Date lastUpdate, String frame, 
			String frameElem, String modelFile){
		this.id = id;
		this.runId = runId;
		this.lastUpdate = lastUpdate;
		this.frame = frame;
		this.frameElem = frameElem;
		this.modelFile = modelFile;
	}
	
	public int getId() { return id; }
	public int getRunId() { return runId; }
	public Date getLastUpdate() { return lastUpdate; }
	public String getFrame() { return frame; }
	public String getFrameElem() { return frameElem; }
	public String getModelFile() { return modelFile; }
	
}
