package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import javax.swing.JLabel;

/**
 * A label that paints its text wrapped across several lines to fit its width.
 */
public class WrappedLabel extends JLabel {
	private static final long serialVersionUID = 6945340268282195951L;
	private LinkedList<JLabel> labelList;

	private TextChangeListener changeListener;

	private int alignment;

	/**
	 * Draws the contents of the line aligned using its alignment instance
	 * value (0 left, 1 centered, 2 right).
	 * 
	 * @param g2
	 *            the Graphics to draw the content
	 * @param fm
	 *            the FontMetrics to compute the layout
	 * @param ascent
	 *            the ascent, i.e. delta to the upper rim of the font box
	 * @param line
	 *            the string to draw
	 * @param leftX
	 *            the left rim of where the result will be drawn
	 * @param topY
	 *            the upper rim of where the result will be
	 * @param maxWidth
	 *            the maximum width of a line for alignment purposes
	 */
	private final void drawAligned(Graphics g2, FontMetrics fm, int ascent,
			String line, int leftX, int topY, int maxWidth) {
		int x = leftX;
		int y = topY + ascent;
		// Alignment 1 centers and 2 right-aligns within maxWidth; 0 and other values leave the
		// line at leftX.
		if (alignment != 0) {
			int width = fm.stringWidth(line);
			if (alignment == 1) {
				x += (maxWidth - width) / 2;
			} else if (alignment == 2) {
				x = x + maxWidth - width;
			}

		}
		if (g2 instanceof Graphics2D) {
			Graphics2D g = (Graphics2D) g2;
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
		}
		g2.setColor(getForeground());
		g2.drawString(line, x, y);
	}

	public void setAlignment(int alignment) {
		if (this.alignment != alignment) {
			this.alignment = alignment;
			repaint();
		}
	}

	@Override
	public void setText(String value) {
		super.setText(value);
		repaint();
		updateAccessibleName();
	}

	/**
	 * Establishes a change listener for the specified label.
	 * 
	 * @param label
	 *            the label to listen to
	 */
	public void watchLabel(JLabel label) {
		// The listener and list are created lazily; a label already watched is not registered
		// twice.
		if (null == changeListener) {
			changeListener = new TextChangeListener();
		}
		if (null == labelList) {
			labelList = new LinkedList<JLabel>();
		}
		if (!labelList.contains(label)) {
			labelList.add(label);
			label.addPropertyChangeListener(changeListener);
		}
	}

	/**
	 * Rebuilds the accessible name to take all its visible linked labels into
	 * account.
	 */
	private final void updateAccessibleName() {
		// The accessible name joins this label's text with the text of each visible watched label,
		// one per line.
		StringBuilder sb = new StringBuilder(getText() + "\n");
		if (null != labelList) {
			for (JLabel label : labelList) {
				if (label.isVisible()) {
					sb.append(label.getText());
					sb.append("\n");
				}
			}
		}
		getAccessibleContext().setAccessibleName(sb.toString());
	}

	@Override
	public void paintComponent(Graphics g) {
		Dimension size = getSize();
		int width = size.width;
		int height = size.height;
		if (isOpaque()) { // fill background if opaque to repaint
			g.setColor(getBackground());
			g.fillRect(0, 0, width, height);
		}
		String s = getText();
		if (s != null) {
			// break s at whitespace into strings
			// that will fit in the specified width
			// and display them.
			int startChar = 0;
			FontMetrics fm = getToolkit().getFontMetrics(getFont());
			int ascent = fm.getMaxAscent();
			int x = 0;
			// Lines stop once the next one would not fully fit the height, so text beyond that is
			// silently cut.
			for (int y = 0; y + fm.getHeight() <= height && startChar != -1; y += fm
					.getHeight()) {
				// retrieve the next line to print
				String line = null;
				int nextChar = -1;
				// skip whitespace
				while ((startChar < s.length()) && (s.charAt(startChar) == ' ')) {
					startChar++;
					if (startChar >= s.length())
						break;
				}
				boolean found = false;
				{ // check the next line break
					int cr = s.indexOf('\n', startChar);
					// A newline is used only if it ends a non-empty line narrower than the label;
					// otherwise the text is broken at spaces.
					if (cr > startChar) {
						String crLine = s.substring(startChar, cr);
						int lineWidth = fm.stringWidth(crLine);
						if (lineWidth < width) {
							found = true;
							line = crLine;
							nextChar = cr;
						}
					}
					if (!found)
						// no fitting line break, break at spaces
						for (int cindex = startChar; cindex >= startChar; cindex++) {
							cindex = s.indexOf(' ', cindex);
							String nextLine;
							if (cindex == -1) {
								nextLine = s.substring(startChar);
							} else {
								nextLine = s.substring(startChar, cindex);
							}
							int nextWidth = fm.stringWidth(nextLine);
							if (nextWidth >= width)
								break; // nextLine not found
							line = nextLine;
							nextChar = cindex;
							if (cindex == -1)
								break; // last string
						}
					// A first word wider than the label is cut at the last character that fits and
					// continued on the next line.
					if (line == null) {
						// line empty, the first word is too long:
						// display the part of the word that fits and
						// continue on the next line.
						int sum = 0;
						for (nextChar = startChar; nextChar < s.length(); nextChar++) {
							char c = s.charAt(nextChar);
							int charWidth = fm.charWidth(c);
							if (sum + charWidth >= width)
								break; // this char is too long.
							sum += charWidth;
						}
						line = s.substring(startChar, nextChar);
					}
				}
				drawAligned(g, fm, ascent, line, x, y, width);
				// After a newline break the newline itself is skipped; after a space break the
				// leading-space loop skips the space.
				startChar = nextChar + (found ? 1 : 0);
			}
		}
	}

	class TextChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateAccessibleName();
		}
	}
}
