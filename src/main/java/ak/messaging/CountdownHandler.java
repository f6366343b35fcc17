package ak.messaging;

public class CountdownHandler implements Executable {

    private final int seconds;
    private final CountdownListener listener;

    public CountdownHandler(int seconds, CountdownListener listener) {
        this.seconds = seconds;
        this.listener = listener;
    }

    @Override
    public void execute() {
        try {
            // With seconds = 3, ticks report 2, 1 and 0 one second apart, then onEnd runs. Zero or
            // less ends at once, and an interrupt calls onCancel instead of onEnd.
            for (int i = seconds; i > 0; i--) {
                Thread.sleep(1000);
                listener.onTick(i - 1);
            }
            listener.onEnd();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
            listener.onCancel();
        }
    }
}
