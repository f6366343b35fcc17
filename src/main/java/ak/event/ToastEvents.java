package ak.event;

/**
 * A toast to show: text (also read as message), or the string resource resId when there is no
 * text.
 */
public class ToastEvents {

    public String text;
    public String message;
    public int resId;

    public ToastEvents(String text) {
        this.text = text;
        this.message = text;
    }

    public static ToastEvents newToastEvent(String text) {
        return new ToastEvents(text);
    }

    public static ToastEvents newToastEvent(int resId) {
        ToastEvents event = new ToastEvents(null);
        event.resId = resId;
        return event;
    }
}
