/*
 * Settings screen built from the preferences XML; it also fills the stream quality list from the
 * API and acts on preference changes while resumed. On create it requests the stream qualities;
 * when they arrive, populateQualityPreferenceList reads them from Data, sets names as entries and
 * ids as values, and, if nothing is stored yet, preselects the quality named "sd". A changed
 * stream preference requests a new playlist and clears time shifts, a changed show-disabled
 * setting updates Data, and a changed quality stores the chosen id in Data and posts a
 * StreamQualityChangeEvent. Every subscription goes into one CompositeSubscription cleared in
 * onDestroy.
 */
package cz.garrolix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.annimon.stream.Stream;

import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.StreamQuality;
import cz.garrolix.android.event.StreamQualityChangeEvent;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Preferences fragment.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These are the preference keys that findPreference looks up and onSharedPreferenceChanged
     * switches on; a changed key not handled in that switch is ignored.
     */
    public static final String KEY_PREF_STREAM = "stream_preference";
    public static final String KEY_PREF_GRID = "channels_preference";
    public static final String KEY_PREF_DISPLAY_HORIZONTAL = "display_horizontal_preference";
    public static final String KEY_PREF_WIFI_ONLY = "wifi_only_preference";
    public static final String KEY_PREF_SHOW_DISABLED_CHANNELS = "channels_show_disabled_preference";
    public static final String KEY_PREF_STREAM_QUALITIES = "stream_quality_preference";

    public static final String QUALITY_DEFAULT = "0";

    /**
     * Holds the API requests and the list population so onDestroy can unsubscribe any still pending.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The quality list is filled only after this asynchronous request succeeds.
        callGetStreamQualities();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSubscriptions.clear();
    }

    private void callGetStreamQualities() {
        mSubscriptions.add(Api.getInstance(getActivity()).getStreamQualities()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(qualities -> {
                    Timber.d("Stream qualities downloaded.");
                    // The downloaded list passed in is not used; the entries are built from the
                    // qualities held in Data.
                    populateQualityPreferenceList();
                }, throwable -> Timber.d("Cannot get stream qualities.")));
    }

    private void populateQualityPreferenceList() {
        ListPreference qualityPreferences = (ListPreference) getPreferenceManager().findPreference(
                KEY_PREF_STREAM_QUALITIES);
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> entryValues = new ArrayList<>();
        List<StreamQuality> streamQualities = Data.getInstance().getStreamQualities();
        // Entries and values are filled in the same order, so index i of each describes one
        // quality, e.g. id 3 named "HD" gives entry "HD" and value "3".
        Stream.of(streamQualities).forEach(x -> {
            entries.add(x.name);
            entryValues.add(String.valueOf(x.id));
        });

        // Sized to the lists so toArray fills these arrays instead of allocating new ones.
        CharSequence[] entrySeq = new CharSequence[entries.size()];
        CharSequence[] entryValuesSeq = new CharSequence[entryValues.size()];

        mSubscriptions.add(Observable.create(new Observable.OnSubscribe<Pair<Integer,Boolean>>() {
            @Override
            public void call(Subscriber<? super Pair<Integer,Boolean>> subscriber) {
                qualityPreferences.setEntries(entries.toArray(entrySeq));
                qualityPreferences.setEntryValues(entryValues.toArray(entryValuesSeq));
                // Matches the name "sd" ignoring case; with no such quality get() throws, and the
                // error handler below logs it so nothing is preselected.
                int defaultValue = Stream.of(streamQualities).filter(x -> x.name.toLowerCase().equals("sd")).findFirst().get
                        ().id;
                // True when the preference holds no value yet, null or empty.
                boolean isNew = TextUtils.isEmpty(qualityPreferences.getValue());
            subscriber.onNext(new Pair<>(defaultValue, isNew));
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    Timber.d("Stream qualities preference populated");
                    // An existing choice is never overwritten: a stored "3" stays, while with
                    // nothing stored and "sd" having id 1 the value becomes "1", which also fires
                    // onSharedPreferenceChanged if the listener is registered.
                    if (pair.second) {
                        qualityPreferences.setValue(String.valueOf(pair.first));
                    }
                }, throwable -> Timber.w(throwable, "no SD stream quality to preselect")));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only while resumed, so preference changes made while paused are
        // not handled here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case KEY_PREF_STREAM:
                // The playlist reply itself is ignored; only a failure is logged.
                mSubscriptions.add(Api.getInstance(getActivity()).getPlaylist()
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(stringChannelMap -> {
                        }, throwable -> {
                            Timber.w(throwable, "cannot get new playlist");
                        }));
                // Time shifts are cleared straight away, without waiting for the new playlist.
                Data.getInstance().clearTimeShifts();
                break;
            case KEY_PREF_SHOW_DISABLED_CHANNELS:
                Data data = Data.getInstance();
                // Falls back to true when the key has no stored value.
                data.setShowLockedChannels(sharedPreferences.getBoolean(KEY_PREF_SHOW_DISABLED_CHANNELS, true));
                break;
            case KEY_PREF_STREAM_QUALITIES:
                setPickedStreamQuality();
                break;
        }
    }

    private void setPickedStreamQuality() {
        ListPreference qualityPref = (ListPreference) getPreferenceManager().findPreference(KEY_PREF_STREAM_QUALITIES);
        String chosenQuality = qualityPref.getValue();
        // Values are the quality ids written as strings in populateQualityPreferenceList, so "3"
        // parses back to id 3.
        Data.getInstance().setStreamQuality(Integer.valueOf(chosenQuality));
        // Posted after Data is updated, so subscribers that read the quality from Data get the new
        // one.
        BusProvider.getInstance().post(new StreamQualityChangeEvent());
        Timber.d("Chosen stream quality = " + chosenQuality);
    }
}
