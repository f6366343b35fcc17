/*
 * Declares a privacy switch that takes a String, plus teardown and unsubscribing.
 */
package ak.core;

public interface PrivacySettingView {
    void openPrivatePrivacySwitch(String s);

    void destroy();

    void unSubscriber();
}
