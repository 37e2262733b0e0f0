package unnamed;

/**
 * One item of the data file's "items": a bag stack, a worn piece or a shop good. Type 0 is usable,
 * 1 equipment, 3 a gem; the others stack as well.
 */
public final class Item {
    /** The most of one item a bag slot holds. */
    static final int MAX_STACK = 99;

    private final int id;
    private final byte type;
    private final String name;
    private final short icon;
    private final int rarity;
    private final int price;
    private final int equipIndex;
    private final int[] stats = new int[17];
    private final String description;
    private final boolean locked;
    /** The player's level needed to wear it; level is the upgrade level. */
    private final int requiredLevel;
    int level;
    int charges = 1;
    Item[] sockets;

    private Item(ConfigNode data) {
        id = DataLoader.intOf(data.get("id"));
        type = (byte) DataLoader.intOf(data.get("type"));
        name = NumberParser.asString(data.get("name"));
        icon = (short) DataLoader.intOf(data.get("icon"));
        rarity = DataLoader.intOf(data.get("rarity"));
        price = DataLoader.intOf(data.get("price"));
        level = DataLoader.intOf(data.get("level"));
        requiredLevel = DataLoader.intOf(data.get("need"));
        equipIndex = DataLoader.intOf(data.get("slot"));
        sockets = new Item[DataLoader.intOf(data.get("sockets"))];
        description = NumberParser.asString(data.get("desc"));
        locked = Boolean.TRUE.equals(data.get("locked"));
        DataLoader.pairsInto((ConfigNode) data.get("stats"), stats);
    }

    /** A new item of the data file's id, or null when there is none. */
    public static Item of(int id) {
        ConfigNode data = GameEngine.getInstance().getLoader().entry("items", id);
        return data == null ? null : new Item(data);
    }

    private static GameState player() {
        return GameEngine.getInstance().getGameState();
    }

    public int getId() {
        return id;
    }

    public byte getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public short getIcon() {
        return icon;
    }

    public int getRarity() {
        return rarity;
    }

    public int getPrice() {
        return price;
    }

    public int getLevel() {
        return level;
    }

    public Item[] getSockets() {
        return sockets;
    }

    public int getEquipIndex() {
        return equipIndex;
    }

    /** How many the stack holds. */
    public int getCharges() {
        return charges;
    }

    public String getDescriptionText() {
        return description;
    }

    public boolean isLocked() {
        return locked;
    }

    boolean stacks() {
        return type != 1;
    }

    /** Stat i: the item's own, a tenth more per level, plus its gems'. */
    public int getStat(int i) {
        int value = stats[i] + stats[i] * level / 10;
        for (int s = 0; s < sockets.length; s++) {
            if (sockets[s] != null) {
                value += sockets[s].getStat(i);
            }
        }
        return value;
    }

    /** Equipment whose required level the player has reached. */
    public boolean canEquip() {
        return type == 1 && player().getLevel() >= requiredLevel;
    }

    /**
     * Opens one more socket when the item can take it (five at most) and the player has its price,
     * 20 * (rarity + 1) gold, as the confirm names it; tells whether it did.
     */
    public boolean isUsable() {
        GameState player = player();
        int cost = 20 * (rarity + 1);
        if (type != 1 || sockets.length >= 5 || player.getGold() < cost) {
            return false;
        }
        player.setGold(player.getGold() - cost);
        Item[] more = new Item[sockets.length + 1];
        System.arraycopy(sockets, 0, more, 0, sockets.length);
        sockets = more;
        return true;
    }

    /** Puts the item in the bag slot, out of whatever bag or equipment slot held it. */
    public void moveTo(int bagSlot) {
        GameState player = player();
        Item[] equipped = player.getEquipped();
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] == this) {
                equipped[i] = null;
            }
        }
        Item[] bag = player.getItems();
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] == this) {
                bag[i] = null;
            }
        }
        bag[bagSlot] = this;
    }

    /** Sets one of the bag's gem into an empty socket. */
    public void combine(Item gem, int socket) {
        if (gem != null && socket >= 0 && socket < sockets.length && sockets[socket] == null) {
            sockets[socket] = Item.of(gem.getId());
            player().consumeItem(gem);
        }
    }

    /** Takes the gem out of the socket back into the bag, when the bag has room for it. */
    public void setEnchant(int socket) {
        Item gem = socket >= 0 && socket < sockets.length ? sockets[socket] : null;
        if (gem != null && player().countOf(gem) > 0) {
            player().addItem(gem, 1);
            sockets[socket] = null;
        }
    }

    /** Raises the level with the chance 50 - level * 5 + stones percent; tells whether it did. */
    public boolean tryEnhance(int stones) {
        int chance = Math.min(100, 50 - level * 5 + stones);
        if (LineRenderer.roll(100) < chance) {
            level++;
            return true;
        }
        return false;
    }
}
