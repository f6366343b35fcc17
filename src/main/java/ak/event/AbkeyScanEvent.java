package ak.event;

/**
 * State of the ABKey scan, e.g. "type_abkey_scan_start", "type_abkey_scan_stop" or
 * "type_abkey_bluetooth_close".
 */
public class AbkeyScanEvent {

    public String type;

    public AbkeyScanEvent(String type) {
        this.type = type;
    }
}
