/*
 * Edits the current user's list of public labels. updateLabel checks the input and builds a new
 * label array from a copy of the held list. It sends that array to the server as one JSON string
 * in a public-info update map, under key 23. On success it stores the array on the cached local
 * user, refills the held array in place, posts update events and tells the view.
 */
package ak.presenter.impl;

import ak.event.LabelUpdatedEvent;
import ak.event.PublicInfoUpdatedEvent;
import app.im.R;
import app.im.module.AKStrException;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.LabelView;
import app.utils.EventBusUtils;
import ak.core.LabelUpdateView;
import ak.rx.BaseObserver;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LabelEditPresenter implements LabelUpdateView {

    private LabelView view;
    private JSONArray labels;


    /**
     * Both arguments are required, and a null throws AKStrException. The labels array is kept by
     * reference, so a successful save later clears and refills the very array the caller passed
     * in.
     */
    public LabelEditPresenter(LabelView view, JSONArray labels) {
        if (view == null || labels == null) throw new AKStrException("null params");
        this.view = view;
        this.labels = labels;
    }

    @Override
    public void updateLabel(int position, String label) {
        // This rejects a label that is non-empty but only whitespace: "  " trims to empty and has
        // length 2. A null or "" label passes this check, because for an existing position it
        // means delete.
        if (label != null && TextUtils.isEmpty(label.trim()) && label.length() > 0) {
            view.getIBase().showToast(R.string.input_a_visible_char_at_least);
            return;
        }

        Map<Integer, Object> set = new HashMap<>();
        /*new label*/
        JSONArray labelArray = new JSONArray(new ArrayList<>(labels));
        // A position of -1 appends. Any other position replaces the entry there, or just removes
        // it when the label is null or empty. Example: from [a,b,c], position 1 with "x" gives
        // [a,x,c], and position 1 with "" gives [a,c].
        if (position == -1) {
            // user add
            if (TextUtils.isEmpty(label)) {
                view.getIBase().showToast(R.string.input_a_visible_char_at_least);
                return;
            }
            labelArray.add(label);
        } else {
            // remove
            labelArray.remove(position);
            // update
            if (!TextUtils.isEmpty(label)) {
                labelArray.add(position, label);
            }
        }
        set.put(23, labelArray.toJSONString());

        view.getIBase().showPGDialog(R.string.waiting_pls);
        UserManager.getInstance().updateUserPublicInfoWithRX(set)
                .map(publicSetResponse -> {
                    User user = UserManager.getInstance().getUserMe();
                    user.setLabel(labelArray.toJSONString());
                    user.formatLabels();
                    return publicSetResponse;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Akeychat.UserPublicSetResponse>() {
                    @Override
                    public void onNext(Akeychat.UserPublicSetResponse publicSetResponse) {
                        view.getIBase().dismissPGDialog();
                        // Clear followed by addAll mutates the caller's array rather than
                        // replacing the field.
                        labels.clear();
                        labels.addAll(labelArray);

                        // The event carries the label and position exactly as passed in, so a
                        // removal is reported with an empty or null label.
                        EventBusUtils.sendEvent(new LabelUpdatedEvent(label, position));
                        User user = UserManager.getInstance().getUserMe();
                        EventBusUtils.sendEvent(new PublicInfoUpdatedEvent(user));

                        view.handleUpdateSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.getIBase().dismissPGDialog();
                        view.handleUpdateFailed(e);
                    }

                    @Override
                    public void onComplete() {
                        view.getIBase().dismissPGDialog();
                    }
                });
    }
}
