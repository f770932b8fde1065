/*
 * Opens an 800 by 600 AppFrame titled Semantic Role Labeling Tool, passing it a plain 11-point
 * Tahoma font resource; main builds it and calls startup.
 */
package dorvefen.nlp.sp.srl;

import guilib.AppFrame;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

public class SRLTool extends AppFrame {

	private static final long serialVersionUID = 1798384198626107942L;

	public SRLTool(int width, int height) {
		super(width, height, new FontUIResource("Tahoma", Font.PLAIN, 11));
    setTitle("Semantic Role Labeling Tool");
	}

	public static void main(String[] args) {
		new SRLTool(800, 600).startup();
	}
	
}
