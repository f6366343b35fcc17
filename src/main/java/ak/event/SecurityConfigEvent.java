package ak.event;

/**
 * The security configuration was reloaded. Carries nothing.
 */
public class SecurityConfigEvent {
}
