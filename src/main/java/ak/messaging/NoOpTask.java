/*
 * An Executable whose execute does nothing.
 */
package ak.messaging;

public class NoOpTask implements Executable {
	@Override
	public void execute() {

	}
}
