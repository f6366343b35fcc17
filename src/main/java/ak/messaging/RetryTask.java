/*
 * A unit of work whose int result drives XmppRetryExecutor: -1 retries, 0 succeeds.
 */
package ak.messaging;

public interface RetryTask {
	int execut();
}
