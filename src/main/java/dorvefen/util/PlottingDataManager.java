/*
 * Collects y values for each named series plus one shared x column kept under the key "x", then
 * writes them as a whitespace-separated column file with x first. A caller passes first=true with
 * exactly one series per x point so the x column grows once. The LinkedHashMap keeps the y columns
 * in the order their series were first added.
 */
package dorvefen.util;

import gnu.trove.TDoubleArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlottingDataManager {

    Map<String, TDoubleArrayList> dataMap = new LinkedHashMap<String, TDoubleArrayList>(11);
    
    public void addSeriesData(double x, double y, String seriesName, boolean first) {
        TDoubleArrayList series = dataMap.get(seriesName);
        if (series == null) {
            series = new TDoubleArrayList();
            dataMap.put(seriesName, series);
        }
        series.add(y);
        if (first) {
            TDoubleArrayList xSeries = dataMap.get("x");
            if (xSeries == null) {
                xSeries = new TDoubleArrayList();
                dataMap.put("x", xSeries);
            }
            xSeries.add(x);
        }
    }
    
    public TDoubleArrayList getSeriesData(String seriesName) {
        return dataMap.get(seriesName);
    }
    
    public void prepGnuplotDataFile(String filename) throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(filename));
            TDoubleArrayList xSeries = dataMap.get("x");
            // One row per map entry and one column per x value; a series shorter than x leaves
            // zeros in the remaining cells.
            double [][] mat = new double[dataMap.size()][xSeries.size()];
            int i=0, idx=0;
            for (Map.Entry<String, TDoubleArrayList> entry : dataMap.entrySet()) {
                String seriesName = entry.getKey();
                TDoubleArrayList series = entry.getValue();
                // x always takes row 0 and the other series take rows 1, 2 and so on in map order;
                // if series "a" was added first, the map order is a, x, but a still lands in row
                // 1.
                if (seriesName.equals("x")) {
                    idx = 0;
                } else {
                    i++;
                    idx = i;
                }
                double [] values = series.toNativeArray();
                for (int j=0; j<values.length; j++) {
                    mat[idx][j] = values[j];
                }
            }
            // Transposes the matrix so each line is one x index; x=[1,2] and a=[5,6] give the
            // lines "1.0 5.0" and "2.0 6.0", with the trailing space trimmed.
            for (i=0; i<xSeries.size(); i++) {
                StringBuffer buf = new StringBuffer(200);
                for (int j=0; j<mat.length; j++) {
                    buf.append(mat[j][i]).append(' ');
                }
                
                out.write(buf.toString().trim());
                out.newLine();
            }
        } finally {
            FileUtils.close(out);
        }
    }
    
}
