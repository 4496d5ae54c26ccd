/*
 * Pairs the device either with typed credentials or as a demo user. Both buttons lead into pair,
 * which locks the form and shows progress on the pressed button. It then runs the Api observable
 * on a new thread and handles the result on the main thread. Success goes to onPaired, which
 * stores the pairing, installs the user into Data and posts the event. Failure unlocks the form
 * and shows a message chosen by getErrorText. The pending request is kept in mSubscriptions and
 * dropped in onDestroy.
 */
package cz.garrolix.android.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;

import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.User;
import cz.garrolix.android.event.PairingSuccessEvent;
import cz.garrolix.android.util.Constants;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Login form of LoginActivity: pairs this device with an account (or a demo account), stores the
 * pairing and posts PairingSuccessEvent.
 */
public class LoginFragment extends Fragment {

    private EditText mUserName;
    private EditText mPassword;
    private CheckBox mStayLoggedIn;
    private TextView mError;
    private ActionProcessButton mLoginButton;
    private ActionProcessButton mDemoButton;

    /**
     * Holds the pending pairing request so onDestroy can drop it.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        mUserName = (EditText) root.findViewById(R.id.login_username);
        mPassword = (EditText) root.findViewById(R.id.login_password);
        mStayLoggedIn = (CheckBox) root.findViewById(R.id.login_stay_logged_in);
        mError = (TextView) root.findViewById(R.id.login_error);
        mLoginButton = (ActionProcessButton) root.findViewById(R.id.login_button);
        mDemoButton = (ActionProcessButton) root.findViewById(R.id.login_demo_button);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Stay logged in is checked when no choice has been saved yet.
        mStayLoggedIn.setChecked(prefs.getBoolean(Constants.USER_AUTOLOGIN, true));

        // The progress values used below follow the button library: 0 is idle, 1 to 99 is working
        // (endless animation in this mode), 100 is success and -1 is error.
        mLoginButton.setMode(ActionProcessButton.Mode.ENDLESS);
        mDemoButton.setMode(ActionProcessButton.Mode.ENDLESS);
        mLoginButton.setOnClickListener(v -> attemptLogin());
        mDemoButton.setOnClickListener(v -> attemptDemoLogin());
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear unsubscribes the pending pairing, so its callbacks no longer run against this
        // destroyed fragment's views. The container stays usable afterwards.
        mSubscriptions.clear();
    }

    /**
     * Empty fields are marked on the field and nothing is sent.
     */
    private void attemptLogin() {
        mUserName.setError(null);
        mPassword.setError(null);
        // The user name is trimmed but the password is not, so spaces typed in the password are
        // sent.
        String userName = mUserName.getText().toString().trim();
        String password = mPassword.getText().toString();

        // The user name is checked last, so when both fields are empty the focus lands on the user
        // name.
        View invalid = null;
        if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.loginform_field_required));
            invalid = mPassword;
        }
        if (TextUtils.isEmpty(userName)) {
            mUserName.setError(getString(R.string.loginform_field_required));
            invalid = mUserName;
        }
        if (invalid != null) {
            invalid.requestFocus();
            return;
        }

        pair(Api.getInstance(getActivity()).createPairing(userName, password), mLoginButton, false);
    }

    private void attemptDemoLogin() {
        mUserName.setError(null);
        mPassword.setError(null);
        // The demo pairing needs no fields. Their old error marks are still cleared, so marks from
        // an earlier attempt do not remain.
        pair(Api.getInstance(getActivity()).createDemoPairing(), mDemoButton, true);
    }

    private void pair(Observable<User> pairing, ActionProcessButton button, boolean isDemo) {
        mError.setVisibility(View.GONE);
        setFormEnabled(false);
        // Both buttons go back to idle first, so an error shown on the other button by an earlier
        // attempt is removed. Then only the pressed button starts its progress.
        mLoginButton.setProgress(0);
        mDemoButton.setProgress(0);
        button.setProgress(1);

        // The request runs on a new thread, and both callbacks run on the main thread because they
        // change views.
        mSubscriptions.add(pairing
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    button.setProgress(100);
                    onPaired(user, isDemo);
                }, throwable -> {
                    Timber.w(throwable, "cannot create pairing");
                    button.setProgress(-1);
                    // The form is unlocked again so the user can correct the input and retry.
                    setFormEnabled(true);
                    mError.setText(getErrorText(throwable));
                    mError.setVisibility(View.VISIBLE);
                }));
    }

    /**
     * Stores the pairing under the keys Util.isUserLoggedIn reads (a demo pairing also under the
     * DEMO_* keys), installs the user into Data and announces the pairing.
     */
    private void onPaired(User user, boolean isDemo) {
        // The demo flag is set on the user before it is stored in Data.
        user.isDemo = isDemo;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
        // DEMO_USER_LOGGED is written on every pairing, so a normal login sets it back to false.
        // The DEMO_* copies are written only by a demo pairing; a normal login leaves them as they
        // were.
        editor.putBoolean(Constants.USER_AUTOLOGIN, mStayLoggedIn.isChecked())
                .putString(Constants.USER_NAME, user.userName)
                .putString(Constants.USER_GENERATED_PASSWORD, user.password)
                .putString(Constants.USER_DEVICE_ID, user.deviceId)
                .putBoolean(Constants.DEMO_USER_LOGGED, isDemo);
        if (isDemo) {
            editor.putString(Constants.DEMO_USER_GENERATED_PASSWORD, user.password)
                    .putString(Constants.DEMO_USER_DEVICE_ID, user.deviceId);
        }
        // apply writes to disk in the background, but later reads of these preferences see the new
        // values at once.
        editor.apply();

        // The user is installed in Data before the event is posted, so a handler of the event that
        // reads Data finds the new user.
        Data.getInstance().setUser(user);
        BusProvider.getInstance().post(new PairingSuccessEvent());
    }

    private String getErrorText(Throwable throwable) {
        // Only server error responses are mapped. Three known codes get localized texts, and any
        // other non-empty message is shown as it came. Other failures, such as a network error or
        // a response with an empty message, show the connection error text.
        if (throwable instanceof ErrorResponseException) {
            String error = throwable.getMessage();
            if ("inactive".equals(error)) {
                return getString(R.string.error_inactive);
            } else if ("disabled".equals(error)) {
                return getString(R.string.error_disabled);
            } else if ("network not allowed".equals(error)) {
                return getString(R.string.error_network_not_allowed);
            } else if (!TextUtils.isEmpty(error)) {
                // The server's own message, e.g. a wrong password.
                return error;
            }
        }
        return getString(R.string.loginform_connection_error);
    }

    /**
     * Everything is disabled during a request, so a second pairing cannot start while the first
     * one is pending.
     */
    private void setFormEnabled(boolean enabled) {
        mUserName.setEnabled(enabled);
        mPassword.setEnabled(enabled);
        mStayLoggedIn.setEnabled(enabled);
        mLoginButton.setEnabled(enabled);
        mDemoButton.setEnabled(enabled);
    }
}
