/*
 * Splits a string into lines that fit a pixel width and draws a vertically scrollable window of
 * them. layout must run before paint or scrolling: it stores the box, font and spacing, builds the
 * line list and sets the scroll bounds. scrollUp and scrollDown move topLine within those bounds,
 * and paint draws from topLine downward inside the box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

	private int x;
	private int y;
	private int width;
	private int height;
	private String text;
	private int topLine;
	private int lineCount;
	private int lineSpacing;
	private Vector lines;
	private int lineHeight;
	private int maxTopLine;
	private boolean layoutState;
	private Font font;
	private int color;
	private int alignIndex;
	private byte pageState;
	private boolean autoScrollFlag;
	private int leadIndex;
	private int trailIndex;

	public TextPager() {
		text = null;
		topLine = 0;
		maxTopLine = 0;
		layoutState = false;
		alignIndex = 0;
		pageState = 0;
		autoScrollFlag = false;
		leadIndex = 0;
		trailIndex = 0;
	}

	public final void scrollDown() {
		if (!isAtBottom()) {
			topLine++;
			layoutState = true;
		}
	}

	public final void scrollUp() {
		if (canScrollUp()) {
			topLine--;
			layoutState = true;
		}
	}

	public final boolean canScrollUp() {
		return topLine > 0;
	}

	public final boolean canScrollDown() {
		return !isAtBottom();
	}

	public final void setColor(int c) {
		color = c;
	}

	public final Vector layout(String str, Font fnt, int x, int y, int w, int h, int spacing) {
		text = null;
		lines = null;
		pageState = 0;
		leadIndex = 0;
		trailIndex = 0;

		text = str;
		topLine = 0;
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		lineSpacing = spacing;
		font = fnt;
		lineHeight = fnt.getHeight();
		lineCount = 0;

		lines = new Vector(5, 2);
		char c;
		int startIdx = 0;

		// A line ends at a newline, which is dropped, or just before the character that would make
		// the run reach the width; that character then starts the next line.
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (c == '\n' || fnt.stringWidth(text.substring(startIdx, i + 1)) >= width) {
				lines.addElement(text.substring(startIdx, i));
				if (c == '\n') {
					startIdx = i + 1;
				} else {
					startIdx = i;
				}
				lineCount++;
			}

			// Flushes the remainder at the last character, so a trailing newline yields a final
			// empty line.
			if (i == text.length() - 1) {
				lines.addElement(text.substring(startIdx, i + 1));
				lineCount++;
			}
		}

		// lineCount becomes the index of the last line.
		lineCount--;
		// With 10 lines (index 9), height 60, font height 12 and spacing 3, four rows fit, so
		// maxTopLine is 9 - 4 + 1 = 6; empty text leaves lineCount at -1, and the clamp gives 0.
		maxTopLine = lineCount - height / (lineHeight + lineSpacing) + 1;
		if (maxTopLine < 0) {
			maxTopLine = 0;
		}

		return lines;
	}

	public final void paint(Graphics g) {
		if (text == null) {
			return;
		}

		// Saves the caller's clip, because paintLines narrows it to the box.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		paintLines(g);

		g.setClip(clipX, clipY, clipW, clipH);
		layoutState = false;
	}

	private void paintLines(Graphics g) {
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.setFont(font);

		// Lines below the box are still drawn, but the clip cuts them off.
		for (int i = topLine; i < lines.size(); i++) {
			paintLine(g, (String) lines.elementAt(i), i);
		}
	}

	private void paintLine(Graphics g, String lineText, int lineIndex) {
		// Rows are counted from topLine and spaced by font height plus spacing; alignIndex 1
		// anchors the right edge and 2 the centre.
		switch (alignIndex) {
		case 1:
			g.drawString(lineText, x + width, y + (lineIndex - topLine) * (lineHeight + lineSpacing), Graphics.RIGHT | Graphics.TOP);
			break;
		case 2:
			g.drawString(lineText, x + (width >> 1), y + (lineIndex - topLine) * (lineHeight + lineSpacing), Graphics.HCENTER | Graphics.TOP);
			break;
		default:
			g.drawString(lineText, x, y + (lineIndex - topLine) * (lineHeight + lineSpacing), 0);
			break;
		}
	}

	private boolean isAtBottom() {
		// Bottom is reached once topLine hits either the last line index or maxTopLine.
		return !(topLine < lineCount && topLine < maxTopLine);
	}

	public final void setCentered(int center) {
		alignIndex = 2;
	}
}
