/*
 * Counter issuing ids 1, 2, 3 in turn; getCurrentUID returns the last one issued, or 0 before any.
 */
package dorvefen.util;

public class UIDManager {
	
	protected int uid = 0;
	
	public int getNextUID() {
		return ++uid;
	}
	
	public int getCurrentUID() {
		return uid;
	}
	
}
