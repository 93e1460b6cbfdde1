/*
 * Runs a music player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, using
 * intents and direct calls. When the resource arrays are not expandable, the playlist is built in
 * place from them. Otherwise a separate playlist manager service loads, expands and saves it and
 * reports back through local broadcasts, which PlaylistManagerReceiver handles. onStart binds the
 * player and registers the receivers, and onStop saves, unbinds and unregisters. In between, the
 * service connection and the broadcast handlers keep the seek bar, time labels, title and
 * play/pause buttons in step with the service, but only while the service is playing this screen's
 * playlist. Long-pressing a row offers sound setting behind permission prompts, sharing, cache
 * actions and a track info dialog filled by background tasks.
 */
package com.dev.app.amal.mahire;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every transport button and the row click and
 * context-menu listener handed to PlaylistAdapter in refreshPlaylistView. All user input therefore
 * lands in onClick, onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audio472253 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Computed once at class load from ACTIVITY_TYPE: "Audio" lowercased plus the suffix gives
     * "audio_event", which getAnalyticsEventName returns.
     */
    private static final String ANALYTICS_EVENT = ACTIVITY_TYPE.toLowerCase() + "_event";

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Section name set on every PlaylistExpander built here: the synchronous one in onCreate and
     * the one handed to the playlist manager in expandPlaylist.
     */
    private static final String PLAYLIST_SECTION = "Audio472253/playlist_901942_532887_472253";

    /**
     * String resource ids looked up by getRingtoneTypeName to name the sound type in toasts.
     */
    private static final int STR_RINGTONE = R.string.ringtone;
    private static final int STR_ALARM_SOUND = R.string.alarm_sound;
    private static final int STR_NOTIFICATION_SOUND = R.string.notification_sound;

    /**
     * File the playlist manager reads in startPlaylistLoad and writes in savePlaylist and
     * expandPlaylist. The download-and-play action also builds a load intent for it.
     */
    private static final String PLAYLIST_FILENAME = "Audio472253_playlist.json";

    /**
     * Handed to the cache service as its current file when the cache connection comes up;
     * AUDIO_CACHE_FILENAME is then merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String AUDIO_CACHE_FILENAME = "Audio472253_cache.dat";

    /**
     * The list shown in the RecyclerView. It is replaced by the playlist manager's result on load
     * or expand. When the service connects already holding the same playlist, it is replaced by
     * the service's own instance, so both sides then work on one object.
     */
    private Playlist playlist;
    /**
     * Set only from the binder in playerConnection and cleared in onDestroy. Callers null-check it
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected, and serviceBinding marks a bind in flight. onStart
     * tests both and playTrack tests serviceBound before calling bindService, so a second bind is
     * not issued while one is pending. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshPlaylistView or onServiceConnected acts on it first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated shuffle or repeat taps replace the message
     * instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by initializeControls and updatePlayButtons; updatePlayButtons shows
     * exactly one of the pair.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Nulled in onStop and found again by refreshPlayerControls, so the ticker and broadcast
     * handlers stop writing to it between a stop and the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility phase of the elapsed-time label while paused; BlinkTask flips it on each run.
     */
    private boolean blinkState = false;
    private BlinkController blinker = new BlinkController(new BlinkTask());

    private TextView titleView;
    private TextView totalTimeView;

    /**
     * These two remember a sound-setting request across the permission round trip. Despite its
     * name, pendingRingtoneType holds the track index, and pendingRequestCode holds the menu
     * request type (1, 2 or 3). A value of -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Scroll offset of the track info dialog. It is written to the saved state only while the
     * dialog is showing, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Text currently shown in the track info dialog. showTrackInfo fills these fields,
     * onPrepareDialog reads them, and they survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Feature switches checked when the context menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareVisible = true;

    /**
     * The toolbar refresh entry, kept only when needRefresh is set. While it is null,
     * startRefreshAnimation cannot spin it and records the request in progressRequested instead.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it once refreshItem is found. It is saved across recreation, so a spinner survives a
     * rotation.
     */
    private boolean progressRequested;

    /**
     * Whether the options menu keeps its refresh entry; set whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Request to play track 0 once both the playlist and the service are ready;
     * refreshPlaylistView or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand,
     * rather than one built in place. It gates loading in onCreate and onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog (id 2) should show its content; cleared by the dialog's OK
     * button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved in the instance state,
     * so a recreated activity resumes the fetch.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The running metadata, asset or URL task. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    InfoFetchTask infoTask;

    /**
     * Uri of the last live stream whose status page yielded no information. isNewBadHtml compares
     * against it, so that stream is shown without fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation captured in onCreate when a display is available.
     */
    private int lastRotation = -1;
    private boolean retainingConfig;

    /**
     * Bound cache service, set through audioCacheServiceConnection. While it is null, the cache
     * actions in onContextItemSelected fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheBinding statusTask;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private String statusText;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread. showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate resolves the accent colour; used for the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Starting colours for the transport controls. applyColorTheme replaces both in onCreate, and
     * again when the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Ticker for the seek bar and elapsed-time label, posted on the seek bar by
     * refreshPlayerControls.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            // onStop nulls the seek bar, which makes this tick do nothing and not repost, so the
            // ticker dies with the stopped screen.
            if (seekBar != null)
            {
                // A position of -1 means the service has no position yet; the label then shows
                // 0:00.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposts itself one second later only while the service is playing, so the ticker
                // ends by itself after a pause or stop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager that onStart and onStop use to register and unregister the
        // three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio472253_activity_title);

        // Controls are wired before anything below that looks up the buttons, time labels or
        // RecyclerView, such as setTrackTitle and refreshPlaylistView.
        initializeControls();

        // Resolved only while still unset.
        if (themeColor == -1)
            themeColor = PlayerTheme.resolveAccentColor(this);

        // Becomes true when a track info fetch was in progress before recreation. It forces the
        // zero-age playlist load below.
        boolean startingTrackInfoTask = false;

        // Restores the dialog text, pending fetch, status line and refresh flags written by
        // onSaveInstanceState. The keys must match that method exactly, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                startingTrackInfoTask = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back at once, so the line does not briefly show the empty
            // state.
            if (statusText != null)
                setTrackTitle(statusText);

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a rotation does not trigger autoplay a
        // second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, this screen starts the work itself. When it is
        // already loading or expanding, its result arrives later through PlaylistManagerReceiver,
        // and only the flags and the spinner are set here.
        if (!Audio472253_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays. An expandable playlist comes back
            // asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio472253_track_types,
                                            R.array.Audio472253_track_files);

            if (playlistExpandable)
            {
                // Keeps the refresh entry in the options menu.
                needRefresh = true;

                // a saved playlist may be up to a day old unless track info is being restored
                final long maxAgeMilliseconds = (showingTrackInfo || startingTrackInfoTask) ?
                                0L : 86400000L;

                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown straight away.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.name = PLAYLIST_SECTION;

                expander = expander.fromResources(this,
                                R.array.Audio472253_track_files,
                                R.array.Audio472253_track_titles,
                                R.array.Audio472253_track_descriptions,
                                R.array.Audio472253_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; the download-and-play action passes
                // playlist.id on to the service.
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed from the arrays; after recreation the
            // restored values stand.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio472253_track_types, R.array.Audio472253_track_files);
            }

            // Shows the spinner while an expansion runs; PLAYLIST_EXPANDED or ERROR_EXPANDING
            // stops it.
            if (Audio472253_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyColorTheme to take the accent from the toolbar theme instead of a swatch
        // colour.
        applyColorTheme(-1);
    }

    /**
     * Inflates the control bar from its stub and attaches this activity as the click listener of
     * each button present. The layout manager created here is the one that savePlaylistPosition
     * reads and refreshPlaylistView scrolls.
     */
    private void initializeControls()
    {
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id instead of being given the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's rows
        // change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio472253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any running info task so its callback does not post dialogs to a destroyed activity,
     * then drops the references to the fetched item and the service.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Counterpart of the restore block in onCreate; every key written here is read back there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Each time the menu opens, checks the radio item matching the stored modes. A SEQUENTIAL
     * shuffle mode checks shuffle_mode_off, and any other shuffle mode checks shuffle_mode_on. A
     * stored ALL_TRACKS repeat mode checks repeat_mode_all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the list position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * Inflates the options menu, then pins or removes share and keeps or removes refresh according
     * to the shareVisible and needRefresh flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // A refresh requested before the menu existed is started now that refreshItem can be
        // found.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRequested)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences, it is
     * shared with any code that opens the same name.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dev.app.amal.mahire.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row to this activity's own preferences, using 0 when no row
     * is fully visible; refreshPlaylistView scrolls back to it. For example, with rows 5 to 9
     * fully visible, listIndex 5 is stored. playerState and currentTrack are written only when a
     * playlist exists.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handled items return true directly; anything not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent shareIntent;

        switch (item.getItemId())
        {
            // Prefers what the service is playing. Its now-playing text is wrapped in listening_to
            // unless it is empty or equal to no_track, and the stream uri follows when the item is
            // shareable. Without a service track, the local playlist's current item is formatted
            // instead, and the themed app name is the last fallback.
            case R.id.share:
                String nowPlayingText = "";

                if ((audioService != null) &&
                        (audioService.hasTrack()))
                {
                    String text = audioService.getNowPlayingText();

                    if (text != null)
                    {
                        if ((text.length() > 0) &&
                            (!text.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = getString(R.string.listening_to, text);
                        }
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if ((streamItem != null) && (streamItem.isShareable()))
                    {
                        // A space separates the text from the uri only when there is text before
                        // it.
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";

                        nowPlayingText = nowPlayingText + streamItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

                if (nowPlayingText.length() == 0)
                {
                    String themeAndAppName = PlayerTheme.getDisplayName(this, themeColor);

                    nowPlayingText = getString(R.string.listening_to, themeAndAppName);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            // Stopping goes through startService with the service's own stop action and class, not
            // a direct call.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                                        Audio472253.this, audioService.getClass()));
                handled = true;
                break;

            // Saves the list position before the expansion replaces the adapter's contents, so the
            // scroll can be restored afterwards.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one, the item is left to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // This entry only shows a notice.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else
            return true;

        return false;
    }

    /**
     * Coming back from the background refreshes an expandable playlist. An EXPANDED status expands
     * it again, and a SAVED status reloads the saved copy, accepting up to one day (86,400,000 ms)
     * of age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio472253_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A color of -1 keeps the control bar background unchanged. textColor is applied in every case
     * through applyColorTheme, where -1 again means the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyColorTheme(textColor);
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. The item id of each entry is the row position,
     * and the group id selects the action that onContextItemSelected decodes: 6 track info, 1
     * ringtone (only on devices with telephony), 2 notification sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes an entry, where the item id is the row position and the group id is the action.
     * Returning inside a case skips the trailing analytics lookups. Cases 14 and 15, and case 11
     * when its intent is handed on, break out to them instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;

        switch (item.getGroupId())
        {
            // The ringtone, notification and alarm entries first need permission to write system
            // settings. Without it, requestWriteSettingsPermission asks the user and stores the
            // request for onActivityResult.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWhenPermitted(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWhenPermitted(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWhenPermitted(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;

            // Shares one row's formatted text rather than what is currently playing. A missing
            // item or playlist shows an error toast instead.
            case 4:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem streamItem = playlist.getItem(position);

                        if (streamItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(streamItem);

                            if (nowPlayingText.length() == 0)
                            {
                                String themeAndAppName = PlayerTheme.getDisplayName(this, themeColor);

                                nowPlayingText =
                                        getString(R.string.listening_to, themeAndAppName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            // Stores the row's item and opens the progress dialog. onPrepareDialog for id 3 then
            // starts the fetch whose result fills the info dialog.
            case 6:
                if (playlist != null)
                {
                    AudioItem streamItem = playlist.getItem(position);

                    if (streamItem != null)
                    {
                        streamItem.type.isLiveStream();

                        trackInfoItem = streamItem;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 15:
            case 14:
                playTrack(position);
                break;

            // Stop (17) and pause (16) act only when the row is the service's current track in
            // this same playlist. The start index and autoplay are reset before the intent is
            // sent.
            case 17:
                if ((audioService != null) && (playlist != null))
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    if (playingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio472253.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            case 16:
                if ((audioService != null) && (playlist != null))
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    if (playingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio472253.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            // Restart. For the current track, the player seeks to 0 and the cache's saved progress
            // for the url is cleared. For any other row with the cache bound, only the saved
            // progress is cleared. The list is then redrawn so the progress indicators update.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean playingThis = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(position))
                        playingThis = true;

                    if (playingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUrl(position), 0);

                        playingThis = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUrl(position), 0);
                        playingThis = true;
                    }

                    if (playingThis)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Download and play. This builds the play intent that fires once the file is ready,
            // carrying the track index, player type 0, playlist id, manager action prefix, the
            // title when present, and a PendingIntent that reloads the saved playlist file. Live
            // streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones. With flags 0, a matching earlier one would otherwise be returned
                        // with its old extras.
                        int playRequestCode = IdGenerator.next();

                        String tag = audioItem.title;

                        intent = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, this,
                                AudioService.class);

                        intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID", playlist.id);

                        intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio472253_PlaylistManager.getActionPrefix());

                        if ((tag != null) && (!tag.isEmpty()))
                            intent.putExtra("com.dev.app.amal.mahire.extra.TITLE", tag);

                        Intent loadIntent = Audio472253_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);

                        intent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent audioIntent = PendingIntent.getService(this,
                                playRequestCode, intent, 0);

                        // A bound cache service downloads directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent to AudioCacheService.
                        if (audioIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, audioIntent);
                            }
                            else
                            {
                                intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT",
                                        audioIntent);

                                startService(intent);
                            }
                            break;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // Deletes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem streamItem = playlist.getItem(position);

                    if (streamItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(streamItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", streamItem.uri);

                            startService(intent);
                        }
                    }
                }
                return true;

            // Queues a download without autoplay, with the same live-stream and downloadable
            // checks as case 11.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the system write-settings screen (request 50). If the permission was
     * granted and a request is pending, it is replayed through setRingtoneWhenPermitted; otherwise
     * the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    setRingtoneWhenPermitted(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission result for a sound request. The request code is the menu request type and
     * maps like setRingtoneWhenPermitted does: 1 to type 1, 2 to 2 and 3 to 4. pendingRingtoneType
     * supplies the track index. An empty grantResults array counts as a denial. The pending pair
     * is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingRingtoneType, 1);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingRingtoneType, 2);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingRingtoneType, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On each start, reads the player type and binds the AudioService unless it is already bound
     * or binding. It also registers whichever of the three local receivers are missing, then
     * redraws the controls from the state already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; playerConnection.onServiceConnected
        // completes the setup.
        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.dev.app.amal.mahire.audio.action.START", null,
                    this, AudioService.class);

            serviceIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");

            audioServiceIntentFilter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneServiceIntentFilter =
                    new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");

            setRingtoneServiceIntentFilter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
        }

        // Playlist manager broadcasts for load, not-loaded, save, expand and error outcomes.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache reconciliation, unbinds the player and unregisters every receiver, so no
     * broadcast reaches a stopped screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids a second save or expansion racing
        // with the first.
        if ((playlistExpandable) &&
            (!Audio472253_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Makes setTrackTitle and refreshPlayerControls look these views up again after the next
        // start.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and resets progressRequested, so it does not restart after
        // recreation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Routes the transport buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only when it is playing this playlist; otherwise they just move
     * the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        Intent intent = null;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Hands this playlist to the service first, so that TRACK_INDEX refers to it. The
                // index is the playlist's current one, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;

                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();

                intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on another playlist, the local selection moves back instead and
            // the list is redrawn, leaving the other playback alone.
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new state each time.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this playlist;
     * otherwise it shows play. For example, isPlaying true while another playlist plays leaves
     * play visible.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playing = false;

        if (isPlaying)
        {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it to
     * PLAYLIST_FILENAME. The finished list comes back through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dev.app.amal.mahire.Audio472253.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio472253_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = PLAYLIST_SECTION;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();

        // A skeleton playlist with the current modes and id is placed in the manager's static slot
        // before the intent is sent, so the manager expands into it.
        Audio472253_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID", R.array.Audio472253_track_files);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio472253_track_titles);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio472253_track_descriptions);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio472253_track_types);

        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Passes the current playlist to the manager through its static slot, then requests a save.
     * The slot is set before startService, so it is in place when the service handles the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dev.app.amal.mahire.Audio472253.PlaylistManager.action.SAVE", null, this,
                Audio472253_PlaylistManager.class);

        saveIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio472253_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Requests the saved playlist file, passing the maximum age the manager should accept. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.dev.app.amal.mahire.Audio472253.PlaylistManager.action.LOAD", null, this,
                Audio472253_PlaylistManager.class);

        loadIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadIntent);
    }

    /**
     * Formats an item as its title, followed in parentheses by whichever of album, artist and year
     * exist, comma separated, then the uri when shareable, all wrapped in listening_to. For
     * example, title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)". A
     * null item passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String tag = item.title;
            if ((tag != null) && (tag.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                nowPlayingText = tag;

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText = tag + " (";

                    if (hasAlbum)
                    {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist)
                            nowPlayingText = nowPlayingText + ", " + artist;

                        if (hasYear)
                            nowPlayingText = nowPlayingText + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear)
                            nowPlayingText = nowPlayingText + ", " + year;
                    }
                    else
                        nowPlayingText = nowPlayingText + year;

                    nowPlayingText = nowPlayingText + ")";
                }

                // Shareable items append their uri after a space so the recipient can open the
                // track.
                if (item.isShareable())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";

                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
            else
            {
                // An item without a title falls back to its uri alone, with no album, artist or
                // year.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Installs the playlist in the adapter, creating the adapter on the first call. It then
     * scrolls to the stored row and performs any pending autoplay once the service is bound.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio472253));
        }
        else
        {
            PlaylistAdapter inadapter = (PlaylistAdapter) adapter;
            if (inadapter != null)
                inadapter.setPlaylist(playlist);
        }

        // Scrolls back to the row stored by savePlaylistPosition, or to row 0 when nothing was
        // stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist != null) && (audioService != null))
        {
            // Launch autoplay starts only when the service is stopped, or is paused on a different
            // playlist. It therefore neither cuts into running playback nor restarts this list's
            // own paused track. The request is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!playingThis)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (autoPlayPending)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && (!playingThis)))
                    {
                        playTrack(0);
                    }
                }
                else
                    return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. valueOf throws for an unknown stored name
     * and never returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // This fallback runs only when no preferences object came back: the local playlist's mode,
        // then the service's, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, defaulting to OFF; the fallback chain runs only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Tints the shuffle button with the accent colour while shuffling, and with the dimmer tint
     * otherwise.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the repeat-one icon for ONE_TRACK and the repeat icon otherwise. The icon is tinted
     * with the accent colour when repeat is on and with the tint colour when it is off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(primaryColor);

                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * stored preference, then shows a toast when text is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // The service's list is reshuffled only when its order differs from the
                    // freshly shuffled local list.
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                }
                else
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored
     * preference, then shows a toast when text is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For example, after stream "x" failed,
     * "x" gives false and "y" gives true. A null uri gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
                return true;
        }

        return false;
    }

    /**
     * False unless the cache service is bound and the name is non-empty; otherwise checks for the
     * file at the path the service resolves.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Redraws the seek bar, time labels, title and play buttons from the service. It does nothing
     * when the layout has no seek bar.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if ((audioService != null) && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);

            final String zeroTime = "0:00";

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view was released, nothing has been shown
                // yet, or it shows the no-track text. A live title or error message is therefore
                // left in place.
                if ((titleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                String elapsedTimeText;

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    elapsedTimeText = TimeFormat.format(currentPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    elapsedTimeText = zeroTime;
                }

                setCurrentTimeText(elapsedTimeText);

                int maxDuration = audioService.getDuration();
                setTotalTimeText((maxDuration != -1) ? TimeFormat.format(maxDuration) : zeroTime);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
            else
                seekBar.setProgress(0);

            // The listener is recreated on each refresh. Only user drags seek, and only while the
            // service plays this playlist, but the label follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
        else
        {
            // Nothing of this playlist is playing, so the controls are reset and disabled and the
            // list is redrawn, leaving no row looking active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);

            final String zeroTime = "0:00";

            setCurrentTimeText(zeroTime);
            setTotalTimeText(zeroTime);

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the label up lazily, so it works after onStop released nothing here and before any
     * refresh.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void startTimeBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the blinker and forces the label visible, because BlinkTask may have left it
     * invisible. It is skipped while the label has never been looked up.
     */
    private void stopTimeBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in progressRequested for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;

        progressRequested = pending;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressRequested = false;
    }

    /**
     * Dialog 2 is the track info sheet built around trackInfoView. Dialog 3 is an indeterminate
     * progress dialog shown while info is fetched. Cancelling dialog 3 cancels the task and
     * removes the dialog, so it is rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);

                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setIcon(R.mipmap.ic_launcher)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, copies the trackInfo fields into the sheet, hiding each section whose value is
     * empty. For dialog 3, starts the fetch that matches trackInfoItem: stream metadata, asset
     * tags or URL tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView view;
                        View heading;
                        View line;

                        view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null)
                        {
                            view.setText((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                        }

                        // Each optional section has a heading, a separator line and a text view,
                        // and all three follow whether the value is present.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (view != null)
                            {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (view != null)
                                view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (view != null)
                            {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (view != null)
                                view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (view != null)
                            {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (view != null)
                                view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (view != null)
                            {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (view != null)
                                view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (line != null)
                                line.setVisibility(View.VISIBLE);

                            if (view != null)
                            {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)
                                                    trackInfoView.findViewById(R.id.scrollview);

                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is measured would have no range to move in.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (line != null)
                                line.setVisibility(View.GONE);

                            if (view != null)
                                view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem streamItem = trackInfoItem;

                if (streamItem != null)
                {
                    if (streamItem.type.isLiveStream())
                    {
                        // A stream whose status page already failed is shown at once with empty
                        // metadata instead of being fetched again.
                        if (isNewBadHtml(streamItem.uri))
                        {
                            trackInfoItem = streamItem;

                            ItemResultCallback resultCallback =
                                    new ItemResultCallback(streamItem);

                            MetadataFetchTask fetchTask = new MetadataFetchTask(resultCallback);

                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{streamItem.uri});
                        }
                        else
                            showTrackInfo(streamItem, ShoutcastInfo.empty(), null);
                    }
                    else
                    {
                        trackInfoItem = streamItem;

                        TrackInfoLoadCallback trackCallback = new TrackInfoLoadCallback(streamItem);

                        if (streamItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);

                            infoTask = assetInfoTask;

                            try
                            {
                                String fileUri = streamItem.uri;

                                // Assets live under the playlist folder when one is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens the uri as is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                    fileUri = folder + "/" + fileUri;

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileUri);

                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            }
                            catch (IOException e)
                            {
                                // A missing asset still produces a dialog: the task state is
                                // cleared and the fallback task shows the item's own fields
                                // without tags.
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                    handler.post(new TrackInfoFallbackTask(streamItem));
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(trackCallback);

                            infoTask = urlTask;
                            urlTask.execute(new String[]{streamItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is simply removed.
                    if (handler != null)
                        handler.post(new TrackInfoErrorTask());
                }
                break;
        }
    }

    /**
     * Common end of every fetch. It clears the task state immediately. Then, on the UI thread, it
     * swaps the progress dialog for the info dialog, filling the trackInfo fields from the item,
     * the optional stream status and the optional tags.
     */
    private void showTrackInfo(final AudioItem streamItem, final ShoutcastInfo shoutcastInfo, final TrackInfo trackTags)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastText;

                    // Stream status adds the server name to the title after a blank line. It also
                    // builds a multi-line block: online or offline, current and unique listeners,
                    // peak, maximum and bitrate.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
                    {
                        String lineBreak = System.getProperty("line.separator");

                        if (shoutcastInfo.getName().length() > 0)
                            trackInfoTitle = streamItem.title + lineBreak + lineBreak + shoutcastInfo.getName();
                        else
                            trackInfoTitle = streamItem.title;

                        shoutcastText =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(shoutcastInfo.currentListeners),
                                                Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineBreak +
                                        getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(shoutcastInfo.peakListeners)) + lineBreak +
                                        getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(shoutcastInfo.maxListeners)) + lineBreak +
                                        getString(R.string.metadata_bitrate,
                                                Integer.valueOf(shoutcastInfo.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = streamItem.title;

                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;

                    // Streams have no artist, album or year. Without tags the fields are blanked so
                    // values from the previous track do not show.
                    trackInfoArtist = (trackTags != null) ? trackTags.artist : "";
                    trackInfoAlbum = (trackTags != null) ? trackTags.album : "";
                    trackInfoYear = (trackTags != null) ? trackTags.year : "";

                    trackInfoDescription = streamItem.description;

                    // Each new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(streamItem.uri);
                }
            });
        }
    }

    /**
     * Sends one track to SetRingtoneService with the playlist folder and sound type, after checks
     * that each end in a toast. The checks are mounted external storage, a playlist, a valid item,
     * not a live stream, and telephony for type 1.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // The sound file is handled through external storage, so without mounted media the request
        // stops here.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the phone ringtone (type 1) needs telephony; notification and alarm
                    // sounds are allowed on devices without it.
                    if ((!hasTelephony()) && (ringtoneType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent msgIntent = new Intent(this, SetRingtoneService.class);

                    msgIntent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", item);

                    msgIntent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    msgIntent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(msgIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String ringtoneName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their names, and any other value throws
     * IllegalArgumentException. Callers must therefore pass mapped types, never menu request type
     * 3.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeString;

        switch (ringtoneType)
        {
            case 1:
                typeString = STR_RINGTONE;
                break;

            case 2:
                typeString = STR_NOTIFICATION_SOUND;
                break;

            case 4:
                typeString = STR_ALARM_SOUND;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeString);
    }

    /**
     * Records the request and checks the storage write permission. With the permission it starts
     * the service at once and clears the pending pair; without it, it asks for the permission and
     * returns.
     */
    private void setRingtoneWhenPermitted(int requestType, int trackIndex)
    {
        pendingRequestCode = requestType;
        pendingRingtoneType = trackIndex;

        boolean permitted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!permitted)
        {
            // When the system suggests an explanation, a confirm dialog comes first, and only OK
            // requests the permission. In both paths the menu request type becomes the permission
            // request code, so onRequestPermissionsResult sees 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio472253.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]
                        {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                    requestType);
            }
            return;
        }

        // menu request types 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (requestType)
        {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;

            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;

            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
            canWrite = true;

        return canWrite;
    }

    /**
     * Reports false only when a TelephonyManager exists and says the device has no phone radio; a
     * missing manager counts as telephony present.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
        {
            if (telManager.getPhoneType() ==
                    TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings page for this
     * package. The answer comes back to onActivityResult with request code 50. Declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestCode = requestType;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent setWriteIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                setWriteIntent.setData(Uri.parse("package:com.dev.app.amal.mahire"));
                                startActivityForResult(setWriteIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores empty text. Otherwise it reuses the single toast, so quick repeated messages replace
     * each other.
     */
    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor and tintColor and paints the controls. -1 takes the accent from the
     * toolbar theme's foreground; any other value is used as the accent directly.
     */
    private void applyColorTheme(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = textColor;
        }

        // The tint starts equal to the accent. When a toolbar theme exists, it becomes a secondary
        // colour derived from that theme and the accent.
        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        View view;

        view = findViewById(R.id.play);
        if (view != null)
            ((ImageView) view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.pause);
        if (view != null)
            ((ImageView) view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.track_title);
        if (view != null)
            ((TextView) view).setTextColor(accentColor);

        view = findViewById(R.id.time_current);
        if (view != null)
            ((TextView) view).setTextColor(accentColor);

        view = findViewById(R.id.prev);
        if (view != null)
            ((ImageView) view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.next);
        if (view != null)
            ((ImageView) view).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            ((ImageView) view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            ((ImageView) view).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.time_total);
        if (view != null)
            ((TextView) view).setTextColor(accentColor);
    }

    /**
     * Receives the stream status for one item and shows it without tags. A null or empty result
     * records the stream in lastBadHtml first.
     */
    private class ItemResultCallback implements MetadataFetchTask.DialogListener
    {
        private final AudioItem streamItem;

        ItemResultCallback(AudioItem streamItem)
        {
            this.streamItem = streamItem;
        }

        @Override
        public void onResult(ShoutcastInfo shoutcastInfo)
        {
            // remember the stream so its unreadable status page is not fetched again
            if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
                lastBadHtml = streamItem.uri;

            showTrackInfo(streamItem, shoutcastInfo, null);
        }

        @Override
        public void onError(String url, int code)
        {
            // onResult(empty()) follows and records the stream
        }
    }

    /**
     * Receives tags read from an asset or URL and shows them with no stream status.
     */
    private class TrackInfoLoadCallback implements DetailsCallback
    {
        private final AudioItem streamItem;

        TrackInfoLoadCallback(AudioItem streamItem)
        {
            this.streamItem = streamItem;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            showTrackInfo(streamItem, null, trackInfo);
        }
    }

    /**
     * Posted when the asset cannot be opened; it shows the dialog with only the item's title and
     * description.
     */
    private class TrackInfoFallbackTask implements Runnable
    {
        private final AudioItem streamItem;

        TrackInfoFallbackTask(AudioItem streamItem)
        {
            this.streamItem = streamItem;
        }

        @Override
        public void run()
        {
            showTrackInfo(streamItem, null, null);
        }
    }

    /**
     * Posted when there is no item to describe; it only removes the progress dialog.
     */
    private class TrackInfoErrorTask implements Runnable
    {
        @Override
        public void run()
        {
            removeDialog(3);
        }
    }

    /**
     * Returns the constant event name built from ACTIVITY_TYPE.
     */
    private static String getAnalyticsEventName()
    {
        return ANALYTICS_EVENT;
    }

    // hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service and a new list. If the service holds a different
        // object that is the same playlist, the current track carries over. If it holds a
        // different playlist, the method returns without handing anything over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's own index is trusted only when it points at the item
                    // actually playing. Otherwise the playing item is searched for in the new
                    // list, first by item, then by uri. For example, service index 4 with the
                    // playing item now at 6 gives current index 6; if the item is not found, the
                    // new list's index stays as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUrl(audioItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new list takes over the service's playback state, so the adapter shows the
                // right row state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service also receives the new playlist when it had none before. The
            // start index restarts for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies player broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so playback
            // started from another screen does not change this one.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.dev.app.amal.mahire.extra.STATE");
                intent.getIntExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw, so the service must always
                // send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new title and the pause button and zeroes the position
                    // before any progress arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerControls();

                        updatePlayButtons(true);

                        stopTimeBlink();
                        break;

                    // A paused player leaves the elapsed-time label blinking until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);

                        startTimeBlink();
                        break;

                    // Stopped zeroes the position, shows play and blanks the title unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        stopTimeBlink();

                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row marking the active track updates.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position defaults to 0 when the extra is missing.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. While the player is stopped, a real title is blanked
                // unless the line already shows no_track, matching the Stopped handling above.
                String tag = intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
                if ((tag == null) || (tag.length() == 0))
                    tag = getString(R.string.no_track);
                else
                {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                            tag = "";
                    }
                }

                setTrackTitle(tag);
            }
            else if ("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action))
            {
                // Errors replace the title line rather than showing a dialog.
                String message = intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's outcomes. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is synced into the service and shown. A failed load falls back
     * to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action))
            {
                // Decided before the playlist is replaced. It is true when the service holds no
                // playlist, or holds one matching the old local list, so the service keeps
                // following this screen's list.
                boolean playingThisPlaylist = false;

                if (audioService != null)
                {
                    playingThisPlaylist = true;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                        playingThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio472253_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is written back through savePlaylist; the expanded
                    // branch below skips this because the manager saves after expanding.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused)
                            startTimeBlink();
                    }
                }
            }
            else if ("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action))
            {
                // With no usable saved copy, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action))
            {
                boolean playingThisPlaylist = false;

                if (audioService != null)
                {
                    playingThisPlaylist = true;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                        playingThisPlaylist = servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio472253_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action))
            {
            }
            else if ("com.dev.app.amal.mahire.Audio472253.PlaylistManager.broadcast.ERROR".
                    equals(action))
            {
                // Only an expansion error changes the screen, by stopping the spinner; load and
                // save errors are ignored here. An unknown status name makes valueOf throw.
                String statusString =
                        intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's entries, one playlist item at a time,
     * with the files on storage and with what the player is doing. It returns whether any entry
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute; every field access in doInBackground goes through it.
         */
        Audio472253 owner;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean updated = false;
            if ((owner.playlist != null) && (owner.cacheService != null))
            {
                boolean cacheUsable = NetworkUtils.isStorageAvailable();

                boolean canDownload = NetworkUtils.isNetworkAvailable();

                if (owner.audioService != null)
                {
                    boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // AudioItem.empty() stands in when the service is on another playlist, so no
                    // row counts as the playing one.
                    AudioItem playingItem = playingThis ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean matches = item.isSameAs(playingItem);

                            if (owner.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(uri);

                                // An available entry is marked unavailable when storage is
                                // unusable or its file has vanished. A downloaded but unavailable
                                // entry becomes available again if its file exists; otherwise it
                                // is reset to NONE.
                                if (cacheItem.available)
                                {
                                    if (!(cacheUsable && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName))
                                        owner.cacheService.setAvailable(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With network, queued entries for downloadable, non-live items
                                // are enqueued again. Entries marked PLAYING or STREAMING that are
                                // not this playlist's current track are set to STOPPED.
                                if (canDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.enqueueDownload(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                            ((!playingThis) || (!matches)))
                                {
                                    owner.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);

                                    updated = true;
                                }
                            }

                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThis && matches)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    updated = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the file checks run.
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (owner.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(uri);

                                if (cacheItem.available)
                                {
                                    if (!(cacheUsable && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheUsable && owner.cachedFileExists(cacheItem.fileName))
                                        owner.cacheService.setAvailable(uri, true);
                                    else
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task, or a pass that changed nothing, skips the redraw.
            boolean updated = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && updated && (owner.playlistView != null))
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible; stopTimeBlink restores
     * it to visible.
     */
    class BlinkTask implements Runnable
    {
        @Override
        public void run()
        {
            if (currentTimeView == null)
                return;

            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    }

    /**
     * On connect, the cache service receives its current file and merges the per-playlist cache
     * file into it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(CACHE_FILENAME);

            cacheService.mergeCache(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            statusTask = null;
        }
    };

    /**
     * Completes the bind started in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Controls are redrawn first, then the blinking label is restored if this playlist is
            // paused.
            refreshPlayerControls();

            if ((audioService != null) &&
                isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused)
                    startTimeBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds this playlist, the activity adopts the service's
                // instance and the adapter switches to it, so both sides share one object. If the
                // service has no playlist or an empty one, it is given this one.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter inadapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (inadapter != null)
                            inadapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending autoplay runs here for the case where the service connects after the
                // playlist was already ready.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * False when either the service or the playlist is missing; otherwise true when the service's
     * playlist is the same playlist as the local one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean is = false;

        if ((audioService != null) && (playlist != null))
        {
            is = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return is;
    }

    /**
     * Marks the position as current, hands this playlist to the service and sends a play intent
     * for that position. Nothing is sent when the adapter has no item there or the service is not
     * bound. If the bind was lost, it rebinds with the same intent; otherwise the controls are
     * redrawn at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio472253.this, audioService.getClass());

            intent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", position);

            startService(intent);

            // Releasing the title view makes refreshPlayerControls look it up again and rewrite
            // the title.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerControls();
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no_track checks and the saved
     * state see the latest title.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }
}
