/*
 * Entry screen that either forwards an already logged-in user to MainActivity or waits for a
 * PairingSuccessEvent on the bus. On first creation it resets Data and restores the locked-channel
 * setting. A long press on a hidden button opens ApiUrlActivity, and a custom API address is shown
 * on screen when one is set. goToMainActivity turns a VIEW intent link into a share id and type
 * for MainActivity, then finishes this screen.
 */
package cz.garrolix.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.api.ApiConstants;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.event.PairingSuccessEvent;
import cz.garrolix.android.fragment.SettingsFragment;
import cz.garrolix.android.util.Constants;
import cz.garrolix.android.util.Util;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button secretButton = (Button) findViewById(R.id.login_secret_button);
        secretButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Timber.d("secret click");
                startActivity(new Intent(LoginActivity.this, ApiUrlActivity.class));
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        TextView apiUrlText = (TextView) findViewById(R.id.login_api_url);
        String apiUrl = prefs.getString(ApiUrlActivity.API_URL, ApiConstants.BASE_URL);
        // The address is displayed only when it differs from the built-in default, which is also
        // what is returned when nothing is stored.
        if (!apiUrl.equals(ApiConstants.BASE_URL)) {
            apiUrlText.setText(apiUrl);
        }

        // Skipped when the activity is recreated, for example on rotation, so Data is reset only
        // once per launch.
        if (savedInstanceState == null) {
            Intent startIntent = getIntent();
            final boolean autoLogin = startIntent.getBooleanExtra(Constants.AUTO_LOGIN, false);
            final boolean userAutoLogin = prefs.getBoolean(Constants.USER_AUTOLOGIN, false);
            Data.getInstance().init();
            // init() resets this flag; the stored setting applies again.
            Data.getInstance().setShowLockedChannels(prefs.getBoolean(SettingsFragment.KEY_PREF_SHOW_DISABLED_CHANNELS, true));
            // Skips the login screen only if the user is logged in, has auto-login enabled, and
            // the start intent does not carry AUTO_LOGIN as true.
            if (Util.isUserLoggedIn(this) && userAutoLogin && !autoLogin) {
                goToMainActivity();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairing events are received only while the screen is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onPairingSuccess(PairingSuccessEvent event) {
        Timber.d("onPairingSuccess");
        goToMainActivity();
    }

    private void goToMainActivity() {
        String id = null;
        Boolean isChannel = null;
        Intent shareIntent = getIntent();
        String shareAction = shareIntent.getAction();
        String shareLink = shareIntent.getDataString();

        if (Intent.ACTION_VIEW.equals(shareAction) && shareLink != null) {
            // The last path segment is taken as the id, and the character just before the last
            // slash decides the type. For ".../channel/42", the id is "42" and 'l' makes it a
            // channel; for ".../event/42", 't' makes it a non-channel, which is the form
            // ScheduleWatchingReceiver builds.
            int i = shareLink.lastIndexOf("/");
            if (i > -1) {
                id = shareLink.substring(i + 1);
                isChannel = shareLink.charAt(i - 1) == 'l';
            }
        }

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // Share extras are added only when a link was parsed; otherwise MainActivity starts
        // plainly.
        if (isChannel != null && id != null) {
            intent.putExtra(Constants.SHARE_ID, id);
            intent.putExtra(Constants.SHARE_TYPE, isChannel);
        }

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    /**
     * Menu key hack for LGE devices:
     * KeyEvent.KEYCODE_MENU is consumed on key down and openOptionsMenu() is called on key up.
     * Whether the hack applies is decided by Build.BRAND.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if ("LGE".equalsIgnoreCase(Build.BRAND)) {
                    // handle menu event
                    return true;
                }
                // On other brands, the menu key goes through the default handling.
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if("LGE".equalsIgnoreCase(Build.BRAND)) {
                    openOptionsMenu();
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }
}
