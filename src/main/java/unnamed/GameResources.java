package unnamed;

/**
 * A named resource group of the data file: a table whose "display" entry lists the display items
 * and particle emitters that loading the group adds to a screen.
 */
public final class GameResources extends ConfigNode {
}
