package ak.event;

/**
 * Posted with the messages pulled from the server and saved, so that receive receipts are sent
 * for them.
 */
public class MessagesPulledEvent extends EventFactory {
}
