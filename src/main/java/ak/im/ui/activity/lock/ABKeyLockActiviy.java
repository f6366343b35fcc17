/*
 * A key-lock screen that differs from its parent only by raising its key-down receiver to the
 * highest priority before the parent's onCreate registers that receiver.
 */
package ak.im.ui.activity.lock;

import android.os.Bundle;

public class ABKeyLockActiviy extends ModifyABKeyToOtherLockActiviy {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setKeyBroadcastPriority(Integer.MAX_VALUE);

        super.onCreate(savedInstanceState);
    }

    public static boolean isThisClassObject(Object o){

        return o instanceof ABKeyLockActiviy;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
