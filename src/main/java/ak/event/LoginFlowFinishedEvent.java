package ak.event;

/**
 * The login flow finished. Carries nothing.
 */
public class LoginFlowFinishedEvent {
}
