/*
 * Shows a full-screen menu or text page and moves a cursor through it with the keys. There are two
 * ways to fill it. setLines followed by setLayoutMode splits any entry that contains "\n" into two
 * display rows. setWrappedText word-wraps one string into rows. paint draws the optional title
 * bar, highlights the selected entry, draws each row with a dark outline, draws a scrollbar when
 * rows overflow, and then draws the soft keys through sceneRenderer. keyPressed first offers each
 * key to midlet.view; otherwise it moves cursor and scrollTop or forwards a command to the midlet.
 */
package com.ixvovio.game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GameCanvas2 extends Canvas {

	private int panelHeight;
	private int panelWidth;
	public int canvasWidth;
	public int canvasHeight;
	/**
	 * Rows that fit in the panel, title row included, derived in setLayoutMode.
	 */
	private int visibleRows;
	private int lineHeight;
	private String[] lines;
	public boolean compactLayout = true;
	private boolean running = true;
	private boolean hasContent;
	/**
	 * True after setWrappedText. Wrapped text has no highlight, and cursor then marks the first
	 * visible row.
	 */
	private boolean wrapped;
	/**
	 * In list mode, how far the highlight sits below the first visible row; paint shows rows from
	 * cursor - scrollTop.
	 */
	private int scrollTop;
	private String title;
	private GameMIDletZUMA midlet;
	/**
	 * In list mode an entry index, not a display row; in wrapped mode the first visible row.
	 */
	private int cursor;
	private int margin;
	public GameCanvas sceneRenderer;
	/**
	 * For each display row, the count of split entries whose second half lies at or before it.
	 * Entries A, "B\nC", D give rows A, B, C, D and map 0, 0, 1, 1, so row minus map gives the
	 * entry index.
	 */
	private int lineIndexMap[] = new int[15];
	/**
	 * Number of entries split in two, so display rows minus breakCount equals the entry count.
	 */
	private int breakCount;
	public static final Font menuFont;

	static {
		menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	public GameCanvas2(GameMIDletZUMA midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		cursor = 0;
		lineHeight = menuFont.getHeight();
		
		// getHeight is overridden below, so this is always 320 whatever the screen reports.
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		margin = 8;
		// Compact mode sets margin back to 0 and derives the panel size and visibleRows.
		setLayoutMode(true);

		Image.createImage(canvasWidth, canvasHeight);
		int alpha = 0xC0000000;
		final int[] imgBuffer = new int[canvasWidth * canvasHeight];
		for(int i = imgBuffer.length - 1; i >= 0; i--) {
			imgBuffer[i] = alpha;
		}
		Image.createRGBImage(imgBuffer, canvasWidth, canvasHeight, true);
	}

	public final void addCommands(Command first, Command second) {
		if(first != null) {
			addCommand(first);
		}
		if(second != null) {
			addCommand(second);
		}
		repaint();
	}

	public final void clearCommands() {
		midlet.view.clearCommands();
	}

	public final void paint(Graphics g) {
		try {
			int firstRow = 0;
			int lastRow = 0;
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			if(hasContent) {
				g.setFont(menuFont);
				g.setClip(0, 0, canvasWidth,
						canvasHeight);
				if(!compactLayout) {
					g.setColor(0xe8e800);
					g.drawRect(margin - 1,
							margin - 1,
							panelWidth + 1,
							panelHeight + 1 + 22);
				}
				// With scrollTop 0 the window starts at the cursor; in list mode it starts
				// scrollTop rows above the highlighted entry.
				firstRow = cursor - scrollTop;
				// The title takes one of the visible rows.
				int rowCount = title != null ? visibleRows - 1
						: visibleRows;
				lastRow = Math.min(
						cursor - scrollTop + rowCount,
						lines.length);
				int x = margin;
				int y = margin;
				int titleAdvance = lineHeight - 1;
				if(title != null) {
					g.setColor(0x0050a0);
					g.fillRect(x, y, panelWidth,
							lineHeight);
					g.setColor(0xe8e800);
					g.drawString(title,
							canvasWidth >> 1, y, 17);
					y += titleAdvance;
				}
				y += 8;
				for(int row = firstRow; row < lastRow; row++) {
					// Both halves of a split entry map to the same entry index, so both are
					// highlighted.
					if((hasContent && !wrapped)
							&& (row - lineIndexMap[row]) == cursor) {
						g.setColor(0x3b6b00);
						g.fillRect(x, y, panelWidth,
								lineHeight);
					}
					int anchor;
					// Anchor 20 is LEFT|TOP for running wrapped text; 17 is HCENTER|TOP, centring
					// each row on the canvas.
					if(wrapped && running) {
						anchor = 20;
					} else {
						anchor = 17;
					}
					int textX = anchor == 20 ? x
							: canvasWidth >> 1;
					// dark outline drawn around the text, then the text itself
					g.setColor(0);
					g.drawString(lines[row], ++textX, y,
							anchor);
					g.drawString(lines[row], textX, ++y,
							anchor);
					g.drawString(lines[row], --textX, y,
							anchor);
					g.setColor(0xe8e800);
					g.drawString(lines[row], textX, --y,
							anchor);
					y += lineHeight;
				}

				if(lines.length > rowCount) {
					x = (margin + panelWidth) - 4;
					y = margin + lineHeight;
					int trackHeight = panelHeight
							- lineHeight;
					// The thumb is sized and placed in proportion to the rows: a 200 px track, 40
					// rows, 10 visible and firstRow 20 give an offset of 100 and a height of 50.
					int thumbOffset = trackHeight * firstRow / lines.length;
					int thumbHeight = (rowCount * trackHeight) / lines.length;
					g.setColor(0x0050a0);
					g.fillRect(x, y, 4, trackHeight);
					g.setColor(0xffffff);
					g.fillRect(x, y + thumbOffset, 4, thumbHeight + 1);
				}
			}
			g.setClip(0, 0, canvasWidth, canvasHeight);
			sceneRenderer.drawSoftKeys(g, compactLayout);
		} catch(Exception e) {
		}
		// Reset after every paint attempt, including one that threw.
		GameCanvas.commandUsed = false;
	}

	public final void hideNotify() {
		// Pauses the music when the canvas is hidden, but only if sound is enabled.
		if(GameMIDletZUMA.soundPlayer != null && GameMIDletZUMA.soundOn) {
			GameMIDletZUMA.soundPlayer.stop();
		}

	}

	public final void showNotify() {

	}

	public final void keyPressed(int keyCode) {
		try {
			boolean needsRepaint = false;
			// View-level soft-key handling wins; a handled key skips cursor movement entirely.
			if(midlet.view.dispatchCommand(keyCode, this)) {
				repaint();
				return;
			}
			int gameAction = getGameAction(keyCode);
			Command command = null;
			needsRepaint = true;
			command = null;
			int rows = visibleRows;
			if(title != null) {
				rows--;
			}
			switch(gameAction) {
			case FIRE:
				// On a selection list FIRE sends the list's select command and repaints; otherwise
				// it sends actionCommand without a repaint.
				if(title != null
						&& title.equals(Strings.selectTitle)) {
					command = List.SELECT_COMMAND;
					break;
				}
				command = midlet.actionCommand;
				needsRepaint = false;
				break;

			case RIGHT:
				command = midlet.rightCommand;
				break;

			case LEFT:
				command = midlet.leftCommand;
				break;

			case UP:
				if(cursor > 0) {
					cursor--;
					// The highlight climbs within the window until it reaches the top, after which
					// the window scrolls.
					if(!wrapped && scrollTop > 0) {
						scrollTop--;
					}
					break;
				}
				break;

			case DOWN:
				// The last entry index: 4 rows with 1 split give 2. For wrapped text, subtracting
				// rows - 1 stops scrolling once the last row is at the bottom, so 20 rows with 10
				// visible stop at 10.
				int lastCursor = (lines.length - 1) - breakCount;
				if(wrapped) {
					lastCursor -= rows - 1;
				}
				if(cursor < lastCursor) {
					cursor++;
					// The highlight moves down the window until rows - 1 - breakCount, after which
					// firstRow starts to advance.
					if(!wrapped
							&& scrollTop < rows - 1
									- breakCount) {
						scrollTop++;
					}
				}
				break;
			default:
				needsRepaint = false;
				break;
			}
			if(command != null) {
				midlet.commandAction(command, this);
			}
			if(needsRepaint) {
				repaint();
			}
			return;
		} catch(Exception exc) {
		}
	}

	public final int getHeight() {
		return 320;
	}

	public final void setRunning(boolean running) {
		this.running = running;
	}

	public final void setWrappedText(String title, String content) {
		this.title = title;
		// Keeps 8 px beyond the margin on each side plus 10 more: a 240 px canvas with margin 0
		// gives 214.
		int maxWidth = (canvasWidth - (2 * (margin + 8))) - 10;
		Font font = menuFont;
		int lineWidth = 0; // width of the current line
		int lineStart = 0; // line start
		int pos = 0; // index in content
		int length = content.length();
		boolean cutMidWord = false; // line was cut inside a word
		int lastSpace = 0;

		// The initial capacity is an estimate of the line count from the total text width.
		Vector wrappedLines = new Vector(font.stringWidth(content) / maxWidth, 4);

		while(pos < length) {
			lastSpace = -1;
			while(pos < length) {
				char c = content.charAt(pos);
				if(c == '\n') {
					break;
				}
				int charWidth = font.charWidth(c);
				if(lineWidth + charWidth > maxWidth) {
					break;
				}
				lineWidth += charWidth;
				if(c == ' ') {
					lastSpace = pos;
				}
				++pos;
			}
			cutMidWord = false;
			// Stopping on a space or newline keeps the whole line; stopping mid-word backs up to
			// the last space in this line. With no such space (one at index 0 is ignored), the
			// word is cut where it overflowed.
			if(pos < length) {
				char nextChar = content.charAt(pos);
				switch(nextChar) {
				case ' ':
				case '\n':
					break;
				default:
					if(lastSpace > 0) {
						pos = lastSpace;
					} else {
						cutMidWord = true;
					}
					break;
				}
			}
			// An empty line is stored for a newline at the start of a line.
			wrappedLines.addElement(pos > lineStart ? content.substring(lineStart, pos) : "");
			// Skips the space or newline that ended the line.
			++pos;
			lineStart = pos;
			if(cutMidWord) {
				// After a mid-word cut, the overflowing character was not consumed, so it starts
				// the next line.
				lineStart = --pos;
			}
			lineWidth = 0;
		}
		String result[] = new String[wrappedLines.size()];
		for(int i = 0; i < result.length; i++) {
			result[i] = (String) wrappedLines.elementAt(i);
		}
		lines = result;
		hasContent = true;
		wrapped = true;
	}

	/**
	 * The third argument is not read. Entries are split at "\n" only by a later setLayoutMode
	 * call, which also resets the cursor.
	 */
	public final void setLines(String title, String lines[],
			boolean flag) {
		this.title = title;
		this.lines = lines;
		hasContent = true;
		wrapped = false;
	}

	public final void setLayoutMode(boolean full) {
		compactLayout = full;
		cursor = 0;
		scrollTop = 0;
		breakCount = 0;
		if(compactLayout) {
			panelHeight = canvasHeight;
			panelWidth = canvasWidth;
			margin = 0;
		} else {
			panelHeight = canvasHeight - 16;
			panelWidth = canvasWidth - 16;
			margin = 8;
		}
		// Reserves 22 px at the bottom, matching the extra 22 in the frame drawn by paint.
		panelHeight -= 22;
		if(lines != null && !wrapped) {
			String source[] = lines;
			Vector displayLines = new Vector();
			int slot = 0;
			int offset = 0;
			breakCount = 0;
			// split entries containing a line break into two display lines
			for(int i = 0; i < source.length; i++) {
				if(source[i].indexOf("\n") != -1) {
					displayLines.addElement(source[i].substring(0, source[i]
							.indexOf("\n")));
					lineIndexMap[slot++] = offset++;
					displayLines.addElement(source[i].substring(
							source[i].indexOf("\n") + 1, source[i].length()));
					lineIndexMap[slot++] = offset;
					breakCount++;
					continue;
				}
				lineIndexMap[slot++] = offset;
				displayLines.addElement(source[i]);
			}

			// Builds a new array, leaving the caller's array untouched.
			lines = new String[displayLines.size()];
			for(int i = 0; i < displayLines.size(); i++) {
				lines[i] = (String) displayLines.elementAt(i);
			}

		}
		// 16 px goes to the padding below the title: compact mode on a 320 px canvas leaves 282,
		// which is 17 rows at a 16 px line height.
		visibleRows = (panelHeight - 16) / lineHeight;
	}

	/**
	 * Turns the cursor entry into a display row: for rows A, B, C, D from entries A, "B\nC", D,
	 * cursor 2 gives 2 + 1 = 3, the row holding D.
	 */
	public final int getCurrentIndex() {
		if(cursor < lineIndexMap.length) {
			return cursor + lineIndexMap[cursor];
		} else {
			return 0;
		}
	}

	public final String getCurrentLine() {
		if(lines != null && cursor < lineIndexMap.length) {
			return lines[cursor + lineIndexMap[cursor]];
		} else {
			return "";
		}
	}

	/**
	 * The listener is ignored; commands are routed through midlet.view and keyPressed instead.
	 */
	public final void setCommandListener(CommandListener listener) {
	}

	public final void addCommand(Command command) {
		midlet.view.addCommand(command);
	}

	public final void removeCommand(Command command) {
		midlet.view.removeCommand(command);
	}

}
