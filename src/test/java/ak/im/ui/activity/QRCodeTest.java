/*
 * Checks the app's QR codes both ways through Robolectric screens and ZXing. For alice's own code,
 * the test taps the main screen's QR entry, waits for QRCodeActivity to render a bitmap, then
 * decodes it with ZXing, MIME-Base64 decodes the text and parses the resulting JSON card. For
 * bob's, it encodes QRCodeUtils' content for his name into a PNG under the app root, hands the
 * path to AKeyChatUtils.recogniseQRCode, and expects UserInfoActivity for his JID showing his
 * nickname.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;
import app.utils.AKeyChatUtils;
import app.utils.FileUtils;
import app.utils.QRCodeUtils;

/**
 * Alice opens her QR code from the main screen's menu: the code shown decodes to her user card.
 * A picture holding bob's code, read the way the app reads pictures, opens bob's user info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class QRCodeTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void showsMyCodeAndReadsBobsCodeFromPicture() throws Exception {
        // loginToMain creates alice. Bob is added afterwards, which is enough because his info is
        // fetched only when his code is read.
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        app.servers.addUser("u13800000002", "bob-pw").nickname = "Bob Miller";

        main.findViewById(R.id.qr_code).performClick();
        Intent qrIntent = AppHarness.waitForStartedActivity(main, QRCodeActivity.class, 10_000);
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, qrIntent).setup().get();
        ImageView code = qr.findViewById(R.id.qr_code_img);
        // The code image is set asynchronously, so the test waits until the drawable is a bitmap.
        AppHarness.waitFor(() -> code.getDrawable() instanceof BitmapDrawable, 30_000);
        // The MIME decoder accepts Base64 text split across lines. The decoded bytes are read as
        // UTF-8 JSON.
        JSONObject card = JSONObject.parseObject(new String(Base64.getMimeDecoder().decode(
                decode(((BitmapDrawable) code.getDrawable()).getBitmap())), StandardCharsets.UTF_8));
        assertEquals("userinfo", card.getString("type"));
        assertEquals("u13800000001", card.getString("name"));

        File picture = new File(FileUtils.getAppRootPath(), "bob-code.png");
        // Encodes bob's content as a 400 by 400 module matrix.
        BitMatrix m = new QRCodeWriter().encode(
                QRCodeUtils.getQRCodeEncrypedContent("u13800000002", "userinfo"), BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // A set module becomes black (0) and a clear one white (0xFFFFFF), with no alpha
                // in TYPE_INT_RGB.
                image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", picture);
        // Reads the picture from its path the way the app handles picked images. main serves as
        // both the base-activity handle and the context.
        AKeyChatUtils.recogniseQRCode(picture.getPath(), main.getIBaseActivity(), main);
        Intent info = AppHarness.waitForStartedActivity(main, UserInfoActivity.class, 10_000);
        assertEquals("u13800000002@" + app.servers.getDomain(), info.getStringExtra("aim_user"));
        UserInfoActivity bob = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
        TextView nickname = bob.findViewById(R.id.user_nickname_txt);
        AppHarness.waitFor(() -> "Bob Miller".equals(nickname.getText().toString()), 30_000);
    }

    /**
     * Copies every pixel row by row (stride w) into an ARGB array. RGBLuminanceSource turns it
     * into luminance, HybridBinarizer thresholds it, and QRCodeReader returns the encoded text,
     * throwing if no code is found.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
