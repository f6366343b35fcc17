package ak.event;

/**
 * The label at position (-1 for a new one) was set to label.
 */
public class LabelUpdatedEvent {

    public String label;
    public int position;

    public LabelUpdatedEvent(String label, int position) {
        this.label = label;
        this.position = position;
    }
}
