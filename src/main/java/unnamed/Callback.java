package unnamed;

/**
 * The owner of a screen: it supplies the coin shop's goods, is reactivated when the screen goes
 * back, and hears the result of a box or dialog.
 */
public interface Callback {
    Item[] getItems();

    void setActive(boolean active);

    void onResult(boolean ok);
}
