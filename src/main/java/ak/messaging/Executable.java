/*
 * A single argument-free action that callers run by calling execute.
 */
package ak.messaging;

public interface Executable {
    void execute();
}
