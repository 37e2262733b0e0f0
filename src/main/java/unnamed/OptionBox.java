package unnamed;

/**
 * 选项框
 * 支持触摸
 *
 */
public final class OptionBox extends Screen implements CommandHandler {
	private static int PADDING = 8;
	private static int LINE_GAP = 8;
	private int[] leftIconIds = { 4, 5, 6, 7 };
	private int[] rightIconIds = { 8, 9, 10, 11 };
	private int leftIconFrame;
	private int rightIconFrame;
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
		// Wrap width leaves x on both sides of the 240-wide area plus 16 pixels of padding.
		this.lines = TextRenderer.wrap(msg, 240 - (x << 1) - (MARGIN << 2));
		this.countdown = 0;
		OptionBox box = this;
		box.animation = AnimSheet.load("I_System.xani");
		box.leftIconFrame = box.animation.frameOf(box.leftIconIds[0], 0);
		box.rightIconFrame = box.animation.frameOf(box.rightIconIds[0], 0);
		// The box starts with an inset of 128 and slides out to originX in render.
		box.insetX = 0x80;
	}

	private String leftLabel;
	private String rightLabel;

	public final void setSelection(int selection) {
		this.selection = selection;
	}

	public final void setListener(Callback listener) {
		this.listener = listener;
	}

	public final void handleKey(int key, int value) {
		// Values 1, 3 and 4 are ignored.
		if (value != 1 && value != 3 && value != 4) {
			// A box without labels is dismissed by any other input.
			if (leftLabel == null && rightLabel == null) {
				close();
				return;
			}
			if (value == 2) {
				// For touch input, key packs x in the high 16 bits and y in the low 16 bits.
				int cursorX = key >> 0x10 & 0xffff;
				int cursorY;
				if ((cursorY = key & 0xffff) > this.originY + boxHeight - (TextRenderer.lineHeight << 1)
						&& cursorY <= this.originY + boxHeight) {
					// The hit band is the last two text lines of the box and uses boxHeight from
					// the latest render, which is 0 before the first render. The left zone is
					// [insetX, insetX + 40) and the right zone is (200 - insetX, 240 - insetX].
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
					// The event value packs selection in the high 16 bits and the button index in
					// the low 16 bits.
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
		Graphics canvas = g;
		OptionBox box = this;
		// 缩回
		if (insetX - 20 < box.originX) {
			box.insetX = box.originX;
		} else {
			box.insetX -= 20;
		}
		// The height is one extra text line, plus a button row when either label is set.
		box.boxHeight = (box.lines.length + 1) * TextRenderer.lineHeight;
		if (box.leftLabel != null || box.rightLabel != null) {
			box.boxHeight += TextRenderer.buttonHeight;
		}
		canvas.fillAlphaRect(box.insetX, box.originY, 240 - (box.insetX << 1), box.boxHeight, 0x141824, 80);

		// The tile count rounds up, so the border always reaches the far edge. With insetX 8, the
		// span is 240 - 16 - 16 = 208, which gives 26 tiles.
		int spacing = (240 - (box.insetX << 1) - (OptionBox.PADDING << 1));
		int i;
		int count;
		if (spacing % LINE_GAP == 0) {
			count = spacing / LINE_GAP;
		} else {
			count = spacing / LINE_GAP + 1;
		}
		for (i = 0; i < count; i++) {
			box.animation.draw(canvas, box.insetX + OptionBox.PADDING + i * LINE_GAP, box.originY, box.rightIconIds[0],
					box.rightIconFrame, 0, false);
			box.animation.draw(canvas, box.insetX + OptionBox.PADDING + i * LINE_GAP, box.originY + box.boxHeight,
					box.rightIconIds[1], box.rightIconFrame, 0, false);
		}
		spacing = (box.boxHeight - (OptionBox.PADDING << 1));
		if (spacing % LINE_GAP == 0) {
			count = spacing / LINE_GAP;
		} else {
			count = spacing / LINE_GAP + 1;
		}
		for (i = 0; i < count; i++) {
			box.animation.draw(canvas, box.insetX, box.originY + OptionBox.PADDING + i * LINE_GAP, box.rightIconIds[2],
					box.rightIconFrame, 0, false);
			box.animation.draw(canvas, 240 - box.insetX, box.originY + OptionBox.PADDING + i * LINE_GAP,
					box.rightIconIds[3], box.rightIconFrame, 0, false);
		}
		// Corners are drawn after the edges so they cover the tile ends.
		box.animation.draw(canvas, box.insetX, box.originY, box.leftIconIds[0], box.leftIconFrame, 0, false);
		box.animation.draw(canvas, 240 - box.insetX, box.originY, box.leftIconIds[1], box.leftIconFrame, 0, false);
		box.animation.draw(canvas, box.insetX, box.originY + box.boxHeight, box.leftIconIds[2], box.leftIconFrame, 0,
				false);
		box.animation.draw(canvas, 240 - box.insetX, box.originY + box.boxHeight, box.leftIconIds[3], box.leftIconFrame, 0,
				false);

		// Text is drawn only once the slide has finished.
		if (insetX == originX) 
			{
				Graphics textCanvas = g;
				OptionBox textBox = this;
				// drawLine returns the state for the next line, so colour carries across wrapped
				// lines.
				long state = textBox.textColor; // 下一行的颜色缓存(用于多行文本)
				if (textBox.lines.length == 1) {
					// A single line is placed at x 120, the middle of the 240-wide area.
					TextRenderer.draw(textCanvas, textBox.lines[0], 0x78, textBox.originY + (TextRenderer.lineHeight >> 1), state, 1);
				} else {
					for (int i1 = 0; i1 < textBox.lines.length; i1++) {
						state = TextRenderer.draw(textCanvas, textBox.lines[i1], textBox.originX + 8, textBox.originY + i1
								* TextRenderer.lineHeight + (TextRenderer.lineHeight >> 1), state, 0);
					}
				}
				textCanvas.setColor(textBox.textColor);
				if (textBox.leftLabel != null) {
					textCanvas.drawString(textBox.leftLabel, textBox.originX + 8, textBox.originY + textBox.boxHeight
							- TextRenderer.lineHeight - MARGIN, 0);
				} if (textBox.rightLabel != null) {
					// The right label is right-aligned with an 8-pixel margin, mirroring the left
					// one.
					int width = TextRenderer.font.stringWidth(textBox.rightLabel) + 8;
					textCanvas.drawString(textBox.rightLabel, 240 - textBox.originX - width, textBox.originY
							+ textBox.boxHeight - TextRenderer.lineHeight - MARGIN, 0);
				}
		}
	}

	public final void release() {
		dispose();
	}
}
