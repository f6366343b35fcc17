package app.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The GATT profile the Bluetooth key speaks: one serial service with a characteristic the app
 * writes packets to and one that notifies the key's packets (the UUIDs of the common BLE UART
 * service). lookup names a service (type 0) or characteristic (type 1) by its UUID.
 */
public class BleGattAttributes {

    public static final String NOTIFY_KEY = "notify";
    public static final String WRITE_KEY = "write";

    private static final Map<String, String> SERVICES = new HashMap<>();
    private static final Map<String, String> CHARACTERISTICS = new HashMap<>();

    static {
        SERVICES.put("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "serial");
        CHARACTERISTICS.put("6e400002-b5a3-f393-e0a9-e50e24dcca9e", WRITE_KEY);
        CHARACTERISTICS.put("6e400003-b5a3-f393-e0a9-e50e24dcca9e", NOTIFY_KEY);
    }

    private BleGattAttributes() {
    }

    private static Map<String, String> table(int type) {
        return type == 0 ? SERVICES : CHARACTERISTICS;
    }

    /** The name of the service (type 0) or characteristic (type 1) uuid, else defaultName. */
    public static String lookup(String uuid, String defaultName, int type) {
        if (uuid == null) {
            return defaultName;
        }
        String name = table(type).get(uuid.toLowerCase(Locale.US));
        return name == null ? defaultName : name;
    }

    /** How many services (type 0) or characteristics (type 1) the profile has. */
    public static int getSize(int type) {
        return table(type).size();
    }
}
