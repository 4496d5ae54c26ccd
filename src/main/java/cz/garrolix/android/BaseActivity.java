package cz.garrolix.android;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import cz.garrolix.android.core.bus.BusProvider;

/**
 * Base for activities receiving bus events; registration runs from onCreate to onDestroy.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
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
                // Other brands get the default key handling.
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Pairs with onKeyDown: on LGE the menu opens on key up, since key down was consumed.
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
