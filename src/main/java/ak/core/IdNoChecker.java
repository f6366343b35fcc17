/*
 * Declares a single ID-number check that returns a short rather than a boolean; AccountApplyView
 * extends it.
 */
package ak.core;

public interface IdNoChecker {
    short checkIDNO();
}
