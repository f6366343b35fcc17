/*
 * Declares a fragment that adds nothing to BaseFragment and inherits all of it.
 */
package ak.im.ui.activity;

public class WebViewFragment extends BaseFragment {}
