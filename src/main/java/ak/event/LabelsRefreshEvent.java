package ak.event;

/**
 * The labels must be shown again. Carries nothing.
 */
public class LabelsRefreshEvent {
}
