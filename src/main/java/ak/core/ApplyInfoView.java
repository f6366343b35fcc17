/*
 * Declares a lookup of application info by cellphone and request id, plus teardown.
 */
package ak.core;

public interface ApplyInfoView {
    void queryApplyInfo(String cellphone, String requestId);

    void destroy();
}
