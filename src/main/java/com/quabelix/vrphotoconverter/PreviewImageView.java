/*
 * A JXImageView subclass that paints a checkerboard background, draws the image scaled and centred
 * on its image location, zooms with the mouse wheel around the cursor, and lets a drag start only
 * while shift is held. mouseWheelMoved sets wheelPoint, calls setScale and then clears it, and
 * setScale uses that point to move the image location so the pixel under the cursor stays put. The
 * zooming flag is set from outside through setZooming, and any wheel zoom clears it.
 */
package com.quabelix.vrphotoconverter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.JTextArea;

import org.jdesktop.swingx.JXImageView;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * Use this version of JXImageView to enable zooming and drag and drop
 */
@SuppressWarnings("serial")
public final class PreviewImageView extends JXImageView implements MouseListener, MouseWheelListener {

	/**
	 * Checkerboard of the text area background colour and light grey, size 50, shown behind
	 * transparent or smaller images.
	 */
	private Paint checkerPaint = ColorUtil.getCheckerPaint(new JTextArea().getBackground(), new Color(215, 215, 215), 50);
	/**
	 * Shift state from the last press, release, enter or exit event; isDragEnabled reads it.
	 */
	private boolean shiftDown;
	
	// used to track the location of the mouse, if zooming occurs through wheel
    private Point wheelPoint = null;
    
    /**
     * True while a "Fit" zoom is active; a wheel zoom resets it to false.
     */
    private boolean zooming;
	
	/**
	 * Create the Image Viewer and add the different listeners
	 */
	public PreviewImageView() {
		addMouseListener(this);
		addMouseWheelListener(this);
	}
	
	protected void paintComponent(Graphics g) {
        ((Graphics2D) g).setPaint(checkerPaint);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (getImage() != null) {
        	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        	// With no image location set, the image is centred on the panel.
        	Point2D center = new Point2D.Double(getWidth() / 2.0, getHeight() / 2.0);
        	if (getImageLocation() != null) {
        		center = getImageLocation();
        	}
        	Point2D upperLeft = new Point2D.Double();
            double scaledWidth = getImage().getWidth(null) * getScale();
            double scaledHeight = getImage().getHeight(null) * getScale();
            // The location is the image centre, so half the scaled size is subtracted; e.g. a
            // 400x200 image at scale 0.5 centred at (300,150) is drawn 200x100 at (200,100).
            upperLeft.setLocation(center.getX() - scaledWidth / 2, center.getY() - scaledHeight / 2);
            g.drawImage(getImage(), (int)upperLeft.getX(), (int)upperLeft.getY(), (int) scaledWidth, (int) scaledHeight, null);
        }
    }
	
	/**
	 * This is where the real zooming happens, combining the zoom on the wheel
	 */
	@Override
	public void setScale(double s) {
    	// wheelPoint is non-null only during mouseWheelMoved, so other setScale calls leave the
    	// location unchanged.
    	if (wheelPoint != null) {
	        double scaleChange = s / getScale();
	        Point2D oldImageLoc = new Point(getWidth() / 2, getHeight() / 2);
	        if (getImageLocation() != null) {
	        	oldImageLoc = getImageLocation();
	        }
	        double deltaX = (oldImageLoc.getX() - wheelPoint.getX());
	        double deltaY = (oldImageLoc.getY() - wheelPoint.getY());
	        // Scales the offset from cursor to image centre; e.g. centre (200,200), cursor
	        // (100,100), scale doubled: offset 100 becomes 200, so the centre moves to (300,300).
	        double changeX = (deltaX * scaleChange) - deltaX;
	        double changeY = (deltaY * scaleChange) - deltaY;
	        double newX = oldImageLoc.getX() + changeX;
	        double newY = oldImageLoc.getY() + changeY;
	        Point2D newImageLoc = new Point2D.Double(newX, newY);
	        setImageLocation(newImageLoc);
    	}
        super.setScale(s);
    }
	
	@Override
	public boolean isDragEnabled() {
		// Dragging needs both the inherited setting and shift held at the last mouse event.
		return super.isDragEnabled() && shiftDown;
	}

	@Override
	public void mouseClicked(MouseEvent me) {
	}

	@Override
	public void mousePressed(MouseEvent me) {
		shiftDown = me.isShiftDown();
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		shiftDown = me.isShiftDown();
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		shiftDown = me.isShiftDown();
	}

	@Override
	public void mouseExited(MouseEvent me) {
		shiftDown = me.isShiftDown();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		double s = getScale();
		wheelPoint = mwe.getPoint();
		// A positive rotation enlarges by 1.2, a negative one shrinks by 1.2, and zero leaves the
		// scale as it is.
		if (mwe.getWheelRotation() > 0) {
			setScale(s * 1.2);
		} else if (mwe.getWheelRotation() < 0) {
			setScale(s / 1.2);
		}
		// Cleared so later programmatic setScale calls do not shift the image.
		wheelPoint = null;
		zooming = false;
	}

	@SuppressWarnings("javadoc")
	public boolean isZooming() {
		return zooming;
	}

	@SuppressWarnings("javadoc")
	public void setZooming(boolean zooming) {
		this.zooming = zooming;
	}

}
