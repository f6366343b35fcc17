package ak.event;

/**
 * Syncing all data after login finished. Carries nothing.
 */
public class SyncAllFinishedEvent {
}
