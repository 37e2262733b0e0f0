/*
 * Shows dialog entries from a config node at the bottom of the screen, two wrapped lines at a
 * time, revealed left to right. The constructor loads the optional head animation and the focus
 * flag, then loads entry 1 through advancePage. Entries are read by index from 1 to
 * dialogs.size(). A key press first reveals the rest of the current lines. The next press calls
 * advancePage, which steps on by two lines or moves to the next entry. After the last entry it
 * dispatches event 6, closes the dialog and reports true to the listener.
 */
package unnamed;

public final class ScrollDialog extends Screen implements CommandHandler {
	/** 上下左右键的IconID */
	private int[] arrowIconIds = { 26, 27, 28, 29 };
	/** 确定键的IconID */
	private int[] cursorIconIds = { 30, 31, 32, 33 };
	private AnimSheet background;
	private AnimSheet headAnimation;

	/** 当前显示的NPC头像的id */
	private int headId;
	/** 每句都是片段 */
	private String[] pages;
	private ConfigNode dialogs;
	/** 读取步伐 */
	private int pageStep;
	/** 页面索引 */
	private int pageIndex;
	private int lineIndex;
	private int scrollY = 20;
	private Callback listener;

	public ScrollDialog(ConfigNode data) {
		boolean focusCamera = false;
		this.dialogs = (ConfigNode) data.get("dialog");
		pageStep = 2;

		String headAni;
		if ((headAni = NumberParser.asString(data.get("Animation"))) != null && !headAni.trim().equals(""))
		{
			headAnimation = AnimSheet.load(headAni);
		}
		background = AnimSheet.load("I_System.xani");

		if (data.get("focus") != null) {
			focusCamera = (Boolean) data.get("focus");
		}
		setFocus(focusCamera);

		advancePage();
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public final void setListener(Callback listener) {
		this.listener = listener;
	}

	private void advancePage() {
		boolean next = false;
		// pages is null only on the first call, made from the constructor.
		if (pages == null) {
			pageIndex = 1;
			lineIndex = 0;
			next = true;
		} else {
			// Resetting scrollY restarts the reveal for the new lines.
			scrollY = 0;
			lineIndex += pageStep;
			// With 5 wrapped lines, lineIndex goes 0, 2, 4, and then 6 moves on to the next entry.
			if (lineIndex >= pages.length) {
				pageIndex++;

				if (pageIndex > dialogs.size()) {
					EventSink eventLoop;
					if ((eventLoop = GameEngine.getInstance().getEventSink()) != null) {
						eventLoop.dispatch(6, this, null);
					}

					close();

					if (listener != null) {
						listener.onResult(true); // success
					}

					return;
				} else {
					lineIndex = 0;
					next = true;
				}
			}
		}
		if (next) {
			ConfigNode page = (ConfigNode) dialogs.get(pageIndex);
			GameState state = GameEngine.getInstance().getGameState();

			if (headAnimation != null) {
				headId = (int) NumberParser.asNumber(page.get("Head_id")).longValue();
				NumberParser.asNumber(page.get("Head_align")).longValue();
			}
			LineRenderer.replace(NumberParser.asString(page.get("name")), "@player", state.getPlayerName());
			String content = NumberParser.asString(page.get("content"));
			content = LineRenderer.replace(content, "@player", state.getPlayerName());
			pages = TextRenderer.wrap(content, 240 - (TextRenderer.sideMargin << 1));
		}
	}

	public final void handleKey(int code, int type) {
		if (type != 1 && type != 3 && type != 4)
		{
			// Fire键、左正键等都会调用此方法
			if (type == 2) {
				// A tap is handled the same way as the fire key.
				code = 53; // Fire键
			}
			switch (code) {
			default:
				break;

			case 53:
			case 2: // 左正键
				int lineWidth = 240 - (TextRenderer.sideMargin << 1);
				int scrollLimit;
				// A full step reveals two whole line widths. On the last step the limit is the
				// full width of each earlier line plus the real width of the final line. With a
				// width of 200, 5 lines and lineIndex 4, the limit is just the width of pages[4].
				if (lineIndex + pageStep < pages.length) {
					scrollLimit = lineWidth * pageStep;
				} else {
					scrollLimit = 0;
					scrollLimit += lineWidth * (pages.length - lineIndex - 1);
					scrollLimit += TextRenderer.textWidth(pages[pages.length - 1]);
				}

				// The first press jumps the reveal to its end, and only a press after that
				// advances.
				if (scrollY < scrollLimit) {
					scrollY = scrollLimit;
				} else {
					advancePage();
				}
				break;
			}
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
		// The dialog stays until advancePage passes its last entry; each frame reveals 8 more px
		// of the step's lines, a line counting as the wrap width.
		int width = 240 - (TextRenderer.sideMargin << 1);
		// The panel is one line taller than the two text lines, to leave padding.
		int top = 320 - TextRenderer.lineHeight * (pageStep + 1);
		if (headAnimation != null) {
			headAnimation.draw(g, 40, top, headId, headAnimation.frameOf(headId, 0), 0, false);
		}
		g.fillAlphaRect(0, top, 240, 320 - top, 0x141824, 80);
		long colors = 0xffffffL;
		for (int i = 0; i < pageStep && lineIndex + i < pages.length; i++) {
			g.setClip(TextRenderer.sideMargin, top, Math.max(0, Math.min(width, scrollY - i * width)), 320 - top);
			colors = TextRenderer.draw(g, pages[lineIndex + i], TextRenderer.sideMargin,
					top + (TextRenderer.lineHeight >> 1) + i * TextRenderer.lineHeight, colors, 0);
		}
		g.resetClip();
		scrollY += 8;
	}

	public final void release() {
		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				pages[i] = null; // Let GC do its work
			}
			pages = null;
		}

		if (background != null) {
			this.background.release();
			this.background = null;
		}
		if (headAnimation != null) {
			this.headAnimation.release();
			this.headAnimation = null;
		}

		dispose();
	}
}
