/*
 * Reuses a generic one-button input layout to show the restart hint: onCreate fills its title,
 * hint and button with update strings, and both title and button only close the screen.
 */
package ak.im.blue.activity;

import ak.im.ui.activity.OldActivity;
import app.im.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown after the Bluetooth key's firmware was updated: tells the user to restart the key and
 * connect it again.
 */
public class ABKeyUpdateHintActivity extends OldActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, ABKeyUpdateHintActivity.class);
        // A non-activity context, such as a service, has no task to join, so Android needs
        // FLAG_ACTIVITY_NEW_TASK to start the screen.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, as Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_simple_input_screen);
        TextView back = (TextView) findViewById(R.id.title_back_btn);
        back.setText(R.string.ak_abkey_update_title);
        back.setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.ak_screen_hint)).setText(R.string.ak_abkey_update_hint);
        Button button = (Button) findViewById(R.id.ak_screen_button);
        button.setText(R.string.ak_abkey_update_button);
        button.setOnClickListener(v -> finish());
    }
}
