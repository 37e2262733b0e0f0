/*
 * Holds the player's progress in plain fields and arrays that screens read and change through
 * getters, setters and the bag methods, and moves it to and from one record store record. A game
 * is built either by the public constructor from a data-file table or by load() from the saved
 * record; GameEngine tries load() first and uses the constructor only when it returns null. The
 * record is a fixed sequence: two UTF strings, six numbers, the stat, var and unlocked arrays as
 * length-prefixed int lists, the bag and equipment slots, the unit ids, the active unit's index
 * and twelve hotkey shorts, so save() and load() must keep the same order. Stats are never stored
 * summed; each getter adds worn items and the active unit to the base value when called.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The player: name, level, money, stats, bag, equipment, units, hotkeys, vars and the map's nodes.
 * A new game comes from the data file's "player"; save() keeps the whole state in a record store.
 */
public final class GameState {
    /**
     * The save lives in record 1 of this store.
     */
    private static final String STORE = "save";
    /**
     * Bag capacity; the addItem and countOf loops run over this many slots.
     */
    private static final int BAG = 48;

    private String name;
    private int level;
    private int exp;
    private int gold;
    private int coins;
    /**
     * Indexed as stat(i) reads it; the constructor replaces it with the first 17 positional
     * entries of the data's "stats" table.
     */
    private int[] base = new int[17];
    private Item[] items = new Item[BAG];
    /**
     * Indexed by Item.getEquipIndex(); a null slot adds nothing to stats and is saved as -1.
     */
    private Item[] equipped = new Item[8];
    private Vector units = new Vector(2, 2);
    /**
     * The data constructor never sets this, so a new game starts with no active unit; load()
     * restores it from the saved index.
     */
    Unit activeUnit;
    private short[] slotMap = new short[12];
    /**
     * Only indexes named in the data's "vars" pairs start non-zero; getVar and setVar throw
     * ArrayIndexOutOfBoundsException outside 0..127.
     */
    private int[] vars = new int[128];
    private String portrait;
    private int portraitId;
    /**
     * Not saved, so after load() the portrait starts again from frame 0.
     */
    private int portraitFrame;
    /**
     * sendCommand stores the upper 16 bits of a command here.
     */
    private int lastNode;
    /**
     * Its length is whatever the data table or the saved record gives.
     */
    private int[] unlocked;

    /** The new game of the data file's "player" table. */
    public GameState(ConfigNode data) {
        name = NumberParser.asString(data.get("name"));
        level = DataLoader.intOf(data.get("level"));
        exp = DataLoader.intOf(data.get("exp"));
        gold = DataLoader.intOf(data.get("gold"));
        coins = DataLoader.intOf(data.get("coins"));
        base = ints((ConfigNode) data.get("stats"), 17);
        portrait = NumberParser.asString(data.get("portrait"));
        portraitId = DataLoader.intOf(data.get("portrait_id"));
        lastNode = DataLoader.intOf(data.get("node"));
        ConfigNode open = (ConfigNode) data.get("unlocked");
        // Passing the table's own size copies every positional entry.
        unlocked = ints(open, open.size());
        ConfigNode bag = (ConfigNode) data.get("bag");
        for (int i = 1; i <= bag.size(); i++) {
            ConfigNode entry = (ConfigNode) bag.get(i);
            // Each bag entry is an {item id, count} pair; addItem spreads the count over stacks,
            // so a large count can fill several slots.
            addItem(Item.of(DataLoader.intOf(entry.get(1))), DataLoader.intOf(entry.get(2)));
        }
        ConfigNode worn = (ConfigNode) data.get("equipped");
        for (int i = 1; i <= worn.size(); i++) {
            Item item = Item.of(DataLoader.intOf(worn.get(i)));
            // Two listed items with the same equip index leave only the later one in that slot.
            equipped[item.getEquipIndex()] = item;
        }
        ConfigNode ids = (ConfigNode) data.get("units");
        for (int i = 1; i <= ids.size(); i++) {
            units.addElement(Unit.of(DataLoader.intOf(ids.get(i))));
        }
        // Each {index, value} pair sets vars[index].
        DataLoader.pairsInto((ConfigNode) data.get("vars"), vars);
    }

    /**
     * Used only by load(), which fills each field the record holds.
     */
    private GameState() {
    }

