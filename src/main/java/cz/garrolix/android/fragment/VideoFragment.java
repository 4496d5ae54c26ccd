/*
 * Runs the main playback screen: it logs the stored device in, loads the playlist, EPG, user info
 * and PVR data, and starts live, radio, time-shift or recorded playback when the matching bus
 * events arrive. Before any playback starts, a mobile-data check may block it or hand it to a
 * dialog. A single static Handler drives auto-hiding of the toolbar and controller, and every
 * touch restarts that timer. The lock flag, the login flags and the partner overlay's visibility
 * are shared state that several handlers read. Bus registration happens in onCreate, but
 * mVideoView is only assigned in onActivityCreated, so handlers that use the player depend on that
 * step having run.
 */
package cz.garrolix.android.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import cz.garrolix.android.MainActivity;
import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.api.RetryWithDelay;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.EpgParsedEvent;
import cz.garrolix.android.core.bus.event.NotLoggedEvent;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.User;
import cz.garrolix.android.entity.VisibilityController;
import cz.garrolix.android.event.ChannelChangedEvent;
import cz.garrolix.android.event.LockScreenEvent;
import cz.garrolix.android.event.MusicNoisyEvent;
import cz.garrolix.android.event.NetworkChangeEvent;
import cz.garrolix.android.event.PlayLiveEvent;
import cz.garrolix.android.event.PlayLiveRadioEvent;
import cz.garrolix.android.event.PlayPVREvent;
import cz.garrolix.android.event.PlayTimeShiftEvent;
import cz.garrolix.android.event.PlaybackEvent;
import cz.garrolix.android.event.PlaylistParsedEvent;
import cz.garrolix.android.event.PlaylistPropagatedToUiEvent;
import cz.garrolix.android.event.SchedulePlayEvent;
import cz.garrolix.android.event.StreamQualityChangeEvent;
import cz.garrolix.android.event.UiVisibilityChangeEvent;
import cz.garrolix.android.event.UserLogoutEvent;
import cz.garrolix.android.event.VideoPlayingEvent;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.media.ModernMediaController;
import cz.garrolix.android.ui.VideoControllerView;
import cz.garrolix.android.util.Constants;
import cz.garrolix.android.util.Util;

