/*
 * Shows a fixed playlist of audio tracks with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives a separate AudioService that does the actual playback. User actions
 * become intents sent to the service, and the service's local broadcasts come back through
 * AudioServiceReceiver to update the seek bar, title and buttons. The playlist is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Audio472224_PlaylistManager, whose broadcasts install the result in `playlist`, the list adapter
 * and the service. onStart binds the player service and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so the two must stay paired. A per-track context menu leads
 * through write-settings and storage permission steps to setting a sound, and also offers sharing,
 * a track info dialog filled by background metadata tasks, and cache downloads, while shuffle and
 * repeat choices persist in shared preferences.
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
import android.media.RingtoneManager;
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
 * The activity is its own listener for row clicks, row context menus and the transport buttons, so
 * all list and control input ends up in onItemClick, onCreateContextMenu, onContextItemSelected
 * and onClick below.
 */
public class Audio472224
    extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener,
               View.OnClickListener
{
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Filled by playerConnection when the bind completes and cleared in onDestroy; nearly every
     * control checks it for null and does nothing without it.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt reads
     * it to choose between binding and refreshing the UI at once.
     */
    private boolean serviceBound = false;
    /**
     * True once a bind has been requested but may not have connected yet, so onStart does not bind
     * a second time and onStop still unbinds a pending bind.
     */
    private boolean serviceStarted = false;
    /**
     * -1 means not yet resolved; onCreate fills it from PlayerTheme, and the share actions use it
     * to get a display name when no track text is available.
     */
    int accentStyle = -1;

    /**
     * Each receiver is null while unregistered; onStart creates and registers one only when its
     * field is null and onStop unregisters and nulls it, so each start/stop cycle registers
     * exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * First step of the ringtone, notification and alarm chain when the app may not change system
     * settings. The operation (1 ringtone, 2 notification, 3 alarm) and track are parked in the
     * pending fields because the system settings screen returns only a request code;
     * onActivityResult later reads them to continue with checkStoragePermissionAndSet.
     */
    private void requestWriteSettingsPermission(int operation, int trackIndex)
    {
        pendingRequestType = operation;
        pendingTrackPosition = trackIndex;

        // The same click listener gets both buttons, so the switch on `which` separates OK from
        // Cancel; a back press or outside tap goes to the cancel listener instead, which must also
        // clear the pending fields.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the write-settings screen open directly on
                                // this app's entry, and WRITE_SETTINGS_REQUEST lets
                                // onActivityResult recognise the return.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.amal.mahire"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            // Any answer other than OK abandons the operation, so a stale
                            // operation cannot be resumed by a later settings result.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Second step of the chain: needs WRITE_EXTERNAL_STORAGE before setItemAsRingtone runs. With
     * the permission already held it acts at once; otherwise it asks, either behind an explanation
     * dialog or directly. The operation number doubles as the permission request code so
     * onRequestPermissionsResult can tell which sound type was wanted. Example: operation 2 with
     * permission granted calls setItemAsRingtone(track, TYPE_NOTIFICATION) and clears the pending
     * fields.
     */
    private void checkStoragePermissionAndSet(final int operation, final int trackIndex)
    {
        pendingRequestType = operation;
        pendingTrackPosition = trackIndex;

        // checkSelfPermission answers from the current grant state, so repeating the call after a
        // grant goes straight to the first branch.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (operation)
            {
                // Operation numbers map to RingtoneManager types: 1 ringtone, 2 notification, 3
                // alarm; any other value does nothing but still clears the pending state.
                case 1:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request was completed synchronously, so nothing is left pending for a later
            // callback.
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // The system reports that the user refused before, so an explanation is shown first
            // and the request is only sent if they confirm it.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType was set from operation at the top of this
                                    // method, so the request code here still equals the operation
                                    // number unless another request replaced it while the dialog
                                    // was open.
                                    ActivityCompat.requestPermissions(Audio472224.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestType = -1;
                            pendingTrackPosition = -1;
                        }
                    });

        }
        else
        {
            // No explanation is needed, so the system prompt is shown directly with the operation
            // number as request code; the pending fields stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    operation);
        }
    }

    /**
     * Finishes the storage permission step. Request codes 1, 2 and 3 come from
     * checkStoragePermissionAndSet and select the sound type; the track is taken from
     * pendingTrackPosition because the result carries no track. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // An empty grantResults array, which the system can deliver when the request is
                // interrupted, is handled as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, granted, refused or foreign, so one permission result can
        // never trigger a second set.
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it, it is saved across recreation, and onPrepareDialog fills the dialog only when it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * Id of the dialog that displays the collected track details; showDialog and onCreateDialog
     * use it.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * The track info fields are filled just before TRACK_INFO_DIALOG is shown and read by
     * onPrepareDialog, which hides any section whose field is null or empty; all of them go into
     * the saved bundle so the dialog content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, saved from the live dialog in onSaveInstanceState
     * and applied again after the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * Id of the indeterminate progress dialog shown while metadata for pendingTrack is being
     * fetched; preparing it starts the fetch.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Track whose details are being fetched; non-null means a fetch is in progress. It is saved as
     * a parcelable, and a restored value makes onCreate behave as if the info dialog was open.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; it is set to null when the task's result arrives.
     */
    InfoFetchTask metadataTask;
    /**
     * Stores the last stream address whose status fetch failed. It is volatile because the fetch
     * callbacks write it while the UI thread reads it in isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Request code for the write-settings screen, checked in onActivityResult; the permission
     * codes 1 to 3 arrive through a different callback.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The pair stores the operation number and track index of a sound-setting request that waits
     * for a settings or permission answer; -1 in either means nothing is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;

    private ImageButton playButton, pauseButton;
    private SeekBar seekbar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the animation once the item is created. It is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * comes from the background manager.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays need background expansion; it controls saving in onStop,
     * reloading in onRestart and the refresh item.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are available; consumed by
     * playerConnection or refreshPlaylistAdapter and cleared after one use.
     */
    private boolean playFirstTrack;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The text last passed to setTrackTitle, even when no title view existed. Several branches
     * compare it with the no-track string to decide whether a real title is showing, and it is
     * restored from the saved bundle.
     */
    private String statusText;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation recorded when the activity is created.
     */
    private int displayRotation = -1;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the previous one instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on fresh creation; -1
     * means none. Whichever of playerConnection or refreshPlaylistAdapter has both playlist and
     * service first consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Background cache reconciliation; onStop cancels it so it cannot post results to a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    /**
     * Connection to the cache service. The current cache file is selected before this screen's own
     * cache file is merged into it, so the merge lands in the shared file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder; serviceRef holds the service instance,
            // which is cast to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio472224_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // After a disconnect the cache service methods are no longer called through this
            // binding state.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * The runnable flips the elapsed-time view between visible and invisible each time the
     * controller runs it, which makes the time blink while playback is paused; stopBlinking stops
     * it and forces the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is looked up lazily by setCurrentTime, so blinking does nothing until that
            // has run once.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Icon tints used until applyToolbarTheme computes colours from the theme or the toolbar
     * swatch; primary marks active controls and secondary dimmed ones.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;
    private int toolbarColor;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; the metadata callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the playback service. On connect it refreshes the UI, restarts blinking if the
     * service is paused on this list, reconciles the two playlists, then consumes any pending
     * autoplay request, in that order so playback starts on the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the UI thread after bindService succeeds, either from onStart or from
        // playTrackAt.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder convention as the cache connection: the service instance is taken from
            // serviceRef and cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update state:
            refreshPlayerUi();

            // Resume blinking if the service is paused on this playlist:
            if (audioService != null &&
                    isServicePlayingPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                // Paused state has no broadcast of its own after a rebind, so the blink is
                // restarted here to match what the service is doing.
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // Adopt the service playlist when it is equivalent to the local one;
            // otherwise hand the local playlist to the service.
            if (playlist != null && audioService != null)
            {
                // A service list counts as usable only when it is non-null and non-empty; an empty
                // or missing list is replaced by the local one in the else branch.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // A non-empty but unrelated service list is left alone, so playback started
                    // from another screen continues untouched.
                    if (playlist.isSamePlaylist(
                            serviceList))
                    {
                        // Taking the service's instance means both sides share one object, so
                        // current index and playback state stay in step without copying.
                        playlist = serviceList;

                        // Synchronize state if we know the lists are the same:
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the same instance so row highlighting follows
                        // the service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it receives this screen's list.
                    audioService.setPlaylist(playlist);

                    // Synchronize state:
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent takes priority over playFirstTrack;
                // both are cleared so neither fires again on a later reconnect.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }

            // Refresh the shuffle and repeat indicators:
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called only when the service process goes away; audioService is kept, but serviceBound
        // being false makes playTrackAt bind again.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Polls the service position once per second and mirrors it in the seek bar and elapsed time.
     * It reschedules itself only while the service reports playing, and it returns at once when
     * the service or seek bar is gone, which is how onStop ends the polling by nulling seekbar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The field is read on every run rather than captured, so nulling it in onDestroy
            // stops the loop.
            if (audioService == null)
            {
                return;
            }

            if (seekbar == null)
            {
                return;
            }

            // -1 is the service's value for an unknown position.
            int res = audioService.getPosition();
            if (res != -1)
            {
                seekbar.setProgress(res);
                setCurrentTime(TimeFormat.format(res));
            }
            else
            {
                // For an unknown position the bar receives -1 as it is, while the time label shows
                // 0:00.
                seekbar.setProgress(res);
                setCurrentTime("0:00");
            }
            // Posting on the seek bar runs the next poll on the UI thread one second later; once
            // playback stops the chain ends until refreshPlayerUi starts a new one.
            if (audioService.isPlaying())
            {
                seekbar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Lowercasing "Audio" and appending "_event" yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio472224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The content ad is loaded again after the base class finishes its delayed ad setup, into the
     * same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Add the ad view
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio472224.this, contentLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * Asks the shared checker with the key "material" whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean retVal = parentChecker.isReachable(this, "material");
        return retVal;
    }

    /**
     * The base activity calls this hook to inflate the screen's main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Final step of the sound-setting chain. It checks in order that external storage is mounted,
     * a playlist exists, the index is valid, the track is not a live stream and, for ringtones
     * only, that the device has telephony; each failure shows a message and returns. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsRingtone(int trackIndex, int ringtoneType)
    {
        // getSetTypeName only accepts the three RingtoneManager types, which are the only values
        // the callers pass.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so a stale index from a context menu built for an older
        // list gives a message instead of an error.
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no fixed file that could be copied and set as a sound.
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(Audio472224.this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type is refused on devices without telephony; notification and alarm
        // sounds are still allowed there.
        if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service does the file work; its completion and error broadcasts are the actions
        // SetRingtoneReceiver is registered for in onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    ////
    // BroadcastReceivers
    ////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service is playing a list equivalent to this
         * screen's, so playback started from another screen does not change this screen's
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions arrive only through the IntentFilter built in onStart, which lists the five
            // actions compared below.
            final String action = intent.getAction();
            // isServicePlayingPlaylist also fails while the playlist is still loading, so early
            // broadcasts are dropped and refreshPlayerUi brings the UI up to date later.
            if (!isServicePlayingPlaylist()) { return; }

            // The state extra holds a PlaybackState constant name; valueOf throws for a name that
            // is not one of the constants.
            if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action))
            {
                String newStateName = intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");
                intent.getIntExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                // Each state sets the play/pause buttons, the blink and the seek bar so that
                // together they match the service.
                switch(AudioService.PlaybackState.valueOf(newStateName))
                {
                    // The track is being prepared, so its title is already known; the pause button
                    // is shown and position reset before any audio arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekbar != null) { seekbar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;

                    // onStop nulls the seek bar, so it is looked up again before being reset to 0.
                    case Stopped:
                        if (seekbar == null)
                        {
                            seekbar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekbar != null)
                        {
                            seekbar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title or error text is blanked on stop, while the no-track text
                        // stays as it is.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayerUi also sets the bar's maximum from the duration and restarts
                    // the one-second polling.
                    case Playing:
                        // Easy to miss updating the seekbar otherwise:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: the play button comes back and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list's marking of the current
                // track follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the seek bar reference is cleared, between
                // onStop and the next refresh.
                if (seekbar == null) { return; }
                int position = intent.getIntExtra("com.dev.app.amal.mahire.extra.SEEK_POSITION", 0);
                seekbar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text is shown as the no-track string.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else
                {
                    // After a stop, a new non-empty text shows blank when the title already shows
                    // real text, keeping the title cleared the way the Stopped branch left it.
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action))
            {
                // A service error replaces the track title until the next title update.
                String error = intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of the playlist manager service. Loaded and expanded lists are
     * installed in `playlist`, handed to the service and shown; a missing saved list starts an
     * expansion; expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // A saved playlist file was read.
            if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before `playlist` is replaced, so the comparison is with the list the
                // user was looking at; a service with no playlist at all also counts as using the
                // same list.
                boolean serviceUsingSamePlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and pushed into the loaded list, so the
                // user's stored choice overrides whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot rather than in the broadcast.
                Playlist loaded = Audio472224_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;

                    // Remember current repeat/shuffle modes:
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service while preserving its current track when
                    // the service was playing an equivalent list.
                    syncServicePlaylist(playlist);

                    // The adapter is created on first load or switched to the new list, and any
                    // pending autoplay runs from here.
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back with the modes just applied.
                    savePlaylist();

                    // When the service was on the old local list or had none, it is pointed at the
                    // new instance.
                    if (serviceUsingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        // Synchronize state:
                        audioService.startIndex = 0;
                    }
                    // The paused-state blink is restored here for the same reason as in
                    // playerConnection.
                    refreshPlayerUi();
                    if (audioService != null && isServicePlayingPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list to load, the track arrays are expanded from resources
                // instead.
                expandPlaylist();
            }
            else if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as the loaded case, except the list is not saved here: expandPlaylist
                // already asks the manager to save after expanding.
                boolean serviceUsingSamePlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager replaces the placeholder that expandPlaylist registered with the
                // expanded list.
                Playlist expanded = Audio472224_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service reconciliation, adapter update and indicator refresh run in the same
                    // order as in the loaded case.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsingSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        // Synchronize state:
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no expanded list is available, so the refresh animation cannot
                // run forever.
                stopRefreshAnimation();
            }
            else if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; only an expansion error
                // changes anything on screen.
                String status = intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the name is not one of the PlaylistStatus constants.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch(pStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        // Expansion failed, so the refresh animation started by expandPlaylist has
                        // to end here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded or expanded playlist to the service. When the service is playing
    // a different but equivalent list, the playing track is located in the new list first;
    // when the lists are unrelated, the service keeps its own playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            // With no service list the index and state transfer are skipped and the new list is
            // handed over as it is.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkConsistency();
                // When the service already holds the local instance, its current index belongs to
                // the same object and needs no remapping.
                if (!serviceList.isSameInstance((Object) playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is trusted only while it still points at the item
                    // the service calls current; otherwise the item is looked up in the new list,
                    // first as an item, then by URI. Example: the service plays the item at old
                    // index 3, and the new list has one track inserted before it, so indexOf
                    // returns 4.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem operatingItem = audioService.getCurrentItem();
                        if (operatingItem != null)
                        {
                            // A URI match covers items that equal the playing one by address but
                            // not by indexOf.
                            trackIndex = newPlaylist.indexOf(operatingItem);
                            if (trackIndex == -1)
                            {
                                // Fall back to a lookup by URI:
                                trackIndex = newPlaylist.indexOfUrl(operatingItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // A failed lookup leaves -1, and the new list then keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so rows and buttons show
                // the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset after every handover, as at every other setPlaylist call here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    ////
    // Playlist expansion
    ////

    private void expandPlaylist()
    {
        // Asks the manager service to build the playlist from the track arrays in the background.
        // A placeholder list carrying name, modes and id is registered as current first, then the
        // four array resource ids and the file name travel as extras. The refresh animation runs
        // until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent playlistIntent = new Intent(
                "com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio472224_PlaylistManager.class);

        // Collect the inputs for the playlist expansion and service:
        Playlist.PlaylistExpander
                expander = new Playlist.PlaylistExpander(this);
        // The same name is used by the resource-built playlist in onCreate, so both paths produce
        // lists with the same name.
        expander.name = "Audio472224/playlist_901942_532887_472224";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as playlist id, giving every list from this screen the same id.
        expander.id = getClass().getName();

        // Registered before the service starts, so the manager finds the placeholder when it
        // handles the EXPAND action.
        Audio472224_PlaylistManager.setCurrentPlaylist(
                expander.build());

        // The resources needed to expand each item are passed to the service as extras:
        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio472224_track_files);
        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio472224_track_titles);
        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio472224_track_descriptions);
        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio472224_track_types);

        // The same file name is used by savePlaylist and loadPlaylist, so an expanded list is what
        // later loads read back.
        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
                "Audio472224_playlist.json");

        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistIntent);

        // Starts the refresh animation, or marks it pending if the menu does not exist yet.
        startRefreshAnimation();
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while the activity-private
     * preferences from getPreferences hold list scroll and track state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dev.app.amal.mahire.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; an absent key yields SEQUENTIAL. retVal can stay null only when pref
     * is null, because valueOf either returns a constant or throws, and only then does the
     * playlist, then the service, then SEQUENTIAL decide.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null)
        {
            // The stored value is an enum name written by setShuffleMode; an unknown name makes
            // valueOf throw.
            String value = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retVal = Playlist.ShuffleMode.valueOf(value);
        }
        // Fallback order when preferences are unavailable: local playlist, service, then a fixed
        // default.
        if (retVal == null)
        {
            if (playlist != null) { retVal = playlist.shuffleMode; }
            else if (audioService != null) { retVal = audioService.getShuffleMode(); }
            else { retVal = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return retVal;
    }

    /**
     * Mirrors getShuffleMode for repeat: the stored REPEAT_MODE name wins, an absent key means
     * OFF, and the fallbacks run only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode retVal = null;
        SharedPreferences pref = getAppPreferences();

        if (pref != null)
        {
            String value = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retVal = Playlist.RepeatMode.valueOf(value);
        }
        if (retVal == null)
        {
            if (playlist != null) { retVal = playlist.repeatMode; }
            else if (audioService != null) { retVal = audioService.getRepeatMode(); }
            else { retVal = Playlist.RepeatMode.OFF; }
        }
        return retVal;
    }

    /**
     * Shows the current playlist and then handles pending autoplay. The first call creates the
     * adapter and later calls swap its list; the scroll position saved by savePlaylistState is
     * restored; autoplay runs only when both playlist and service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) { return; }
        // The adapter receives this activity as both its click and its context-menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio472224));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row written in onPause and on refresh; 0 when
        // nothing was saved.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without the service, the autoplay request waits for playerConnection, which checks the
        // same fields.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Autoplay does not interrupt: it starts only when the service is stopped, or
                // paused on a different list. Example: the service is paused on this same list, so
                // the requested track is not started and the request is dropped.
                boolean serviceUsingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !serviceUsingSamePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request never fires twice.
                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack)
            {
                boolean serviceUsingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !serviceUsingSamePlaylist))
                {
                    playTrackAt(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressPending stays
     * true and onCreateOptionsMenu starts it when the menu is built.
     */
    private void startRefreshAnimation()
    {
        // Set first and cleared only when the item is available, so a missing item always leaves
        // the request pending.
        progressPending = true;
        if (refreshMenuItem != null)
        {
            progressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh action view and drops any pending request, so a later menu rebuild
     * does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    ////
    // Tracks
    ////

    private void playTrackAt(int index)
    {
        // Get the playlist first, if possible:
        if (playlist != null)
        {
            // The local cursor moves even when playback cannot start, so the row highlight follows
            // the click.
            playlist.setCurrentIndex(index);
        }

        // Then fetch the item, if possible:
        AudioItem audioItem = null;
        // The item comes from the adapter, so `index` must be a row position in the adapter's
        // list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ?
                    (AudioItem)adapter.getItem(index) : null;

        // Both the item and the service are required; otherwise nothing is sent.
        if (audioItem != null && audioService != null)
        {
            // Hand the current playlist to the service:
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Send the play intent to the player service:
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index as an extra together with the list handed over just
            // before, so both refer to the same list.
            playIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // fill it from the service's now-playing text.
            titleView = null;

            // When not yet bound, binding triggers onServiceConnected, which refreshes the UI;
            // when bound, the UI is refreshed now.
            if (!serviceBound)
            {
                // The connection handler updates the UI once the service is bound:
                serviceStarted = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks the elapsed-time view up lazily and keeps it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * Same lazy lookup for the total-time view.
     */
    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    //
    // Theme management:
    //

    private void applyToolbarTheme(int primaryColor)
    {
        // -1 means no colour was given, so the primary icon colour comes from the toolbar theme's
        // foreground; without a toolbar theme attribute the previous value stays.
        if (primaryColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // resolveResourceId returns 0 when the theme defines no toolbar theme.
            if (toolbarThemeId != 0)
            {
                primaryIconColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        }
        else
        {
            primaryIconColor = primaryColor;
        }

        // Base secondary icon color on tweaked theme color...
        secondaryIconColor = primaryIconColor;
        // The secondary colour, used for idle shuffle and repeat indicators, is derived from the
        // primary colour through the toolbar theme, and equals the primary when no toolbar theme
        // exists.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.wrapTheme(this, toolbarThemeId), primaryIconColor);
        }

        // Transport buttons and text take the primary colour; the two mode indicators get the
        // secondary colour here and are tinted again by the indicator update methods.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryIconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryIconColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator raise them
        // to the primary colour when a mode is on.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(primaryIconColor);
        }
    }

    //
    // Shuffle/repeat management:
    //

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Sequential play shows the shuffle icon dimmed, shuffle shows it in the primary colour,
        // and any other value falls back to the dimmed icon.
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            int color;

            // Throws NullPointerException if given a null mode, which cannot happen from the
            // getters since they always return a constant or throw first.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;

                // SHUFFLE keeps whatever drawable is already set and only brightens it.
                case SHUFFLE:
                    color = primaryIconColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, refreshes the indicator,
     * stores the mode and optionally shows a toast. Menu selections pass a null message and the
     * indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders; switching back to SEQUENTIAL just changes the
            // mode flag.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service list is changed directly, with no intent, so playback order changes without
        // restarting the track.
        Playlist sPlaylist = audioService != null ?
                             audioService.getPlaylist() : null;
        if (sPlaylist != null)
        {
            sPlaylist.shuffleMode = shuffleMode;
            // After the local shuffle, a service holding the same instance already has the same
            // order and is not shuffled a second time; a different list, or no local list, is
            // shuffled on its own.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !sPlaylist.hasSameOrder(playlist) : true))
            {
                // Shuffle the service's playlist too, unless it already has the local playlist's order:
                sPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Written under the same key getShuffleMode reads, in the named preferences file.
        SharedPreferences pref = getAppPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the value before returning, so the next getShuffleMode call, for
                // example in onPrepareOptionsMenu, sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Repeat off shows the plain icon dimmed, one-track shows the repeat-one icon and all-tracks
     * the plain icon, both in the primary colour; other values fall back to the dimmed plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            int color;
            // The final setColorFilter after the switch decides the visible tint for the three
            // known modes.
            switch (repeatMode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;

                // All tracks and off share the plain repeat icon, so the tint alone tells them
                // apart.
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setter rather than by editing its
     * playlist; then the local list, indicator and stored REPEAT_MODE are updated, and a non-empty
     * message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // Without a bound service only the local list and the preference change;
            // onServiceConnected later refreshes the indicators from preferences.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences pref = getAppPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //
    // Lifecycle support:
    //

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing is restored here; onCreate reads the saved bundle itself.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the screen, restores saved state and starts getting the playlist. The broadcast
     * manager is fetched first because onStart registers receivers with it. The playlist is then
     * either requested from the manager service or built directly from resources, depending on
     * whether the arrays need expansion and whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers only within this app's process, which is where the
        // playback and playlist services send their updates.
        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        // Before any saved state is read this is the field's default value; the saved bundle and a
        // saved pendingTrack can then set it.
        boolean wasShowingTrackInfo = showingTrackInfo;

        setToolbarTitle(R.string.Audio472224_activity_title);

        // The music controls layout is inflated into the stub; if inflation yields nothing the
        // stub is hidden.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout rather than taking a
            // new one.
            vs.setInflatedId(android.view.View.NO_ID);
            if (vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause sit in the same spot, and updatePlayPauseButtons shows exactly one of
        // them; both route clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // The same local variable is reused for prev and next; the transport buttons and both
        // indicators all go to onClick.
        ImageButton next = (ImageButton)findViewById(R.id.prev);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is assumed to exist; the adapter is attached later by
        // refreshPlaylistAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (accentStyle == -1)
        {
            accentStyle = PlayerTheme.resolveAccentColor(this);
        }

        // Restores dialog, title and refresh state after recreation; the adapter and playback
        // state come from the playlist and service instead.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was in progress counts as showing track info, which changes the load
            // age chosen further down.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects and refreshPlayerUi
            // possibly replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The refresh animation flags are restored so a recreation during expansion resumes
            // the animation once the menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an intent:
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a configuration change does not
        // replay the requested track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Null values of playlist will be handled during playlist load/expansion:
        playFirstTrack = false;

        // When the manager is idle, this screen decides how to get its playlist; when it is busy,
        // the pending broadcast will deliver the list.
        if (!Audio472224_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays; an expandable list needs the manager
            // service, any other is built right here.
            playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio472224_track_types, R.array.Audio472224_track_files);
            if (playlistExpandable)
            {
                // Attempt to load or expand the playlist in a service thread:
                needRefreshAction = true;
                // The saved list may be up to 86,400,000 ms, that is 24 hours, old; 0 is passed
                // instead while the track info dialog is or was up or its fetch was pending.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable tracks are turned into a playlist synchronously from the four
                // arrays, with the stored modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio472224/playlist_901942_532887_472224";

                expander = expander.fromResources(
                                this,
                                R.array.Audio472224_track_files,
                                R.array.Audio472224_track_titles,
                                R.array.Audio472224_track_descriptions,
                                R.array.Audio472224_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The adapter is installed at once, and autoplay runs here if the service is
                // already bound.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Without saved state, check the track arrays again:
            if (savedInstanceState == null)
            {
                // Without saved state the flags are recomputed; with saved state the values
                // restored above stand.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio472224_track_types, R.array.Audio472224_track_files);
            }
            // The expansion finishes later with a broadcast that stops the animation, so the
            // animation is started again for the new instance.
            if (Audio472224_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad view
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio472224.this, contentLayout);

        // Rotation comes from the default display of the window service.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Colours come from the theme until onToolbarSwatchReady supplies swatch colours.
        applyToolbarTheme(-1);
    }

    /**
     * Inflates the options menu, then decides which optional items to keep. Share is shown as an
     * always-visible action with its icon; refresh is kept only for manager-built playlists and
     * captured in refreshMenuItem, so animation requests made earlier can run now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is turned off the item is removed rather than hidden, so it cannot be
        // selected.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A pending refresh animation requested before the menu existed starts here, since
        // startRefreshAnimation now finds the item.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so the check
     * marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL is shown as shuffle on.
                int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                shuffleMenuItem = shuffleSubMenu.findItem(modeId);
                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is the default entry and is kept for OFF or an unknown mode.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                repeatMenuItem = repeatSubMenu.findItem(modeId);
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and otherwise delegates to the base class; the shuffle items
     * deliberately report unhandled so the base class sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId())
        {
            // Share text prefers the service's now-playing text, wrapped in the listening_to
            // string, plus the item URI when the item is shareable. Example: now-playing "Song"
            // with a shareable item gives listening_to("Song") followed by a space and the item's
            // URI.
            case R.id.share:
                String shareText = "";
                // A service without a track falls back to the local list's current item.
                if (audioService != null && audioService.hasTrack())
                {
                    String now = audioService.getNowPlayingText();
                    if (now != null && now.length() > 0 && !now.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, now);
                    }
                    // The URI is appended even when no now-playing text was added, in which case
                    // it stands alone.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else
                {
                    // formatNowPlaying builds the text from the item's own tags.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareText = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to listening_to with the theme's display name.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                                          PlayerTheme.getDisplayName(this, accentStyle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter
            // can restore it after expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The mode is applied without a toast, since the menu's check mark shows it.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Reported as unhandled so the base class handles the selection too.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat changes need a local playlist; without one the item goes to the base class
            // unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // Stop is delivered as an intent to the service class; with no bound service nothing
            // happens.
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop audio playback:
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled) { return true; }
        else { return super.onOptionsItemSelected(item); }
    }

    /**
     * Resumes a sound-setting request after the write-settings screen closes. The result code is
     * not used; canWriteSettings is checked again because only the system state tells whether the
     * user allowed it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both pending fields must still be set; a cleared request is not resumed.
                if (pendingRequestType != -1 && pendingTrackPosition != -1)
                {
                    checkStoragePermissionAndSet(pendingRequestType, pendingTrackPosition);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        // The base class always sees the result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Marks that the framework is keeping a non-configuration instance for this change; onPause
     * clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate restores. The playlist itself is not
     * saved here; it comes back from the manager or from resources.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a fetch in progress is saved, so a restored pendingTrack always means the info
        // fetch must be redone.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the last stored value is kept but not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saves whether the refresh animation is waiting for the menu.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending); // Flag
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Coming back from the stopped state, the list is refreshed according to the manager's status:
     * an expanded list is expanded again, a saved list is reloaded if at most 24 hours old, and
     * other statuses leave it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expand or reload the playlist depending on the manager's status:
        if (playlistExpandable)
        {
            // Ads are refreshed only for manager-built playlists.
            AdManager.refresh();
            // The status comes from the manager for this context.
            PlaylistStatus status = Audio472224_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position, playback state and current track are stored on every pause, so onCreate
     * and refresh can restore the list position.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save playlist position and state:
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Binds the playback service, registers the three local receivers and refreshes the controls.
     * The bind only happens when neither bound nor requested, and the filters list exactly the
     * actions the receivers compare.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on each start so preference changes made elsewhere apply.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before binding so a second onStart before the connection arrives
        // does not bind twice.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent = new Intent("com.dev.app.amal.mahire.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the previous stop removed it.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.amal.mahire.Audio472224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the last known state even before the service connects; onServiceConnected
        // refreshes it again.
        refreshPlayerUi();
    }

    /**
     * Releases everything onStart acquired: the playlist is saved when the manager is idle,
     * background cache work is cancelled, the service is unbound, the receivers are unregistered
     * and cached views are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving while the manager is still saving or expanding is skipped, so two writes of the
        // same file do not overlap.
        if (playlistExpandable && !Audio472224_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save the current playlist via the service:
            savePlaylist();
        }

        // Cancelling with interruption and nulling the field stops the sync from touching this
        // screen after it stops.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind also has to be undone; resetting both flags lets the next onStart bind
        // again.
        if (serviceBound || serviceStarted)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregistered in the same order they were registered; nulling them lets onStart register
        // fresh receivers.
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

        // With seekbar null the polling runnable and position broadcasts stop updating the view,
        // and the next refresh looks the views up again.
        titleView = null;
        seekbar = null;

        // Also clears progressPending, so a refresh animation is not replayed after a restart that
        // no longer expands.
        stopRefreshAnimation();
    }

    /**
     * The base class delivers colours picked from the toolbar image; -1 for the swatch means none
     * was found and the background stays as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor)
    {
        // The background goes on the music controls container found by its id.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The icon colour goes to applyToolbarTheme, where -1 again means use the theme.
        applyToolbarTheme(iconColor);
    }

    /**
     * The metadata task is cancelled before the base teardown, and the service reference is
     * dropped so the polling runnable stops at its next check.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its playback state name and
     * current index in the activity-private preferences; nothing is written before the layout
     * manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            // These keys live in getPreferences, separate from the mode keys in getAppPreferences.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // The playback state name and current index are written only when a playlist
                    // exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //
    // UI event handlers:
    //

    private void updatePlayPauseButtons(boolean initPlaying)
    {
        // Shows pause only when the caller reports playing and the service is on this list; every
        // other case shows play, so exactly one of the two buttons is visible.
        boolean playing = false;

        // Playback of another screen's list counts as not playing for these buttons.
        if (initPlaying && isServicePlayingPlaylist())
        {
            playing = true;
        }

        // The button references are looked up lazily in case onCreate did not find them.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!playing)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. When the service plays
     * this list, the values come from the service and polling starts if it is playing; otherwise
     * the controls are reset to an idle no-track state.
     */
    private void refreshPlayerUi()
    {
        boolean isPlaying = false;

        // The seek bar is looked up on every call because onStop nulls the field; without the view
        // nothing is updated.
        seekbar = (SeekBar)findViewById(R.id.seekbar);
        if (seekbar == null)
        {
            return;
        }

        // Only playback of an equivalent list drives these controls.
        if (audioService != null && isServicePlayingPlaylist())
        {
            seekbar.setEnabled(true);

            // With no track loaded only the progress is reset, but the bar stays enabled.
            if (!audioService.hasTrack())
            {
                seekbar.setProgress(0);
            }
            else
            {
                // The maximum is set before the progress so the position lands within range.
                seekbar.setMax(audioService.getDuration());
                // A title is taken from the service when none is showing, the title view was
                // dropped, or the status is the no-track text.
                if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service means no position yet.
                int res = audioService.getPosition();
                if (res != -1)
                {
                    seekbar.setProgress(res);
                    setCurrentTime(TimeFormat.format(res));
                }
                else
                {
                    seekbar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int res2 = audioService.getDuration();
                if (res2 != -1)
                {
                    setTotalTime(TimeFormat.format(res2));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Starts the one-second polling chain; progressRunnable keeps it going while
                // playing.
                if (audioService.isPlaying())
                {
                    seekbar.postDelayed(progressRunnable, 1000);
                }
            }
            // The listener is attached again on every refresh; it replaces the previous one.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // setProgress calls from polling and broadcasts arrive with fromTouch false, so
                // only drags by the user reach seekTo and no update loop forms.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    // Honor changes made by the user only, don't report progress back.
                    if (fromTouch)
                    {
                        if (audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Button state follows the service's own isPlaying value.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Idle state: the bar is disabled and zeroed, the title shows no track, the blink is
            // stopped and rows are redrawn.
            seekbar.setEnabled(false);
            seekbar.setProgress(0);
            updatePlayPauseButtons(isPlaying);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Records the text in statusText before showing it, so the value is kept and saved even while
     * no title view exists.
     */
    private void setTrackTitle(String title)
    {
        // The no-track comparisons elsewhere read this field rather than the view.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Builds listening_to text for an item: the title followed by whichever of artist, album and
     * year are non-empty, in parentheses and comma-separated, then the URI if the item is
     * shareable. Example: title "Song", empty artist, album "LP", year "1999" gives "Song (LP,
     * 1999)".
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            // A titled item gets tag details; an untitled one is described by its URI alone.
            if (item.title != null && item.title.length() > 0)
            {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                nowPlaying = item.title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += item.artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + item.album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += item.album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended only in the titled branch, since the untitled branch already
                // uses it.
                if (item.isShareable())
                {
                    if (nowPlaying.length() > 0) { nowPlaying += " "; }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // An untitled item without a URI leaves the text empty.
                if (item.uri != null && item.uri.length() > 0) { nowPlaying = item.uri; }
            }
        }
        // The result is always wrapped, so a null item produces listening_to with an empty
        // argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Acts only when the time view has been looked up; it then stops the controller and leaves the
     * view visible whichever phase the blink was in.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The central check for whether service events and controls apply to this screen;
     * isSamePlaylist compares list equivalence, so an equivalent copy counts too.
     */
    private boolean isServicePlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                 playlist.isSamePlaylist(
                         audioService.getPlaylist()));
    }

    // An address that failed last time is not fetched again:
    private boolean isNewHtml(String html)
    {
        // A null address is never considered new, so no fetch starts for it.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The write-settings check exists from API 23 (M); below that the code treats the permission
     * as already granted.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite reports the user's current choice on the special settings
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Treats the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; without a
     * TelephonyManager the device still counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        boolean phone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null for this service, in which case the phone default
        // stands.
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                phone = false;
            }
        }
        return phone;
    }

    ////
    // PlaylistAdapter.ItemClickListener implementation
    ////

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (trackIndex < 0) { return; }
        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    ////
    // PlaylistAdapter.ContextMenuListener implementation
    ////

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // Group id carries the action and item id the track index, so onContextItemSelected can
        // recover both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for
        // an invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                String title = audioItem.title;
                contextMenu.setHeaderTitle(title);
                // Track info is offered only when the item exists; the header falls back to a
                // generic title otherwise.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony, matching the check
            // in setItemAsRingtone.
            if (ringtoneEnabled && isPhoneDevice())
            {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id using the track index carried as item id.
     * Groups 1 to 3 start the sound-setting chain, 4 shares, 6 shows track info, 11 to 13 and 19
     * manage cache downloads, 14 to 18 control playback. Every known group ends in return true, so
     * the event is consumed even when preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem operatingItem;

        // Context menu items carry the track index as their item id and the action as their group
        // id. This is set up in onCreateContextMenu.
        int trackIndex = item.getItemId();
        // -1 is not a track index from onCreateContextMenu, so such items go to the base class.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Group numbers 1 to 3 match the operation numbers used by the permission steps.
        switch(item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Without write-settings access the user is sent to the settings screen first;
                    // onActivityResult continues from there.
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                    // With settings access the storage permission step runs, which may set the
                    // sound at once.
                    checkStoragePermissionAndSet(1, trackIndex);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }
                    checkStoragePermissionAndSet(2, trackIndex);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }
                    checkStoragePermissionAndSet(3, trackIndex);
                    return true;
                }
                break;

            // Shares one track's formatted text through a send intent; a missing playlist or item
            // shows an error and sends nothing.
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        operatingItem = this.playlist.getItem(trackIndex);
                        if (operatingItem != null)
                        {
                            String newText = formatNowPlaying(operatingItem);
                            // Empty text falls back to listening_to with the theme display name.
                            if (newText.length() == 0)
                            {
                                newText = getString(R.string.listening_to,
                                                    PlayerTheme.getDisplayName(this, accentStyle));
                            }
                            intent = new android.content.Intent(
                                    android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, newText);

                        }
                        else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
                    }
                    else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Parks the item in pendingTrack and shows the progress dialog; onPrepareDialog for
            // that dialog starts the fetch for pendingTrack.
            case 6:
                if (playlist != null)
                {
                    operatingItem = playlist.getItem(trackIndex);
                    if (operatingItem != null)
                    {
                        operatingItem.type.isLiveStream();
                        // Must be set before showDialog, because preparing the dialog reads it
                        // straight away.
                        pendingTrack = operatingItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;

            // Only downloadable tracks that are not live streams are fetched.
            case 11:
                // Download into the cache, then play:
                if (playlist != null)
                {
                    operatingItem = playlist.getItem(trackIndex);
                    if (operatingItem != null && operatingItem.isDownloadable() && !operatingItem.type.isLiveStream())
                    {
                        // A fresh id per request gives each PendingIntent its own request code, so
                        // separate requests do not match and overwrite each other.
                        int notificationId = IdGenerator.next();
                        Playlist local = playlist;
                        String title = operatingItem.title;
                        // The play intent carries everything needed to resume this list after the
                        // download: track index, player type, playlist id, manager prefix and
                        // optional title.
                        Intent playIntent = new Intent("com.dev.app.amal.mahire.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                        if (local != null)
                        {
                            playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_ID", local.id);
                        }
                        playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio472224_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dev.app.amal.mahire.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the playback side reload this screen's saved
                        // playlist file through the manager.
                        Intent playlistIntent = Audio472224_PlaylistManager.createLoadIntent(
                                                this, "Audio472224_playlist.json");
                        // Flags 0 give a PendingIntent with no update or one-shot behaviour, under
                        // its own fresh request code.
                        playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                            playlistIntent, 0));
                        // The play intent is wrapped with the notification id as request code, so
                        // the cache service can fire it once the download completes.
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(this, notificationId, playIntent, 0);
                        // Without a PendingIntent nothing is started and an error is shown.
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the request goes
                            // by DOWNLOAD intent with the same URI and autoplay data.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(operatingItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", operatingItem.uri);
                                cacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Queues a download without autoplay, through the bound service or by intent.
            case 12:
                // Download into the cache:
                if (playlist != null)
                {
                    operatingItem = playlist.getItem(trackIndex);
                    if (operatingItem != null && operatingItem.isDownloadable() && !operatingItem.type.isLiveStream())
                    {
                        // The direct call and the intent carry the same URI, with autoplay off in
                        // the intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(operatingItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", operatingItem.uri);
                            cacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling is only possible through a bound cache service; without one the choice is
            // consumed with no effect.
            case 13:
            {
                // Cancel a download:
                if (playlist != null && audioCacheService != null)
                {
                    operatingItem = playlist.getItem(trackIndex);
                    if (operatingItem != null)
                    {
                        audioCacheService.cancelDownload(operatingItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Both groups start playback of the chosen track the same way a row click does.
            case 14:
            case 15:
            {
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause applies only when the service is on this list and the chosen row is its
            // current track.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    boolean operating = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // isCurrent checks the local list, which equals the service's list here.
                    if (operating && playlist.isCurrent(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Pause audio playback:
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            }

            // Stop uses the same current-track condition as pause.
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean operating = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (operating && playlist.isCurrent(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Stop audio playback:
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            }

            // Resetting the playback position: the current track is seeked to 0 in the service and
            // its stored progress set to 0; any other track only has its stored progress reset.
            // Rows are redrawn so progress displays update.
            case 18:
            {
                // Reset the playback position:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean operating = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // Only the track the service holds can be seeked.
                    if (operating && playlist.isCurrent(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }
                    // Without any change, or without an adapter, the final return still consumes
                    // the event.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the track, directly or through a DELETE intent.
            case 19:
            {
                // Delete from the cache:
                if (playlist != null)
                {
                    operatingItem = playlist.getItem(trackIndex);
                    if (operatingItem != null)
                    {
                        // Both paths identify the entry by the item's URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(
                                    operatingItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dev.app.amal.mahire.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", operatingItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class, the only path that can report unhandled.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by every known group whose action did not return already.
        return true;
    }

    ////
    // OnClickListener implementation
    ////

    @Override
    public void onClick(final View view)
    {
        // Dispatches button clicks by view id; each action needs either the bound service or the
        // local playlist, and without them it does nothing or shows a message.
        if (view == null) { return; }

        int id = view.getId();
        // Play hands the local list to the service and asks it to play the local current index, or
        // 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Hand the current playlist to the service and tell it to start playing:
                audioService.setPlaylist(playlist);

                // startIndex is reset with every handover, as in playTrackAt.
                audioService.startIndex = 0;

                // Send the play intent to the player service:
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The local cursor decides the track, so prev or next pressed while idle choose
                // what play starts.
                playIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause goes to the service as an intent even when it plays another screen's list.
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                // Stop audio playback:
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Synchronize operations depending on whether the service active playlist
            // is the same as the current one:
            if (isServicePlayingPlaylist())
            {
                Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(skipIntent);
            }
            else
            {
                // When the service is not on this list, prev only moves the local cursor and
                // redraws rows; nothing starts playing.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
        }
        else if (id == R.id.next)
        {
            // Next follows the same rule: the service skips when it plays this list, otherwise
            // only the local cursor advances, as a manual advance.
            if (isServicePlayingPlaylist())
            {
                Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(skipIntent);
            }
            else
            {
                // A manual advance is passed so the list can treat it differently from an
                // automatic one at track end.
                if (playlist != null)
                {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode =  getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press cycles off, one track, all tracks, then off again.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    ////
    // Toast utilities:
    ////

    private void showToast(String display)
    {
        // Empty or null text shows nothing.
        if (display != null && display.length() > 0)
        {
            // The toast is created once with empty text and reused; later calls only set its text
            // and show it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(display);
                toast.show();
            }
        }
    }

    ////
    // Dialog utilities:
    ////

    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Two-button confirmation; the click listener receives both buttons and tells them apart
        // by `which`, and a cancel goes only to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // Positive and negative buttons share one listener, so callers must switch on the button
        // constant.
        builder.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Creates the two managed dialogs by id; other ids go to the base class. Managed dialogs are
     * kept between showDialog calls until removeDialog discards them, and onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Track details dialog; its content view is kept in trackInfoView so onPrepareDialog
            // and onSaveInstanceState can reach the fields and scroll view.
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a recreation after dismissal does
                // not reopen the dialog.
                android.support.v7.app.AlertDialog builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface di, int i)
                                  {
                                      showingTrackInfo = false;
                                  }
                              })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public void onCancel(DialogInterface dialog2)
                                  {
                                      showingTrackInfo = false;
                                  }
                              })
                        .create();
                dialog = builder;
                break;
            }

            // Progress dialog shown while metadata is fetched; preparing it starts the fetch.
            case GETTING_INFO_DIALOG:
            {
                // Indeterminate because the fetch reports no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling aborts the fetch, forgets the track and discards the dialog, so
                    // the next showDialog creates and prepares a fresh one; with no task running
                    // nothing happens.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Content view of the track info dialog, created in onCreateDialog.
     */
    View trackInfoView;

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog. The base class runs first, then the branch for the id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Content is filled only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or null title shows the no-title text instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                                       getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together: artist, album, year, stream status and description
                    // in turn.
                    View titleSep = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View titleSepLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.VISIBLE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.VISIBLE); }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.GONE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    titleSep = (View) trackInfoView.findViewById(R.id.album_heading);
                    titleSepLine = (View) trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.VISIBLE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.VISIBLE); }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.GONE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    titleSep = (View) trackInfoView.findViewById(R.id.year_heading);
                    titleSepLine = (View) trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.VISIBLE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.VISIBLE); }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.GONE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    titleSep = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleSepLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.VISIBLE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.VISIBLE); }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.GONE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    titleSep = (View) trackInfoView.findViewById(R.id.description_heading);
                    titleSepLine = (View) trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.VISIBLE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.VISIBLE); }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new description text is
                            // laid out; scrolling earlier would find no content height and land at
                            // the top.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                            {
                                // The saved offset is applied once per preparation; the
                                // info-building paths reset it to 0 for new content.
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (titleSep != null) { titleSep.setVisibility(View.GONE); }
                        if (titleSepLine != null) { titleSepLine.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }
                }
                break;
            }

            // Starts the fetch for pendingTrack. Live streams ask for stream status unless their
            // address failed before; stored tracks read their tags from an asset or URL. Each path
            // ends by replacing this dialog with the track info dialog.
            case GETTING_INFO_DIALOG:
            {
                // Captured in a final local because the callbacks below run later, after
                // pendingTrack may have changed.
                final AudioItem operatingItem = pendingTrack;
                // Without a track there is nothing to fetch, so the dialog is discarded.
                if (operatingItem == null)
                {
                    // The removal is posted so it runs after this prepare callback has returned.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                    }
                    return;
                }

                // Live streams have no tags to read; their details come from the stream status
                // fetch.
                if (operatingItem.type.isLiveStream())
                {
                    // Live streams report their Shoutcast status:
                    if (isNewHtml(operatingItem.uri))
                    {
                        // Kept set while the status fetch runs so a recreation restarts it.
                        pendingTrack = operatingItem;
                        // A null result records the address as bad, so the next request skips the
                        // fetch; the dialog is still shown, with the title only.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DialogListener()
                        {
                            @Override
                            public void onResult(ShoutcastInfo info)
                            {
                                // A null info and a failed address both leave showTrackInfo
                                // without status lines.
                                if (info == null)
                                {
                                    lastBadHtml = operatingItem.uri;
                                }
                                showTrackInfo(operatingItem, info);
                            }

                            // onError records the failing URL but opens no dialog; the progress
                            // dialog stays until cancelled.
                            @Override
                            public void onError(String url, int code)
                            {
                                lastBadHtml = url;
                            }
                        });
                        // Stored so cancel and onDestroy can stop it.
                        metadataTask = task;
                        task.execute(new String[]{operatingItem.uri});
                        return;
                    }
                    // For an address that failed before, details are shown at once without status
                    // lines.
                    showTrackInfo(operatingItem, ShoutcastInfo.empty());
                    return;
                }

                // Read the track tags in a background task so we don't block the UI thread:
                pendingTrack = operatingItem;
                // Shared result handler for asset and URL tag reading. Tag values are copied
                // before the handler post; the dialog swap then runs on the UI thread with the
                // item's own title when the tags have none.
                DetailsCallback trackDetailsCallback = new DetailsCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // Without tags (null) the item's own title is used below.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null;
                        final String year = info != null ? info.year : null;
                        // Cleared as soon as a result arrives, so a late cancel does not act on a
                        // finished task.
                        metadataTask = null;
                        pendingTrack = null;
                        // All dialog changes go through the handler so they happen on the UI
                        // thread.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_INFO_DIALOG);
                                    // A missing or empty tag title falls back to the playlist
                                    // item's title.
                                    trackInfoTitle = title != null && title.length() > 0 ?
                                                     title : operatingItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = operatingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Bundled tracks are opened as assets, relative to the playlist folder when one is
                // set.
                if (operatingItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(trackDetailsCallback);
                    metadataTask = task;
                    try
                    {
                        String filename = operatingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String strName = folder != null && !"".equals(folder) ?
                                folder + "/" + filename : filename;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the fallback below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(strName)});
                        return;
                    }
                    catch (IOException ioe)
                    {
                        // On failure the dialog still appears, showing the item's title and
                        // description with no tags.
                        ioe.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(operatingItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track has its tags read from its URI.
                UrlInfoTask task = new UrlInfoTask(trackDetailsCallback);
                metadataTask = task;
                task.execute(new String[]{operatingItem.uri});
                break;
            }

            default:
            {
                break;
            }
        }
    }

    ////
    // Basic utility methods:
    ////

    private void savePlaylist()
    {
        // Save the current playlist via the service:
        Intent playlistIntent = new Intent("com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.SAVE",
                                           null,
                                           this,
                                           Audio472224_PlaylistManager.class);
        // The manager saves the list it holds as current, so it is registered just before the SAVE
        // intent starts; the file name matches the one load and expand use.
        playlistIntent.putExtra(
            "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME", "Audio472224_playlist.json");
        // The static slot is overwritten, so the manager saves this screen's current list even if
        // another one was registered before.
        Audio472224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Asks the manager to load the saved playlist file; the result comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent playlistIntent = new Intent(
                "com.dev.app.amal.mahire.Audio472224.PlaylistManager.action.LOAD",
                null,
                this,
                Audio472224_PlaylistManager.class);

        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
                "Audio472224_playlist.json");
        // maxAgeMilliseconds is passed to the manager unchanged; onCreate passes 86,400,000 (24
        // hours) or 0, and onRestart passes 86,400,000.
        playlistIntent.putExtra(
                "com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(playlistIntent);
    }

    /**
     * Maps a RingtoneManager type to the user-facing name used in error messages.
     */
    private String getSetTypeName(int ringtoneType)
    {
        int typeId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                // Any type other than the three handled ones throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    /**
     * Ends a live-stream info fetch: clears the task and pending track, then on the UI thread
     * removes the progress dialog, builds title and status lines from `info`, empties the tag
     * fields and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared at once, before the posted work, so cancel or onDestroy does not act on the
        // finished task.
        metadataTask = null;
        pendingTrack = null;
        // The dialog work must run on the UI thread even when this is called from a fetch
        // callback.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded rather than dismissed, so a later info
                    // request gets a fresh one.
                    removeDialog(GETTING_INFO_DIALOG);

                    String shoutcast;
                    // Stream status is shown only when real status was returned. Null and empty()
                    // both fall back to the item title.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        // Lines are separated by the platform line separator.
                        String sep = System.getProperty("line.separator");
                        // A non-empty stream name is added below the item title after a blank
                        // line; otherwise the title stands alone.
                        trackInfoTitle =
                            (info.getName().length() > 0 ? item.title + sep + sep +
                               info.getName() : item.title);
                        // Status lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                                                 R.string.metadata_status_offline) +
                                    sep +
                                    getString(R.string.metadata_current_listeners, info.currentListeners,
                                                                                   info.uniqueListeners) + sep +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Tag sections are emptied so onPrepareDialog hides them and no values from an
                    // earlier track remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Now show the dialog whose fields were just updated...
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the dialog only
                    // when it is true.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Background reconciliation of the cache service's entries with the files on disk and with
     * current playback. It returns true when any entry changed, and onPostExecute then redraws the
     * list rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The activity whose playlist and services the task reads; all access goes through this
         * reference.
         */
        Audio472224 thiz;

        /**
         * Runs off the UI thread and walks the whole playlist, stopping early when cancelled. With
         * a bound player it also syncs queued downloads and playing states; without one it only
         * checks files.
         */
        @Override
        protected final Boolean doInBackground(Void ... params)
        {
            // Becomes true on any change that affects how rows look.
            Boolean retVal = false;
            // Needs both a playlist and the cache service; otherwise the result is false.
            if (thiz.playlist != null && thiz.audioCacheService != null)
            {
                // Storage and network state are sampled once for the whole pass.
                boolean useCache = NetworkUtils.isStorageAvailable();
                boolean connected = NetworkUtils.isNetworkAvailable();
                boolean playlistActive;
                AudioItem operatingItem;
                int count;

                // With the player bound, playback state can also be reconciled.
                if (thiz.audioService != null)
                {
                    playlistActive = thiz.playlist.isSamePlaylist(
                            thiz.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so the in-use test below is false for every row.
                    operatingItem = playlistActive ? thiz.audioService.getCurrentItem() : AudioItem.empty();
                    count = thiz.playlist.size();
                    // isCancelled is checked on every iteration so onStop's cancel ends the loop
                    // quickly.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = thiz.playlist.getItem(i);
                        if (item == null) { continue; }
                        String address = item.uri;
                        // Marks the row the service is actually playing.
                        boolean itemInUse = item.isSameAs(operatingItem);

                        // Items with no cache entry skip the file checks but still get the
                        // playback sync further down.
                        if (!thiz.audioCacheService.hasEntry(address)) { }
                        else
                        {
                            CacheItem cacheItem = thiz.audioCacheService.getItem(address);
                            // An entry marked available is checked for its file; without usable
                            // storage, a file name or the file itself, it is marked unavailable.
                            if (cacheItem.available)
                            {
                                // The file path comes from the cache service; availability
                                // requires storage, a non-empty file name and an existing file.
                                boolean available = (useCache &&
                                                     (thiz.audioCacheService != null) &&
                                                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                      (new File(thiz.audioCacheService.getPath(cacheItem.fileName)).exists()));
                                if (!available)
                                {
                                    thiz.audioCacheService.setAvailable(address, false);
                                    retVal = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry that is not marked available becomes
                                // available when its file exists, and is reset to NONE when the
                                // file is gone.
                                boolean available = (useCache &&
                                                     thiz.audioCacheService != null &&
                                                     cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                     (new File(thiz.audioCacheService.getPath(cacheItem.fileName)).exists()));
                                if (available)
                                {
                                    thiz.audioCacheService.setAvailable(address, true);
                                    retVal = true;
                                }
                                else
                                {
                                    // Resetting to NONE makes a missing download show as not
                                    // cached.
                                    thiz.audioCacheService.setStatus(address, CacheItem.CacheState.NONE);
                                    retVal = true;
                                }
                            }

                            // The state is taken from the CacheItem fetched above, before any
                            // setStatus call in this iteration.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are handed to the downloader only while the network
                            // is up, and only for downloadable non-stream items.
                            if (connected && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    thiz.audioCacheService.enqueueDownload(address);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING ||
                                     status == CacheItem.CacheState.STREAMING)
                            {
                                // Items marked as playing but not in use are reset:
                                if (!playlistActive || !itemInUse)
                                {
                                    thiz.audioCacheService.setStatus(address, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }
                        }

                        // The row in use takes its state from the player: streaming or playing
                        // while it plays, paused while it is paused.
                        if (playlistActive && itemInUse)
                        {
                            // Synchronize state with audio service:
                            if (thiz.audioService.isPlaying())
                            {
                                // isStreaming tells a stream being played apart from a local file,
                                // so the row can show which one.
                                if (thiz.audioService.isStreaming())
                                    thiz.audioCacheService.setStatus(address, CacheItem.CacheState.STREAMING);
                                else
                                    thiz.audioCacheService.setStatus(address, CacheItem.CacheState.PLAYING);
                                retVal = true;
                            }
                            else if (thiz.audioService.isPaused())
                            {
                                thiz.audioCacheService.setStatus(address, CacheItem.CacheState.PAUSED);
                                retVal = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the file checks run, using the same availability
                    // rule as above.
                    count = thiz.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = thiz.playlist.getItem(i);
                        if (item == null) { continue; }
                        String address = item.uri;
                        if (!thiz.audioCacheService.hasEntry(address)) { }
                        else
                        {
                            CacheItem cacheItem = thiz.audioCacheService.getItem(address);
                            if (cacheItem.available)
                            {
                                boolean available = (useCache &&
                                                     (thiz.audioCacheService != null) &&
                                                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                      (new File(thiz.audioCacheService.getPath(cacheItem.fileName)).exists()));
                                if (!available)
                                {
                                    thiz.audioCacheService.setAvailable(address, false);
                                    retVal = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean available = (useCache &&
                                                     thiz.audioCacheService != null &&
                                                     cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                     (new File(thiz.audioCacheService.getPath(cacheItem.fileName)).exists()));
                                if (available)
                                {
                                    thiz.audioCacheService.setAvailable(address, true);
                                }
                                else
                                {
                                    thiz.audioCacheService.setStatus(address, CacheItem.CacheState.NONE);
                                }
                                // Every downloaded entry counts as a change here, whichever way
                                // its check went.
                                retVal = true;
                            }
                        }
                    }
                }
            }
            else if (thiz.playlist != null) { }
            // Boxes the flag for onPostExecute.
            return new Boolean(retVal);
        }

        /**
         * Cancellation needs no cleanup because the task changes only cache entries.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // onStop cancels the task, so a result arriving after that is ignored.
            if (isCancelled()) { return; }
            if (result.booleanValue())
            {
                if (thiz.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = thiz.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
