/*
 * Builds the left navigation drawer, which holds a TV channel grid, a radio list, a PVR record
 * list and an EPG search result list, and fills them from the Data singleton when bus events
 * arrive. onCreateView creates the views and adapters, onActivityCreated attaches to the
 * activity's DrawerLayout and creates the drawer toggle, and onResume registers on the bus,
 * applies the grid setting and reloads lists whose counts no longer match Data. The visibility of
 * the four lists records which tab is shown, and every handler re-applies it through
 * setTabsVisibility. Runnables posted on the list views redraw the lists every minute, and a
 * runnable posted on the DrawerLayout closes the drawer after a channel change.
 */
package cz.garrolix.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.MainActivity;
import cz.garrolix.android.R;
import cz.garrolix.android.adapter.ChannelAdapter;
import cz.garrolix.android.adapter.ChannelAdapterGrid;
import cz.garrolix.android.adapter.PvrAdapter;
import cz.garrolix.android.adapter.SearchAdapter;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.EpgParsedEvent;
import cz.garrolix.android.core.bus.event.PinLockEvent;
import cz.garrolix.android.core.bus.event.PvrParsedEvent;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.entity.VisibilityController;
import cz.garrolix.android.event.ChannelChangedEvent;
import cz.garrolix.android.event.PairingSuccessEvent;
import cz.garrolix.android.event.PlayLiveEvent;
import cz.garrolix.android.event.PlayLiveRadioEvent;
import cz.garrolix.android.event.PlaylistParsedEvent;
import cz.garrolix.android.event.PlaylistPropagatedToUiEvent;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.ui.SlidingTabStrip;
import cz.garrolix.android.util.Constants;
import cz.garrolix.android.util.Util;
import cz.garrolix.android.util.ViewUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Channels drawer with TV, radio, PVR and search lists.
 */
public class ChannelsDrawerFragment extends Fragment {

    /**
     * Taken from the activity in onActivityCreated, so it is null until then; the hide runnable,
     * touch listener and toggle callbacks all depend on it.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * A GridView so that one view can act as a list with 1 column or a grid with 4; changeGrid
     * treats the current column count as the mode now shown.
     */
    private GridView mDrawerListTv;
    private ListView mDrawerListRadio;
    private ExpandableListView mDrawerListPvr;
    private ExpandableListView mDrawerListSearch;

    private SearchAdapter mSearchAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private ChannelAdapter mTvAdapter;
    private ChannelAdapter mRadioAdapter;
    private PvrAdapter mPvrAdapter;
    private SlidingTabStrip mTabs;
    SearchView mSearchView;

    private TextView mPvrCapacityUsed;
    private TextView mPvrCapacityAvailable;
    private ProgressBar mPVRProgress;
    private ImageButton gridSwitch;

    private TextView mNoPvrView;

    /**
     * Backing lists handed to the channel adapters; changeGrid hands the same TV list to each new
     * adapter it builds.
     */
    private List<Channel> mTvChannelList;
    private List<Channel> mRadioChannelList;

    /**
     * Redraws the TV list and reposts itself, so once started it repeats every minute until
     * removed in onDestroyView. An AdapterView with an empty view changes its own visibility when
     * its data changes, so the visibility read before the notify is restored afterwards to keep a
     * hidden tab hidden.
     */
    private Runnable mRefreshTV = new Runnable() {
        @Override
        public void run() {
            int vis = mDrawerListTv.getVisibility();
            mTvAdapter.notifyDataSetChanged();
            mDrawerListTv.postDelayed(mRefreshTV, DateUtils.MINUTE_IN_MILLIS);
            mDrawerListTv.setVisibility(vis);
        }
    };

    /**
     * Same minute loop as mRefreshTV, for the radio list.
     */
    private Runnable mRefreshRadio = new Runnable() {
        @Override
        public void run() {
            int vis = mDrawerListRadio.getVisibility();
            mRadioAdapter.notifyDataSetChanged();
            mDrawerListRadio.postDelayed(mRefreshRadio, DateUtils.MINUTE_IN_MILLIS);
            mDrawerListRadio.setVisibility(vis);
        }
    };

