package ak.view;

import android.content.Context;

/**
 * The confirm dialog of the chat pages: a tip with a yes and a no button.
 */
public class P_ConfirmDialog extends ConfirmDialog {

    public P_ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog setTip(int tipRes) {
        return setTip(context.getString(tipRes));
    }
}
