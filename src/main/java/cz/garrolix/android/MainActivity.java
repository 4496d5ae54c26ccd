package cz.garrolix.android;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.NotAllowedEvent;
import cz.garrolix.android.core.bus.event.NotLoggedEvent;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.entity.VisibilityController;
import cz.garrolix.android.event.CreateRuleMsgEvent;
import cz.garrolix.android.event.MusicNoisyEvent;
import cz.garrolix.android.event.RecordMsgEvent;
import cz.garrolix.android.event.RecordTimeShiftMsgEvent;
import cz.garrolix.android.event.ShowPinDialogEvent;
import cz.garrolix.android.event.TimeShiftMsgEvent;
import cz.garrolix.android.event.UserLogoutEvent;
import cz.garrolix.android.fragment.ChannelsDrawerFragment;
import cz.garrolix.android.fragment.PinDialogFragment;
import cz.garrolix.android.fragment.SettingsFragment;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.util.Constants;

import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Main screen: the video with its overlays, the channel drawer (left), the programme drawer (right)
 * and the guide overlay. Handles logout, server messages, the settings item and the midnight guide
 * refresh.
 */
public class MainActivity extends BaseActivity {

    public static final String EPG_FRAGMENT_TAG = "epg_fragment";

    /**
     * Built exactly like VideoFragment.UPDATE_EPG ("package cz.garrolix.android.UPDATE_EPG"), so its
     * receiver matches the broadcast.
     */
    private static final String UPDATE_EPG = MainActivity.class.getPackage() + ".UPDATE_EPG";

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                BusProvider.getInstance().post(new MusicNoisyEvent());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyOrientation();
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            // A fresh screen starts with both drawers closed, whatever an earlier one left open.
            VisibilityController.getInstance().setLeftBarVisible(false);
            VisibilityController.getInstance().setRightBarVisible(false);
        }
        registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer toggle is created in the drawer fragment's onActivityCreated; sync its icon now.
        ChannelsDrawerFragment drawer = (ChannelsDrawerFragment) getFragmentManager().findFragmentById(R.id.left_drawer);
        if (drawer != null) {
            drawer.syncDrawerToggle();
        }
        // The v4 toggle sets its icon only on a platform action bar; VideoFragment's Toolbar gets it here.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_grey600_24dp);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        scheduleEpgUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting may have changed in the settings screen.
        applyOrientation();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNoisyReceiver);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(getEpgUpdateIntent());
        super.onDestroy();
    }

    private void applyOrientation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean landscape = prefs.getBoolean(SettingsFragment.KEY_PREF_DISPLAY_HORIZONTAL, false);
        int orientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    private PendingIntent getEpgUpdateIntent() {
        Intent intent = new Intent(UPDATE_EPG).setPackage(getPackageName());
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Asks for the UPDATE_EPG broadcast at the next midnight (server-corrected clock) and every day
     * after it; scheduling again replaces the previous alarm.
     */
    private void scheduleEpgUpdate() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC, Data.getInstance().getSystemMidnight().getMillis(),
                AlarmManager.INTERVAL_DAY, getEpgUpdateIntent());
    }

    /**
     * Shows the guide when hidden and hides it when shown.
     */
    public void displayEpgFragment() {
        Fragment epg = getFragmentManager().findFragmentByTag(EPG_FRAGMENT_TAG);
        if (epg != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (epg.isHidden()) {
                ft.show(epg);
            } else {
                ft.hide(epg);
            }
            ft.commit();
        }
    }

    public void hideEpgFragment() {
        Fragment epg = getFragmentManager().findFragmentByTag(EPG_FRAGMENT_TAG);
        if (epg != null && !epg.isHidden()) {
            getFragmentManager().beginTransaction().hide(epg).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share, guide, programmes and logout are handled by the fragments.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onUserLogout(UserLogoutEvent event) {
        Timber.d("onUserLogout");
        logout();
    }

    @Subscribe
    public void onNotLogged(NotLoggedEvent event) {
        Timber.d("onNotLogged");
        logout();
    }

    @Subscribe
    public void onNotAllowed(NotAllowedEvent event) {
        Timber.d("onNotAllowed");
        if (!isFinishing()) {
            Toast.makeText(getApplicationContext(), R.string.error_not_allowed, Toast.LENGTH_LONG).show();
        }
        logout();
    }

    /**
     * Deletes the pairing on the server, forgets the stored user and all data, and returns to the
     * login screen without auto login. Runs once, however many events ask for it.
     */
    private void logout() {
        if (isFinishing()) {
            return;
        }
        Api.getInstance(this).deletePairing(Data.getInstance().getUser())
                .subscribeOn(Schedulers.newThread())
                .subscribe(deleted -> Timber.d("pairing deleted: " + deleted),
                        throwable -> Timber.w(throwable, "cannot delete pairing"));

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .remove(Constants.USER_NAME)
                .remove(Constants.USER_GENERATED_PASSWORD)
                .remove(Constants.USER_DEVICE_ID)
                .remove(Constants.DEMO_USER_LOGGED)
                .remove(Constants.DEMO_USER_GENERATED_PASSWORD)
                .remove(Constants.DEMO_USER_DEVICE_ID)
                .apply();
        Data.getInstance().clearData();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(Constants.AUTO_LOGIN, true);
        startActivity(intent);
        finish();
    }

    /**
     * PIN prompt for a recording on a PIN-locked channel; the dialog plays it once unlocked.
     */
    @Subscribe
    public void onShowPinDialog(ShowPinDialogEvent event) {
        Record record = event.record;
        MediaPlayback playback = new MediaPlayback.Builder()
                .type(MediaPlayback.Type.PVR)
                .channel(Data.getInstance().getChannel(record))
                .program(record.eventProgram)
                .timeShift(event.timeShift)
                .startPosition(0)
                .build();
        PinDialogFragment.newInstance(playback).show(getFragmentManager().beginTransaction(), PinDialogFragment.TAG);
    }

    @Subscribe
    public void onTimeShiftMsg(TimeShiftMsgEvent event) {
        showMessage(event.message);
    }

    @Subscribe
    public void onRecordMsg(RecordMsgEvent event) {
        showMessage(event.message);
    }

    @Subscribe
    public void onCreateRuleMsg(CreateRuleMsgEvent event) {
        showMessage(event.message);
    }

    @Subscribe
    public void onRecordTimeShiftMsg(RecordTimeShiftMsgEvent event) {
        showMessage(event.message);
    }

    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
