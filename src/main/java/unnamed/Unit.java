package unnamed;

/**
 * A unit of the data file's "units" that the player leads; the active one adds its stats to the
 * player's.
 */
public final class Unit {
    private final int id;
    private final String name;
    private final short iconId;
    private final int level;
    private final String description;
    private final boolean available;
    private final int[] stats = new int[17];

    private Unit(ConfigNode data) {
        id = DataLoader.intOf(data.get("id"));
        name = NumberParser.asString(data.get("name"));
        iconId = (short) DataLoader.intOf(data.get("icon"));
        level = DataLoader.intOf(data.get("level"));
        description = NumberParser.asString(data.get("desc"));
        available = !Boolean.FALSE.equals(data.get("available"));
        DataLoader.pairsInto((ConfigNode) data.get("stats"), stats);
    }

    /** The data file's unit of that id, or null. */
    static Unit of(int id) {
        ConfigNode data = GameEngine.getInstance().getLoader().entry("units", id);
        return data == null ? null : new Unit(data);
    }

    int getId() {
        return id;
    }

    int getStat(int i) {
        return stats[i];
    }

    public boolean isAvailable() {
        return available;
    }

    /** Makes this the player's active unit. */
    public void equip(GameState player) {
        player.activeUnit = this;
    }

    public short getIconId() {
        return iconId;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getDescription() {
        return description;
    }
}