    /**
     * Same minute loop as mRefreshTV, for the PVR list; onPvrParsed starts it.
     */
    private Runnable mRefreshPvr = new Runnable() {
        @Override
        public void run() {
            int vis = mDrawerListPvr.getVisibility();
            mPvrAdapter.notifyDataSetChanged();
            mDrawerListPvr.postDelayed(mRefreshPvr, DateUtils.MINUTE_IN_MILLIS);
            mDrawerListPvr.setVisibility(vis);
        }
    };

    // for autohiding drawers after channel has changed
    private Runnable mHideDrawersRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.d("mHideDrawersRunnable");
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive onOptionsItemSelected, which passes the home button to the
        // drawer toggle.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_left_drawer, container, false);

        // Existing lists are kept only when there is saved state and both lists already exist on
        // this instance; otherwise fresh empty lists are made for the adapters below.
        if (savedInstanceState != null && mTvChannelList != null && mRadioChannelList != null) {
            // screen has been rotated, do nothing
        } else {
            mTvChannelList = new ArrayList<>();
            mRadioChannelList = new ArrayList<>();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // TV channel list
        mDrawerListTv = (GridView) view.findViewById(R.id.left_drawer_list_tv);


        // Grid mode uses 4 columns with ChannelAdapterGrid, list mode 1 column with
        // ChannelAdapter; null is passed where changeGrid passes the previous adapter's playing
        // position.
        if (settings.getBoolean(SettingsFragment.KEY_PREF_GRID, false)) {
            // true = grid
            mDrawerListTv.setNumColumns(4);
            mTvAdapter = new ChannelAdapterGrid(getActivity(), mTvChannelList, null);
        } else {
            mDrawerListTv.setNumColumns(1);
            mTvAdapter = new ChannelAdapter(getActivity(), mTvChannelList, null);
        }

        mDrawerListTv.setAdapter(mTvAdapter);
        mDrawerListTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickPlay(mTvAdapter, position, true);
            }
        });
        // TV and radio share one empty view; onPlaylistParsed detaches it from a list whose
        // channel set is empty.
        mDrawerListTv.setEmptyView(view.findViewById(android.R.id.empty));
        mDrawerListTv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The return value decides whether the long press is consumed; longClickToast
                // returns false only for cable channels.
                return longClickToast(mTvAdapter, position);
            }
        });

        // radio channel list
        mDrawerListRadio = (ListView) view.findViewById(R.id.left_drawer_list_radio);
        mRadioAdapter = new ChannelAdapter(getActivity(), mRadioChannelList, null);
        mDrawerListRadio.setAdapter(mRadioAdapter);
        mDrawerListRadio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickPlay(mRadioAdapter, position, false);
            }
        });
        mDrawerListRadio.setEmptyView(view.findViewById(android.R.id.empty));
        mDrawerListRadio.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return longClickToast(mRadioAdapter, position);
            }
        });


        // PVR
        mDrawerListPvr = (ExpandableListView) view.findViewById(R.id.left_drawer_list_pvr);

        // The header gets AbsListView layout params because it is placed by the
        // ExpandableListView, and it stacks the capacity bar above the no-records text.
        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        LinearLayout pvrCapacityView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pvr_capacity, null);

        mPVRProgress = (ProgressBar) pvrCapacityView.findViewById(R.id.pvr_progress);
        mPvrCapacityUsed = (TextView) pvrCapacityView.findViewById(R.id.pvr_capacity_stored);
        mPvrCapacityAvailable = (TextView) pvrCapacityView.findViewById(R.id.pvr_capacity_available);

        header.addView(pvrCapacityView);

        mNoPvrView = ViewUtil.getHeaderTextView(getActivity());
        mNoPvrView.setText(R.string.pvr_no_records);
        header.addView(mNoPvrView);

        // Added as a non-selectable header before setAdapter below; older platform releases reject
        // header views added after an adapter has been set.
        mDrawerListPvr.addHeaderView(header, null, false);

        // Starts without data; onPvrParsed supplies records and rules through setData.
        mPvrAdapter = new PvrAdapter(getActivity(), null, null);
        mDrawerListPvr.setAdapter(mPvrAdapter);

        // channels tabs
        mTabs = (SlidingTabStrip) view.findViewById(R.id.left_drawer_tabs);

        // Tab order gives index 0 to TV, 1 to radio and 2 to PVR, matching the cases in
        // setTabsVisibility.
        mTabs.addIconTab(R.drawable.ic_tv_grey600_36dp);
        mTabs.addIconTab(R.drawable.ic_radio_grey600_36dp);
        mTabs.addIconTab(R.drawable.ic_album_grey600_36dp);

        mTabs.setOnTabClickListener(new SlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                setTabsVisibility(position);
            }
        });


        // The search list has no tab; populateSearchList shows it and setTabsVisibility hides it.
        mDrawerListSearch = (ExpandableListView) view.findViewById(R.id.left_drawer_list_search);
        mSearchAdapter = new SearchAdapter(getActivity());
        mDrawerListSearch.setAdapter(mSearchAdapter);

        // searching
        mSearchView = (SearchView) view.findViewById(R.id.left_drawer_search);
        mSearchView.setQueryRefinementEnabled(false);
        // Keeps the search field expanded instead of collapsed to an icon.
        mSearchView.setIconified(false);
        // Returning true replaces the default close behaviour; closing only brings back the list
        // of the selected tab.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                int position = mTabs.getCurrentPosition();
                setTabsVisibility(position);

                return true;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Queries shorter than two characters return false and leave the submit to
                // SearchView's default handling; for example "a" is passed on, while "ab" starts a
                // search.
                if (s.length() > 1) {
                    // The EPG search runs on a new thread and delivers on the main thread; the
                    // isAdded check drops results that arrive after the fragment is detached, and
                    // errors are only logged.
                    Api.getInstance(getActivity())
                            .searchEpg(s)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    programs -> {
                                        if (isAdded()) {
                                            populateSearchList(programs);
                                        }
                                    },
                                    throwable -> {
                                        Timber.w(throwable, "cannot search epg");
                                    }
                            );
                    // Hides the keyboard so the result list is not covered.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Nothing happens while typing; searches run only on submit.
                return false;
            }
        });

        gridSwitch = (ImageButton) view.findViewById(R.id.grid_switch);

        // In grid mode the button shows the list icon and in list mode the module icon, the same
        // choice as in the click handler and changeGrid.
        gridSwitch.setImageResource(
                settings.getBoolean(SettingsFragment.KEY_PREF_GRID, false)
                        ? R.drawable.ic_view_list_grey600_36dp
                        : R.drawable.ic_view_module_grey600_36dp
        );

        gridSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // Flips the stored mode and writes it before changeGrid runs, because changeGrid
                // reads the mode back from the preferences.
                boolean isGrid = !settings.getBoolean(SettingsFragment.KEY_PREF_GRID, false); // !! to change state
                settings.edit().putBoolean(SettingsFragment.KEY_PREF_GRID, isGrid).commit();
                gridSwitch.setImageResource(isGrid ? R.drawable.ic_view_list_grey600_36dp : R.drawable.ic_view_module_grey600_36dp);
                changeGrid();
            }
        });

        // if there is any touch in drawers postpone the auto hiding of drawers
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                Timber.d("touching!");
                mDrawerLayout.removeCallbacks(mHideDrawersRunnable);
                return false; // don't consume the event
            }
        };

        // set touch listeners
        view.setOnTouchListener(touchListener);
        mDrawerListTv.setOnTouchListener(touchListener);
        mDrawerListRadio.setOnTouchListener(touchListener);
        mDrawerListPvr.setOnTouchListener(touchListener);
        mDrawerListSearch.setOnTouchListener(touchListener);
        mTabs.setOnTouchListener(touchListener);

        return view;
    }


    /**
     * Play clicked channel or handle locks
     * @param adapter
     * @param position
     */
    private void clickPlay(ChannelAdapter adapter, int position, boolean isVideo) {
        // Four outcomes by lock state: unlocked channels post a play event on the bus, PIN-locked
        // channels open a PIN dialog that carries a ready MediaPlayback with the channel's current
        // program, other locks show a demo dialog to demo users, and everyone else gets a toast
        // with the channel's lock message.
        Channel channel = (Channel) adapter.getItem(position);

        if (channel.locked == Channel.Locked.NONE) {
            // if playback not locked, play
            BusProvider.getInstance().post(isVideo ? new PlayLiveEvent(channel) : new PlayLiveRadioEvent(channel));
        } else if (channel.locked == Channel.Locked.PIN) {
            // if currently unlocked by PIN, start playing
            PinDialogFragment pinDialogFragment = PinDialogFragment.newInstance(
                    new MediaPlayback.Builder()
                            .type(isVideo ? MediaPlayback.Type.LIVE_VIDEO : MediaPlayback.Type.LIVE_RADIO)
                            .channel(channel)
                            .program(Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(channel))
                            .build()
            );
            pinDialogFragment.show(getFragmentManager().beginTransaction(), PinDialogFragment.TAG);
        } else if (Data.getInstance().getUser().isDemo) {
            DemoDialogFragment demoDialogFragment = new DemoDialogFragment();
            demoDialogFragment.show(getActivity().getFragmentManager().beginTransaction(), DemoDialogFragment.TAG);
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    channel.lockedMessage, Toast.LENGTH_LONG)
                    .show();
        }
    }


    private boolean longClickToast(ChannelAdapter adapter, int position) {
        // Availability "vodafone" gets its own toast, "cable" returns false with no toast so the
        // long press is not consumed, and any other value gets the general toast and returns true.
        Channel channel = (Channel) adapter.getItem(position);

        if (channel.availability.equals("vodafone")) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.channel_go_voda), Toast.LENGTH_LONG)
                    .show();

        } else if (channel.availability.equals("cable")) {
            return false;
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.channel_go_toast), Toast.LENGTH_LONG)
                    .show();
        }

        return true;

    }


    private void setTabsVisibility(int position) {
        // The search list is hidden first, so any tab change ends a search display; positions
        // other than 0 to 2 hide only the search list and leave the other lists as they are.
        mDrawerListSearch.setVisibility(View.GONE);
        switch(position) {
            case 0:
                mDrawerListRadio.setVisibility(View.GONE);
                mDrawerListPvr.setVisibility(View.GONE);
                mDrawerListTv.setVisibility(View.VISIBLE);
                break;
            case 1:
                mDrawerListTv.setVisibility(View.GONE);
                mDrawerListPvr.setVisibility(View.GONE);
                mDrawerListRadio.setVisibility(View.VISIBLE);
                break;
            case 2:
                mDrawerListTv.setVisibility(View.GONE);
                mDrawerListRadio.setVisibility(View.GONE);
                mDrawerListPvr.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    /**
     * Triple the edge size of the given DrawerLayout dragger via reflection.
     */
    private void expandDrawerSwipeArea(String draggerName) {
        // Reads the named private ViewDragHelper field from the DrawerLayout class and triples its
        // edge size, so an edge of 20 becomes 60. Each call multiplies the current value, so two
        // calls on the same layout give nine times the original. If a field is missing or
        // inaccessible, the exception is caught and the default stays.
        try {
            Field draggerField = mDrawerLayout.getClass().getDeclaredField(draggerName);
            draggerField.setAccessible(true);

            ViewDragHelper dragger = (ViewDragHelper) draggerField.get(mDrawerLayout);
            Field mEdgeSize = dragger.getClass().getDeclaredField("mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edgeSize = mEdgeSize.getInt(dragger);
            mEdgeSize.setInt(dragger, edgeSize * 3);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            // keep the default swipe area
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The DrawerLayout belongs to the activity's layout, so it can only be looked up once the
        // activity exists.
        mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

        // Both the left and the right drawer get the wider swipe area.
        expandDrawerSwipeArea("mLeftDragger");
        expandDrawerSwipeArea("mRightDragger");


        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                  /* host Activity */
                mDrawerLayout,                  /* DrawerLayout object */
                false,
                R.drawable.ic_menu_grey600_24dp,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,           /* "open drawer" description */
                R.string.drawer_close) {        /* "close drawer" description */

            private static final int ID_HOME = android.R.id.home;

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // Home is handled only while the indicator is enabled; opening the left drawer
                // also closes the right one, so the two drawers never stay open together through
                // this button.
                if (item != null && item.getItemId() == ID_HOME && isDrawerIndicatorEnabled()) {
                    Timber.d("toggle home");
                    if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);

                        if (mDrawerLayout.isDrawerVisible(Gravity.END)) {
                            mDrawerLayout.closeDrawer(Gravity.END);
                        }
                    }
                    return true;
                }
                return false;
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                // Runs once a drawer has fully settled closed, so the bar flags and toggle icon
                // follow the final state.
                super.onDrawerClosed(view);
                setBarVisibility();
                mDrawerToggle.syncState();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Updates the bar flags for the drawer that has just settled open.
                setBarVisibility();
                // clear searchview focus
                mSearchView.clearFocus();
                mDrawerToggle.syncState();
            }

        };


        // The toggle becomes the drawer listener, so the overridden open and close callbacks above
        // run for both drawers.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // clear searchview focus
        mSearchView.clearFocus();
    }


    private void setBarVisibility() {
        // Maps each drawer's open state directly to its bar flag in VisibilityController.
        VisibilityController vc = VisibilityController.getInstance();

        // left bar is visible while the left drawer is open
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            vc.setLeftBarVisible(true);
        } else {
            vc.setLeftBarVisible(false);
        }

        // right bar is visible while the right drawer is open
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            vc.setRightBarVisible(true);
        } else {
            vc.setRightBarVisible(false);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Timber.d("onConfigurationChanged");
        // Keeps the toggle icon in step with the new configuration.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onResume() {
        // Bus events arrive only between this registration and the unregistration in onPause, so
        // the handlers always find the views created.
        super.onResume();

        // register for events
        BusProvider.getInstance().register(this);

        // for case that user changes screen layout in settings
        changeGrid();
        // Catches channel changes in Data that happened while the fragment was paused.
        refreshChannels();
    }


    @Override
    public void onPause() {
        // unregister from events
        BusProvider.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Ends the minute refreshes that the lists post on themselves.
        mDrawerListTv.removeCallbacks(mRefreshTV);
        mDrawerListRadio.removeCallbacks(mRefreshRadio);
        mDrawerListPvr.removeCallbacks(mRefreshPvr);
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.d("onOptionsItemSelected");

        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action buttons
        switch(item.getItemId()) {
            case R.id.action_epg:
                ((MainActivity)getActivity()).displayEpgFragment();
                return true;
            // Toggles the right drawer, and closes the left drawer when opening it.
            case R.id.action_programs:
                // if right drawer is open, close. Open otherwise
                if (mDrawerLayout.isDrawerVisible(Gravity.END)) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                } else {
                    mDrawerLayout.openDrawer(Gravity.END);

                    // close left drawer
                    if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sync the drawer toggle icon with the drawer state.
     */
    public void syncDrawerToggle() {
        // Null-checked because the toggle exists only after onActivityCreated, and this may be
        // called earlier.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }


    @Subscribe
    public void onPairingSuccess(PairingSuccessEvent e) {
        Timber.d("onPairingSuccess");
        // Needs no null check, because events arrive only after onResume, by which time
        // onActivityCreated has created the toggle.
        mDrawerToggle.syncState();
    }


    /**
     * First run hello drawer open
     */
    public void firstRunOpen() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // A missing flag counts as a first start; the drawer opens only if a user is loaded, and
        // the flag is then cleared so it happens once.
        if (settings.getBoolean(Constants.FIRST_START, true) && Data.getInstance().getUser() != null) {
            // open drawer
            mDrawerLayout.openDrawer(Gravity.LEFT);

            // mark settings
            settings.edit().putBoolean(Constants.FIRST_START, false).apply();
        }
    }


    /**
     * Load EPG to channels from data
     * @param e
     */
    @Subscribe
    public void onEpgParsedEvent(EpgParsedEvent e) {

        Timber.d("onEpgParsedEvent");

        // Ignores the event while detached or while the login fragment is visible.
        Fragment loginFragment = getActivity().getFragmentManager().findFragmentByTag("login_fragment");

        if(!isAdded() || (loginFragment != null && loginFragment.isVisible())) {
            return;
        }


        // Each list goes through the same steps: save its visibility, load channels from Data,
        // mark the playing program, redraw, restart the minute refresh (removing any pending one
        // so only one loop runs), then restore the visibility.
        List<Channel> channels = Data.getInstance().getTvChannels();
        int drawerVisibility;

                // TV channel
                if (channels != null) {
                    drawerVisibility = mDrawerListTv.getVisibility();

                    ChannelAdapter adapter = (ChannelAdapter)mDrawerListTv.getAdapter();
                    adapter.addAll(channels);
                    adapter.setPlayingProgramPosition();
                    adapter.notifyDataSetChanged();

                    mDrawerListTv.removeCallbacks(mRefreshTV);
                    mDrawerListTv.postDelayed(mRefreshTV, DateUtils.MINUTE_IN_MILLIS);
                    mDrawerListTv.setVisibility(drawerVisibility);
                }

                // radio channel
                channels = Data.getInstance().getRadioChannels();
                if (channels != null) {

                    drawerVisibility = mDrawerListRadio.getVisibility();

                    ChannelAdapter adapter = (ChannelAdapter)mDrawerListRadio.getAdapter();
                    adapter.addAll(channels);
                    adapter.setPlayingProgramPosition();
                    adapter.notifyDataSetChanged();

                    mDrawerListRadio.removeCallbacks(mRefreshRadio);
                    mDrawerListRadio.postDelayed(mRefreshRadio, DateUtils.MINUTE_IN_MILLIS);
                    mDrawerListRadio.setVisibility(drawerVisibility);

                }


                // if all lists are hidden, show the TV list
                if (mDrawerListTv.getVisibility() == View.GONE &&
                        mDrawerListRadio.getVisibility() == View.GONE &&
                        mDrawerListPvr.getVisibility() == View.GONE &&
                        mDrawerListSearch.getVisibility() == View.GONE) {
                    mDrawerListTv.setVisibility(View.VISIBLE);
                }

                // Internal calls pass null, so only a real bus event posts
                // PlaylistPropagatedToUiEvent.
                if (e != null) {
                    BusProvider.getInstance().post(new PlaylistPropagatedToUiEvent());
                }
    }


    /**
     * React to playlist downloaded event from Data.
     * @param e
     */
    @Subscribe
    public void onPlaylistParsed(PlaylistParsedEvent e) {
        Timber.d("onPlaylistParsed");
        // channels are parsed
        onEpgParsedEvent(null);


        // With the empty view removed, AdapterView makes a list with no items visible again, so
        // the selected tab is re-applied afterwards to hide it when it is not the current tab.
        if (Data.getInstance().getRadioChannels().isEmpty()) {
            mDrawerListRadio.setEmptyView(null);
            setTabsVisibility(mTabs.getCurrentPosition());
        }
        if (Data.getInstance().getTvChannels().isEmpty()) {
            mDrawerListTv.setEmptyView(null);
            setTabsVisibility(mTabs.getCurrentPosition());
        }

    }


    /**
     * React to pvr downloaded event from Data.
     * @param e
     */
    @Subscribe
    public void onPvrParsed(PvrParsedEvent e) {
        Timber.d("onPvrParsed");
        Fragment loginFragment = getActivity().getFragmentManager().findFragmentByTag("login_fragment");

        // Same guard as in onEpgParsedEvent: detached fragment or visible login fragment.
        if(!isAdded() || (loginFragment != null && loginFragment.isVisible())) {
            return;
        }

        Pvr pvr = Data.getInstance().getPvr();
        if (pvr != null) {
            List<Record> records = Data.getInstance().getPvr().records;
            PvrAdapter pvrAdapter = (PvrAdapter)mDrawerListPvr.getExpandableListAdapter();
            pvrAdapter.setData(records, Data.getInstance().getPvr().rules);
            // The no-records text in the header is shown only when the record list is empty.
            if (records.isEmpty()) {
                mNoPvrView.setVisibility(View.VISIBLE);
            } else {
                mNoPvrView.setVisibility(View.GONE);
            }
            pvrAdapter.notifyDataSetChanged();
            mPvrCapacityUsed.setText(Util.getHumanReadableDuration(pvr.recordedDuration));
            mPvrCapacityAvailable.setText(Util.getHumanReadableDuration(pvr.availableDuration));

            // Skipped when no capacity is available, to avoid dividing by zero; the int division
            // truncates, so 45 of 120 gives 4500 / 120 = 37.
            if (pvr.availableDuration > 0) {
                mPVRProgress.setProgress(pvr.recordedDuration * 100 / pvr.availableDuration);
            }
        }

        // The minute refresh restarts even when no PVR data is loaded.
        mDrawerListPvr.removeCallbacks(mRefreshPvr);
        mDrawerListPvr.postDelayed(mRefreshPvr, DateUtils.MINUTE_IN_MILLIS);

        mSearchAdapter.notifyDataSetChanged();

        // Also hides the search list, so a PVR update ends a search display.
        setTabsVisibility(mTabs.getCurrentPosition());
    }


    /**
     * React to channel change.
     * @param e
     */
    @Subscribe
    public void onChannelChanged(ChannelChangedEvent e) {
        Timber.d("onChannelChanged");

        final ChannelAdapter tvAdapter = (ChannelAdapter) mDrawerListTv.getAdapter();
        final ChannelAdapter radioAdapter = (ChannelAdapter) mDrawerListRadio.getAdapter();

        // Three cases: with no channel, both lists lose their playing mark; for any type other
        // than live radio, the TV list marks the channel and the radio list is cleared; for live
        // radio it is the other way round.
        if (e.mPlayback.getChannel() == null) {
            radioAdapter.invalidateCurrentChannel();
            tvAdapter.invalidateCurrentChannel();
        } else if (e.mPlayback.getType() != MediaPlayback.Type.LIVE_RADIO) {
            tvAdapter.setPlayingProgramPosition(e.mPlayback.getChannel());
            radioAdapter.invalidateCurrentChannel();
        } else {
            radioAdapter.setPlayingProgramPosition(e.mPlayback.getChannel());
            tvAdapter.invalidateCurrentChannel();
        }

        tvAdapter.notifyDataSetChanged();
        radioAdapter.notifyDataSetChanged();

        // Redraws can make lists visible again, so the selected tab is re-applied; this also hides
        // search results.
        setTabsVisibility(mTabs.getCurrentPosition());

        // hide drawers after short delay
        mDrawerLayout.removeCallbacks(mHideDrawersRunnable);
        // Removing first keeps only the latest three-second timer, so rapid changes close the
        // drawer three seconds after the last one.
        mDrawerLayout.postDelayed(mHideDrawersRunnable, 3000);
    }


    /**
     * Populate search list from result data.
     * @param programs
     */
    final void populateSearchList(List<Program> programs) {

        // The tab strip selection is left alone, so closing the search restores the tab that was
        // shown before.
        mDrawerListTv.setVisibility(View.GONE);
        mDrawerListRadio.setVisibility(View.GONE);
        mDrawerListPvr.setVisibility(View.GONE);


        SearchAdapter adapter = (SearchAdapter)mDrawerListSearch.getExpandableListAdapter();
        adapter.setData(programs);
        adapter.notifyDataSetChanged();

        mDrawerListSearch.setVisibility(View.VISIBLE);
    }


    @Subscribe
    public void onPinLockEvent(PinLockEvent e) {
        Timber.d("onPinLockEvent");
        final ChannelAdapter tvAdapter = (ChannelAdapter) mDrawerListTv.getAdapter();
        final ChannelAdapter radioAdapter = (ChannelAdapter) mDrawerListRadio.getAdapter();

        // Reloads both lists from Data after a PIN lock change, and then re-applies the tab
        // because redraws can change list visibility.
        tvAdapter.addAll(Data.getInstance().getTvChannels());
        tvAdapter.notifyDataSetChanged();

        radioAdapter.addAll(Data.getInstance().getRadioChannels());
        radioAdapter.notifyDataSetChanged();
        setTabsVisibility(mTabs.getCurrentPosition());
    }


    /**
     * Call this to clear all data from left drawer.
     */
    public void clearData() {
        // Empties all four adapters, then marks each data set invalid so its view drops the old
        // rows.
        mTvAdapter.clearData();
        mRadioAdapter.clearData();
        mPvrAdapter.clearData();
        mSearchAdapter.clearData();

        mTvAdapter.notifyDataSetInvalidated();
        mRadioAdapter.notifyDataSetInvalidated();
        mPvrAdapter.notifyDataSetInvalidated();
        mSearchAdapter.notifyDataSetInvalidated();
    }


    private void changeGrid() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The column count shows the current mode, so the TV adapter is rebuilt only when the
        // stored mode and the grid disagree; for example, a true setting with 1 column switches to
        // 4 columns with a ChannelAdapterGrid.
        if (settings.getBoolean(SettingsFragment.KEY_PREF_GRID, false)) {
            if (mDrawerListTv.getNumColumns() == 1) {
                // The playing position of the old adapter is passed to the new one, so the playing
                // mark survives the switch.
                Integer position = mTvAdapter.getPlayingProgramPosition();
                // The adapter is detached before the column count changes and a new adapter is
                // attached.
                mDrawerListTv.setAdapter(null);
                mDrawerListTv.setNumColumns(4);
                mTvAdapter = new ChannelAdapterGrid(getActivity(), mTvChannelList, position);
                mDrawerListTv.setAdapter(mTvAdapter);
                gridSwitch.setImageResource(R.drawable.ic_view_list_grey600_36dp);
            }
        } else {
            if (mDrawerListTv.getNumColumns() == 4) {
                Integer position = mTvAdapter.getPlayingProgramPosition();
                mDrawerListTv.setAdapter(null);
                mDrawerListTv.setNumColumns(1);
                mTvAdapter = new ChannelAdapter(getActivity(), mTvChannelList, position);
                mDrawerListTv.setAdapter(mTvAdapter);
                gridSwitch.setImageResource(R.drawable.ic_view_module_grey600_36dp);
            }
        }
    }


    /**
     * Reload the channel lists if their counts differ from the channels in Data.
     */
    private void refreshChannels() {
        List<Channel> tv = Data.getInstance().getTvChannels();
        List<Channel> radio = Data.getInstance().getRadioChannels();
        // Reloads only when both Data lists exist and a list's count differs; for example, 40 TV
        // channels in Data against 0 rows shown triggers a reload.
        if (tv != null && radio != null && (mDrawerListTv.getCount() != tv.size() || mDrawerListRadio.getCount() != radio.size())) {
            // onPlaylistParsed already calls onEpgParsedEvent internally, so the channels load
            // twice here, and neither call posts the propagated event.
            onPlaylistParsed(null);
            onEpgParsedEvent(null);

            // refresh epg if its opened
            EpgFragment epgFragment = (EpgFragment) getFragmentManager().findFragmentByTag(MainActivity.EPG_FRAGMENT_TAG);
            // An open EPG fragment is refreshed so it matches the reloaded channel set.
            if (epgFragment != null) {
                epgFragment.forceRefresh();
            }
        }
    }

}
