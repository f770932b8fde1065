/*
 * Shows an image in a Swing label meant for a scroll pane, where unit scrolling snaps the view to
 * multiples of maxUnitIncr and dragging over the image scrolls it. A null icon gives a grey "No
 * Image" label with a fixed 500 by 400 preferred size.
 */
package dorvefen.nlp.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A Scrollable label for showing images.
 */
public class ScrollableImage	extends JLabel
                                implements Scrollable, MouseMotionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Snap step for unit scrolling and overlap kept by block scrolling; it is a divisor below, so
	 * it must not be zero.
	 */
	private int maxUnitIncr = 1;
	private boolean noPicture;
	
	/**
	 * Constructor
	 * @param icon 	the icon to use
	 * @param maxUnitIncr maximum scroll distance before it snaps to standard increments
	 */
	public ScrollableImage(ImageIcon icon, int maxUnitIncr) {
		super(icon);
		this.maxUnitIncr = maxUnitIncr;
		if (icon == null) {
			setText("No Image");
			setOpaque(true);
			setBackground(Color.lightGray);
			setHorizontalAlignment(SwingConstants.CENTER);
			noPicture = true;
		}
		// Autoscroll keeps drag events coming while the pointer is held outside the visible area,
		// so mouseDragged keeps scrolling.
		setAutoscrolls(true); //enable synthetic drag events
		addMouseMotionListener(this); //handle mouse drags
	}
	public int getMaxUnitIncr() {
		return maxUnitIncr;
	}
	public void setMaxUnitIncr(int maxUnitIncr) {
		this.maxUnitIncr = maxUnitIncr;
	}
	@Override
	public Dimension getPreferredSize() {
		if (noPicture) {
			return new Dimension(500,400);
		} else {
			return super.getPreferredSize();
		}
	}
    @Override
	public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }
    @Override
	public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orient,
                                           int direction) {
    	if (orient == SwingConstants.HORIZONTAL) {
    		// A page move keeps maxUnitIncr pixels of the old view in sight; e.g. width 300 and
    		// step 10 give 290.
    		return visibleRect.width - maxUnitIncr;
    	} else {
    		return visibleRect.height - maxUnitIncr;
    	}
    }

    @Override
	public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    @Override
	public boolean getScrollableTracksViewportWidth() {
        return false;
    }

    @Override
	public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orient,
                                          int direction) {
    	//Get the current position.
    	int curPos = 0;
    	if (orient == SwingConstants.HORIZONTAL) {
    		curPos = visibleRect.x;
    	} else {
    		curPos = visibleRect.y;
    	}
        
        // Steps to the previous or next multiple of maxUnitIncr. With step 10 at position 23, up
        // returns 3 (to 20) and down returns 7 (to 30); at 20, up returns a full 10.
        if (direction < 0) {
            //Scroll up.
        	int newPos = curPos - (curPos / maxUnitIncr) * maxUnitIncr;
        	return (newPos == 0) ? maxUnitIncr : newPos;
        } else {
            //Scroll down.
            return ((curPos / maxUnitIncr) + 1) * maxUnitIncr - curPos;
        }
    }

    @Override
	public void mouseDragged(MouseEvent ev) {
        //The user is dragging us, so scroll!
        Rectangle r = new Rectangle(ev.getX(), ev.getY(), 1, 1);
        // A one-pixel rectangle at the pointer makes the enclosing viewport scroll just enough to
        // bring that point into view.
        scrollRectToVisible(r);
    }
    @Override
	public void mouseMoved(MouseEvent ev) {}

}
