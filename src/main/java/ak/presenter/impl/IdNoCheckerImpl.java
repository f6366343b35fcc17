package ak.presenter.impl;

import app.im.R;
import ak.im.ui.view.contract.IdNoView;
import app.utils.StringUtils2;
import ak.core.IdNoChecker;

import android.text.TextUtils;

public class IdNoCheckerImpl implements IdNoChecker {
    private IdNoView view;

    public IdNoCheckerImpl(IdNoView view){
        this.view = view;
    }

    /**
     *  检查身份证号合法性: 长度和数字
     * @return 0：通过 1:身份证长度非法 2:身份证号格式非法
     */
    @Override
    public short checkIDNO(){
        final String idNo = view.getIDNO();
        // Empty input gets the length message and code 1.
        if(TextUtils.isEmpty(idNo)){
            view.showToastView(StringUtils2.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }
        if(idNo.length() < 18){
            view.showToastView(StringUtils2.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }
        // Seventeen digits, then one of a digit, x or X. Longer input passes the
        // length check but fails here with code 2.
        boolean matches = idNo.matches("\\d{17}[0-9xX]");

        if(!matches){
            view.showToastView(StringUtils2.getStrByResId(R.string.illegal_id_no));
            return 2;
        }
        return 0;
    }
}
