package ak.event;

/**
 * Locks or unlocks the sliding menu.
 */
public class SlidingMenuLockEvent {

    public boolean locked;
}