import java.util.Map;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class VideoFragment extends Fragment {

    /**
     * Auto-hide delay in milliseconds, so the bars are hidden 5 seconds after the last
     * interaction.
     */
    public static final int AUTO_HIDE_DELAY_MILLIS = 5000;
    /**
     * Static, so it is shared by every instance. delayedHide removes mHideRunnable before each
     * post, which keeps at most one hide pending for a given runnable.
     */
    private static Handler mHideHandler = new Handler();
    /**
     * Broadcast action that updateEpgReceiver filters on. The receiver is registered in onStart
     * and unregistered in onStop.
     */
    static final String UPDATE_EPG = MainActivity.class.getPackage() + ".UPDATE_EPG";
    private ShareActionProvider mShareActionProvider;
    private Toolbar mToolbar;
    private boolean mAutohide;
    private VideoControllerView mController;
    private ModernMediaController mVideoView;
    private TextView mErrorText;
    private boolean mIsLoggedIn;
    /**
     * Blocks overlapping logins. It is set at the start of attemptLogin and cleared on login
     * success, on login failure and in onStop.
     */
    private boolean mIsLoggingIn = false;
    private ImageView mPartnerImage;
    private RelativeLayout mPartnerOverlay;
    /**
     * Mirrors whether the system UI fullscreen flag is clear, as reported by the decor view
     * listener. ACTION_UP reads it to choose between hiding and showing the bars.
     */
    private boolean mIsVisible = true;
    /**
     * Set from LockScreenEvent. While it is true, makeBarsVisible and onUiVisibilityChangeEvent do
     * not show the action bar or the controller.
     */
    private boolean mIsLocked = false;
    /**
     * Incremented once per login attempt, and reset to zero after a successful login and in
     * onStart.
     */
    private int attemptCount;

    /**
     * Called by the controller and the video view when playback would use mobile data.
     */
    private VideoControllerView.OnMobileDataListener mMobileDataListener = new VideoControllerView.OnMobileDataListener() {

        @Override
        public void onMobileData(VideoControllerView.MediaPlayerControl mediaPlayerControl) {
            FragmentManager fm = getActivity().getFragmentManager();
            // Looks up a dialog already added under the tag and reuses it, so repeated callbacks
            // do not stack several dialogs.
            MobileDataDialogFragment dialog = (MobileDataDialogFragment) fm.findFragmentByTag(MobileDataDialogFragment.TAG);
            if(dialog == null) {
                dialog = new MobileDataDialogFragment();
            }
            // The player is set before the visibility check, so a dialog that is already showing
            // still acts on the latest player.
            dialog.setPlayer(mediaPlayerControl);
            if(!dialog.isVisible()) {
                dialog.show(fm.beginTransaction(), MobileDataDialogFragment.TAG);
            }

        }
    };

    private BroadcastReceiver updateEpgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the UPDATE_EPG action triggers a fetch of the day EPG for Data's current time.
            // The success callback is empty, and only failures are logged.
            if (intent.getAction().equals(UPDATE_EPG)) {
                Api.getInstance(getActivity())
                    .getDayEpg(Data.getInstance().getNow())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(channelListMap -> {
                    }, throwable -> {
                        Timber.w(throwable, "cannot download EPG");
                    });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);

        // The instance is retained, so it survives configuration changes and onCreate does not run
        // again for them.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // Paired with the unregister in onDestroy. Because events can arrive before onCreateView,
        // handlers that touch views must cope with views that are not yet set.
        BusProvider.getInstance().register(this);
        // A login starts only on a fresh creation. Restored instances rely on onStart to log in
        // when neither flag is set.
        if (savedInstanceState == null) {
            mIsLoggedIn = false;
            attemptLogin();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView");
        final FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_video, container, false);

        // Every touch on the root restarts the auto-hide timer. A vertical swipe on the right half
        // changes the volume, and a release toggles the bars.
        root.setOnTouchListener(new View.OnTouchListener() {
            private float mMotionEventX;
            private float mMotionEventY;
            // mIndex is the pointer index recorded on the down event. mAcceptableHorizontalArea is
            // the x coordinate where the right half begins. mSwipeCount throttles volume steps.
            private int mIndex, mAcceptableHorizontalArea, mSwipeCount;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Timber.d("onTouchEvent");
                delayedHide(AUTO_HIDE_DELAY_MILLIS);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mIndex = event.getActionIndex();
                        mMotionEventX = event.getX();
                        mMotionEventY = event.getY();
                        // The right half begins at half the width; for example, a 1080 px wide
                        // root accepts moves with x of 540 or more.
                        mAcceptableHorizontalArea = root.getWidth() / 2;

                        mSwipeCount = 0;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        boolean volumeAdjusted = false;
                        int smoothness = 1;
                        // mSwipeCount uses post-increment, so the tests read 0, 1, 2 and only the
                        // third move passes before the count resets. That gives at most one volume
                        // step per three move events from the same pointer.
                        if (event.getActionIndex() == mIndex && mSwipeCount++ > smoothness) {
                            mSwipeCount = 0;

                            float currentMotionEventX = event.getX();
                            if (currentMotionEventX >= mAcceptableHorizontalArea) {
                                float currentMotionEventY = event.getY();

                                float motionEventXDistance = mMotionEventX - currentMotionEventX;
                                float motionEventYDistance = mMotionEventY - currentMotionEventY;

                                // vertical swipe on the right half adjusts the volume
                                if (Math.abs(motionEventXDistance) < Math.abs(motionEventYDistance)) {
                                    // A smaller y means an upward swipe; for example, a move from
                                    // y 400 to y 380 raises the volume by one step.
                                    if (currentMotionEventY < mMotionEventY) {
                                        adjustVolumeUp(true);
                                    } else {
                                        adjustVolumeUp(false);
                                    }
                                    volumeAdjusted = true;
                                }
                            }
                        }

                        mMotionEventX = event.getX();
                        mMotionEventY = event.getY();
                        // The move is consumed only when the volume actually changed, so other
                        // moves stay unhandled.
                        return volumeAdjusted;

                    case MotionEvent.ACTION_UP:
                        // The bars are toggled only when the controller exists,
                        // VisibilityController reports the UI hidden and the player is in a
                        // playback state. Otherwise the event is not consumed.
                        if (mController != null && !VisibilityController.getInstance().isUiVisible()) {
                            if(mVideoView != null && mVideoView.isInPlaybackState()) {
                                AppCompatActivity activity = (AppCompatActivity) getActivity();
                                ActionBar ab = activity.getSupportActionBar();
                                if (mIsVisible || ((ab != null) && (ab.isShowing()))) {
                                    // A delay of 0 posts the hide runnable for the next loop pass,
                                    // so the bars hide at once.
                                    delayedHide(0);
                                } else {
                                    makeBarsVisible();
                                }
                                return true;
                            }
                        }
                        break;
                }

                return false;
            }

            private void adjustVolumeUp(boolean up) {
                AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                int direction = up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
                // Changes the music stream by one step, and FLAG_SHOW_UI shows the system volume
                // panel.
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
            }
        });

        mController = (VideoControllerView) root.findViewById(R.id.fullscreen_content_controls);

        mErrorText = (TextView) root.findViewById(R.id.video_error_msg);

        mPartnerImage = (ImageView) root.findViewById(R.id.partner_logo);

        TextView oldAppLink = (TextView) root.findViewById(R.id.old_app);
        oldAppLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldAppPackageName = "cz.garrolix.androidold";
                try {
                    // Tries the store app through the market: scheme first. If no activity handles
                    // that scheme, it falls back to the web store page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + oldAppPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + oldAppPackageName)));
                }
            }
        });

        mPartnerOverlay = (RelativeLayout) root.findViewById(R.id.video_overlay_partner);
        mPartnerOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops taps on the overlay from reaching the root's swipe
                // and toggle handling underneath.
                return true;
            }
        });

        mController.setAnchorView(mController);

        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The system UI counts as visible when the SYSTEM_UI_FLAG_FULLSCREEN bit is clear
                // in the reported flags.
                mIsVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

                if (mIsVisible) {
                    makeBarsVisible();
                } else {
                    Timber.d("OnSystemUiVisibilityChange - hidden");
                    AppCompatActivity activity = (AppCompatActivity) getActivity();
                    // The callback can arrive while the fragment has no activity, so the action
                    // bar is only hidden when one exists.
                    if (activity != null) {
                        ActionBar ab = activity.getSupportActionBar();
                        if (ab != null) {
                            ab.hide();
                        }
                    }
                    mController.hide();
                }
            }
        });

        mController.setMobileDataListener(mMobileDataListener);

        mToolbar = (Toolbar) root.findViewById(R.id.toolbar_video);

        mAutohide = true;

        // These listeners return false, so the controller, the toolbar and the video view still
        // handle their own touches after the timer restarts.
        mController.setOnTouchListener(mDelayHideTouchListener);

        mToolbar.setOnTouchListener(mDelayHideTouchListener);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        setHasOptionsMenu(true);

        // Lets the left drawer fragment resync its toggle with the toolbar that was just installed
        // as the action bar.
        ChannelsDrawerFragment fragment = (ChannelsDrawerFragment) getActivity().getFragmentManager().findFragmentById(R.id.left_drawer);
        if (fragment != null) {
            fragment.syncDrawerToggle();
        }

        return root;
    }

    /**
     * Shows the action bar and controller unless the screen is locked. The hide timer is restarted
     * in both cases.
     */
    private void makeBarsVisible() {
        if (!mIsLocked) {
            Timber.d("OnSystemUiVisibilityChange - visible");
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.show();
            }
            mController.show();
        }
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.share, menu);

        MenuItem item = menu.findItem(R.id.action_share);
        // The share item is enabled and given an intent only while the fragment is attached.
        // Otherwise it stays disabled.
        if (isAdded()) {
            item.setEnabled(true);
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            String shareUrl = generateShareUrl();
            if (mShareActionProvider != null && shareUrl != null) {
                Intent shareIntent = new Intent();
                // Resets the task to the app when the user returns through the launcher, clearing
                // the share target activity.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                mShareActionProvider.setShareIntent(shareIntent);
            }
        } else {
            item.setEnabled(false);
        }
    }

    private String generateShareUrl() {

        MediaPlayback playback = mVideoView.getCurrentPlayback();
        String sharingPrefix = getString(R.string.sharing_prefix);

        if (playback != null) {
            String url = "http://" + sharingPrefix + "/share/";

            Channel channel = playback.getChannel();
            // Live video and live radio are shared by channel id, and every other playback type is
            // shared by the program's event id.
            if (playback.getType() == MediaPlayback.Type.LIVE_VIDEO || playback.getType() == MediaPlayback.Type.LIVE_RADIO) {
                return url.concat("channel/" + Api.urlEncode(channel.id));
            } else {
                Program program = playback.getProgram();
                if (program != null) {
                    return url.concat("event/" + Api.urlEncode(program.eventId));
                }
            }
        }

        return "http://" + sharingPrefix + "/";
    }

    /**
     * Toggles the action bar and controller together, and restarts the hide timer only when they
     * become visible. Nothing happens while locked or without an action bar.
     */
    @Subscribe
    public void onUiVisibilityChangeEvent(UiVisibilityChangeEvent event) {
        Timber.d("onUiVisibilityChangeEvent");

        if (!mIsLocked) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                if (ab.isShowing()) {
                    ab.hide();
                    mController.hide();
                } else {
                    ab.show();
                    mController.show();
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
                }
            }
        }
    }

    @Subscribe
    public void onLockScreen(LockScreenEvent event) {
        Timber.d("onLockScreen");
        mIsLocked = event.doLock;

        // A hide is pending, so it is cancelled first; otherwise it would toggle the controls
        // again right after locking or unlocking.
        mHideHandler.removeCallbacks(mHideRunnable);

        if (event.doLock) {
            // Locking hides the controls through the player's toggle. Unlocking shows the bars and
            // restarts the timer.
            mVideoView.toggleMediaControlsVisiblity();
        } else {
            makeBarsVisible();
        }
    }

    /**
     * Logs in with the stored device credentials. On success it loads user info, the playlist and
     * PVR data in parallel. With no stored user, it posts NotLoggedEvent; mIsLoggingIn then stays
     * set until onStop clears it.
     */
    private void attemptLogin() {
        if (!mIsLoggingIn) {
            mIsLoggingIn = true;
            User user = Data.getInstance().getUser();
            Timber.d("attempt login");
            attemptCount += 1;
            if (user != null) {
                final Api api = Api.getInstance(getActivity());
                api.deviceLogin(user.deviceId, user.password)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(new RetryWithDelay(2, 1000))
                    .zipWith(api.getTime(), (Void aVoid, DateTime dateTime) -> {
                        return null;
                    })
                    .subscribe(aVoid -> {
                        // Clearing the flags first lets onStart and callGetPlaylist see the
                        // logged-in state while the three follow-up requests run.
                        mIsLoggingIn = false;
                        mIsLoggedIn = true;
                        attemptCount = 0;

                        api.getUserInfo()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(userInfo -> {
                                Activity activity = getActivity();
                                // Only while the partner overlay is still visible, meaning no
                                // ChannelChangedEvent has hidden it yet. In that case it opens the
                                // drawer for a first run and loads the partner logo. The default
                                // logo replaces a logo that fails to load.
                                if (isAdded() && activity != null && mPartnerOverlay.getVisibility() == View.VISIBLE) {

                                    ChannelsDrawerFragment fragment = (ChannelsDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.left_drawer);
                                    if (fragment != null) {
                                        fragment.firstRunOpen();
                                    }
                                    if (userInfo.partner != null) {
                                        Picasso.with(activity.getApplicationContext())
                                                .load(userInfo.partner.logoUrl)
                                                .resizeDimen(R.dimen.partner_logo, R.dimen.partner_logo)
                                                .centerInside()
                                                .error(R.drawable.logo)
                                                .into(mPartnerImage);
                                    }
                                }
                            }, throwable -> {
                                Timber.w(throwable, "cannot get user info");
                                Activity activity = getActivity();
                                if (isAdded() && activity != null) {
                                    // When user info cannot be loaded, the default logo fills the
                                    // partner image instead.
                                    Picasso.with(activity.getApplicationContext())
                                            .load(R.drawable.logo)
                                            .resizeDimen(R.dimen.partner_logo, R.dimen.partner_logo)
                                            .centerInside()
                                            .into(mPartnerImage);
                                }
                            });

                        api.getPlaylist()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(playlist -> {
                                propagatePlaylist(playlist);
                            }, throwable -> {
                                Timber.w(throwable, "cannot get playlist");
                                // Two known server messages get a specific toast. Any playlist
                                // failure, including network errors, still posts UserLogoutEvent.
                                if(throwable instanceof ErrorResponseException && isAdded() ) {
                                    String error = throwable.getMessage();
                                    if("network not allowed".equals(error)) {
                                        Toast.makeText(getActivity(), R.string.error_network_not_allowed, Toast.LENGTH_LONG).show();
                                    } else if("not allowed".equals(error)) {
                                        Toast.makeText(getActivity(), R.string.error_not_allowed, Toast.LENGTH_LONG).show();
                                    }
                                }
                                BusProvider.getInstance().post(new UserLogoutEvent());
                            });
                        api.getPvr()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(pvr -> {

                            }, throwable -> {
                                Timber.w(throwable, "cannot get pvr");
                            });

                    }, throwable -> {
                        Timber.w(throwable, "cannot log in");
                        // Clearing the flag lets a later onStart retry. UserLogoutEvent is posted
                        // only for server error responses while the fragment is attached; other
                        // failures just leave the user logged out locally.
                        mIsLoggingIn = false;
                        if(throwable instanceof ErrorResponseException && isAdded()) {
                            String error = throwable.getMessage();
                            if("inactive".equals(error)) {
                                Toast.makeText(getActivity(), R.string.error_inactive, Toast.LENGTH_LONG).show();
                            } else if("disabled".equals(error)) {
                                Toast.makeText(getActivity(), R.string.error_disabled, Toast.LENGTH_LONG).show();
                            }
                            BusProvider.getInstance().post(new UserLogoutEvent());
                        }
                    });
            } else {
                BusProvider.getInstance().post(new NotLoggedEvent());
            }
        }
    }

    @Subscribe
    public void onVideoPlaying(VideoPlayingEvent event) {
        Timber.d("onVideoPlaying");
        if (!event.isVideoPlaying) {
            // Stops refreshing the title once playback stops.
            titleHandler.removeCallbacks(titleRunnable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Timber.d("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // The surface is looked up in the activity's layout, not the fragment root. This runs
        // after onCreateView, so mController and mErrorText already exist when they are wired in.
        mVideoView = (ModernMediaController) getActivity().findViewById(R.id.videoSurface);
        mVideoView.setDecorView(getActivity().getWindow().getDecorView());
        mVideoView.setMediaController(mController);
        mVideoView.setErrorTextView(mErrorText);
        mVideoView.setOnTouchListener(mDelayHideTouchListener);
        mVideoView.setMobileDataListener(mMobileDataListener);
    }

    @Override
    public void onStart() {
        Timber.d("onStart");
        super.onStart();
        // An existing session is kept alive only when logged in and no login is running.
        if (mIsLoggedIn && !mIsLoggingIn) {
            Api.getInstance(getActivity())
                .keepAlive()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> { // do nothing
                }, throwable -> {
                    Timber.w(throwable, "cannot run keepalive");
                });
        }

        getActivity().registerReceiver(updateEpgReceiver, new IntentFilter(UPDATE_EPG));

        attemptCount = 0;
        // Calls the bus handler directly with the current connectivity. This syncs the error text
        // and, when connected and logged in, refreshes the playlist.
        onNetworkChange(new NetworkChangeEvent(Util.isConnected(getActivity())));

        Timber.d("mIsLoggedIn " + mIsLoggedIn + " mIsLoggingIn " + mIsLoggingIn);
        if (!mIsLoggedIn && !mIsLoggingIn) {
            attemptLogin();
        }

        Timber.d("mIsPlaylistPropagatedToUi " + mIsPlaylistPropagatedToUi + " tvchannels " + (Data.getInstance().getTvChannels() != null));
        // Channels cached in Data are pushed to the UI again when they are non-empty and no
        // PlaylistPropagatedToUiEvent has been seen yet.
        if (!mIsPlaylistPropagatedToUi && Data.getInstance().getTvChannels() != null && !Data.getInstance().getTvChannels().isEmpty()) {
            propagatePlaylist(null);
        }

        Timber.d("show actionbar");
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        Timber.d("showed actionbar");
        // A gone overlay means a channel has been chosen, and only then are the controls shown
        // with the timer started.
        if (mPartnerOverlay.getVisibility() == View.GONE) {
            Timber.d("show controls");
            mController.show();
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }
    }

    @Override
    public void onStop() {
        Timber.d("onStop");
        super.onStop();
        // Cleared so that the next onStart may start a new login.
        mIsLoggingIn = false;

        mHideHandler.removeCallbacks(mHideRunnable);
        titleHandler.removeCallbacks(titleRunnable);

        // A playing video is paused, and a player in an error state is released instead.
        if (mVideoView.isPlaying()) {
            Timber.d("onPause - isPlaying");
            mVideoView.pause();
        } else if (mVideoView.isError()) {
            mVideoView.release(true);
        }

        // Matches the registration in onStart.
        getActivity().unregisterReceiver(updateEpgReceiver);
    }

    @Override
    public void onDestroy() {
        try {
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.d("onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.action_logout:
                // Playback and DRM are stopped before UserLogoutEvent is posted.
                mVideoView.stopPlayback();
                mVideoView.unregisterDrm();
                BusProvider.getInstance().post(new UserLogoutEvent());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.d("hide runnable");
            // While the UI is reported visible and the partner overlay still shows, the check is
            // rescheduled. Otherwise the runnable toggles the player's controls rather than hiding
            // them outright.
            if (VisibilityController.getInstance().isUiVisible() && mPartnerOverlay.getVisibility() == View.VISIBLE) {
                // Schedule check again
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            } else {
                mVideoView.toggleMediaControlsVisiblity();
            }
        }
    };

    private void delayedHide(int delayMillis) {
        Timber.d("delayedHide");
        // Removing before posting keeps a single pending hide, so each call pushes the deadline
        // back.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe
    public void onNetworkChange(NetworkChangeEvent event) {
        Timber.d("onNetworkChange");
        // Guarded because this handler can run from the bus before onCreateView has set the view.
        if (mErrorText != null) {
            mErrorText.setVisibility(event.isConnected ? View.GONE : View.VISIBLE);
        }
        if (event.isConnected) {
            callGetPlaylist();
        }
    }

    /**
     * Refreshes the playlist only when logged in and attached. On success it posts
     * PlaylistParsedEvent without re-running propagatePlaylist, and failures are only logged.
     */
    private void callGetPlaylist() {
        // only when user is logged in
        if (mIsLoggedIn && isAdded()) {
            Timber.d("onNetworkChange - update playlist");
            Api.getInstance(getActivity())
                    .getPlaylist()
                    .subscribeOn(Schedulers.newThread())
                    .retryWhen(new RetryWithDelay(3, 1000))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(stringChannelMap -> {
                        BusProvider.getInstance().post(new PlaylistParsedEvent());
                    }, throwable -> {
                        Timber.d("Cannot refresh playlist on network change");
                    });
        }
    }

    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent m) {
            // mAutohide is set in onCreateView, so touches before that do not restart the timer.
            if (mAutohide) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };

    @Subscribe
    public void onStreamQualityChange(StreamQualityChangeEvent event) {
        Timber.d("Stream quality has changed.");
        mVideoView.setStreamQualityChanged();
    }

    /**
     * Set only by PlaylistPropagatedToUiEvent and never cleared here. onStart reads it to decide
     * whether to push cached channels again.
     */
    private boolean mIsPlaylistPropagatedToUi = false;
    /**
     * Per-instance handler for titleRunnable, separate from the static hide handler so each can be
     * cancelled on its own.
     */
    private Handler titleHandler = new Handler();

    /**
     * Posts PlaylistParsedEvent, then loads the current window EPG and posts EpgParsedEvent with
     * the same now. It also loads the whole day's EPG and, when launched from a share link, opens
     * the share dialog.
     */
    private void propagatePlaylist(Map<String, Channel> playlist) {
        Timber.d("propagatePlaylist");
        BusProvider.getInstance().post(new PlaylistParsedEvent());
        DateTime now = Data.getInstance().getNow();
        Api.getInstance(getActivity())
            .getCurrentWindowEpg(now)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(channelListMap -> {
                EpgParsedEvent e = new EpgParsedEvent(now);
                BusProvider.getInstance().post(e);
            }, throwable -> {
                Timber.w(throwable, "cannot get current window epg");
            });
        // Start of the same day in the DateTime's zone; for example, 14:30 becomes 00:00 of that
        // date.
        DateTime today = now.withTimeAtStartOfDay();
        Api.getInstance(getActivity())
            .getDayEpg(today)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen(new RetryWithDelay(2, 1000))
            .subscribe(channelListMap -> {
            }, throwable -> {
                Timber.d(throwable, "cannot get day epg");
            });

        // if opened from a sharing intent, show the share dialog
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            String id = intent.getStringExtra(Constants.SHARE_ID);
            if (id != null) {
                Timber.d("Intent dialog - prepare");
                // SHARE_TYPE true marks a channel id, while false or absent marks an event id.
                boolean shareType = intent.getBooleanExtra(Constants.SHARE_TYPE, false);
                if (shareType) {
                    // channel
                    Channel channel = Data.getInstance().getChannelById(id);
                    DialogFragment dialogFragment = ShareDialogFragment.newInstance(channel);
                    dialogFragment.show(getActivity().getFragmentManager().beginTransaction(), ShareDialogFragment.TAG);
                } else {
                    // event
                    Timber.d("share event: " + id);
                    // A Program carrying only the event id is enough to query its time shift.
                    Program program = new Program();
                    program.eventId = id;
                    Api.getInstance(getActivity())
                        .getTimeShift(program)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ts -> {
                            // The share dialog opens only for a time shift with an event whose
                            // availability is not NONE, and that time shift is stored in Data
                            // first. Any other result or error shows the failure dialog.
                            if (ts != null && ts.eventEpg != null && ts.eventEpg.availability != Program.Availability.NONE) {
                                Timber.d("share show dialog");
                                Data.getInstance().setTimeShift(ts.eventEpg, ts);

                                DialogFragment dialogFragment = ShareDialogFragment.newInstance(ts);
                                dialogFragment.show(getActivity().getFragmentManager().beginTransaction(), ShareDialogFragment.TAG);
                            } else {
                                showFailedShareDialog();
                            }
                        }, throwable -> {
                            showFailedShareDialog();
                        });
                }
            }
        }
    }

    private void showFailedShareDialog() {
        Timber.d("showFailedShareDialog");
        // The failure dialog is a ShareDialogFragment created without arguments.
        DialogFragment dialogFragment = new ShareDialogFragment();
        dialogFragment.show(getActivity().getFragmentManager().beginTransaction(), ShareDialogFragment.TAG);
    }

    @Subscribe
    public void onPlaylistPropagatedToUi(PlaylistPropagatedToUiEvent event) {
        Timber.d("onGetCurrentWindowEpg");
        mIsPlaylistPropagatedToUi = true;
    }

    /**
     * Keeps the title in step with live programs. With a program, it reruns one second after the
     * program ends; for example, an end at 20:00:00 with now at 19:58:30 gives 90000 + 1000 =
     * 91000 ms. Without a program it stops, and without any playback it retries every second.
     */
    private Runnable titleRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.d("title runnable");
            MediaPlayback currentPlayback = mVideoView.getCurrentPlayback();
            if (currentPlayback != null) {
                Timber.d("title runnable - update");
                Program program = currentPlayback.getProgram();
                updateTitle(currentPlayback.getChannel(), program);
                if (program != null) {
                    titleHandler.postDelayed(this,
                            program.endTime.getMillis() - Data.getInstance().getNow().getMillis() + 1000);
                }
            } else {
                titleHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The title is the program title, else the channel title, else the app name. A subtitle
     * appears only when both exist; for example, program "News" on channel "One" gives title News
     * and subtitle One.
     */
    private void updateTitle(Channel channel, Program program) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setTitle((program != null) ? program.title : (channel != null) ? channel.title : getString(R.string.app_name));
        actionBar.setSubtitle((channel != null && channel.title != null && program != null) ? channel.title : null);
    }

    @Subscribe
    public void onChannelChanged(ChannelChangedEvent event) {
        Timber.d("onChannelChanged");
        // Hiding the overlay happens even when detached. It ends the first-run handling in
        // attemptLogin and lets the hide runnable stop rescheduling.
        mPartnerOverlay.setVisibility(View.GONE);
        if (isAdded()) {
            getActivity().getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

            updateTitle(event.mPlayback.getChannel(), event.mPlayback.getProgram());
            // Rebuilds the menu so the share action links to the new playback.
            getActivity().invalidateOptionsMenu();

            // Any pending title refresh is dropped. A new one starts 2 seconds later only for live
            // video or radio.
            titleHandler.removeCallbacks(titleRunnable);
            MediaPlayback.Type type = event.mPlayback.getType();
            if (type == MediaPlayback.Type.LIVE_VIDEO || type == MediaPlayback.Type.LIVE_RADIO) {
                Timber.d("onChannelChanged - live");
                titleHandler.postDelayed(titleRunnable, 2000);
            }

            delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }
    }

    @Subscribe
    public void onMusicNoisy(MusicNoisyEvent event) {
        Timber.d("onMusicNoisy");
        mVideoView.pause();
    }

    @Subscribe
    public void onSchedulePlay(SchedulePlayEvent event) {
        Timber.d("onSchedulePlay");
        mVideoView.schedulePlayback(event.playback);
    }

    @Subscribe
    public void onPlayLive(PlayLiveEvent event) {
        Timber.d("onPlayLive");
        // Each play handler first asks checkMobileDataEnabled, and a true result means playback
        // must not start now.
        if (!checkMobileDataEnabled(event)) {
            Timber.d("onPlayLive " + event.channel);
            mVideoView.playLive(event.channel);
        }
    }

    @Subscribe
    public void onPlayLiveRadio(PlayLiveRadioEvent event) {
        Timber.d("onPlayLiveRadio");
        if (!checkMobileDataEnabled(event)) {
            mVideoView.playLive(event.channel);
        }
    }

    @Subscribe
    public void onPlayTimeShift(PlayTimeShiftEvent event) {
        Timber.d("onPlayTimeShift");
        if (!checkMobileDataEnabled(event)) {
            Channel channel = Data.getInstance().getChannel(event.program);
            // The channel's lock decides the outcome. A PIN opens the PIN dialog with a time-shift
            // playback from position 0, access and network locks show a toast, and NONE plays
            // directly.
            switch (channel.locked) {
                case PIN:
                    PinDialogFragment dialog = PinDialogFragment.newInstance(
                            new MediaPlayback.Builder()
                                    .type(MediaPlayback.Type.TS)
                                    .program(event.program)
                                    .startPosition(0)
                                    .channel(channel)
                                    .build());

                    dialog.show(getActivity().getFragmentManager().beginTransaction(), PinDialogFragment.TAG);
                    break;
                case NO_ACCESS:
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_no_access), Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_NOT_ALLOWED:
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_network_not_allowed), Toast.LENGTH_LONG).show();
                    break;
                case NONE:
                    mVideoView.playTimeShift(event.program, 0);
                    break;
            }
        }
    }

    @Subscribe
    public void onPlayPVR(PlayPVREvent event) {
        Timber.d("onPlayPVR");
        if (!checkMobileDataEnabled(event)) {
            mVideoView.playRecord(event.record, 0);
        }
    }

    /**
     * Returns true when playback must wait. With the Wi-Fi-only preference on mobile data, it
     * shows a toast. Without the preference, an event not cleared for mobile data opens the dialog
     * with that event, so it can start playback later. It returns false whenever the device is not
     * on mobile data, or the event is already cleared and Wi-Fi-only is off.
     */
    private boolean checkMobileDataEnabled(PlaybackEvent event) {
        boolean askUser = true;
        Activity activity = getActivity();
        final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (sPref.getBoolean(SettingsFragment.KEY_PREF_WIFI_ONLY, false)) {
            if (Util.isOnMobileData(activity)) {
                Toast.makeText(activity, getString(R.string.err_no_wifi), Toast.LENGTH_SHORT).show();
            } else {
                askUser = false;
            }
        } else if (!event.isMobileDataOk) {
            if (Util.isOnMobileData(activity)) {
                if (activity != null) {
                    MobileDataDialogFragment dialog = MobileDataDialogFragment.newInstance(event);
                    dialog.show(activity.getFragmentManager().beginTransaction(), MobileDataDialogFragment.TAG);
                }
            } else {
                askUser = false;
            }
        } else {
            askUser = false;
        }

        return askUser;
    }
}
