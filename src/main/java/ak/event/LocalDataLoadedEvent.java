package ak.event;

/**
 * The local data was loaded; hadLogin tells whether the app had logged in.
 */
public class LocalDataLoadedEvent {

    public boolean hadLogin;

    public LocalDataLoadedEvent(boolean hadLogin) {
        this.hadLogin = hadLogin;
    }
}
