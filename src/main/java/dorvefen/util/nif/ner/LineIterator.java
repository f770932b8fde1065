/*
 * Reads every line of the reader up front, trims it, and wraps each non-blank line as a MALLET
 * Instance named "linegroup" plus a running count of kept lines, so blank lines take no number.
 * Iteration then walks that list; calling next past the end throws from ArrayList.get.
 */
package dorvefen.util.nif.ner;

import cc.mallet.types.Instance;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LineIterator implements Iterator<Instance>{
  
  List<Instance> instanceList = new ArrayList<Instance>(300);
  boolean skipBoundary;
  int curIdx = 0;
  public LineIterator(BufferedReader in, boolean skipBoundary) throws IOException{
    this.skipBoundary = skipBoundary;
    String line;
    int lineIdx=0;
    while((line =in.readLine()) != null){
      line = line.trim();
      if(line.length()>0){
        Instance carrier = new Instance(line,null,"linegroup"+(lineIdx++),null);
        instanceList.add(carrier);
      }
    }
  }

  @Override
  public boolean hasNext() {
    return curIdx < instanceList.size();
  }

  @Override
  public Instance next() {
    return instanceList.get(curIdx++);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("");
  }
}
