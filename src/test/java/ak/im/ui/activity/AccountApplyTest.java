/*
 * Drives the account application screen end to end under Robolectric, against servers an
 * AppHarness starts before each test and stops after it. The single test fills the form in screen
 * order and reads the SMS code the servers recorded for the phone. It answers each picture's pick
 * intent with a generated PNG, checks that a malformed ID number is refused before anything
 * reaches the server, then submits and builds the query screen from the intent the form started.
 * The servers' state is shared with the test: it reads the stored application from it and changes
 * that application's status to drive a second query.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppHarness;
import app.im.R;
import app.utils.FileUtils;
import stub.server.StandInState;

/**
 * A new user applies for an account on the application screen (opened by its intent): SMS code,
 * the form and its three ID pictures picked from the gallery; a malformed ID number is refused,
 * the application reaches the server and the query screen lists it with its status, and with
 * its new status once the examiner passed it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class AccountApplyTest {

    /**
     * Typed into the form and also used to look up the SMS code the servers issued for it.
     */
    private static final String PHONE = "13900000021";
    private static final String ID_NO = "11010119900307123X";

    private AppHarness app;

    /**
     * A new harness for each test, so servers and their recorded state never carry over between
     * tests.
     */
    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        app.stop();
    }

    @Test
    public void appliesWithThreePicturesAndSeesTheApplicationListed() throws Exception {
        app.startCoreService();
        AccountApplyActivity form = Robolectric.buildActivity(AccountApplyActivity.class,
                new Intent(app.application, AccountApplyActivity.class)).setup().get();

        ((EditText) form.findViewById(R.id.account_txt)).setText(PHONE);
        TextView getCode = form.findViewById(R.id.get_sms_code_txt);
        // Remembered before the click; the request counts as done once the button's text differs
        // from this label.
        String label = getCode.getText().toString();
        getCode.performClick();
        // Polls the condition for up to 30000 ms.
        AppHarness.waitFor(() -> !label.equals(getCode.getText().toString()), 30_000);
        ((EditText) form.findViewById(R.id.verify_code_edit_text)).setText(app.servers.lastSmsCode(PHONE));
        ((EditText) form.findViewById(R.id.pwd_txt)).setText("apply-pw1");
        ((EditText) form.findViewById(R.id.nickname_edit_txt)).setText("张三");
        form.findViewById(R.id.gender_radio_female).performClick();
        ((EditText) form.findViewById(R.id.et_org_name)).setText("Stand-in Ltd");
        ((EditText) form.findViewById(R.id.et_remark)).setText("new staff");
        // Front, back and organisation pictures in screen order; the index i also names each file
        // and picks its shape below.
        int[] pictures = {R.id.iv_id_front, R.id.iv_id_back, R.id.iv_org_certify};
        for (int i = 0; i < pictures.length; i++) {
            ImageView picture = form.findViewById(pictures[i]);
            picture.performClick();
            // The click starts a pick activity for result; the shadow records it, and the test
            // answers it itself instead of a gallery.
            Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, picker.getAction());
            File file = new File(FileUtils.getAppRootPath(), "picture" + i + ".png");
            // a wide picture is kept as it is and a tall one turned on its side, neither stretched
            ImageIO.write(new BufferedImage(i == 1 ? 500 : 1000, i == 1 ? 1000 : 500, BufferedImage.TYPE_INT_RGB), "png", file);
            // Delivers RESULT_OK with the file's URI as its data, as a gallery app would.
            shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            // The picture is loaded asynchronously, so the test waits until the view holds a
            // bitmap.
            AppHarness.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable, 30_000);
            Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            // Each shown bitmap must be 1000x500: i = 0 and i = 2 are written 1000x500 already,
            // and i = 1 is written 500x1000 and turned. Comparing one "WxH" string reports both
            // sides in a single failure.
            assertEquals(1000 + "x" + 500, shown.getWidth() + "x" + shown.getHeight());
        }

        EditText idNo = form.findViewById(R.id.et_id_no);
        // Differs from ID_NO only in its last character, A instead of X.
        idNo.setText("11010119900307123A");
        form.findViewById(R.id.btn_commit).performClick();
        // The toast, together with the empty application list below, shows that the refusal
        // happened on the device and nothing was sent.
        assertEquals(form.getString(R.string.illegal_id_no), ShadowToast.getTextOfLatestToast());
        assertTrue(app.servers.getState().applications().isEmpty());

        idNo.setText(ID_NO);
        form.findViewById(R.id.btn_commit).performClick();
        // The returned intent is reused below to build the query screen, so it carries whatever
        // extras the form put in it.
        Intent query = AppHarness.waitForStartedActivity(form, QueryApplyActivity.class, 30_000);
        // After a successful submission the form closes itself.
        assertTrue(form.isFinishing());
        // The refused attempt stored nothing, so the first application on the server is this
        // submission.
        StandInState.AccountApplication sent = app.servers.getState().applications().get(0);
        assertEquals(PHONE, sent.phone);
        assertEquals("张三", sent.name);
        // The female radio button reaches the server as "Female".
        assertEquals("Female", sent.sex);
        assertEquals(ID_NO, sent.idCard);
        assertEquals("Stand-in Ltd", sent.group);
        // All three picked pictures were uploaded with the application.
        assertEquals(3, sent.pictures.size());

        QueryApplyActivity list = Robolectric.buildActivity(QueryApplyActivity.class, query).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_apply_info);
        // Rows are bound asynchronously; one row is expected, for this application.
        AppHarness.waitFor(() -> rows.getChildCount() == 1, 30_000);
        assertEquals(String.format(list.getString(R.string.apply_status_x), list.getString(R.string.applying)),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        assertEquals(String.format(list.getString(R.string.applicant_x), "张三"),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_applicant)).getText().toString());

        // the examiner passes it: a new query shows it passed
        String applying = ((TextView) rows.getChildAt(0).findViewById(R.id.tv_status)).getText().toString();
        // The status is changed directly in the shared server state; the list shows it only after
        // a new query.
        sent.status = "passed";
        list.findViewById(R.id.btn_query).performClick();
        // Waits until the status text differs from the earlier one, then checks its exact value
        // below.
        AppHarness.waitFor(() -> !applying.equals(((TextView) rows.getChildAt(0).findViewById(R.id.tv_status)).getText().toString()), 30_000);
        assertEquals(String.format(list.getString(R.string.apply_status_x), list.getString(R.string.assed)),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
    }
}
