/*
 * Pairs the title from a baseline ranking with the title a reranked list holds at the same rank
 * number, and writes them as CSV rows with the reranked distance. Base entries are stored with
 * distance 0.
 */
package dorvefen.util;

import gnu.trove.TIntObjectHashMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class RankOrderComparison {
	
	TIntObjectHashMap baseRIMap = new TIntObjectHashMap();
	TIntObjectHashMap testRIMap = new TIntObjectHashMap();
	
	public static class ResultRankInfo {
		
		String title;
		float distance;
		
		public ResultRankInfo(float distance, String title) {
			this.distance = distance;
			this.title = title;
		}
	}

	public void addBaseRankInfo(int rank, String title) {
		baseRIMap.put(rank, new ResultRankInfo(0, title));
	}
	
	public void addRerankedRankInfo(int rank, String title, float distance) {
		testRIMap.put(rank, new ResultRankInfo(distance, title));
	}
	
	public void writeCSVFile(String filename) 
		throws IOException 
	{
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(filename));
			
			// Rows come only from ranks present in the base map, and they are sorted because hash
			// map keys come back in no fixed order.
			int[] rankIDs = baseRIMap.keys();
			Arrays.sort(rankIDs);
			for (int i=0; i<rankIDs.length; i++) {

				ResultRankInfo bri = (ResultRankInfo) baseRIMap.get(rankIDs[i]);
				ResultRankInfo tri = (ResultRankInfo) testRIMap.get(rankIDs[i]);
				StringBuffer buf = new StringBuffer(80);
				// A row looks like 1,"A",vs.,"B",0.5 for base title A and reranked title B at
				// distance 0.5.
				buf.append(rankIDs[i]).append(',');
				buf.append('"').append(bri.title).append("\",");
				buf.append("vs.,\"").append(tri.title).append("\",");
				buf.append(tri.distance);
				out.write(buf.toString());
				out.newLine();
			}
			
		} finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception x) {
					
				}
			}
		}
	}
	
	
}
