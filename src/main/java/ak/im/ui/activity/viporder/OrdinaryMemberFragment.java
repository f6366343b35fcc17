package ak.im.ui.activity.viporder;

/**
 * The member centre's page of the functions an ordinary member has.
 */
public class OrdinaryMemberFragment extends VipMemberFragment {

    @Override
    protected boolean isVipPage() {
        return false;
    }
}