    /**
     * Entry i + 1 of the table goes to out[i], since tables count positional entries from 1.
     */
    private static int[] ints(ConfigNode list, int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = DataLoader.intOf(list.get(i + 1));
        }
        return out;
    }

    public Item[] getItems() {
        return items;
    }

    /** The eight equipment slots, by Item.getEquipIndex(). */
    public Item[] getEquipped() {
        return equipped;
    }

    public Vector getUnits() {
        return units;
    }

    public Unit getUnit(int i) {
        return i >= 0 && i < units.size() ? (Unit) units.elementAt(i) : null;
    }

    /** How many units the player leads. */
    public int getTotal() {
        return units.size();
    }

    /** The hotkeys: 0..9 by digit, 10 for *, 11 for #; each kind << 12 | index. */
    public short[] getSlotMap() {
        return slotMap;
    }

    public void assign(int slot, int kind, int index) {
        // Kind takes bits 12 and up, index the low 12 bits: kind 2, index 5 gives 0x2005 = 8197.
        // The short cast keeps 16 bits, so kind 8 or more yields a negative value.
        slotMap[slot] = (short) (kind << 12 | index);
    }

    public int getVar(int i) {
        return vars[i];
    }

    public void setVar(int i, int value) {
        vars[i] = value;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getLevel() {
        return level;
    }

    public int getExp() {
        return exp;
    }

    public String getPlayerName() {
        return name;
    }

    /** Stat i: the player's own, plus what is worn and the active unit's. */
    private int stat(int i) {
        // Example: base 10, one worn item giving +5 and an active unit giving +3 make 18.
        int value = base[i];
        for (int k = 0; k < equipped.length; k++) {
            if (equipped[k] != null) {
                value += equipped[k].getStat(i);
            }
        }
        return activeUnit == null ? value : value + activeUnit.getStat(i);
    }

    public int getHp() {
        return stat(0);
    }

    public int getMaxHp() {
        return stat(1);
    }

    public int getMp() {
        return stat(2);
    }

    public int getMaxMp() {
        return stat(3);
    }

    public int getAttack() {
        return stat(5);
    }

    public int getDefense() {
        return stat(6);
    }

    public int getSpeed() {
        return stat(7);
    }

    public int getMagic() {
        return stat(8);
    }

    public int getHit() {
        return stat(9);
    }

    public int getEvade() {
        return stat(10);
    }

    public int getCrit() {
        return stat(11);
    }

    public int getResist() {
        return stat(12);
    }

    public int getWeight() {
        return stat(15);
    }

    public int getCharm() {
        return stat(16);
    }

    public AnimSheet getPortrait() {
        return AnimSheet.load(portrait);
    }

    public int getPortraitId() {
        return portraitId;
    }

    /** The portrait's frame, one step further at each call (once a paint). */
    public int getPortraitFrame() {
        // Each call moves the frame on through advance(); a frame outside the animation's range
        // jumps to its first, and two calls in one paint step twice.
        portraitFrame = getPortrait().advance(portraitId, portraitFrame);
        return portraitFrame;
    }

    /** Adds n of the item: onto stacks of the same item first, then into free slots. */
    public void addItem(Item item, int n) {
        // The stacking pass runs only for stacking items and tops each matching stack up to
        // Item.MAX_STACK: a stack at MAX_STACK - 3 with n = 5 takes 3, leaving 2 for free slots.
        for (int i = 0; i < items.length && n > 0 && item.stacks(); i++) {
            if (items[i] != null && items[i].getId() == item.getId()) {
                int take = Math.min(n, Item.MAX_STACK - items[i].charges);
                items[i].charges += take;
                n -= take;
            }
        }
        // Each free slot gets a new Item.of copy, not the passed object; a non-stacking item takes
        // one slot per unit, and any n left once the bag is full is dropped.
        for (int i = 0; i < items.length && n > 0; i++) {
            if (items[i] == null) {
                items[i] = Item.of(item.getId());
                items[i].charges = item.stacks() ? Math.min(n, Item.MAX_STACK) : 1;
                n -= items[i].charges;
            }
        }
    }

    /** How many more of the item the bag can take. */
    public int countOf(Item item) {
        // Example: two empty slots and one matching stack at MAX_STACK - 4 give 2 * MAX_STACK + 4
        // for a stacking item.
        int room = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                room += item.stacks() ? Item.MAX_STACK : 1;
            } else if (item.stacks() && items[i].getId() == item.getId()) {
                room += Item.MAX_STACK - items[i].charges;
            }
        }
        return room;
    }

    /** Removes one of the bag's stack. */
    public void consumeItem(Item item) {
        sellItem(item, 1);
    }

    /** Removes n of the bag's stack, freeing its slot when none is left. */
    public void sellItem(Item item, int n) {
        for (int i = 0; i < items.length; i++) {
            // Matches by reference, so the argument must be the very object held in the bag, as
            // getItems() returns it; a same-id copy removes nothing. An n at or above the charges
            // clears the slot.
            if (items[i] == item) {
                item.charges -= n;
                if (item.charges <= 0) {
                    items[i] = null;
                }
                return;
            }
        }
    }

    /** The node the map opens on, -1 for the first unlocked one. */
    public int getDefaultNode() {
        return lastNode;
    }

    public void setLastNode(int node) {
        lastNode = node;
    }

    public int[] getUnlockedIds() {
        return unlocked;
    }

    public boolean isUnlocked(int id) {
        for (int i = 0; i < unlocked.length; i++) {
            if (unlocked[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Writes the whole state to the record store. */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeUTF(portrait);
            // The six scalars go as one length-prefixed list that load() reads back by position 0
            // to 5.
            int[] numbers = {level, exp, gold, coins, portraitId, lastNode};
            writeInts(out, numbers);
            writeInts(out, base);
            writeInts(out, vars);
            writeInts(out, unlocked);
            writeItems(out, items);
            writeItems(out, equipped);
            out.writeInt(units.size());
            for (int i = 0; i < units.size(); i++) {
                out.writeInt(getUnit(i).getId());
            }
            // indexOf gives -1 when no unit is active, which getUnit's range check turns back into
            // null on load.
            out.writeInt(units.indexOf(activeUnit));
            for (int i = 0; i < slotMap.length; i++) {
                out.writeShort(slotMap[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (IOException e) {
            throw new RuntimeException("save: " + e);
        } catch (RecordStoreException e) {
            throw new RuntimeException("save: " + e);
        }
    }

    /** The saved game, or null when there is none. */
    public static GameState load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Opening with create set makes a missing store empty, so a first run returns null
            // instead of throwing.
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (record == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            GameState s = new GameState();
            s.name = in.readUTF();
            s.portrait = in.readUTF();
            int[] numbers = readInts(in);
            s.level = numbers[0];
            s.exp = numbers[1];
            s.gold = numbers[2];
            s.coins = numbers[3];
            s.portraitId = numbers[4];
            s.lastNode = numbers[5];
            s.base = readInts(in);
            s.vars = readInts(in);
            s.unlocked = readInts(in);
            readItems(in, s.items);
            readItems(in, s.equipped);
            // Count first, then that many unit ids, in save()'s order.
            for (int i = in.readInt(); i > 0; i--) {
                s.units.addElement(Unit.of(in.readInt()));
            }
            s.activeUnit = s.getUnit(in.readInt());
            for (int i = 0; i < s.slotMap.length; i++) {
                s.slotMap[i] = in.readShort();
            }
            return s;
        } catch (IOException e) {
            throw new RuntimeException("load: " + e);
        } catch (RecordStoreException e) {
            throw new RuntimeException("load: " + e);
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** Each slot as its item's id (-1 for none), count, level and socketed gems. */
    private static void writeItems(DataOutputStream out, Item[] slots) throws IOException {
        for (int i = 0; i < slots.length; i++) {
            Item item = slots[i];
            // An empty slot is written as -1 alone, with no further fields; readItems relies on
            // this to skip it.
            out.writeInt(item == null ? -1 : item.getId());
            if (item != null) {
                out.writeInt(item.charges);
                out.writeInt(item.level);
                out.writeInt(item.sockets.length);
                for (int s = 0; s < item.sockets.length; s++) {
                    out.writeInt(item.sockets[s] == null ? -1 : item.sockets[s].getId());
                }
            }
        }
    }

    private static void readItems(DataInputStream in, Item[] slots) throws IOException {
        for (int i = 0; i < slots.length; i++) {
            int id = in.readInt();
            // A slot whose id is -1 is left as it is, null in a freshly made state.
            if (id >= 0) {
                Item item = Item.of(id);
                item.charges = in.readInt();
                item.level = in.readInt();
                // The socket array is rebuilt at the saved length, replacing the one Item.of gave.
                item.sockets = new Item[in.readInt()];
                for (int s = 0; s < item.sockets.length; s++) {
                    int gem = in.readInt();
                    item.sockets[s] = gem < 0 ? null : Item.of(gem);
                }
                slots[i] = item;
            }
        }
    }
}
