package ak.event;

/**
 * Messages were deleted from a chat.
 */
public class MessagesDeletedEvent extends MessagesRemovedEvent {
}
