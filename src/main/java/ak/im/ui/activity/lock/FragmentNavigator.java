/*
 * Wraps a support FragmentManager so each change runs in its own transaction: exec begins one,
 * lets a TransactionWork fill it and commits it. startFrame creates a fragment by reflection and
 * adds it with slide animations onto the back stack under the given tag. stopFrame removes a given
 * fragment.
 */
package ak.im.ui.activity.lock;

import app.im.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentNavigator{
    private FragmentManager fragmentManager;

    public FragmentNavigator(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
    public void startFrame(final int containerId, final Class<? extends Fragment> fragmentClass, final String tag, final Bundle args){
        exec(new TransactionWork() {
            @Override
            public void work(FragmentTransaction fragmentTransaction) {
                try {
                    // Needs a public no-argument constructor; if creation fails, the stack trace
                    // is printed and an empty transaction is still committed.
                    Fragment fragment = fragmentClass.newInstance();
                    if(args != null)
                        fragment.setArguments(args);
                    fragmentTransaction.setCustomAnimations(R.anim.right_enter_anim, R.anim.right_exit_anim);
                    fragmentTransaction.add(containerId, fragment, tag);
                    // Added to the back stack under the tag, so a back press that reaches the
                    // activity pops it.
                    fragmentTransaction.addToBackStack(tag);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public void stopFrame(final Fragment fragment){
        exec(new TransactionWork() {
            @Override
            public void work(FragmentTransaction fragmentTransaction) {
                fragmentTransaction.remove(fragment);
            }
        });
    }

    public void exec(TransactionWork work){
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        work.work(fragmentTransaction);
        // commit schedules the transaction rather than running it at once, and it throws if the
        // activity state has already been saved.
        fragmentTransaction.commit();
    }
    interface TransactionWork {
        void work(FragmentTransaction t);
    }
}
