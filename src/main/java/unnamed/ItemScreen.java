/*
 * Runs every item-related menu of the game from one screen class. The int mode, fixed at
 * construction, picks the layout, the key handling and the painting: the icon menu, two shops,
 * stats, bag and equipment, units, shortcut keys, sockets, upgrades, descriptions, selling and a
 * coin exchange. A caller constructs it, may set selectedItem, the counter fields or the item
 * source, then calls setup() to load resources and pushes it. handleKey changes the shared cursor,
 * firstRow, secondRow, subMode and pendingSlot that paint reads each frame. Select keys push
 * Prompt or OptionBox children whose results return through onEvent, and the quantity forms run
 * through showForm, validateForm and onFormCommand.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// State for showing, buying, selling, equipping, selecting items
public final class ItemScreen extends Screen implements CommandHandler {
    // Sub-screen selector for each cell of the main menu grid.
    private static final byte[] SLOT_INDEX = {0, 1, 2, 5, 7, 8};
    // Row count for the current grid.
    private byte rows;
    // Column count for the current grid.
    private byte cols;
    // Fixed slot/cell size in pixels.
    private byte cellSize = 17;
    // Variable panel height used by list screens.
    private byte panelHeight;
    // Animation sheet for the main menu icons.
    private AnimSheet sheet;
    // Per menu slot: idle animation << 24, selected animation << 16, current frame.
    private int[] slotAnimations;
    // Slot x/y positions packed into one int per slot.
    private int[] slotPositions;
    // Screen mode selecting layout and input handling.
    private int mode;
    // Horizontal slide-in offset or marquee position.
    private short scrollOffset;
    // Text scroll offset for tooltips and item descriptions.
    private short scrollPos;
    // Current cursor location within the active list or secondary grid.
    private byte cursor = 0;
    // First visible index in the primary grid or list.
    private byte firstRow = 0;
    // Marked slot or saved cursor position, -1 when none.
    private byte pendingSlot = -1;
    // First visible index in the secondary item list.
    private byte secondRow = 0;
    // Which grid has the focus.
    private byte subMode = 0;
    // Animation sheet for frame art and markers.
    private AnimSheet iconSheet;
    // Four animation ids for corner art: TL, TR, BL, BR.
    private int[] cornerIconIds = {4, 5, 6, 7};
    // Four animation ids for edge art: top, bottom, left, right.
    private int[] edgeIconIds = {8, 9, 10, 11};
    // Current corner animation frame.
    private short cornerFrame;
    // Current edge animation frame.
    private short edgeFrame;
    // Animation frame for menu icons and the unit marker.
    private short animFrame;
    // Wrapped tooltip or description rows.
    private String[] lines;
    // Active player state used by this screen.
    private GameState player = GameEngine.getInstance().getGameState();
    // Owner that supplies shop items and is notified when this screen closes.
    private Callback itemSource;
    // Sprite model used for item icons and generic UI sprites.
    private ModelSprite iconSprite;
    // Action prompt for the selected item.
    private CommandHandler dialogScreen;
    // Message box used for confirms and notices.
    private OptionBox popup;
    // Text renderer for item detail pages.
    private TextRenderer subPanel;
    // Cached selected item instance.
    private Item selectedItem;
    // Cached list of items or shop entries for the current screen.
    private Item[] items;
    // Background image.
    private Image background;
    // Number of upgrade stones to use.
    private int counter;
    // Maximum usable upgrade-stone count.
    private int counterMax;
    // Rarity color palette used for item names.
    private static int[] PALETTE = { 0xffffff, 0x0033ff, 0x00ff66, 0xff0000, 0xffcc00, 0xcc00ff };
    // Available units shown in the shortcut screen.
    private Vector listItems;

    // Creates the item menu screen for the requested mode.
    public ItemScreen(int mode) {
        // Mode 0 is the icon grid and every other mode a list, all full screen. Callers must call setup()
        // before pushing, as every caller here does.
        this.mode = mode;
        initList(true);
    }

    // Applies the given mode and initializes resources.
    public final void setup() {
        // Each case loads only what its mode draws. Several cases have no break and run straight
        // into the next one, so a mode picks up every later step down to the next break; keep that
        // in mind before reordering cases or adding one.
        GameEngine engine = GameEngine.getInstance();
        switch (mode) {
            case 0: { // Main menu
                // A fixed 2×3 grid, so rows * cols is six, the same as the length of SLOT_INDEX;
                // each grid cell maps to one entry of SLOT_INDEX when selected.
                rows = 2;
                cols = 3;
                // The main menu layout comes from the data file: loading the "gameSystem" group
                // returns its config node.
                final GameResources skinData = (GameResources) engine.getLoader().getResources().get("gameSystem");
                final ConfigNode menu = (ConfigNode) engine.getLoader().load(skinData, this, null, null);
                sheet = AnimSheet.load(NumberParser.asString(menu.get("icon_file")));
                // slotAnimations gets one int per numbered child of the config node. Each child
                // gives its idle animation id at key 1 and its selected animation id at key 2,
                // read as numbers and truncated to int.
                slotAnimations = new int[menu.size()];
                // Config nodes are 1-based while slotAnimations is 0-based, hence i - 1 below.
                for (int i = 1; i <= menu.size(); i++) {
                    final ConfigNode entry = (ConfigNode) menu.get(i);
                    // Both ids are later packed into one byte each, so only their low eight bits
                    // survive the masks below; ids above 255 would alias smaller ones.
                    final int idleAnim = (int) NumberParser.asNumber(entry.get(1)).longValue();
                    final int selectedAnim = (int) NumberParser.asNumber(entry.get(2)).longValue();
                    // The cursor starts on slot 0, so that slot begins at frame 0 of its selected
                    // animation and every other slot at frame 0 of its idle one. The frame lives
                    // in the low 16 bits and is rewritten on every paint.
                    if (i == 1) {
                        slotAnimations[i - 1] = ((idleAnim << 24) & 0xff000000) | ((selectedAnim << 16) & 0x00ff0000)
                                | sheet.frameOf(selectedAnim, 0);
                    } else {
                        slotAnimations[i - 1] = ((idleAnim << 24) & 0xff000000) | ((selectedAnim << 16) & 0x00ff0000)
                                | sheet.frameOf(idleAnim, 0);
                    }
                }
                slotPositions = new int[rows * cols];
                final int cellW = 240 / cols;
                final int cellH = (320 - TextRenderer.lineHeight) / rows;
                // Each slot stores its centre point as x << 16 | y. With three columns cellW is
                // 80, so slot 4 (column 1, row 1) gets x = 2 * 80 - 40 = 120 and y = 2 * cellH -
                // cellH / 2, where cellH splits the screen height less one text line over two
                // rows.
                for (int i = 0; i < slotPositions.length; i++) {
                    slotPositions[i] = (((i % cols + 1) * cellW - (cellW >> 1)) << 16)
                            | (((i / cols + 1) * cellH - (cellH >> 1)));
                }
                // Starts the icons 240 px to the right. paint removes 50 per frame, giving 190,
                // 140, 90, 40 and then 0 after clamping, so the menu slides in over five paints.
                scrollOffset = 240;
                break;
            }
            case 1: { // Shop priced in gold
                subMode = 1;
                // Focus starts on the shop grid (subMode 1). In the shop modes pendingSlot holds
                // the saved shop cursor, used when focus moves down into the bag grid and back up
                // again.
                pendingSlot = 0;
                final ConfigNode shopData = (ConfigNode) engine.getLoader().getResources().get("GAME_SHOP");
                if (shopData != null) {
                    items = new Item[shopData.size()];
                    for (int i = 1; i <= shopData.size(); i++) {
                        // Each numbered entry of GAME_SHOP is an item id turned into an Item
                        // through Item.of; entry i fills items[i - 1] because config nodes are
                        // 1-based.
                        items[i - 1] = Item.of((int) NumberParser.asNumber(shopData.get(i)).longValue());
                    }
                }

                cols = 12;
                // Rows fit in the upper half of the 320-px screen below the title bar. With a
                // 16-px line height that is (160 - 21 - 16) / 17 = 7 rows of 12 cells.
                rows = (byte) ((160 - (TextRenderer.lineHeight + 5) - 16) / cellSize);
                iconSprite = ModelSprite.load("I_Icon.xmod");
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                lines = null;
                selectedItem = items[cursor];
                if (selectedItem != null) {
                    // The first shop item's description is wrapped to 240 px for its tooltip.
                    // handleKey rebuilds these lines each time the shop cursor moves, so the
                    // tooltip always describes the item under the cursor.
                    String desc = selectedItem.getDescriptionText();
                    if (desc != null) {
                        lines = TextRenderer.wrap(desc, 240);
                    }
                }
                break;
            }
            case 2: { // Player stats
                final StringBuffer statsText = new StringBuffer();
                statsText.append("\\c0000002a1508");
                // The experience line shows the amount needed as (level + 49) * (level + 1). For
                // example, level 1 needs 50 * 2 = 100 and level 10 needs 59 * 11 = 649.
                statsText.append(GameEngine.text(13))
                        .append("：\\cffff99ff00cc").append(GameEngine.text(12))
                        .append("\n\\c0000002a1508").append(GameEngine.text(14))
                        .append("：").append(player.getLevel())
                        .append("\n").append(GameEngine.text(15))
                        .append("：").append(player.getExp()).append("/")
                        .append((player.getLevel() + 49) * (player.getLevel() + 1))
                        .append("\n").append(GameEngine.text(16)).append("：")
                        .append(player.getHp()).append("/").append(player.getMaxHp())
                        .append("\n").append(GameEngine.text(17)).append("：")
                        .append(player.getMp()).append("/").append(player.getMaxMp())
                        .append("\n").append(GameEngine.text(31)).append("：")
                        .append(player.getGold())
                        .append("\n").append(GameEngine.text(32)).append("：")
                        .append(player.getCoins())
                        .append("\n").append(GameEngine.text(20)).append("：")
                        .append(player.getAttack()).append("\n")
                        .append(GameEngine.text(21)).append("：").append(player.getDefense())
                        .append("\n").append(GameEngine.text(22)).append("：").append(player.getSpeed())
                        .append("\n").append(GameEngine.text(23)).append("：").append(player.getMagic())
                        .append("\n").append(GameEngine.text(24)).append("：").append(player.getHit())
                        .append("\n").append(GameEngine.text(25)).append("：").append(player.getEvade())
                        .append("\n").append(GameEngine.text(26)).append("：").append(player.getCrit())
                        .append("\n").append(GameEngine.text(27)).append("：").append(player.getResist())
                        .append("\n").append(GameEngine.text(28)).append("：").append(player.getWeight())
                        .append("\n").append(GameEngine.text(29)).append("：").append(player.getCharm());

                // Create stats display panel
                subPanel = new TextRenderer();
                // The panel starts one line plus 13 px from the top and is 200 px wide. Its height
                // leaves a band of lineHeight + 12 free at both top and bottom for the title and
                // the soft-key labels.
                subPanel.show(statsText.toString(), 20, TextRenderer.lineHeight + 13, 200, 320 - ((TextRenderer.lineHeight + 12) << 1));
                subPanel.setBackground(0, 0, 0x2a1508);
                subPanel.setFrame(0, new Long(0x2a1508L), 4, 0, new Long(0x2a1508L), 4);
            }
            case 6: // Unit list
                // The stats case has no break, so it also runs this unit-list setup. Both screens
                // get the frame art, background and icon sprite, a zeroed cursor and first row,
                // and the marquee start of 225.
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                iconSprite = ModelSprite.load("I_Icon.xmod");
                cursor = 0;
                firstRow = 0;
                // 225 is the x where paint starts a long unit description's marquee. handleKey
                // resets it to this value whenever the unit cursor moves, so each new description
                // scrolls from the start.
                scrollOffset = 225;
                break;
            case 3: // Inventory and equipment
            case 5:
                // Builds the stats comparison text for bag slot 0, where the cursor starts. It
                // then falls through into the socket and description setup to share the grid size
                // and resource loading.
                showItemStats(player.getItems()[0]);
            case 21: // Item sockets
                // Of the modes that reach this line, only 21 starts with focus on its upper row,
                // the sockets. Modes 3 and 5 start in the bag grid.
                if (mode == 1 || mode == 21) {
                    subMode = 1;
                }
                cols = 12;
                panelHeight = 90;
                // The bag grid fills what is left below a 90-px info panel, between the title and
                // soft-key bars. With a 16-px line height that is (320 - 42 - 16 - 90 - 16) / 17 =
                // 9 rows.
                rows = (byte) ((320 - ((TextRenderer.lineHeight + 5) << 1) - TextRenderer.lineHeight - panelHeight - 16) / cellSize);
            case 23: // Item description
                // Modes 3, 5 and 21 end here after falling through. Mode 23 sets no grid size of
                // its own; its text is drawn by a panel that onEvent adds as a child.
                iconSprite = ModelSprite.load("I_Icon.xmod");
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                break;
            case 8: // Shortcut keys
                // Shortcut setup starts focus on the row of five shortcut slots (subMode 2).
                // subMode 1 is the row of units and subMode 0 the bag grid below them.
                subMode = 2;
                cols = 12;
                // The bag grid sits under the slot row, the unit row and their labels. Its rows
                // are what remains of 320 px after five text lines, two 17-px cell rows and 25 px
                // of gaps.
                rows = (byte) ((320 - TextRenderer.lineHeight * 5 - (cellSize << 1) - 25) / cellSize);
                iconSprite = ModelSprite.load("I_Icon.xmod");
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                // Only units whose isAvailable() is true are copied. Cursor positions in the unit
                // row therefore index listItems, not the full unit list, and a player with no unit
                // list leaves listItems null.
                if (player.getUnits() != null) {
                    listItems = new Vector(2, 2);
                    for (int i = 0; i < player.getUnits().size(); i++) {
                        // Walks the full unit list by index, keeping the order of getUnits() in
                        // listItems.
                        final Unit unit = (Unit) player.getUnits().elementAt(i);
                        if (unit.isAvailable()) {
                            listItems.addElement(unit);
                        }
                    }
                }
                break;
            case 22: // Item upgrade
                // The upgrade help text is wrapped once here to 200 px and scrolled by paint. The
                // item and counterMax are set by onEvent on the new screen before it calls setup.
                lines = TextRenderer.wrap(GameEngine.text(43), 200);
                iconSprite = ModelSprite.load("I_Icon.xmod");
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                break;
            case 50: // Shop priced in coins
                subMode = 1;
                pendingSlot = 0;
                // The coin shop takes its stock from the item source, so setItemSource must be
                // called before setup for this mode.
                items = itemSource.getItems();
                cols = 12;
                rows = (byte) ((160 - (TextRenderer.lineHeight + 5) - 16) / cellSize);
                iconSprite = ModelSprite.load("I_Icon.xmod");
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                break;
            case 51: // Sell items
                cols = 12;
                // The sell grid takes the whole area between the title and soft-key bars: two bars
                // of lineHeight + 5 and 16 px of margin are removed before dividing by the 17-px
                // cell.
                rows = (byte) ((320 - ((TextRenderer.lineHeight + 5) << 1) - 16) / cellSize);
                iconSprite = ModelSprite.load("I_Icon.xmod");
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                break;
            case 52:
                cols = 12;
                // Mode 52 leaves room for only one bar of lineHeight + 5 plus 16 px, so its grid
                // reaches nearly the full screen height.
                rows = (byte) ((320 - (TextRenderer.lineHeight + 5) - 16) / cellSize);
                iconSprite = ModelSprite.load("I_Icon.xmod");
                iconSheet = AnimSheet.load("I_System.xani");
                background = ImageLoader.load("I_BackGround.png");
                break;
            case 53: // Coin exchange form
                // The exchange mode opens its quantity form at once; it draws no grid of its own.
                showForm();
                break;
            default:
                break;
        }
    }

    // Sets the owner that supplies items and is notified when this screen closes.
    public final void setItemSource(Callback source) {
        // The same reference is used two ways: the coin shop reads its stock from getItems()
        // during setup, and Back calls setActive(true) on it after close().
        itemSource = source;
    }

    // Routes tap and key input for grid and list navigation.
    public final void handleKey(int key, int type) {
        // A non-zero type marks input that is not a plain key press. Only type 2, a
        // pointer tap, is decoded here.
        if (type == 2) { // Pointer tap: key packs x << 16 | y
            // Tap coordinates are unpacked from the two 16-bit halves of key, x in the upper half
            // and y in the lower.
            final int px = (key >> 16) & 0xffff;
            final int py = key & 0xffff;
            // Only the icon menu hit-tests taps against its slots; in other modes a tap can still
            // act through the soft-key bar below.
            if (mode == 0) {
                // Each hit box is 41 × 41 px around a point 10 px above the slot centre. The test
                // ignores scrollOffset, so it matches the drawn icons once the slide-in has
                // reached 0.
                for (int i = 0; i < slotPositions.length; i++) {
                    final int x = (slotPositions[i] >> 16) & 0xffff;
                    final int y = (slotPositions[i] & 0xffff) - 10;
                    if (Math.abs(px - x) <= 20 && Math.abs(py - y) <= 20) {
                        if (i != cursor) {
                            // Switching slots resets the old one to frame 0 of its idle animation
                            // (top byte) and the new one to frame 0 of its selected animation
                            // (second byte). Both ids are kept; only the low 16 frame bits change.
                            slotAnimations[cursor] = (slotAnimations[cursor] & ~0xffff) | sheet.frameOf(slotAnimations[cursor] >>> 24, 0);
                            slotAnimations[i] = (slotAnimations[i] & ~0xffff) | sheet.frameOf((slotAnimations[i] >> 16) & 0xff, 0);
                        }
                        cursor = (byte) i;
                        // A hit becomes the select key with type 0, so it runs the same path
                        // as a key press below.
                        key = 53;
                        type = 0;
                        break;
                    }
                }
            }

            // Taps on the bottom bar act as the soft keys.
            if (py > 320 - TextRenderer.lineHeight * 3 / 2) {
                if (px <= 40) {
                    key = 0;
                    type = 0;
                } else if (px >= 200) {
                    key = 1;
                    type = 0;
                }
            }
        }

        // Input of any other type, such as taps that hit nothing, goes only to the text
        // panel, which scrolls on the stats and description screens.
        if (type != 0) {
            if (subPanel != null) {
                subPanel.handleKey(key, type);
            }
            return;
        }

        // Keys 0, 2 and 53 all mean select and key 1 means back. The eight navigation codes come
        // in pairs, one pair per direction as the comment below lists.
        switch (key) {
            case 0:
            case 2:
            case 53: // Select
                switch (mode) {
                    case 0: // Main menu
                        // SLOT_INDEX turns a menu cell into an action. Values 0 to 7 open a new
                        // ItemScreen in mode value + 1, so cells 0 to 4 open modes 1, 2, 3, 6 and
                        // 8. Value 8, in cell 5, asks for confirmation instead.
                        switch (SLOT_INDEX[cursor]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7: {
                                // The sub-screen is set up before it is pushed, as the constructor
                                // requires; the menu stays below it in the stack.
                                final ItemScreen screen = new ItemScreen(SLOT_INDEX[cursor] + 1);
                                screen.setup();
                                push(screen);
                                break;
                            }
                            case 8:
                                // The popup's selection is set to 100, the action value that
                                // onEvent's popup branch handles by saving the game when the first
                                // button is chosen.
                                popup = new OptionBox(20, 106, GameEngine.text(44), GameEngine.text(2), GameEngine.text(3), 0x4cd3f5);
                                popup.setSelection(100);
                                push(popup);
                                break;
                        }
                        break;
                    case 1:
                    case 50: // Shops
                        // Select only acts while the shop grid has focus; in the bag grid of a
                        // shop screen it does nothing. The Prompt(11) result comes back to
                        // onEvent, which routes command 11 to the item description.
                        if (subMode == 1) {
                            // The bounds check keeps a cursor past the end of a short shop list
                            // from indexing outside items.
                            if (items != null && items.length > cursor) {
                                selectedItem = items[cursor];
                                if (selectedItem != null) {
                                    dialogScreen = new Prompt(11);
                                    push(dialogScreen);
                                }
                            }
                        }
                        break;
                    case 3: // Inventory and equipment
                        // pendingSlot == -1 means no move is in progress, and select opens the
                        // action prompt for the bag item (subMode 0) or the worn item (subMode 1).
                        // Otherwise this select is the move's target: an empty target receives the
                        // marked item, and an occupied one just cancels the move.
                        if (pendingSlot == -1) {
                            if (subMode == 0) {
                                selectedItem = player.getItems()[cursor];
                                if (selectedItem == null) {
                                    break;
                                }
                                // Prompt gets the item's type and whether the item is worn; its
                                // answer is handled by onEvent through dialogScreen.
                                dialogScreen = new Prompt(selectedItem.getType(), false);
                            } else {
                                // In the equipment column the cursor runs from 0 to 7 and indexes
                                // getEquipped() directly.
                                selectedItem = player.getEquipped()[cursor];
                                if (selectedItem == null) {
                                    break;
                                }
                                dialogScreen = new Prompt(selectedItem.getType(), true);
                            }
                            push(dialogScreen);
                        } else if (player.getItems()[cursor] == null) {
                            // The marked item is copied into the empty slot and its old slot
                            // cleared, so the bag never holds the same item twice.
                            player.getItems()[cursor] = player.getItems()[pendingSlot];
                            player.getItems()[pendingSlot] = null;
                            pendingSlot = -1;
                        } else {
                            pendingSlot = -1;
                        }
                        break;
                    case 5:
                        selectedItem = player.getItems()[cursor];
                        // This check screen only acts on type-1 items, the same type its grid
                        // draws.
                        if (selectedItem != null && selectedItem.getType() == 1) {
                            dialogScreen = new Prompt(3);
                            push(dialogScreen);
                        }
                        break;
                    case 8: // Shortcut keys
                        if (subMode == 1) {
                            // The row shows the available units, so the cursor indexes those;
                            // the slot map keeps the unit's index in the full list.
                            final Unit unit = listItems != null && cursor < listItems.size() ? (Unit) listItems.elementAt(cursor) : null;
                            final int index = player.getUnits().indexOf(unit);
                            if (unit != null) {
                                // pendingSlot holds the shortcut slot chosen in the top row, 0 to
                                // 4. The five slots map to slot-map entries 7, 9, 10, 0 and 11,
                                // the entries paint shows under the labels 7, 9, *, 0 and #. Kind
                                // 3 marks a unit; kind 2 in the bag branch marks a bag item.
                                switch (pendingSlot) {
                                    case 0:
                                        player.assign(7, 3, index);
                                        break;
                                    case 1:
                                        player.assign(9, 3, index);
                                        break;
                                    case 2:
                                        player.assign(10, 3, index);
                                        break;
                                    case 3:
                                        player.assign(0, 3, index);
                                        break;
                                    case 4:
                                        player.assign(11, 3, index);
                                        break;
                                }
                            }
                        } else if (subMode == 0) {
                            // In the bag only type-0 items can be bound. The bag index itself is
                            // stored, so paint shows whatever item later sits in that slot. Select
                            // does nothing while the slot row has focus; a slot is chosen by
                            // moving down from it.
                            selectedItem = player.getItems()[cursor];
                            if (selectedItem != null && selectedItem.getType() == 0) {
                                switch (pendingSlot) {
                                    case 0:
                                        player.assign(7, 2, cursor);
                                        break;
                                    case 1:
                                        player.assign(9, 2, cursor);
                                        break;
                                    case 2:
                                        player.assign(10, 2, cursor);
                                        break;
                                    case 3:
                                        player.assign(0, 2, cursor);
                                        break;
                                    case 4:
                                        player.assign(11, 2, cursor);
                                        break;
                                }
                            }
                        }
                        break;
                    case 21: // Item sockets
                        // In the bag grid a type-3 item can be socketed only after a socket was
                        // chosen in the upper row and stored in pendingSlot. Failed cases each
                        // show a notice: no socket chosen, a socket index beyond the item's socket
                        // count, or a socket already filled. The good case opens Prompt(4).
                        if (subMode == 0) {
                            if (player.getItems()[cursor] != null && player.getItems()[cursor].getType() == 3) {
                                if (pendingSlot != -1) {
                                    // selectedItem is the item being socketed, handed to this
                                    // screen by onEvent before setup; the cursor item is the stone
                                    // or gem offered for the chosen socket.
                                    if (pendingSlot >= selectedItem.getSockets().length) {
                                        push(new OptionBox(20, 106, GameEngine.text(46), null, null, 0x4cd3f5));
                                    } else if (selectedItem.getSockets()[pendingSlot] != null) {
                                        push(new OptionBox(20, 106, GameEngine.text(47), null, null, 0x4cd3f5));
                                    } else {
                                        dialogScreen = new Prompt(4);
                                        push(dialogScreen);
                                    }
                                } else {
                                    push(new OptionBox(20, 106, GameEngine.text(45), null, null, 0x4cd3f5));
                                }
                            }
                        } else {
                            // In the socket row, the cell just past the last socket (cursor equal
                            // to the socket count) opens Prompt(6), a filled socket opens
                            // Prompt(5), and other cells do nothing. For an item with three
                            // sockets, cell 3 is that extra cell and cell 4 does nothing.
                            final int max = selectedItem.getSockets().length;
                            if (cursor == max) {
                                dialogScreen = new Prompt(6);
                                push(dialogScreen);
                            } else if (cursor < max) {
                                if (selectedItem.getSockets()[cursor] != null) {
                                    dialogScreen = new Prompt(5);
                                    push(dialogScreen);
                                }
                            }
                        }
                        break;
                    case 22: // Item upgrade
                        // An upgrade needs the item below level 10 and level * 100 coins, for
                        // example 300 coins at level 3. The chosen stones, counted in player var
                        // 87, and the coins are both taken before tryEnhance runs, so they are
                        // spent whether or not it succeeds.
                        if (selectedItem.getLevel() >= 10) {
                            push(new OptionBox(20, 106, GameEngine.text(40), null, null, 0x4cd3f5));
                        } else if (player.getCoins() < selectedItem.getLevel() * 100) {
                            push(new OptionBox(20, 106, GameEngine.text(48), null, null, 0x4cd3f5));
                        } else {
                            // Consume the stones and attempt the upgrade.
                            player.setVar(87, player.getVar(87) - counter);
                            player.setCoins(player.getCoins() - selectedItem.getLevel() * 100);
                            // counterMax is refreshed from the reduced stone count and counter
                            // reset after the result, so the next attempt starts at zero within
                            // the new limit.
                            counterMax = player.getVar(87);
                            final OptionBox result;
                            // tryEnhance gets the number of stones spent; its boolean result only
                            // picks which notice is shown.
                            if (selectedItem.tryEnhance(counter)) {
                                result = new OptionBox(20, 106, GameEngine.text(49), null, null, 0x4cd3f5);
                            } else {
                                result = new OptionBox(20, 106, GameEngine.text(50), null, null, 0x4cd3f5);
                            }

                            push(result);
                            counter = 0;
                        }
                        break;
                    case 51: // Sell items
                        selectedItem = player.getItems()[cursor];
                        if (selectedItem != null) {
                            dialogScreen = new Prompt(10);
                            push(dialogScreen);
                        }
                        break;
                }
                break;
            case 1: // Back
                // Back closes this screen first, then reactivates the item source if one was set.
                // The description screen built in onEvent uses its text panel as that source.
                close();
                if (itemSource != null) {
                    itemSource.setActive(true);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 50:
            case 52:
            case 54:
            case 56: // Navigation: 3/52 left, 4/54 right, 5/50 up, 6/56 down
                switch (mode) {
                    case 0: { // Main menu
                        // cur remembers the old slot so its animation can be reset after the move.
                        final byte cur = cursor;
                        switch (key) {
                            case 3:
                            case 52:
                                cursor--;
                                break;
                            case 4:
                            case 54:
                                cursor++;
                                break;
                            case 5:
                            case 50:
                                // Up and down wrap through the six cells: from cell 1, up gives (1
                                // - 3 + 6) % 6 = 4, and from cell 4, down gives (4 + 3) % 6 = 1.
                                // Left and right do not wrap; they are clamped just below.
                                cursor = (byte) ((cursor - cols + cols * rows) % (cols * rows));
                                break;
                            case 6:
                            case 56:
                                cursor = (byte) ((cursor + cols) % (cols * rows));
                                break;
                        }
                        // Clamping uses the number of configured menu entries, so left from cell 0
                        // stays on 0 and right from the last entry stays there.
                        if (cursor < 0) {
                            cursor = 0;
                        } else if (cursor >= slotAnimations.length) {
                            cursor = (byte) (slotAnimations.length - 1);
                        }

                        // firstRow stays 0 while the menu has no more entries than the grid holds,
                        // because every clamped cursor is then on the first page.
                        if (firstRow > cursor) {
                            firstRow -= cols;
                        } else if (firstRow + rows * cols <= cursor) {
                            firstRow += cols;
                        }

                        // Only a real move swaps the animations, so pressing against an edge does
                        // not restart the selected slot's animation.
                        if (cur != cursor) {
                            slotAnimations[cur] = (slotAnimations[cur] & ~0xffff) | sheet.frameOf(slotAnimations[cur] >>> 24, 0);
                            slotAnimations[cursor] = (slotAnimations[cursor] & ~0xffff) | sheet.frameOf((slotAnimations[cursor] >> 16) & 0xff, 0);
                        }
                        break;
                    }
                    case 1:
                    case 50: { // Shops
                        switch (key) {
                            case 3:
                            case 52:
                                // Left clamps at 0 in either grid. When the cursor goes above the
                                // visible page, the first visible index (firstRow for the bag,
                                // secondRow for the shop) snaps to the start of the cursor's row,
                                // for example cursor 23 with 12 columns gives 12.
                                cursor--;
                                if (subMode == 0) {
                                    if (cursor < 0) {
                                        cursor = 0;
                                        firstRow = 0;
                                    } else if (firstRow > cursor) {
                                        // Row starts stay multiples of cols, so the painted page
                                        // always begins at a column 0.
                                        firstRow = (byte) ((cursor / cols) * cols);
                                    }
                                } else {
                                    if (cursor < 0) {
                                        cursor = 0;
                                        secondRow = 0;
                                    } else if (secondRow > cursor) {
                                        secondRow = (byte) ((cursor / cols) * cols);
                                    }
                                }
                                break;
                            case 4:
                            case 54:
                                // Right and down stop at the last bag slot or shop item, and
                                // scroll by one row of cols when the cursor passes the last
                                // visible cell of the page.
                                if (subMode == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }

                                    // The page holds cols * rows cells, so cursor 84 with firstRow
                                    // 0, 12 columns and 7 rows moves firstRow to 12.
                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else {
                                    if (cursor + 1 < items.length) {
                                        cursor++;
                                    }

                                    if (cursor >= secondRow + cols * rows) {
                                        secondRow += cols;
                                    }
                                }
                                break;
                            case 5:
                            case 50:
                                if (subMode == 0) {
                                    // Up from the bag's top row moves focus back to the shop grid
                                    // at the shop cursor saved in pendingSlot.
                                    if (cursor - cols < 0) {
                                        subMode = 1;
                                        // pendingSlot still holds the shop cursor saved when focus
                                        // left the shop, so the shop selection survives the trip
                                        // to the bag and back.
                                        cursor = pendingSlot;
                                    } else {
                                        cursor -= cols;
                                        if (firstRow > cursor) {
                                            firstRow = (byte) ((cursor / cols) * cols);
                                        }
                                    }
                                } else {
                                    if (cursor >= cols) {
                                        cursor -= cols;
                                        if (secondRow > cursor) {
                                            secondRow = (byte) ((cursor / cols) * cols);
                                        }
                                    }
                                }
                                break;
                            case 6:
                            case 56:
                                if (subMode == 0) {
                                    if (cursor + cols < player.getItems().length) {
                                        cursor += cols;
                                    }

                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else {
                                    // Down from the shop's last row saves the shop cursor in
                                    // pendingSlot and moves focus to the first bag cell. The bag
                                    // grid scrolls with firstRow and the shop grid with secondRow,
                                    // so neither disturbs the other.
                                    if (cursor + cols < items.length) {
                                        cursor += cols;
                                        if (cursor >= secondRow + cols * rows) {
                                            secondRow += cols;
                                        }
                                    } else {
                                        pendingSlot = cursor;
                                        subMode = 0;
                                        cursor = 0;
                                    }
                                }
                                break;
                        }

                        // The tooltip text is rebuilt after every move and cleared while the bag
                        // has focus, so description lines only appear for the shop item under the
                        // cursor.
                        lines = null;
                        if (subMode == 1) {
                            // The shop cursor indexes items directly, so the bound checks above
                            // keep this read inside the array.
                            selectedItem = items[cursor];
                            if (selectedItem != null) {
                                final String desc = selectedItem.getDescriptionText();
                                if (desc != null) {
                                    lines = TextRenderer.wrap(desc, 240);
                                }
                            }
                        }
                        break;
                    }
                    case 2: // Player stats
                    case 23: // Item description
                        if (subPanel != null) {
                            // Navigation keys reach the text panel here with type 0, while other
                            // input types reach it earlier through the non-zero-type path.
                            subPanel.handleKey(key, 0);
                        }
                        break;
                    case 3: // Inventory and equipment
                        // scrollPos is reset on each key, so the stats text for the new selection
                        // starts scrolling from the top.
                        scrollPos = 0;
                        switch (key) {
                            case 3:
                            case 52:
                                if (subMode == 0) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 0;
                                        firstRow = 0;
                                    } else if (firstRow > cursor) {
                                        firstRow = (byte) ((cursor / cols) * cols);
                                    }
                                } else {
                                    // The eight equipment cells sit in two columns of four, 0 to 3
                                    // on the left and 4 to 7 on the right, matching paint. Left
                                    // and right jump by 4 between columns; up and down move within
                                    // a column.
                                    cursor = (byte) (cursor > 3 ? cursor - 4 : cursor);
                                }
                                break;
                            case 4:
                            case 54:
                                if (subMode == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }

                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else {
                                    cursor = (byte) (cursor < 4 ? cursor + 4 : cursor);
                                }
                                break;
                            case 5:
                            case 50:
                                if (subMode == 0) {
                                    // Up from the bag's top row enters the equipment area at cell
                                    // 7, the bottom of the right column, but not while a bag move
                                    // is pending, so a move cannot end on an equipment cell.
                                    if (cursor - cols < 0) {
                                        if (pendingSlot == -1) {
                                            subMode = 1;
                                            // firstRow returns to 0 so the bag shows its first
                                            // page when focus comes back down.
                                            cursor = 7;
                                            firstRow = 0;
                                        }
                                    } else {
                                        cursor -= cols;
                                        if (firstRow > cursor) {
                                            firstRow = (byte) ((cursor / cols) * cols);
                                        }
                                    }
                                } else {
                                    // Up stops at the top of each column, cells 0 and 4.
                                    if (cursor != 0 && cursor != 4) {
                                        cursor--;
                                    }
                                }
                                break;
                            case 6:
                            case 56:
                                if (subMode == 0) {
                                    if (cursor + cols < player.getItems().length) {
                                        cursor += cols;
                                    }

                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else {
                                    // Down from the bottom of either column, cell 3 or 7, returns
                                    // to the first bag cell at the top of the first page.
                                    if (cursor == 3 || cursor == 7) {
                                        subMode = 0;
                                        cursor = 0;
                                        firstRow = 0;
                                    } else {
                                        cursor++;
                                    }
                                }
                                break;
                        }

                        // The comparison text follows the focus: the bag item under the cursor, or
                        // plain stats while the equipment cells have focus.
                        if (subMode == 0) {
                            showItemStats(player.getItems()[cursor]);
                        } else {
                            showItemStats(null);
                        }
                        break;
                    case 6: // Unit list
                        switch (key) {
                            case 4:
                            case 54: {
                                Unit unit;
                                if (player.getUnits() != null) {
                                    // Right equips the unit under the cursor; in this mode the
                                    // cursor indexes the full unit list, not only available units.
                                    if ((unit = (Unit) player.getUnits().elementAt(cursor)) != null) {
                                        unit.equip(player);
                                    }
                                }
                                break;
                            }
                            case 5:
                            case 50:
                                if (cursor != 0) {
                                    cursor--;
                                    if (cursor < firstRow) {
                                        // firstRow follows the cursor up one entry at a time, so
                                        // the list scrolls by single rows.
                                        firstRow = cursor;
                                    }
                                    scrollOffset = 225;
                                }
                                break;
                            case 6:
                            case 56:
                                // Down keeps the cursor inside a window of rows entries starting
                                // at firstRow; going below it shifts firstRow by one, for example
                                // rows 5, firstRow 0 and cursor 5 give firstRow 1. rows is
                                // recomputed by paint each frame for this mode.
                                if (cursor != player.getUnits().size() - 1) {
                                    cursor++;
                                    if (cursor - firstRow >= rows) {
                                        firstRow = (byte) (cursor - rows + 1);
                                    }
                                    scrollOffset = 225;
                                }
                                break;
                        }
                        break;
                    case 8: // Shortcut keys
                        switch (key) {
                            case 3:
                            case 52:
                                // Shortcut navigation uses three rows: subMode 2 is the five
                                // shortcut slots, 1 the five unit cells and 0 the bag grid. Left
                                // and right in the two short rows clamp to 0 to 4.
                                if (subMode == 0) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 0;
                                        firstRow = 0;
                                    } else if (firstRow > cursor) {
                                        firstRow = (byte) ((cursor / cols) * cols);
                                    }
                                } else {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 0;
                                    }
                                }
                                break;
                            case 4:
                            case 54:
                                if (subMode == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }

                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else {
                                    cursor++;
                                    if (cursor > 4) {
                                        // Both short rows have five cells, so right stops at index
                                        // 4.
                                        cursor = 4;
                                    }
                                }
                                break;
                            case 5:
                            case 50:
                                // Up from the bag's top row goes to the unit row. Up from the unit
                                // row returns to the shortcut row at the slot saved in pendingSlot
                                // and clears it, so a slot must be chosen again.
                                if (subMode == 0) {
                                    cursor -= cols;
                                    if (cursor < 0) {
                                        subMode = 1;
                                        cursor = 0;
                                    } else if (firstRow > cursor) {
                                        firstRow = (byte) ((cursor / cols) * cols);
                                    }
                                } else if (subMode == 1) {
                                    subMode = 2;
                                    // Restoring the cursor from pendingSlot puts the cursor back
                                    // on the slot that was being bound.
                                    cursor = pendingSlot;
                                    firstRow = 0;
                                    pendingSlot = -1;
                                }
                                break;
                            case 6:
                            case 56:
                                // Down from the shortcut row saves the chosen slot in pendingSlot,
                                // which select later binds. Down from the unit row enters the bag
                                // and keeps the same saved slot, so a bag item can be bound to it
                                // too.
                                if (subMode == 0) {
                                    if (cursor + cols < player.getItems().length) {
                                        cursor += cols;
                                    }

                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else if (subMode == 1) {
                                    firstRow = 0;
                                    cursor = 0;
                                    subMode = 0;
                                } else {
                                    firstRow = 0;
                                    pendingSlot = cursor;
                                    cursor = 0;
                                    subMode = 1;
                                }
                                break;
                        }
                        break;
                    case 21: // Item sockets
                        switch (key) {
                            case 3:
                            case 52:
                                // Socket navigation: subMode 1 is the row of five socket cells and
                                // 0 the bag grid. Left clamps at 0 in the socket row, and right at
                                // 4.
                                if (subMode == 0) {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 0;
                                        firstRow = 0;
                                    } else if (firstRow > cursor) {
                                        firstRow = (byte) ((cursor / cols) * cols);
                                    }
                                } else {
                                    cursor--;
                                    if (cursor < 0) {
                                        cursor = 0;
                                    }
                                }
                                break;
                            case 4:
                            case 54:
                                if (subMode == 0) {
                                    if (cursor + 1 < player.getItems().length) {
                                        cursor++;
                                    }

                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else {
                                    cursor++;
                                    if (cursor > 4) {
                                        cursor = 4;
                                    }
                                }
                                break;
                            case 5:
                            case 50:
                                if (subMode == 0) {
                                    cursor -= cols;
                                    if (cursor < 0) {
                                        subMode = 1;
                                        cursor = 0;
                                        firstRow = 0;
                                        // Up from the bag's top row returns to socket 0 and drops
                                        // the remembered socket, so a new socket must be chosen.
                                        pendingSlot = -1;
                                    } else if (firstRow > cursor) {
                                        firstRow = (byte) ((cursor / cols) * cols);
                                    }
                                }
                                break;
                            case 6:
                            case 56:
                                if (subMode == 0) {
                                    if (cursor + cols < player.getItems().length) {
                                        cursor += cols;
                                    }

                                    if (cursor >= firstRow + cols * rows) {
                                        firstRow += cols;
                                    }
                                } else {
                                    firstRow = 0;
                                    // Down from the socket row remembers the socket in pendingSlot
                                    // and moves to the first bag cell, where select can fill it.
                                    pendingSlot = cursor;
                                    cursor = 0;
                                    subMode = 0;
                                }
                                break;
                        }
                        break;
                    case 22: // Item upgrade
                        // Left or up adds one stone and right or down removes one. The success
                        // rate paint shows rises by one percent per stone.
                        switch (key) {
                            case 3:
                            case 5:
                            case 50:
                            case 52:
                                counter++;
                                if (counter > counterMax) {
                                    counter = counterMax;
                                    // Going past counterMax clamps to it and shows a notice; going
                                    // below zero just clamps to 0.
                                    push(new OptionBox(20, 106, GameEngine.text(51), null, null, 0x4cd3f5));
                                }
                                break;
                            case 4:
                            case 6:
                            case 54:
                            case 56:
                                counter--;
                                if (counter < 0) {
                                    counter = 0;
                                }
                                break;
                        }
                        break;
                    case 5: // Equipment check: the same plain bag grid
                    case 51: // Sell items
                        switch (key) {
                            case 3:
                            case 52:
                                cursor--;
                                if (cursor < 0) {
                                    cursor = 0;
                                    firstRow = 0;
                                } else if (firstRow > cursor) {
                                    firstRow = (byte) ((cursor / cols) * cols);
                                }
                                break;
                            case 4:
                            case 54:
                                if (cursor + 1 < player.getItems().length) {
                                    cursor++;
                                }

                                if (cursor >= firstRow + cols * rows) {
                                    firstRow += cols;
                                }
                                break;
                            case 5:
                            case 50:
                                // Up stops at the top row instead of leaving the grid, because
                                // these screens have only the one grid.
                                if (cursor >= cols) {
                                    cursor -= cols;
                                    if (firstRow > cursor) {
                                        firstRow = (byte) ((cursor / cols) * cols);
                                    }
                                }
                                break;
                            case 6:
                            case 56:
                                if (cursor + cols < player.getItems().length) {
                                    cursor += cols;
                                }

                                if (cursor >= firstRow + cols * rows) {
                                    firstRow += cols;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    // Renders the active item menu and its overlays.
    public final void paint(Graphics g) {
        // The background is drawn first in every mode, under all other art.
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }

        switch (mode) {
            case 0: // Main menu
                // The clip covers the full screen. The slide-in offset is subtracted from each x
                // before drawing.
                g.setClipRoundRect(0, 0, 240, 320, 0, 60);
                scrollOffset -= 50;
                // The offset is clamped at 0, so once the slide-in ends the icons rest at their
                // stored positions.
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                int x, y;
                for (int i = 0; i < slotAnimations.length; i++) {
                    x = ((slotPositions[i] >> 16) & 0xffff) - scrollOffset;
                    y = slotPositions[i] & 0xffff;
                    int anim = 0;
                    // The cursor slot plays its selected animation and the others their idle one.
                    if (i + firstRow == cursor) {
                        anim = (slotAnimations[i + firstRow] >> 16) & 0xff;
                    } else {
                        anim = slotAnimations[i + firstRow] >>> 24;
                    }
                    // The frame returned by advance is drawn and stored back in the low 16 bits,
                    // so each slot's animation continues from where the last paint left it.
                    animFrame = sheet.advance(anim, slotAnimations[i + firstRow] & 0xffff);
                    sheet.draw(g, x, y, anim, animFrame, 0, false);
                    slotAnimations[i + firstRow] = (slotAnimations[i + firstRow] & ~0xffff) | animFrame;
                }
                drawLabels(g, GameEngine.text(2), GameEngine.text(4));
                break;
            case 1:
            case 50: // Shops
                // A divider at y = 160 splits the shop grid above from the bag grid below: 29
                // tiles every 8 px from x = 2, the last at x = 226.
                for (int i = 0; i < 29; i++) {
                    iconSheet.draw(g, 2 + (i << 3), 160, edgeIconIds[0], edgeFrame, 0, false);
                }
                // One extra tile at x = 230 closes the divider at the right edge; the same pattern
                // is used by the other dividers.
                iconSheet.draw(g, 230, 160, edgeIconIds[0], edgeFrame, 0, false);

                drawFrame(g);
                int lblIdx = 60;
                if (mode == 1) {
                    lblIdx = 60;
                } else {
                    lblIdx = 61;
                }
                TextRenderer.draw(g, GameEngine.text(lblIdx), 120, 4, 0x99ff000000L, 1);

                // The grid with focus is drawn second, so its cursor tooltip is painted over the
                // other grid.
                if (subMode == 1) {
                    drawItemGrid(g, 8, 170, -1, 0);
                    if (mode == 1) {
                        // tipStyle 1 shows gold prices as price / 100 and tipStyle 2 shows coin
                        // prices as stored, matching what the two shop forms charge.
                        drawGrid(g, 8, TextRenderer.lineHeight + 16, items, 1);
                    } else {
                        drawGrid(g, 8, TextRenderer.lineHeight + 16, items, 2);
                    }
                } else {
                    if (mode == 1) {
                        drawGrid(g, 8, TextRenderer.lineHeight + 16, items, 1);
                    } else {
                        drawGrid(g, 8, TextRenderer.lineHeight + 16, items, 2);
                    }

                    drawItemGrid(g, 8, 170, -1, 0);
                }

                drawLabels(g, null, GameEngine.text(4));
                break;
            case 2: // Player stats
                TextRenderer.draw(g, GameEngine.text(52), 120, 4, 0x99ff000000L, 1);
                if (subPanel != null) {
                    subPanel.paint(g);
                }
                drawFrame(g);
                drawLabels(g, null, GameEngine.text(4));
                break;
            case 3: // Inventory and equipment
                for (int i = 0; i < 29; i++) {
                    iconSheet.draw(g, 2 + (i << 3), TextRenderer.lineHeight + 5 + panelHeight, edgeIconIds[0], edgeFrame, 0, false);
                }
                // The divider sits just below the info panel, at lineHeight + 5 + panelHeight.
                iconSheet.draw(g, 230, TextRenderer.lineHeight + 5 + panelHeight, edgeIconIds[0], edgeFrame, 0, false);

                drawFrame(g);
                TextRenderer.draw(g, GameEngine.text(53), 120, 4, 0x99ff000000L, 1);

                // statsW is the width of a sample stat line plus 8 px. The stats text sits in a
                // panel that wide on the right, and the portrait is roughly centred in the space
                // left of it.
                final int statsW = TextRenderer.font.stringWidth(GameEngine.text(20) + "9999 +999") + 8;
                player.getPortrait().draw(g, (240 - statsW - 8 >> 1) + 8, panelHeight + TextRenderer.lineHeight, player.getPortraitId(), player.getPortraitFrame(), 0, false);
                // Equipment cells 0 to 3 form the left column at x = 10 and 4 to 7 a column just
                // left of the stats panel, each cell 20 px (cellSize + 3) below the last.
                for (int i = 0; i < 8; i++) {
                    final int py = TextRenderer.lineHeight + 13 + (cellSize + 3) * (i % 4);
                    final int px = i < 4 ? 10 : 240 - statsW - 2 - cellSize;
                    final Item item;
                    if ((item = player.getEquipped()[i]) != null) {
                        // Worn items draw their icon 1 px inside the cell; empty cells are filled
                        // light yellow.
                        iconSprite.draw(g, px + 1, py + 1, item.getIcon(), 0);
                    } else {
                        g.setColor(0xffe88d);
                        g.fillRect(px, py, cellSize, cellSize);
                    }

                    g.setColor(0xb37b24);
                    g.drawRect(px, py, cellSize, cellSize);
                    if (subMode == 1) {
                        if (cursor == i) {
                            drawCursor(g, px, py, false);
                        }
                    }
                }

                // The stats text scrolls inside this clip by 2 px per frame. Each line starts with
                // the colour returned for the line before it, so a colour set on one line carries
                // into the next.
                g.setClip(240 - statsW + 4, TextRenderer.lineHeight + 13, statsW - 12, panelHeight - 10);
                long color = 0x2a1508L;
                for (int i = 0; i < lines.length; i++) {
                    color = TextRenderer.draw(g, lines[i], 240 - statsW + 4, TextRenderer.lineHeight * (i + 1) + 13 - scrollPos, color, 0);
                }

                scrollPos += 2;
                if (scrollPos >= TextRenderer.lineHeight * lines.length) {
                    // When the whole text has scrolled past, scrollPos drops to 10 - panelHeight,
                    // which is -80 for the 90-px panel, so the first line re-enters from the
                    // bottom of the panel.
                    scrollPos = (short) (10 - panelHeight);
                }

                g.resetClip();

                drawItemGrid(g, 8, TextRenderer.lineHeight + panelHeight + 17, -1, 0);
                drawLabels(g, GameEngine.text(2), GameEngine.text(4));
                break;
            case 5:
                for (int i = 0; i < 29; i++) {
                    iconSheet.draw(g, 2 + (i << 3), TextRenderer.lineHeight + 5 + panelHeight, edgeIconIds[0], edgeFrame, 0, false);
                }
                iconSheet.draw(g, 230, TextRenderer.lineHeight + 5 + panelHeight, edgeIconIds[0], edgeFrame, 0, false);

                drawFrame(g);
                TextRenderer.draw(g, GameEngine.text(54), 120, 4, 0x99ff000000L, 1);

                g.setClip(10, TextRenderer.lineHeight + 13, 220, panelHeight - 10);
                color = 0x0L;
                for (int i = 0; i < lines.length; i++) {
                    color = TextRenderer.draw(g, lines[i], 10, TextRenderer.lineHeight * (i + 1) + 13 - scrollPos, color, 0);
                }

                // Unlike the equipment screen, this text scrolls only when it is taller than the
                // panel's visible 80 px.
                if (lines.length * TextRenderer.lineHeight > panelHeight - 10) {
                    scrollPos += 2;
                    if (scrollPos >= TextRenderer.lineHeight * lines.length) {
                        scrollPos = (short) (10 - panelHeight);
                    }
                }

                g.resetClip();

                // Type 1 shows only type-1 bag items and draws the rest as empty cells, matching
                // select, which only acts on type-1 items here.
                drawItemGrid(g, 8, TextRenderer.lineHeight + panelHeight + 17, 1, 0);
                drawLabels(g, GameEngine.text(2), GameEngine.text(4));
                break;
            case 6: // Unit list
                for (int i = 0; i < 29; i++) {
                    iconSheet.draw(g, 2 + (i << 3), (TextRenderer.lineHeight << 1) + 12, edgeIconIds[0], edgeFrame, 0, false);
                }
                iconSheet.draw(g, 230, (TextRenderer.lineHeight << 1) + 12, edgeIconIds[0], edgeFrame, 0, false);

                // dx places the level column after the width of the label text, and animFrame
                // drives the cursor marker animation.
                final int dx = 30 + TextRenderer.font.stringWidth(GameEngine.text(74));
                animFrame = iconSheet.advance(14, animFrame);
                y = TextRenderer.lineHeight;

                TextRenderer.draw(g, GameEngine.text(55), 120, 4, 0x99ff000000L, 1);

                y += 12;
                g.setColor(0x2a1508);
                // The label is followed by player.getTotal(), drawn once above the list.
                g.drawString(GameEngine.text(74) + player.getTotal(), 12, y, 0);
                Vector units;
                if ((units = player.getUnits()) != null) {
                    y += TextRenderer.lineHeight + 8;
                    g.setColor(0xf29400);
                    // The highlight bar is drawn before the rows so their icons and text sit on
                    // top of it; each row is 26 px tall.
                    g.fillRoundRect(8, y + 26 * (cursor - firstRow), 218, 26, 8, 8);
                    // rows is recomputed every frame from what is left below the list's top and
                    // above four text lines. It is also the window size handleKey scrolls by.
                    rows = (byte) ((320 - y - (TextRenderer.lineHeight << 2) - 5) / 26);
                    final int count = units.size();
                    for (int i = 0; i < count; i++) {
                        if (i >= firstRow) {
                            if (i - firstRow >= rows) {
                                break;
                            }

                            Unit unit;
                            g.setColor(0x2a1508);
                            unit = (Unit) units.elementAt(i);
                            // Icons and text are centred vertically in each 26-px row by adding
                            // (26 - lineHeight) / 2.
                            iconSprite.draw(g, 10, y + (i - firstRow) * 26 + (26 - TextRenderer.lineHeight >> 1), unit.getIconId(), 0);
                            g.drawString(unit.getName(), 30, y + (i - firstRow) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                            g.drawString(String.valueOf(unit.getLevel()), dx + 26, y + (i - firstRow) * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                        }
                    }
                    // The marker is drawn at x = 200 on the cursor row, 13 px down, the middle of
                    // the row.
                    iconSheet.draw(g, 200, y + 26 * (cursor - firstRow) + 13, 13, animFrame, 0, false);

                    g.setColor(0xf29400);
                    final String desc = ((Unit) units.elementAt(cursor)).getDescription();
                    final int textW = TextRenderer.font.stringWidth(desc);
                    // The description label sits in the row just below the visible list, and the
                    // description itself one line lower.
                    TextRenderer.draw(g, GameEngine.text(163), 15, y + rows * 26 + (26 - TextRenderer.lineHeight >> 1), 0x2a1508f29400L, 0);
                    g.setColor(0x2a1508);
                    // Descriptions wider than 210 px scroll as a marquee inside a 210-px clip, 2
                    // px per frame from x = 225. Once the text's right end passes x = 15 it
                    // restarts; for a 300-px text that happens at scrollOffset -285.
                    if (textW > 210) {
                        // Long descriptions scroll as a marquee.
                        g.setClip(15, y + TextRenderer.lineHeight + rows * 26 + (26 - TextRenderer.lineHeight >> 1), 210, TextRenderer.lineHeight);
                        g.drawString(desc, scrollOffset, y + TextRenderer.lineHeight + rows * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                        scrollOffset -= 2;
                        if (15 - scrollOffset >= textW) {
                            scrollOffset = 225;
                        }
                        g.resetClip();
                    } else {
                        g.drawString(desc, 15, y + TextRenderer.lineHeight + rows * 26 + (26 - TextRenderer.lineHeight >> 1), 0);
                    }

                    // The page count is count divided by rows, rounded up; for example 12 units in
                    // 5 rows give 3 pages.
                    int pageCount = count / rows;
                    if (count % rows != 0) {
                        pageCount++;
                    }

                    // lastStart is the first index of the last full window. It is only used when
                    // there is more than one page, when count exceeds rows and lastStart is
                    // positive.
                    int lastStart = count - rows;

                    if (pageCount > 1) {
                        drawScrollBar(g, 228, y, 4, rows * 26 - 13, pageCount, lastStart, firstRow);
                    }
                }

                drawFrame(g);
                drawLabels(g, null, GameEngine.text(4));
                break;
            case 21: // Item sockets
                for (int i = 0; i < 29; i++) {
                    iconSheet.draw(g, 2 + (i << 3), TextRenderer.lineHeight + 5 + panelHeight, edgeIconIds[0], edgeFrame, 0, false);
                }
                iconSheet.draw(g, 230, TextRenderer.lineHeight + 5 + panelHeight, edgeIconIds[0], edgeFrame, 0, false);

                drawFrame(g);
                TextRenderer.draw(g, GameEngine.text(57), 120, 4, 0x99ff000000L, 1);
                if (selectedItem != null) {
                    // Item names are coloured by rarity through PALETTE, which has six entries, so
                    // rarity is expected to be 0 to 5.
                    g.setColor(PALETTE[selectedItem.getRarity()]);
                    g.drawString(selectedItem.getName(), 11, TextRenderer.lineHeight + 13, 0);

                    iconSprite.draw(g, 11, (TextRenderer.lineHeight << 1) + 14, selectedItem.getIcon(), 0);

                    g.setColor(0xf29400);
                    g.drawString(GameEngine.text(75), 10, (TextRenderer.lineHeight << 1) + 13 + cellSize, 0);

                    // The five socket cells follow the name, icon and a label line. Cells past the
                    // item's socket count are drawn as dark empty cells, like empty sockets.
                    final int sy = TextRenderer.lineHeight * 3 + 13 + cellSize;
                    for (int i = 0; i < 5; i++) {
                        // The length check comes first, so items with fewer than five sockets
                        // never index past their socket array.
                        if (i < selectedItem.getSockets().length && selectedItem.getSockets()[i] != null) {
                            iconSprite.draw(g, 10 + i * cellSize + 1, sy + 1, selectedItem.getSockets()[i].getIcon(), 0);
                        } else {
                            g.setColor(0x2a1508);
                            g.fillRect(10 + i * cellSize, sy, cellSize, cellSize);
                        }

                        g.setColor(0x82ecff);
                        g.drawRect(10 + i * cellSize, sy, cellSize, cellSize);
                    }

                    if (subMode == 0) {
                        if (pendingSlot != -1) {
                            // While the bag has focus the chosen socket blinks; while the sockets
                            // have focus the normal cursor marks the socket cell.
                            drawCursor(g, 10 + pendingSlot * cellSize, sy, true);
                        }
                    } else {
                        drawCursor(g, 10 + cursor * cellSize, sy, false);
                    }
                }

                // Type 3 limits the bag grid to the items that can be socketed, the same type
                // select accepts.
                drawItemGrid(g, 8, TextRenderer.lineHeight + panelHeight + 17, 3, 0);
                drawLabels(g, GameEngine.text(2), GameEngine.text(4));
                break;
            case 23: // Item description
                drawFrame(g);
                TextRenderer.draw(g, GameEngine.text(59), 120, 4, 0x99ff000000L, 1);
                if (selectedItem != null) {
                    iconSprite.draw(g, 10, TextRenderer.lineHeight + 14, selectedItem.getIcon(), 0);

                    g.setColor(PALETTE[selectedItem.getRarity()]);
                    g.drawString(selectedItem.getName(), 11 + cellSize, TextRenderer.lineHeight + 13, 0);

                    // super.paint runs only when an item is set; the screen's text panel was added
                    // as a child in onEvent.
                    super.paint(g);
                }

                drawLabels(g, null, GameEngine.text(4));
                break;
            case 22: // Item upgrade
                drawFrame(g);
                TextRenderer.draw(g, GameEngine.text(58), 120, 4, 0x99ff000000L, 1);
                if (selectedItem != null) {
                    iconSprite.draw(g, 10, TextRenderer.lineHeight + 14, selectedItem.getIcon(), 0);

                    g.setColor(PALETTE[selectedItem.getRarity()]);
                    g.drawString(selectedItem.getName(), 11 + cellSize, TextRenderer.lineHeight + 13, 0);

                    g.setColor(0x2a1508);
                    // The level shown is the level the upgrade would reach, one above the current
                    // one.
                    g.drawString(GameEngine.text(77) + (selectedItem.getLevel() + 1), 10, cellSize + TextRenderer.lineHeight + 13, 0);
                    g.drawString(GameEngine.text(78), 10, cellSize + (TextRenderer.lineHeight << 1) + 13, 0);
                    g.setColor(0xff0000);
                    g.drawString(String.valueOf(counter), 15, cellSize + TextRenderer.lineHeight * 3 + 13, 0);
                    // Success chance in percent, capped at 100.
                    lblIdx = 50 - selectedItem.getLevel() * 5 + counter;
                    // For example, an item at level 4 with 10 stones gives 50 - 20 + 10 = 40
                    // percent. The cap applies only once the stones exceed 50 plus five per level.
                    if (lblIdx > 100) {
                        lblIdx = 100;
                    }

                    g.setColor(0x2a1508);
                    g.drawString(GameEngine.text(80) + lblIdx + "%", 10, cellSize + (TextRenderer.lineHeight << 2) + 13, 0);
                    // The cost line uses the same level * 100 coins that handleKey charges.
                    g.drawString(GameEngine.text(81) + (selectedItem.getLevel() * 100), 10, cellSize + TextRenderer.lineHeight * 5 + 13, 0);
                    g.drawString(GameEngine.text(83) + player.getCoins(), 10, cellSize + TextRenderer.lineHeight * 6 + 13, 0);

                    color = TextRenderer.draw(g, GameEngine.text(84), 20, cellSize + TextRenderer.lineHeight * 7 + 20, 0x2a1508L, 0);

                    // The help text gets the area between the last info line and the soft-key bar.
                    // It scrolls only if it does not fit, and restarts at -btxth so it re-enters
                    // from the bottom.
                    final int txty = cellSize + (TextRenderer.lineHeight << 3) + 20;
                    final int btxth = 320 - TextRenderer.lineHeight - 15 - txty;
                    g.setClip(20, txty, 200, btxth);
                    for (int i = 0; i < lines.length; i++) {
                        color = TextRenderer.draw(g, lines[i], 20, txty + TextRenderer.lineHeight * i - scrollPos, color, 0);
                    }

                    if (lines.length * TextRenderer.lineHeight > btxth) {
                        scrollPos += 2;
                        if (scrollPos >= TextRenderer.lineHeight * lines.length) {
                            scrollPos = (short) (-btxth);
                        }
                    }

                    g.resetClip();
                }
                drawLabels(g, GameEngine.text(135), GameEngine.text(4));
                break;
            case 8: // Shortcut keys
                y = TextRenderer.lineHeight;
                TextRenderer.draw(g, GameEngine.text(56), 120, 4, 0x99ff000000L, 1);
                y += TextRenderer.lineHeight + 10;
                String keyLabel;
                // The five shortcut slots read slot-map entries 7, 9, 10, 0 and 11 with the labels
                // 7, 9, *, 0 and #, the same entries handleKey writes.
                for (int i = 0; i < 5; i++) {
                    short slot = 0;
                    short iconId = -1;
                    keyLabel = null;
                    switch (i) {
                        case 0:
                            slot = player.getSlotMap()[7];
                            keyLabel = "7";
                            break;
                        case 1:
                            slot = player.getSlotMap()[9];
                            keyLabel = "9";
                            break;
                        case 2:
                            slot = player.getSlotMap()[10];
                            keyLabel = "*";
                            break;
                        case 3:
                            slot = player.getSlotMap()[0];
                            keyLabel = "0";
                            break;
                        case 4:
                            slot = player.getSlotMap()[11];
                            keyLabel = "#";
                            break;
                        default:
                            break;
                    }
                    // High nibble holds the entry kind, the rest its index.
                    final int kind = (slot & 0xf000) >> 12;
                    // For example, 0x2005 is kind 2 for bag slot 5, and 0x3001 is kind 3 for unit
                    // 1. Any other kind, or an empty bag slot, leaves iconId at -1 and the cell is
                    // drawn empty.
                    final int index = slot & 0xfff;
                    switch (kind) {
                        case 2:
                            if (player.getItems()[index] != null) {
                                iconId = player.getItems()[index].getIcon();
                            }
                            break;
                        case 3:
                            final Unit unit;
                            if ((unit = player.getUnit(index)) != null) {
                                iconId = unit.getIconId();
                            }
                            break;
                    }
                    if (iconId != -1) {
                        iconSprite.draw(g, 15 + i * cellSize + 1, y + 1, iconId, 0);
                    } else {
                        g.setColor(0x2a1508);
                        g.fillRect(15 + i * cellSize, y, cellSize, cellSize);
                    }
                    g.setColor(0x82ecff);
                    g.drawRect(15 + i * cellSize, y, cellSize, cellSize);

                    if (keyLabel != null) {
                        g.setColor(0xff0000);
                        // Every label is centred by the width of "*" rather than by its own width.
                        final int st = TextRenderer.font.stringWidth("*");
                        g.drawString(keyLabel, 15 + i * cellSize + (cellSize - st >> 1), y - TextRenderer.lineHeight, 0);
                    }
                }

                if (subMode != 2) {
                    if (pendingSlot != -1) {
                        // The chosen shortcut slot blinks while focus is in a lower row; while the
                        // slot row has focus the normal cursor sits on it.
                        drawCursor(g, 15 + pendingSlot * cellSize, y, true);
                    }
                } else {
                    drawCursor(g, 15 + cursor * cellSize, y, false);
                }

                y += cellSize + 4;

                for (int i = 0; i < 29; i++) {
                    iconSheet.draw(g, 2 + (i << 3), y, edgeIconIds[0], edgeFrame, 0, false);
                }
                iconSheet.draw(g, 230, y, edgeIconIds[0], edgeFrame, 0, false);

                y += 4;
                g.setColor(0x2a1508);
                g.drawString(GameEngine.text(73), 15, y, 0);

                y += TextRenderer.lineHeight;
                // Only the first five available units fit in the row; any others are not shown.
                for (int i = 0; i < 5; i++) {
                    Unit unit;
                    // Cells with no unit, including every cell when listItems is null, are drawn
                    // dark.
                    if (listItems == null || i >= listItems.size() || (unit = (Unit) listItems.elementAt(i)) == null) {
                        g.setColor(0x2a1508);
                        g.fillRect(15 + i * cellSize, y, cellSize, cellSize);
                    } else {
                        iconSprite.draw(g, 15 + i * cellSize + 1, y + 1, unit.getIconId(), 0);
                    }

                    g.setColor(0x82ecff);
                    g.drawRect(15 + i * cellSize, y, cellSize, cellSize);
                }

                if (subMode == 1) {
                    drawCursor(g, 15 + cursor * cellSize, y, false);
                }

                y += cellSize + 4;

                g.setColor(0x2a1508);
                g.drawString(GameEngine.text(72), 15, y, 0);
                // Type 0 limits the bag to bindable items, the type select accepts in this screen.
                drawItemGrid(g, 15, y + TextRenderer.lineHeight, 0, 0);

                drawFrame(g);
                drawLabels(g, GameEngine.text(2), GameEngine.text(4));
                break;
            case 51: // Sell items
                drawFrame(g);
                TextRenderer.draw(g, GameEngine.text(62), 120, 4, 0x99ff000000L, 1);
                // tipStyle 3 shows half the item price, the amount the sale form pays per unit.
                drawItemGrid(g, 8, TextRenderer.lineHeight + 16, -1, 3);

                drawLabels(g, null, GameEngine.text(4));
                break;
        }
    }

    /**
     * Draws the soft-key labels on the bottom line, left at x = 8; a null label leaves that side
     * empty. The right label starts 8 px plus twice TextRenderer.fontPadding left of the screen
     * edge.
     */
    private static void drawLabels(final Graphics g, final String leftText, final String rightText) {
        if (leftText != null) {
            TextRenderer.draw(g, leftText, 8, 320 - TextRenderer.lineHeight + 2, 0x99ff000000L, 0);
        }

        if (rightText != null) {
            TextRenderer.draw(g, rightText, 240 - (TextRenderer.fontPadding << 1) - 8, 320 - TextRenderer.lineHeight + 2, 0x99ff000000L, 0);
        }
    }

    /**
     * Draws the shop grid from items, starting at index secondRow, which stays a multiple of cols.
     * Empty entries are dark cells, and the cursor and tooltip appear only when this grid has
     * focus (subMode 1). Does nothing for a null or empty list.
     */
    private void drawGrid(final Graphics g, final int bx, final int by, final Item[] items, final int tipStyle) {
        if (items == null || items.length == 0) {
            return;
        }

        int x, y;
        Item item;
        for (int i = 0; i < rows * cols; i++) {
            if (i + secondRow >= items.length) {
                break;
            }

            x = bx + i % cols * cellSize;
            y = by + i / cols * cellSize;
            // Each visible cell i shows items[i + secondRow]; the loop stops at the end of the
            // list, so a short last page leaves its remaining cells undrawn.
            if ((item = items[i + secondRow]) != null) {
                iconSprite.draw(g, x + 1, y + 1, item.getIcon(), 0);
            } else {
                g.setColor(0x2a1508);
                g.fillRect(x, y, cellSize, cellSize);
            }

            g.setColor(0x82ecff);
            g.drawRect(x, y, cellSize, cellSize);
        }

        // cursor indexes items, so subtracting secondRow gives its cell on the visible page.
        x = bx + (cursor - secondRow) % cols * cellSize;
        y = by + (cursor - secondRow) / cols * cellSize;
        if (subMode == 1) {
            drawCursor(g, x, y, false);
            if ((item = items[cursor]) != null) {
                drawTooltip(item, g, x, y, tipStyle);
            }
        }

        // The bar shows when items span more than one page. For 100 items at 12 columns and 7
        // rows, that is ceil(100 / 84) = 2 pages.
        int pageCount = items.length / (cols * rows);
        if (items.length % (cols * rows) != 0) {
            pageCount++;
        }

        // lastRow is the row count rounded up, less the visible rows: ceil(100 / 12) - 7 = 2, and
        // the thumb moves by secondRow / cols.
        int lastRow = items.length / cols - rows;
        if (items.length % cols != 0) {
            lastRow++;
        }

        if (pageCount > 1) {
            drawScrollBar(g, 228, by, 4, rows * cellSize, pageCount, lastRow, secondRow / cols);
        }
    }

    /**
     * Draws the player's bag from index firstRow. type -1 shows every item; any other value shows
     * only that item type and draws the rest as empty cells. The cursor and tooltip appear only
     * when the bag has focus (subMode 0).
     */
    private void drawItemGrid(final Graphics g, final int bx, final int by, final int type, final int tipStyle) {
        int x, y;
        Item item;
        for (int i = 0; i < rows * cols; i++) {
            if (i + firstRow >= player.getItems().length) {
                break;
            }

            x = bx + i % cols * cellSize;
            y = by + i / cols * cellSize;
            // The type filter is applied per cell, so hidden items still take their slots and the
            // grid keeps the bag's real positions.
            if ((item = player.getItems()[i + firstRow]) != null && (type == -1 || (type != -1 && item.getType() == type))) {
                iconSprite.draw(g, x + 1, y + 1, item.getIcon(), 0);

                // Stacks of more than one show their count in digit sprites. 23 draws a 2 at x + 6
                // and a 3 at x + 11; a count under 10 draws only the ones digit.
                if (item.getCharges() > 1) {
                    final ModelSprite digits = ModelSprite.load("I_System.xmod");
                    final int count = item.getCharges();
                    final int tens = count / 10;
                    if (tens != 0) {
                        digits.draw(g, x + 6, y + 11, tens, 0);
                    }

                    digits.draw(g, x + 11, y + 11, count % 10, 0);
                }
            } else {
                // Empty or filtered cells are filled black, unlike the dark brown of empty shop
                // cells.
                g.setColor(0);
                g.fillRect(x, y, cellSize, cellSize);
            }

            g.setColor(0x3d84c4);
            g.drawRect(x, y, cellSize, cellSize);
        }

        x = bx + (cursor - firstRow) % cols * cellSize;
        y = by + (cursor - firstRow) / cols * cellSize;
        if (subMode == 0) {
            drawCursor(g, x, y, false);
            // The tooltip uses the same type filter as the cells, so hidden items show no name.
            if ((item = player.getItems()[cursor]) != null && (type == -1 || (type != -1 && item.getType() == type))) {
                drawTooltip(item, g, x, y, tipStyle);
            }
        }

        // In the equipment screen the source cell of a pending move blinks, but only when it lies
        // on the visible page.
        if (mode == 3 && pendingSlot != -1 && pendingSlot >= firstRow && pendingSlot - firstRow < cols * rows) {
            drawCursor(g, bx + (pendingSlot - firstRow) % cols * cellSize, by + (pendingSlot - firstRow) / cols * cellSize, true);
        }

        int pageCount = player.getItems().length / (cols * rows);
        if (player.getItems().length % (cols * rows) != 0) {
            pageCount++;
        }

        // Same page and last-row arithmetic as drawGrid, applied to the bag length and firstRow.
        int lastRow = player.getItems().length / cols - rows;
        if (player.getItems().length % cols != 0) {
            lastRow++;
        }

        if (pageCount > 1) {
            drawScrollBar(g, 228, by, 4, rows * cellSize, pageCount, lastRow, firstRow / cols);
        }
    }

    /**
     * Draws the animated border as tiles every 8 px along the top and bottom bars and down both
     * sides. The corner pieces are drawn last so they cover the ends of the edge rows.
     */
    private void drawFrame(final Graphics g) {
        // The corner and edge animations advance once per paint. Dividers drawn elsewhere reuse
        // edgeFrame.
        cornerFrame = iconSheet.advance(cornerIconIds[0], cornerFrame);
        edgeFrame = iconSheet.advance(edgeIconIds[0], edgeFrame);

        for (int i = 0; i < 27; i++) {
            // The top row starts at x = 10, leaving room for the 2-px corner piece, and 27 tiles
            // reach x = 218; one more at 222 ends it.
            iconSheet.draw(g, 10 + (i << 3), TextRenderer.lineHeight + 5, edgeIconIds[0], edgeFrame, 0, false);
            iconSheet.draw(g, 10 + (i << 3), 320 - (TextRenderer.lineHeight + 5), edgeIconIds[1], edgeFrame, 0, false);
        }

        iconSheet.draw(g, 222, TextRenderer.lineHeight + 5, edgeIconIds[0], edgeFrame, 0, false);
        iconSheet.draw(g, 222, 320 - (TextRenderer.lineHeight + 5), edgeIconIds[1], edgeFrame, 0, false);

        // dh is the height between the two bars less 16 px, and dc tiles of 8 px fill it. One more
        // tile per side just above the bottom bar covers the remainder.
        final int dh = 320 - ((TextRenderer.lineHeight + 5) << 1) - 16;
        final int dc = dh >> 3;
        for (int i = 0; i < dc; i++) {
            iconSheet.draw(g, 2, TextRenderer.lineHeight + 13 + (i << 3), edgeIconIds[2], edgeFrame, 0, false);
            iconSheet.draw(g, 238, TextRenderer.lineHeight + 13 + (i << 3), edgeIconIds[3], edgeFrame, 0, false);
        }

        iconSheet.draw(g, 2, 320 - TextRenderer.lineHeight - 21, edgeIconIds[2], edgeFrame, 0, false);
        iconSheet.draw(g, 238, 320 - TextRenderer.lineHeight - 21, edgeIconIds[3], edgeFrame, 0, false);

        // Corner order follows cornerIconIds: top-left, top-right, bottom-left, bottom-right.
        iconSheet.draw(g, 2, TextRenderer.lineHeight + 5, cornerIconIds[0], cornerFrame, 0, false);
        iconSheet.draw(g, 238, TextRenderer.lineHeight + 5, cornerIconIds[1], cornerFrame, 0, false);
        iconSheet.draw(g, 2, 320 - (TextRenderer.lineHeight + 5), cornerIconIds[2], cornerFrame, 0, false);
        iconSheet.draw(g, 238, 320 - (TextRenderer.lineHeight + 5), cornerIconIds[3], cornerFrame, 0, false);
    }

    /**
     * Draws a track of the given size with a thumb height / count px tall. The thumb moves in
     * whole steps of (height - thumb) / lastIndex.
     */
    private static void drawScrollBar(final Graphics g, final int x, final int y,
                                      final int width, final int height, final int count, final int lastIndex,
                                      final int index) {
        // For example, height 119 and 2 pages give a 59-px thumb; with lastIndex 2 and index 1 it
        // starts (119 - 59) / 2 = 30 px down. The last index is placed flush with the bottom,
        // which also avoids the division when lastIndex and index are both 0.
        final int thumbHeight = height / count;
        int start;
        // On the last index the thumb sits flush with the bottom. Otherwise it moves (height -
        // thumbHeight) / lastIndex px per step.
        if (index == lastIndex) {
            start = y + height - thumbHeight;
        } else {
            start = y + (height - thumbHeight) / lastIndex * index;
        }

        g.setColor(0xf29400);
        g.fillRect(x, start, width, thumbHeight);
        g.drawRect(x, y, width, height);
    }

    /**
     * In mode 3, builds the player's current stats, one per line. For a type-1 bag item it appends
     * the change that item would bring against the item worn in the same equip slot: a gain in
     * green with a plus sign, a loss in red, and nothing when equal. In mode 5 it wraps four fixed
     * texts instead. The result goes into lines, which paint scrolls.
     */
    private void showItemStats(final Item item) {
        if (mode == 3) {
            Item sub = null;
            if (item != null && item.getType() == 1) {
                // The worn item is looked up through the candidate's equip index, so the
                // comparison is always against the slot the candidate would replace.
                sub = player.getEquipped()[item.getEquipIndex()];
            }
            final StringBuffer desc = new StringBuffer();
            desc.append(GameEngine.text(16)).append(" ").append(player.getHp());
            int stat = 0;
            // Each line compares one stat index of the two items; an item with attack 12 against a
            // worn one with 8 appends a green +4. With nothing worn, the whole item value is
            // shown.
            if (item != null && item.getType() == 1) {
                stat = item.getStat(0);
                if (sub != null) {
                    stat -= sub.getStat(0);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            // Every later line starts with the base text colour again, so a green or red
            // difference does not spill into the next stat.
            desc.append("\n\\c0000002a1508").append(GameEngine.text(17)).append(" ").append(player.getMp());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(2);
                if (sub != null) {
                    stat -= sub.getStat(2);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(18)).append(" ").append(player.getMaxHp());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(1);
                if (sub != null) {
                    stat -= sub.getStat(1);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(19)).append(" ").append(player.getMaxMp());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(3);
                if (sub != null) {
                    stat -= sub.getStat(3);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(20)).append(" ").append(player.getAttack());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(5);
                if (sub != null) {
                    stat -= sub.getStat(5);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(21)).append(" ").append(player.getDefense());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(6);
                if (sub != null) {
                    stat -= sub.getStat(6);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(22)).append(" ").append(player.getSpeed());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(7);
                if (sub != null) {
                    stat -= sub.getStat(7);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(23)).append(" ").append(player.getMagic());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(8);
                if (sub != null) {
                    stat -= sub.getStat(8);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(24)).append(" ").append(player.getHit());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(9);
                if (sub != null) {
                    stat -= sub.getStat(9);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(25)).append(" ").append(player.getEvade());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(10);
                if (sub != null) {
                    stat -= sub.getStat(10);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(26)).append(" ").append(player.getCrit());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(11);
                if (sub != null) {
                    stat -= sub.getStat(11);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(27)).append(" ").append(player.getResist());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(12);
                if (sub != null) {
                    stat -= sub.getStat(12);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(28)).append(" ").append(player.getWeight());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(15);
                if (sub != null) {
                    stat -= sub.getStat(15);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            desc.append("\n\\c0000002a1508").append(GameEngine.text(29)).append(" ").append(player.getCharm());

            if (item != null && item.getType() == 1) {
                stat = item.getStat(16);
                if (sub != null) {
                    stat -= sub.getStat(16);
                }

                if (stat > 0) {
                    desc.append("\\c000000008000").append("+").append(stat);
                } else if (stat < 0) {
                    desc.append("\\c000000FF0000").append(stat);
                }
            }

            // Lines wrap at the width of a sample stat line, close to the panel width paint
            // computes from a similar sample.
            final int w = TextRenderer.font.stringWidth(GameEngine.text(20) + "9999 +9999");
            lines = TextRenderer.wrap(desc.toString(), w);
        } else if (mode == 5) {
            final StringBuffer desc = new StringBuffer();
            desc.append(GameEngine.text(85)).append(GameEngine.text(86)).append(GameEngine.text(87)).append(GameEngine.text(88));
            lines = TextRenderer.wrap(desc.toString(), 220);
        }
    }

    // Handles callbacks from nested screens.
    public final void onEvent(final int code, final Object source, final Object args) {
        // Results of pushed children arrive with code 1. A Prompt's result is one command number,
        // while an OptionBox's packs an action and the chosen button. The base class sees every
        // event first.
        super.onEvent(code, source, args);
        if (code == 1) {
            if (source == dialogScreen) {
                // Commands refer to selectedItem and cursor as they were when the prompt was
                // opened; handleKey set both just before pushing it.
                final int cmd = (Integer) args;
                switch (cmd) {
                    case 1:
                        if (selectedItem != null) {
                            // Equip: the worn item goes to the bag slot under the cursor, the one
                            // the new item was taken from; with nothing worn that slot is emptied.
                            // Nothing changes unless canEquip allows it.
                            Item old = player.getEquipped()[selectedItem.getEquipIndex()];
                            if (selectedItem.canEquip()) {
                                if (old != null) {
                                    old.moveTo(cursor);
                                } else {
                                    player.getItems()[cursor] = null;
                                }

                                player.getEquipped()[selectedItem.getEquipIndex()] = selectedItem;
                                // The game is saved only after a successful equip.
                                player.save();
                            }
                        }
                        break;
                    case 2: {
                        if (selectedItem == null) {
                            return;
                        }
                        // Unequip needs a free bag slot: the first null slot from index 0 is used,
                        // or a notice shows that the bag is full.
                        int empty = -1;
                        for (int i = 0; i < player.getItems().length; i++) {
                            if (player.getItems()[i] == null) {
                                empty = i;
                                break;
                            }
                        }

                        if (empty == -1) {
                            push(new OptionBox(20, 106, GameEngine.text(89), null, null, 0x4cd3f5));
                        } else {
                            // moveTo takes the free slot index; the worn item leaves its equip
                            // slot for that bag slot.
                            selectedItem.moveTo(empty);
                        }
                        break;
                    }
                    case 3:
                        if (selectedItem != null) {
                            OptionBox obox = null;
                            // Only a notice is shown; which text depends on canEquip.
                            if (selectedItem.canEquip()) {
                                obox = new OptionBox(20, 106, GameEngine.text(6), null, null, 0x4cd3f5);
                            } else {
                                obox = new OptionBox(20, 106, GameEngine.text(7), null, null, 0x4cd3f5);
                            }

                            push(obox);
                        }
                        break;
                    case 4: {
                        final ItemScreen detail = new ItemScreen(21);
                        // The socket screen gets the item before setup, so paint and select can
                        // read its sockets at once.
                        detail.selectedItem = selectedItem;
                        detail.setup();
                        push(detail);
                        break;
                    }
                    case 5: {
                        final ItemScreen upgrade = new ItemScreen(22);
                        upgrade.selectedItem = selectedItem;
                        upgrade.counter = 0;
                        // The upgrade screen starts with no stones chosen and a limit equal to the
                        // player's stone count in var 87.
                        upgrade.counterMax = player.getVar(87);
                        upgrade.setup();
                        push(upgrade);
                        break;
                    }
                    case 6:
                        // Top-rarity items get a notice. Others ask for confirmation showing 20 *
                        // (rarity + 1), for example 60 for rarity 2, with the item name in its
                        // rarity colour. Tagging the popup with cmd makes its result come back as
                        // action 6.
                        if (selectedItem.getRarity() == 5) {
                            push(new OptionBox(20, 106, GameEngine.text(42), null, null, 0x4cd3f5));
                        } else {
                            final StringBuffer str = new StringBuffer();
                            str.append(GameEngine.text(90)).append("\\c000000").append(toHex(PALETTE[selectedItem.getRarity()]))
                                    .append(" ").append(selectedItem.getName()).append(GameEngine.text(91))
                                    .append(20 * (selectedItem.getRarity() + 1)).append(GameEngine.text(92));
                            popup = new OptionBox(20, 106, str.toString(), GameEngine.text(2), GameEngine.text(3), 0x4cd3f5);
                            popup.setSelection(cmd);
                            push(popup);
                        }
                        break;
                    case 7:
                        if (selectedItem != null) {
                            final Item item = selectedItem;
                            final GameEngine engine = GameEngine.getInstance();
                            final GameState game = engine.getGameState();
                            game.consumeItem(item);
                            // The item is consumed first, then roll(4) picks the reward. Flags 1
                            // and 2 give count items of id 87 or 88; other values give nothing.
                            // count is 1 for rarity 0, or roll(rarity) + 1 above it.
                            int flag = LineRenderer.roll(4);
                            if (flag != 0) {
                                int count = 1;
                                if (item.getRarity() > 0) {
                                    count = LineRenderer.roll(item.getRarity()) + 1;
                                }

                                if (flag == 1) {
                                    // addItem takes the item and a quantity, so one call adds the
                                    // whole count.
                                    game.addItem(Item.of(87), count);
                                } else if (flag == 2) {
                                    game.addItem(Item.of(88), count);
                                } else if (flag == 3) {
                                    final int frag = LineRenderer.roll(count) + 1;
                                    // Flag 3 splits count between the two ids: roll(count) + 1 of
                                    // id 87 and the rest, if any, of id 88.
                                    game.addItem(Item.of(87), frag);
                                    if (count - frag > 0) {
                                        game.addItem(Item.of(88), count - frag);
                                    }
                                }
                            }

                            final OptionBox dialog = new OptionBox(20, 106, GameEngine.text(93), null, null, 0x4cd3f5);
                            push(dialog);
                        }
                        break;
                    case 8:
                        // Marks the bag slot under the cursor as the source of a move; the next
                        // select in the bag completes or cancels it.
                        pendingSlot = cursor;
                        break;
                    case 9: {
                        // Sort the bag: group equal items, then group by type.
                        final int num = player.getItems().length;
                        Vector grouped = new Vector(num);
                        boolean placed;
                        for (int i = 0; i < num; i++) {
                            Item item;
                            if (player.getItems()[i] != null) {
                                placed = false;
                                if (!grouped.isEmpty()) {
                                    for (int k = grouped.size() - 1; k >= 0; k--) {
                                        item = (Item) grouped.elementAt(k);
                                        if (item.getId() == player.getItems()[i].getId()) {
                                            // Inserting after the last match, not the first, keeps
                                            // equal items in the order they were found.
                                            grouped.insertElementAt(player.getItems()[i], k + 1);
                                            placed = true;
                                            break;
                                        }
                                    }
                                    if (placed == false) {
                                        grouped.addElement(player.getItems()[i]);
                                    }
                                } else {
                                    grouped.addElement(player.getItems()[i]);
                                }
                                player.getItems()[i] = null;
                            }
                        }
                        final Vector byType = new Vector(grouped.size());
                        for (int i = 0; i < grouped.size(); i++) {
                            placed = false;
                            Item item = (Item) grouped.elementAt(i);
                            if (byType.isEmpty()) {
                                byType.addElement(item);
                                continue;
                            }

                            for (int k = byType.size() - 1; k >= 0; k--) {
                                Item other = (Item) byType.elementAt(k);
                                if (other.getType() == item.getType()) {
                                    byType.insertElementAt(item, k + 1);
                                    placed = true;
                                    break;
                                }
                            }
                            if (placed == false) {
                                byType.addElement(item);
                            }
                        }
                        // copyInto writes the sorted items from slot 0. The slots after them stay
                        // null because the first pass cleared every slot it took an item from.
                        byType.copyInto(player.getItems());
                        break;
                    }
                    case 10:
                    case 21:
                    case 22:
                        // These commands open the quantity form for the current mode, whose title
                        // and fields showForm picks.
                        showForm();
                        break;
                    case 11:
                    case 23: { // Show item description
                        if (selectedItem == null) {
                            return;
                        }
                        final ItemScreen description = new ItemScreen(23);
                        description.selectedItem = selectedItem;
                        description.setup();
                        final TextRenderer subPanel = new TextRenderer();
                        // The description sits in a scrolling panel under the item name and icon,
                        // between the title and soft-key bars. The panel is added as a child and
                        // set as the item source, so Back on the new screen calls setActive(true)
                        // on it.
                        subPanel.show(description.selectedItem.getDescriptionText(), 10, (TextRenderer.lineHeight << 1) + 14, 215, 320 - TextRenderer.lineHeight * 3 - 26);
                        subPanel.setBackground(0, 0, 0x2a1508);
                        subPanel.setFrame(0, new Long(0xf29400L), 4, 0, new Long(0xf29400L), 4);
                        description.subPanel = subPanel;
                        description.addChild(subPanel);
                        description.setItemSource(subPanel);
                        push(description);
                        break;
                    }
                    case 13:
                        if (selectedItem != null) {
                            // Combines the marked item with the bag item under the cursor using
                            // pendingSlot, then clears the mark whether or not an item was
                            // selected.
                            selectedItem.combine(player.getItems()[cursor], pendingSlot);
                        }
                        pendingSlot = -1;
                        break;
                    case 14:
                        popup = new OptionBox(20, 106, GameEngine.text(95), GameEngine.text(2), GameEngine.text(3), 0x4cd3f5);
                        popup.setSelection(cmd);
                        push(popup);
                        break;
                    case 15:
                        // Unlocked items get a confirmation tagged with action 1; locked ones get
                        // only a notice.
                        if (selectedItem != null && !selectedItem.isLocked()) {
                            popup = new OptionBox(20, 106, GameEngine.text(97), GameEngine.text(2), GameEngine.text(3), 0x4cd3f5);
                            popup.setSelection(1);
                        } else {
                            popup = new OptionBox(20, 106, GameEngine.text(98), null, null, 0x4cd3f5);
                        }

                        push(popup);
                        break;
                }
            } else if (source == popup) {
                // Result packs the confirmed action << 16 | chosen button.
                final int cmd = (Integer) args;
                // For example, a confirm on the popup tagged 6 with the first button gives args 6
                // << 16 | 0, so action 6 and result 0.
                final int action = (cmd >> 16) & 0xffff;
                final int result = cmd & 0xffff;
                // Only the first button, result 0, acts. Popups created with setSelection(1), from
                // command 15 and from the unusable-item and two var-limit prompts, lead here to
                // opening the gold shop.
                if (result == 0) {
                    ItemScreen items;
                    if (action == 1) {
                        items = new ItemScreen(1);
                        items.setup();
                        push(items);
                    } else if (action == 6) {
                        if (selectedItem != null) {
                            if (selectedItem.isUsable()) {
                                popup = new OptionBox(20, 106, GameEngine.text(99), null, null, 0x4cd3f5);
                            } else {
                                popup = new OptionBox(20, 106, GameEngine.text(100), GameEngine.text(2), GameEngine.text(3), 0x4cd3f5);
                                popup.setSelection(1);
                            }
                            push(popup);
                        }
                    } else if (action == 14) {
                        // The enchant step needs var 81 above 0. On success var 81 is set to 1 and
                        // setEnchant receives the cursor index.
                        int removeAllowed = player.getVar(81);
                        popup = null;
                        if (removeAllowed <= 0) {
                            popup = new OptionBox(20, 106, GameEngine.text(96), GameEngine.text(2), GameEngine.text(3), 0x4cd3f5);
                            popup.setSelection(1);
                        } else {
                            if (selectedItem != null) {
                                player.setVar(81, 1);
                                selectedItem.setEnchant(cursor);
                                popup = new OptionBox(20, 106, GameEngine.text(94), null, null, 0x4cd3f5);
                            }
                        }
                        if (popup != null) {
                            push(popup);
                        }
                    } else if (action == 100) {
                        // Saving needs var 80 above 0. Var 80 is then set to 1 and the whole game
                        // saved through the engine.
                        final int saveAllowed = player.getVar(80);
                        if (saveAllowed <= 0) {
                            popup = new OptionBox(20, 106, GameEngine.text(101), GameEngine.text(2), GameEngine.text(3), 0x4cd3f5);
                            popup.setSelection(1);
                        } else {
                            player.setVar(80, 1);
                            GameEngine.getInstance().saveGame();
                            popup = new OptionBox(20, 106, GameEngine.text(102), null, null, 0x4cd3f5);
                        }

                        push(popup);
                    }
                }
            }
        }

        // Every event, even one from another source, refreshes the equipment comparison text so it
        // matches any item that moved or changed.
        if (mode == 3) {
            if (subMode == 0) {
                showItemStats(player.getItems()[cursor]);
            } else {
                showItemStats(null);
            }
        }
    }

    // Draws a pointer-style tooltip next to the cursor.
    private void drawTooltip(final Item item, final Graphics g, int bx, int by, int tipStyle) {
        if (item == null) {
            return;
        }

        if (tipStyle == 0) { // Name only, shown above the cell.
            final int width = TextRenderer.font.stringWidth(item.getName()) + 5;
            // The name box sits lineHeight + 15 px above the cell: lineHeight + 5 for the box and
            // 10 for the arrow that points down to the cell.
            final int startY = by - TextRenderer.lineHeight - 15;
            int startX = bx;
            int arrowSX;
            int arrowEX = (arrowSX = bx + cellSize) + 10;

            // The arrow and box flip to the left of the cell when the cursor is in the right half
            // of the columns, for example columns 6 to 11 of 12. This works because page starts
            // are multiples of cols.
            if (cursor % cols >= cols >> 1) {
                startX = bx - width + cellSize;
                arrowSX = bx;
                arrowEX = bx - 10;
            }

            g.setColor(0x2a1508);
            g.fillRoundRect(startX, startY, width, TextRenderer.lineHeight + 5, 10, 10);
            // The triangle is filled dark, its two outer edges are outlined light, and its top
            // edge is redrawn dark so it merges into the box.
            g.fillTriangle(arrowSX, by, arrowSX, by - 10, arrowEX, by - 10);

            g.setColor(0xb4f3fd);
            g.drawRoundRect(startX, startY, width, TextRenderer.lineHeight + 5, 10, 10);

            g.drawLine(arrowSX, by, arrowSX, by - 10);
            g.drawLine(arrowSX, by, arrowEX, by - 10);

            g.setColor(0x2a1508);
            g.drawLine(arrowSX, by - 10, arrowEX, by - 10);

            g.setColor(PALETTE[item.getRarity()]);

            g.drawString(item.getName(), startX + 3, startY + 3, 0);
            return;
        }

        // Name with price and description, shown below the cell.
        int width = 0;
        StringBuffer str = new StringBuffer();
        str.append(item.getName());
        // The price shown matches what the forms use: the gold price / 100 for style 1, the coin
        // price for style 2, and half the price for style 3 when selling.
        if (tipStyle == 1) {
            str.append("（").append(GameEngine.text(31)).append(": ").append(item.getPrice() / 100);
        } else if (tipStyle == 2) {
            str.append("（").append(GameEngine.text(32)).append(": ").append(item.getPrice());
        } else if (tipStyle == 3) {
            str.append("（").append(GameEngine.text(32)).append(": ").append(item.getPrice() / 2);
        }
        str.append("）");
        // The box is as wide as the widest of the title and the description lines, and one line
        // taller per description line.
        width = TextRenderer.font.stringWidth(str.toString());
        // The box grows by one line per description line; with a 16-px line height and three lines
        // it is 21 + 48 = 69 px tall.
        int height = TextRenderer.lineHeight + 5;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                final int lineW = TextRenderer.font.stringWidth(lines[i]);
                if (lineW > width) {
                    width = lineW;
                }
            }
            height += lines.length * TextRenderer.lineHeight;
        }
        // This box sits 10 px below the cell, and the arrow fills the gap up to the cell's bottom
        // edge.
        final int startY = by + cellSize + 10;
        int startX = bx;
        // The box is pushed left so it ends at x = 225. When flipped, it is kept at x = 10 or
        // more.
        if ((bx + width) > 225) {
            startX = 225 - width;
        }

        int arrowSX;
        int arrowEX = (arrowSX = bx + cellSize) + 10;

        if (cursor % cols >= cols >> 1) {
            startX = bx - width + cellSize;
            if (startX < 10) {
                startX = 10;
            }
            arrowSX = bx;
            arrowEX = bx - 10;
        }

        g.setColor(0x2a1508);
        g.fillRoundRect(startX, startY, width, height, 10, 10);
        g.fillTriangle(arrowSX, by + cellSize, arrowSX, startY, arrowEX, startY);

        g.setColor(0xb4f3fd);
        g.drawRoundRect(startX, startY, width, height, 10, 10);

        g.drawLine(arrowSX, by + cellSize, arrowSX, startY);
        g.drawLine(arrowSX, by + cellSize, arrowEX, startY);

        g.setColor(0x2a1508);
        g.drawLine(arrowSX, startY, arrowEX, startY);

        g.setColor(PALETTE[item.getRarity()]);
        g.drawString(str.toString(), startX + 3, startY + 3, 0);

        // Description lines come from the lines field, which the shop rebuilds for the item under
        // the cursor.
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], startX + 3, startY + 3 + TextRenderer.lineHeight * (i + 1), 0);
            }
        }
    }

    // Draws a square selection cursor.
    private void drawCursor(final Graphics g, final int bx, final int by, final boolean flash) {
        // A blinking cursor is skipped on every fifth tick, which makes it flicker.
        if (flash && GameEngine.getTick() % 5 == 0) {
            return;
        }

        // Two outlines are drawn: a dark one 2 px outside the cell and a white one 1 px outside
        // it.
        g.setColor(0x193b7d);
        g.drawRect(bx - 2, by - 2, cellSize + 4, cellSize + 4);

        g.setColor(0xffffff);
        g.drawRect(bx - 1, by - 1, cellSize + 2, cellSize + 2);
    }

    // Releases UI resources and detaches this screen.
    public final void release() {
        // Releases what setup loaded and clears the references; dispose() runs last.
        if (sheet != null) {
            sheet.release();
            sheet = null;
        }

        if (iconSheet != null) {
            iconSheet.release();
            iconSheet = null;
        }

        if (background != null) {
            ImageLoader.release(background);
            background = null;
        }

        // Each entry of the item list is cleared before the array itself is dropped.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i] = null;
            }
            items = null;
        }

        if (iconSprite != null) {
            iconSprite.release();
            iconSprite = null;
        }
        // The animation id arrays and wrapped lines are dropped as well, so paint cannot run on
        // this screen after release.
        cornerIconIds = null;
        edgeIconIds = null;
        lines = null;
        dispose();
    }

    // Converts an RGB value to a zero-padded six-digit hex string.
    private static String toHex(final int rgb) {
        // For example, 0xff becomes "0000ff". Strings already six or more digits long get no
        // padding; the loop appends the digit 0 as text.
        String str = Integer.toHexString(rgb);
        final int c = 6 - str.length();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < c; i++) {
            buf.append((0));
        }
        buf.append(str);
        return buf.toString();
    }

    // Shows the purchase or sale quantity form.
    private void showForm() {
        // The form's title and fields depend on mode. The text field is always the form's first
        // item, which validateForm and onFormCommand read back.
        final Display display = GameEngine.getInstance().getDisplay();
        String title;
        // Modes 1 and 50 share the purchase title, 51 and 3 each have their own, 53 is the
        // exchange, and any other mode gets a general title.
        if (mode == 1 || mode == 50) {
            title = GameEngine.text(105);
        } else if (mode == 51) {
            title = GameEngine.text(106);
        } else if (mode == 3) {
            title = GameEngine.text(107);
        } else if (mode == 53) {
            title = GameEngine.text(108);
        } else {
            title = GameEngine.text(109);
        }
        final Form form = new Form(title);
        final Command ok = new Command(GameEngine.text(2), Command.OK, 0);
        final Command cancel = new Command(GameEngine.text(3), Command.CANCEL, 1);
        TextField input = null;
        switch (mode) {
            case 1: // Buy for gold
                // Item counts accept up to two digits, so at most 99 per form.
                input = new TextField(GameEngine.text(110), "1", 2, TextField.DECIMAL);
                form.append(input);
                form.append(new StringItem(GameEngine.text(111), selectedItem.getName()));
                form.append(new StringItem(GameEngine.text(112), String.valueOf(selectedItem.getPrice() / 100)));
                form.append(new StringItem(GameEngine.text(119), String.valueOf(player.getGold())));
                form.append(new StringItem(GameEngine.text(121), String.valueOf(player.countOf(selectedItem))));
                break;
            case 50: // Buy for coins
                input = new TextField(GameEngine.text(110), "1", 2, TextField.DECIMAL);
                form.append(input);
                form.append(new StringItem(GameEngine.text(111), selectedItem.getName()));
                form.append(new StringItem(GameEngine.text(113), String.valueOf(selectedItem.getPrice())));
                form.append(new StringItem(GameEngine.text(120), String.valueOf(player.getCoins())));
                form.append(new StringItem(GameEngine.text(121), String.valueOf(player.countOf(selectedItem))));
                break;
            case 3:
                input = new TextField(GameEngine.text(110), "1", 2, TextField.DECIMAL);
                form.append(input);
                form.append(new StringItem(GameEngine.text(115), String.valueOf(selectedItem.getCharges())));
                break;
            case 51: // Sell for coins
                input = new TextField(GameEngine.text(110), "1", 2, TextField.DECIMAL);
                form.append(input);
                form.append(new StringItem(GameEngine.text(111), selectedItem.getName()));
                form.append(new StringItem(GameEngine.text(117), String.valueOf(selectedItem.getPrice() / 2)));
                form.append(new StringItem(GameEngine.text(118), String.valueOf(selectedItem.getCharges())));
                form.append(new StringItem(GameEngine.text(120), String.valueOf(player.getCoins())));
                break;
            case 53: // Exchange coins for gold
                // The exchange field allows four digits, up to 9999 gold.
                input = new TextField(GameEngine.text(110), "1", 4, TextField.DECIMAL);
                form.append(input);
                form.append(new StringItem(GameEngine.text(122), GameEngine.text(123)));
                form.append(new StringItem(GameEngine.text(120), String.valueOf(player.getCoins())));
                form.append(new StringItem(GameEngine.text(119), String.valueOf(player.getGold())));
                break;
        }
        form.addCommand(ok);
        form.addCommand(cancel);
        // The display is the command listener, and attach ties this screen to the form.
        form.setCommandListener(display);
        display.attach(this, form);
        display.getDisplay().setCurrent(form);
    }

    // Validates form input before it is submitted.
    public final boolean validateForm(final Form form) {
        int amount = 0;
        final Display display = GameEngine.getInstance().getDisplay();
        // The text field is read back as item 0 of the form, the first thing showForm appended.
        TextField input = (TextField) form.get(0);
        try {
            amount = Integer.parseInt(input.getString());
        } catch (Exception ex) {
            // Text that is not a number shows an alert for 2000 ms over the form and keeps the
            // form open.
            display.getDisplay().alert(GameEngine.text(5), GameEngine.text(124), 2000, form);
            return false;
        }

        // Zero and negative amounts are rejected once the number parses.
        if (amount <= 0) {
            display.getDisplay().alert(GameEngine.text(5), GameEngine.text(125), 2000, form);
            return false;
        }

        switch (mode) {
            case 1: // Buy for gold
                // The gold cost is price / 100 per unit, rounded down before multiplying: a price
                // of 250 at 3 units costs 2 * 3 = 6 gold.
                if (selectedItem.getPrice() / 100 * amount > player.getGold()) {
                    display.getDisplay().alert(GameEngine.text(5), GameEngine.text(126), 2000, form);
                    return false;
                }

                // The purchase is also refused when countOf for the item is below the amount.
                if (player.countOf(selectedItem) < amount) {
                    display.getDisplay().alert(GameEngine.text(5), GameEngine.text(128), 2000, form);
                    return false;
                }
                break;
            case 50: // Buy for coins
                // Coin prices are used as stored, so 3 units at price 40 need 120 coins.
                if (selectedItem.getPrice() * amount > player.getCoins()) {
                    display.getDisplay().alert(GameEngine.text(5), GameEngine.text(127), 2000, form);
                    return false;
                }

                if (player.countOf(selectedItem) < amount) {
                    display.getDisplay().alert(GameEngine.text(5), GameEngine.text(128), 2000, form);
                    return false;
                }
                break;
            case 3:
            case 51: // Sell for coins
                // Selling, or the bag quantity form, cannot take more than the item's charges, the
                // stack count drawn on its cell.
                if (selectedItem.getCharges() < amount) {
                    display.getDisplay().alert(GameEngine.text(5), GameEngine.text(129), 2000, form);
                    return false;
                }
                break;
            case 53: // Exchange coins for gold
                // Each gold costs 100 coins; 5 gold needs 500.
                if (amount * 100 > player.getCoins()) {
                    display.getDisplay().alert(GameEngine.text(5), GameEngine.text(127), 2000, form);
                    return false;
                }
                break;
        }

        return true;
    }

    // Handles the purchase, sale and exchange form commands.
    public final void onFormCommand(final Form form, final int type) {
        if (type == Command.OK) {
            TextField input = (TextField) form.get(0);
            // The amount is parsed without a try block, so the text must already be a valid
            // number.
            final int amount = Integer.parseInt(input.getString());
            switch (mode) {
                case 1: // Buy for gold
                    player.addItem(selectedItem, amount);
                    // Gold is charged with the same rounding as validateForm's check, price / 100
                    // per unit.
                    player.setGold(player.getGold() - selectedItem.getPrice() / 100 * amount);
                    break;
                case 3:
                    // The bag quantity form removes the amount through sellItem but credits
                    // nothing.
                    player.sellItem(selectedItem, amount);
                    break;
                case 50: // Buy for coins
                    player.addItem(selectedItem, amount);
                    // Coins are charged at the stored price per unit, the same amount the check in
                    // validateForm used.
                    player.setCoins(player.getCoins() - selectedItem.getPrice() * amount);
                    break;
                case 51: // Sell for coins
                    player.sellItem(selectedItem, amount);
                    // A sale credits price / 2 per unit after rounding down; 4 units at price 75
                    // give 4 * 37 = 148 coins.
                    player.setCoins(amount * (selectedItem.getPrice() / 2) + player.getCoins());
                    break;
                case 53: // Exchange coins for gold
                    player.setCoins(player.getCoins() - amount * 100);
                    player.setGold(player.getGold() + amount);
                    // The notice is pushed on the engine's UI, and then the exchange screen
                    // closes, since it has no grid of its own.
                    final OptionBox obox = new OptionBox(20, 106, GameEngine.text(103), null, null, 0x4cd3f5);
                    GameEngine.getInstance().getUi().push(obox);
                    close();
                    break;
            }
        } else {
            // Cancel closes only the exchange screen; the other modes stay open under the form.
            if (mode == 53) {
                close();
            }
        }
    }
}
