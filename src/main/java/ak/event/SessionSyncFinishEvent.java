package ak.event;

/**
 * The sessions were synced from the server. Carries nothing.
 */
public class SessionSyncFinishEvent {
}
