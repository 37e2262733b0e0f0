/*
 * Shows a message box that slides in from the sides, holds up to two labelled choices and answers
 * taps or keys. The constructor wraps the message to the box width. Each paint call moves the
 * inset 20 px toward originX, works out boxHeight, fills the box and tiles its border. Once the
 * inset reaches originX, paint draws the text and labels. handleKey turns a tap in the bottom band
 * into choice 0 or 1, posts the choice, tells the listener and closes the box. Tap hit-testing
 * reads boxHeight, so it is only meaningful after paint has run at least once.
 */
package unnamed;

/**
 * 选项框
 * 支持触摸
 *
 */
public final class OptionBox extends Screen implements CommandHandler {
	private static int PADDING = 8;
	private static int TILE_SIZE = 8;
	private int[] cornerIconIds = { 4, 5, 6, 7 };
	private int[] edgeIconIds = { 8, 9, 10, 11 };
	private int cornerFrame;
	private int edgeFrame;
	private AnimSheet animation;
	private Callback listener;
	private int selection;
	private String[] lines;
	private int textColor;
	private int originX;
	private int originY;
	private int insetX;
	private int boxHeight;
	private int countdown;

	private static int MARGIN = 4;

	public OptionBox(int x, int y, String msg, String leftLabel, String rightLabel, int textColor) {
		this.originX = x;
		this.originY = y;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.textColor = textColor;
		// Wrap width is the 240 px screen minus both side offsets and four margins; with x = 10
		// that is 240 - 20 - 16 = 204.
		this.lines = TextRenderer.wrap(msg, 240 - (x << 1) - (MARGIN << 2));
		this.countdown = 0;
		animation = AnimSheet.load("I_System.xani");
		cornerFrame = animation.frameOf(cornerIconIds[0], 0);
		edgeFrame = animation.frameOf(edgeIconIds[0], 0);
		// The box starts with an inset of 128 and slides out to originX in paint.
		insetX = 0x80;
	}

	private String leftLabel;
	private String rightLabel;

	public final void setSelection(int selection) {
		this.selection = selection;
	}

	public final void setListener(Callback listener) {
		this.listener = listener;
	}

	public final void handleKey(int key, int type) {
		// Types 1, 3 and 4 are ignored.
		if (type != 1 && type != 3 && type != 4) {
			// A box with no labels closes on any key or tap that is not of an ignored type.
			if (leftLabel == null && rightLabel == null) {
				close();
				return;
			}
			if (type == 2) {
				// A tap packs its x in the high 16 bits and its y in the low 16 bits.
				int cursorX = key >> 0x10 & 0xffff;
				int cursorY;
				// The tap zone runs from two line heights above the box bottom down to the bottom
				// edge.
				if ((cursorY = key & 0xffff) > this.originY + boxHeight - (TextRenderer.lineHeight << 1)
						&& cursorY <= this.originY + boxHeight) {
					if (cursorX < insetX + 40 && cursorX >= insetX) { // 40为触摸的选项图标的大小
						key = 0;
					} else if (cursorX > 240 - insetX - 40 && cursorX <= 240 - insetX) {
						key = 1;
					}
				}
			}
			switch (key) {
			case 0:
				if (leftLabel != null) {
					// The selection goes in the high half and the key in the low half, so
					// selection 3 with key 1 gives 0x30001.
					int cmd = selection << 16 | key & 0xffff;
					postEvent(1, this, new Integer(cmd));
					if (listener != null) {
						listener.onResult(true);
					}
					close();
				}
				break;
			case 1:
				if (rightLabel != null) {
					int cmd = selection << 16 | key & 0xffff;
					postEvent(1, this, new Integer(cmd));
					if (listener != null) {
						listener.onResult(false);
					}
					close();
				}
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		// 倒计时到0时关闭
		countdown--;
		if (countdown == 0) {
			close();
			return;
		}
		super.paint(g);
		// 缩回
		if (insetX - 20 < originX) {
			insetX = originX;
		} else {
			insetX -= 20;
		}
		// The extra line height adds padding around the text, and the button row is added only
		// when a label exists.
		boxHeight = (lines.length + 1) * TextRenderer.lineHeight;
		if (leftLabel != null || rightLabel != null) {
			boxHeight += TextRenderer.buttonHeight;
		}
		g.fillAlphaRect(insetX, originY, 240 - (insetX << 1), boxHeight, 0x141824, 80);

		int spacing = (240 - (insetX << 1) - (PADDING << 1));
		int i;
		int count;
		// The tile count is rounded up so the edge is fully covered; a 204 px span needs 26 tiles,
		// and the last one overhangs.
		if (spacing % TILE_SIZE == 0) {
			count = spacing / TILE_SIZE;
		} else {
			count = spacing / TILE_SIZE + 1;
		}
		for (i = 0; i < count; i++) {
			animation.draw(g, insetX + PADDING + i * TILE_SIZE, originY, edgeIconIds[0],
					edgeFrame, 0, false);
			animation.draw(g, insetX + PADDING + i * TILE_SIZE, originY + boxHeight,
					edgeIconIds[1], edgeFrame, 0, false);
		}
		spacing = (boxHeight - (PADDING << 1));
		if (spacing % TILE_SIZE == 0) {
			count = spacing / TILE_SIZE;
		} else {
			count = spacing / TILE_SIZE + 1;
		}
		for (i = 0; i < count; i++) {
			animation.draw(g, insetX, originY + PADDING + i * TILE_SIZE, edgeIconIds[2],
					edgeFrame, 0, false);
			animation.draw(g, 240 - insetX, originY + PADDING + i * TILE_SIZE,
					edgeIconIds[3], edgeFrame, 0, false);
		}
		animation.draw(g, insetX, originY, cornerIconIds[0], cornerFrame, 0, false);
		animation.draw(g, 240 - insetX, originY, cornerIconIds[1], cornerFrame, 0, false);
		animation.draw(g, insetX, originY + boxHeight, cornerIconIds[2], cornerFrame, 0,
				false);
		animation.draw(g, 240 - insetX, originY + boxHeight, cornerIconIds[3], cornerFrame, 0,
				false);

		// Text waits until the slide has finished, so it never shows at a moving inset.
		if (insetX == originX) 
			{
				// draw returns the state for the next line, so colour carries across wrapped
				// lines.
				long state = textColor; // 下一行的颜色缓存(用于多行文本)
				if (lines.length == 1) {
					// A single line is drawn at x = 120, half the screen width, with mode 1, while
					// wrapped lines use mode 0 from the left margin.
					TextRenderer.draw(g, lines[0], 0x78, originY + (TextRenderer.lineHeight >> 1), state, 1);
				} else {
					for (int line = 0; line < lines.length; line++) {
						state = TextRenderer.draw(g, lines[line], originX + 8, originY + line
								* TextRenderer.lineHeight + (TextRenderer.lineHeight >> 1), state, 0);
					}
				}
				g.setColor(textColor);
				if (leftLabel != null) {
					g.drawString(leftLabel, originX + 8, originY + boxHeight
							- TextRenderer.lineHeight - MARGIN, 0);
				} if (rightLabel != null) {
					// The right label is placed so it ends 8 px before the right inset.
					int width = TextRenderer.font.stringWidth(rightLabel) + 8;
					g.drawString(rightLabel, 240 - originX - width, originY
							+ boxHeight - TextRenderer.lineHeight - MARGIN, 0);
				}
		}
	}

	public final void release() {
		dispose();
	}
}
