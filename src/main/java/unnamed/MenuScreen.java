/*
 * The home screen: a seven-row list whose cursor moves by keys and is chosen by key or touch, each
 * row opening another screen pushed over this one. Rows 0, 2, 3, 4 and 5 open an item screen with
 * modes 0, 50, 51, 53 and 5, each set up with this menu as its item source, so getItems supplies
 * their goods; row 1 opens the world map and row 6 a scrolling dialog that reports back through
 * onResult.
 */
package unnamed;

/**
 * The home screen: a list that opens the system menu, the world map, the coin shop, the sell and
 * exchange screens, the equipment check and an NPC dialog. It supplies the coin shop's goods.
 */
public final class MenuScreen extends Screen implements CommandHandler, Callback {
    private static final int ENTRIES = 7;
    private int cursor;

    public MenuScreen() {
        setFullScreen(true);
    }

    /**
     * Rows are lineHeight + 8 px apart from y = 60, so row 0 starts at 60 and row 2 at 60 + 2 *
     * (lineHeight + 8).
     */
    private static int rowY(int i) {
        return 60 + i * (TextRenderer.lineHeight + 8);
    }

    public void handleKey(int key, int type) {
        // A touch packs its y in the low 16 bits; the row whose band holds it becomes the cursor
        // and opens at once.
        if (type == 2) {
            int y = key & 0xffff;
            for (int i = 0; i < ENTRIES; i++) {
                if (y >= rowY(i) && y < rowY(i) + TextRenderer.lineHeight + 8) {
                    cursor = i;
                    open();
                }
            }
            return;
        }
        if (type != 0) {
            return;
        }
        switch (key) {
            case 5:
            case 50:
                // Adding ENTRIES - 1 keeps the value positive, so moving up from row 0 wraps to
                // row 6.
                cursor = (cursor + ENTRIES - 1) % ENTRIES;
                break;
            case 6:
            case 56:
                cursor = (cursor + 1) % ENTRIES;
                break;
            case 0:
            case 2:
            case 53:
                open();
                break;
        }
    }

    private void open() {
        GameEngine engine = GameEngine.getInstance();
        switch (cursor) {
            case 0:
                openItems(0);
                break;
            case 1:
                push(new MapScreen(0));
                break;
            case 2:
                openItems(50);
                break;
            case 3:
                openItems(51);
                break;
            case 4:
                openItems(53);
                break;
            case 5:
                openItems(5);
                break;
            case 6:
                // The dialog reports to this menu so that onResult can make it active again.
                ScrollDialog dialog = new ScrollDialog((ConfigNode) engine.getLoader().getResources().get("npcDialog"));
                dialog.setListener(this);
                push(dialog);
                break;
        }
    }

    private void openItems(int mode) {
        ItemScreen screen = new ItemScreen(mode);
        screen.setItemSource(this);
        // setup runs after the item source is set, since the screen needs the source to fill
        // itself.
        screen.setup();
        push(screen);
    }

    public void paint(Graphics g) {
        g.setColor(0x2a1508);
        g.fillRect(0, 0, 240, 320);
        // The packed colour sets the shadow in the bits above 24 and the text in the low 24 bits;
        // anchor 1 centres the title on x = 120.
        TextRenderer.draw(g, GameEngine.text(239), 120, 16, 0x99ffffcc00L, 1);
        for (int i = 0; i < ENTRIES; i++) {
            if (i == cursor) {
                g.setColor(0xf29400);
                g.fillRoundRect(20, rowY(i), 200, TextRenderer.lineHeight + 4, 10, 10);
            }
            TextRenderer.draw(g, GameEngine.text(240 + i), 120, rowY(i) + 2, i == cursor ? 0x2a1508L : 0xffe88dL, 1);
        }
    }

    /** The coin shop's goods: the data file's COIN_SHOP ids. */
    public Item[] getItems() {
        // The node's entries are read at keys 1 to size, so goods[0] holds the id at key 1; an id
        // with no item gives a null slot.
        ConfigNode ids = (ConfigNode) GameEngine.getInstance().getLoader().getResources().get("COIN_SHOP");
        Item[] goods = new Item[ids.size()];
        for (int i = 0; i < goods.length; i++) {
            goods[i] = Item.of(DataLoader.intOf(ids.get(i + 1)));
        }
        return goods;
    }

    /** The dialog it opened has ended: the menu takes input again. */
    public void onResult(boolean ok) {
        setActive(true);
    }
}
