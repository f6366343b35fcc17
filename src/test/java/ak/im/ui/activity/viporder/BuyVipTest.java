package ak.im.ui.activity.viporder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.asim.protobuf.Akeychat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppHarness;
import ak.im.ui.activity.ActiveActivity;
import ak.im.ui.activity.MainActivity;
import app.im.R;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.VipModelManager;
import app.utils.AKeyChatUtils;
import stub.server.StandInState;

/**
 * Buying VIP from the member centre: the server's licence terms reach the app, the buy screen
 * asks the server for an order and pays it through Alipay. An unpaid (cancelled) payment is
 * reported as failed; a paid answer from Alipay alone is reported as paid, but neither changes
 * the licence or makes the user VIP while the server holds the order unpaid. An activation code
 * the server never issued is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class BuyVipTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        PayTask.setAnswer(null);
        app.stop();
    }

    @Test
    public void unpaidOrderFailsAndLeavesLicence() throws Exception {
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        app.servers.pushLicense("u13800000001");
        AppHarness.waitFor(() -> VipModelManager.getInstance().getmLicenseInfo() != null, 20_000);
        String licence = VipModelManager.getInstance().getmLicenseInfo().toString();

        pay(main);
        assertEquals(app.application.getString(R.string.pay_failed), ShadowToast.getTextOfLatestToast());
        List<StandInState.Order> orders = app.servers.getState().ordersOf("u13800000001");
        assertEquals(1, orders.size());
        assertEquals(Akeychat.OrderType.ONE_YEAR_VIP, orders.get(0).type);
        assertEquals(app.servers.getState().license().oneYearVipPrice, orders.get(0).totalAmount);
        assertEquals(0, orders.get(0).finishTime);
        assertEquals(licence, VipModelManager.getInstance().getmLicenseInfo().toString());
        assertNotEquals(Akeychat.MemberLevel.VIP, UserManager.getInstance().getUserMe().getmMemberLevel());

        PayTask.setAnswer(Map.of("resultStatus", "9000", "result", "{}", "memo", ""));
        pay(main);
        assertEquals(app.application.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, app.servers.getState().ordersOf("u13800000001").size());
        assertEquals(licence, VipModelManager.getInstance().getmLicenseInfo().toString());
        assertNotEquals(Akeychat.MemberLevel.VIP, UserManager.getInstance().getUserMe().getmMemberLevel());

        // My orders lists no unpaid order; the order the server holds paid shows with its date
        assertEquals(0, openOrders(main).getCount());
        long paidAt = new GregorianCalendar(2024, Calendar.MARCH, 15, 12, 0).getTimeInMillis();
        app.servers.getState().ordersOf("u13800000001").get(1).finishTime = paidAt;
        ListView rows = openOrders(main);
        assertEquals(1, rows.getCount());
        assertEquals("2024-03-15", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.order_item_title_time)).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.viporder.BuyVipTest.SecondProcess")
    public void activationCodeNeverIssuedIsRefused() throws Exception {
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        // the server tells the licence terms once the login is through, unasked
        AppHarness.waitFor(() -> VipModelManager.getInstance().getmLicenseInfo() != null, 20_000);

        AKeyChatUtils.startBuyVipActivity(main, "activate_vip_member");
        Intent intent = AppHarness.waitForStartedActivity(main, BuyVipActivity.class, 5_000);
        BuyVipActivity buy = Robolectric.buildActivity(BuyVipActivity.class, intent).setup().get();
        buy.findViewById(R.id.ensure_active_btn).performClick();
        shadowOf(app.application).getLatestPopupWindow().getContentView()
                .findViewById(R.id.activation_code_active_btn).performClick();
        Intent activeIntent = AppHarness.waitForStartedActivity(buy, ActiveActivity.class, 5_000);
        ActiveActivity active = Robolectric.buildActivity(ActiveActivity.class, activeIntent).setup().get();
        ((EditText) active.findViewById(R.id.ak_screen_input)).setText("NEVER-ISSUED-0001");
        ShadowToast.reset();
        active.findViewById(R.id.ak_screen_button).performClick();
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20_000);

        assertEquals("invalid activation code", ShadowToast.getTextOfLatestToast());
        assertFalse(active.isFinishing());
        assertNotEquals(Akeychat.MemberLevel.VIP, UserManager.getInstance().getUserMe().getmMemberLevel());
    }

    /** Opens My orders from the main screen's side menu; waits for the order query's answer. */
    private ListView openOrders(MainActivity main) {
        main.findViewById(R.id.user_order_layout).performClick();
        Intent intent = AppHarness.waitForStartedActivity(main, MyOrderActivity.class, 5_000);
        MyOrderActivity screen = Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get();
        ListView rows = screen.findViewById(R.id.ak_order_list);
        AppHarness.waitFor(() -> rows.getCount() > 0
                || screen.findViewById(R.id.ak_order_empty).getVisibility() == View.VISIBLE, 20_000);
        return rows;
    }

    /** Opens the buy screen as the member centre does, taps buy, then Alipay; waits for the answer. */
    private void pay(MainActivity main) {
        ShadowToast.reset();
        AKeyChatUtils.startBuyVipActivity(main, "activate_vip_member");
        Intent intent = AppHarness.waitForStartedActivity(main, BuyVipActivity.class, 5_000);
        BuyVipActivity buy = Robolectric.buildActivity(BuyVipActivity.class, intent).setup().get();
        buy.findViewById(R.id.ensure_active_btn).performClick();
        PopupWindow popup = shadowOf(app.application).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.alipay_pay_btn).performClick();
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20_000);
        assertTrue("buy screen closed", buy.isFinishing());
    }
}
