/*
 * Exposes an object's IBaseActivity so callers reach the shared activity helpers.
 */
package ak.im.ui.activity;

public interface IBaseActivityProvider {
    IBaseActivity getIBaseActivity();
}
