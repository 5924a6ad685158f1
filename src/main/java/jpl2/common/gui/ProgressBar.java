/*
 * Draws a bordered bar whose filled width and centred percentage label follow currentValue as a
 * share of maxValue; setMaxValue resets progress to zero and repaints.
 */
package jpl2.common.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A simple progress bar.
 *
 */
public class ProgressBar extends Component {

	private int maxValue=0;
	private int currentValue=0;

	public Dimension getPreferredSize() { return new Dimension(100,20); }

	public void setMaxValue(int maxValue) { this.maxValue=maxValue; currentValue=0; repaint(); }

	public void setValue(int value) { currentValue=value; repaint(); }

	public void paint(Graphics g) {
		g.setColor(getForeground());
		Dimension size=getSize();
		g.drawRect(0,0,size.width-1,size.height-1);
		// Multiplies before dividing so integer maths keeps precision, e.g. width 100, value 3,
		// max 12 gives 25 pixels and 25%; a zero value skips the division.
		int x=currentValue==0 ? 0 : size.width*currentValue/maxValue;
		int percentage=currentValue==0 ? 0 : 100*currentValue/maxValue;
		String str=percentage+"%";
		FontMetrics metrics=g.getFontMetrics();
		int y=metrics.getAscent();
		int w=metrics.stringWidth(str);
		int h=metrics.getHeight();
		int sx=(size.width-w)>>1;
		// Centres the text box vertically, then adds the ascent to turn its top into a baseline.
		int sy=((size.height-h)>>1)+y;
		g.drawString(str,sx,sy);
		// redraw the filled part with the text in the background colour
		g.setClip(0,0,x,size.height);
		// The clip keeps both the fill and the second label draw inside the first x pixels.
		g.fillRect(0,0,x,size.height);
		g.setColor(getBackground());
		g.drawString(str,sx,sy);
	}
}
