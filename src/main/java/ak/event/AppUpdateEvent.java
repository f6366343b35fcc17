package ak.event;

import app.im.sdk.manager.UpgradeManager;

/**
 * Result of an app upgrade check. The check type tells which screen handles it: a manual check is
 * handled by the screen that started it, an automatic check by the main screens. An event made
 * without a type (posted once the package is downloaded) only updates the stored check result.
 * action, type and checkType all hold that check type.
 */
public class AppUpdateEvent {

    public static final String MANUAL_CHECK = "manual-check";
    public static final String AUTO_CHECK = "auto-check";
    public static final String TYPE_MANUAL_CHECK = MANUAL_CHECK;
    public static final String TYPE_AUTO_CHECK = AUTO_CHECK;
    public static final String ACTION_AUTO_CHECK = AUTO_CHECK;
    /**
     * A manual check is handled by the screen that started it, not by the launcher.
     */
    public static final String ACTION_HANDLED_ELSEWHERE = MANUAL_CHECK;

    public UpgradeManager.UpgradeCheckBean checkBean;
    public String action;
    public String type;
    public String checkType;

    public AppUpdateEvent(UpgradeManager.UpgradeCheckBean checkBean) {
        this(checkBean, null);
    }

    public AppUpdateEvent(UpgradeManager.UpgradeCheckBean checkBean, String type) {
        this.checkBean = checkBean;
        this.action = type;
        this.type = type;
        this.checkType = type;
    }
}
