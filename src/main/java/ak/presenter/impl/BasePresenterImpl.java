/*
 * Base presenter that throws IllegalThreadStateException unless constructed on the main thread,
 * and gives subclasses a main-looper Handler and a check for that thread.
 */
package ak.presenter.impl;

import android.os.Handler;
import android.os.Looper;

public class BasePresenterImpl {
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected Thread uiThread;

    public BasePresenterImpl() {
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
            throw new IllegalThreadStateException("presenter impl should initialize in UI thread");
        uiThread = Thread.currentThread();
    }

    /**
     * 检查当前线程是否为主线程
     * */
    public boolean isRunMainThread() {
        return uiThread == Thread.currentThread();
    }
}
