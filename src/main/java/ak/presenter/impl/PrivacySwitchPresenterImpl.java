/*
 * Turns on the public privacy switch for the current user. On the io thread it reports success at
 * once if the local switch is already on. Otherwise it sets the switch locally, sends attr to the
 * server, and resets the switch if the reply is not success. On the main thread a success reply
 * toggles the view, and any other reply is shown as a message. Only one request observer is held,
 * and each new call and destroy dispose the previous one.
 */
package ak.presenter.impl;

import android.text.TextUtils;

import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.PrivacySwitchView;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;

import ak.core.PrivacySettingView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PrivacySwitchPresenterImpl implements PrivacySettingView {

	private PrivacySwitchView view;
	private BaseObserver subscriber;

	public PrivacySwitchPresenterImpl(PrivacySwitchView view){
		this.view = view;
	}

	@Override
	public void openPrivatePrivacySwitch(final String attr) {
		unSubscriber();
		subscriber = new BaseObserver<String>(){
			@Override
			public void onComplete() {
			}

			@Override
			public void onError(Throwable e) {
				Logger.w("IAddressBookActivityPresenterImpl", "");
			}

			@Override
			public void onNext(String result) {
				if ("success".equals(result)) {
					view.switchView();
				} else if (TextUtils.isEmpty(result)) {
					// An empty or null reply shows a generic error text; any other non-success
					// reply is shown as given.
					view.showToastMessage(StringUtils2.getStrByResId(R.string.unknow_error_open_failed));
				} else {
					view.showToastMessage(result);
				}
			}
		};

		Observable.create(new ObservableOnSubscribe<String>() {
			@Override
			public void subscribe(ObservableEmitter<String> e){
				boolean publicSwitch = AppConfigManager.getInstance().getPublicSwitch();
				if (publicSwitch) {
					e.onNext("success");
					e.onComplete();
				} else {
					// The local switch is set before the server call and reset to false on any
					// non-success reply.
					AppConfigManager.getInstance().setPublicSwitch(true);
					String result = UserManager.getInstance().setMyPropertiesToServer(attr);
					if ("success".equals(result)) {
						// PrivateInfoManager records the change under public_switch only after the
						// server reports success.
						PrivateInfoManager.getInstance().setPrivacySwitch(true, "public_switch");
					}else{
						AppConfigManager.getInstance().setPublicSwitch(false);
					}
					e.onNext(result);
					e.onComplete();
				}
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
	}

	@Override
	public void destroy(){
		// The hint dialog is dismissed before the pending request is disposed.
		view.dimissHintDialog();
		unSubscriber();
	}

	@Override
	public void unSubscriber(){
		// Only a live subscriber is disposed.
		if (subscriber != null && !subscriber.isDisposed()) {
			subscriber.dispose();
		}
	}
}
