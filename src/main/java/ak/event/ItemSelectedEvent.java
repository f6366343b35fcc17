package ak.event;

/**
 * The item at index count was selected.
 */
public class ItemSelectedEvent {

    private int count;

    public ItemSelectedEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
