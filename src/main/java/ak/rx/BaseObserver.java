/*
 * Observer base that keeps the Disposable from onSubscribe; before subscription, isDisposed
 * reports true and dispose does nothing.
 */
package ak.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> implements Observer<T> {
    public Disposable disposable;

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }

    public boolean isDisposed() {
        return disposable == null ? true : disposable.isDisposed();
    }

    public void dispose() {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
