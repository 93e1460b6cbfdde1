/*
 * Runs the same behaviour tests against every audio screen activity listed in SCREENS, once per
 * class. Each test gets a fresh stub web server, a media-player shadow that gives every source a
 * 10000 ms length, and a new ScreenHost that launches, settles and rotates the activity. Expected
 * texts come from each screen's own resources, found by prefixing the class's simple name, so one
 * test body fits all screens. Tests act through clicks and menu or context-menu callbacks, then
 * call host.settle so queued work runs before the asserts read views, toasts, dialogs or started
 * intents.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, run over each screen class: started from the launcher, with the
 * stand-in web server on localhost:8090 behind the sample playlists' remote entries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ScreenTest
{
    // One screen class per line
    private static final Class<?>[] SCREENS = {
        Audio472224.class,
        Audio472227.class,
        Audio472230.class,
        Audio472232.class,
        Audio472234.class,
        Audio472237.class,
        Audio472241.class,
        Audio472247.class,
        Audio472253.class,
    };

    // The screens whose track-info dialog shows a file's tags; the others show only the item's fields
    private static final Set<Class<?>> TAGS_SHOWN = Set.of(Audio472224.class, Audio472230.class,
            Audio472234.class, Audio472237.class, Audio472241.class, Audio472247.class, Audio472253.class);

    /**
     * The "{0}" pattern labels each run with the first row element, the class's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each row is {simple name, class}, in the constructor's parameter order; runs follow the
        // order of SCREENS.
        return Arrays.stream(SCREENS).map(screen -> new Object[]{screen.getSimpleName(), screen})
                .collect(Collectors.toList());
    }

    private final Class<? extends Activity> screenClass;
    /**
     * Prefix for resource lookups, e.g. "Audio472224" gives "Audio472224_activity_title" and
     * "Audio472224_track_titles".
     */
    private final String name;
    /**
     * Replaced when a test restarts it, so tearDown stops whichever instance is current.
     */
    private StubWebServer server;
    private Application app;
    private ScreenHost host;
    /**
     * Reassigned after each launch or rotation, because the old activity instance no longer shows
     * the screen.
     */
    private Activity screen;

    @SuppressWarnings("unchecked")
    public ScreenTest(String name, Class<?> screenClass)
    {
        this.name = name;
        // The cast is unchecked because of erasure, so a non-Activity entry would fail only where
        // the class is used as an activity.
        this.screenClass = (Class<? extends Activity>) screenClass;
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Started before each test and stopped after it, so a test that stops it leaves no server
        // for the next test.
        server = StubWebServer.start(8090);
        // The device's decoder: every track lasts ten seconds and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A new host per test, so no activity controller carries over between tests.
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void opensFromTheLauncherWithTitleAndRows()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = app.getPackageManager();
        // Matches the launcher entry by fully qualified class name; orElse(null) lets
        // assertNotNull report the missing entry with the screen's name.
        ResolveInfo entry = pm.queryIntentActivities(launcher, 0).stream()
                .filter(info -> screenClass.getName().equals(info.activityInfo.name)).findFirst().orElse(null);
        assertNotNull(name + " is a launcher entry", entry);

        screen = host.launch(screenClass);
        // getIdentifier gives 0 for a missing name, and getString then throws, so every screen
        // needs its own title string.
        String title = screen.getString(resource("string", name + "_activity_title"));
        assertEquals(title, String.valueOf(entry.loadLabel(pm)));
        assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(array("titles")[0], text(row(0), R.id.row_title));
        assertEquals(array("descriptions")[0], text(row(0), R.id.row_description));
        // Nothing plays right after launch, so the title area shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt()
    {
        play(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(array("titles")[1], text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        // The playing row is marked in the list as well as in the player bar.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_mark).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndStop()
    {
        play(0);
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals(array("titles")[1], text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals(array("titles")[0], text(screen, R.id.track_title));

        // Stop is reached only through the toolbar menu, so its handler is called directly.
        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        host.settle(300);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the elapsed time to zero as well as showing the play button.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats it as a drag. From 6000 ms, 1200 ms of play
        // reaches 7200 ms, so the label reads 0:06 or 0:07 depending on when it last updated.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        // the elapsed time then follows the player, which plays on from the new position
        host.settle(1200);
        assertTrue(text(screen, R.id.time_current), text(screen, R.id.time_current).matches("0:0[67]"));
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKept()
    {
        play(0);
        // Titles are read before shuffle is turned on, so each row's shown title is the reference.
        int rows = adapter().getItemCount();
        String[] shown = new String[rows];
        for (int i = 0; i < rows; i++)
            shown[i] = text(row(i), R.id.row_title);
        screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_on));
        // shuffle changes the play order only: each row still plays the track it shows
        for (int i = rows - 1; i >= 0; i--)
        {
            row(i).performClick();
            host.settle(500);
            assertEquals(shown[i], text(screen, R.id.track_title));
        }
        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        // The menu set repeat-all, so the first tap turns repeat off and the second sets
        // repeat-one, as the two toasts check.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));

        // Destroys the instance so the next launch is a new activity; the checked states below can
        // only come from what the screen stored.
        host.controller.pause().stop().destroy();
        screen = host.launch(screenClass);
        Menu menu = menu();
        // Menu check states are applied in onPrepareOptionsMenu, so it is called before reading
        // them.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        // Shuffle was kept on, so one tap turns it off.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // shuffle off: next plays the next row
        row(0).performClick();
        host.settle(500);
        click(R.id.next);
        assertEquals(shown[1], text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetAFileAndALiveStream()
    {
        screen = host.launch(screenClass);
        int asset = -1;
        int file = -1;
        int stream = -1;
        // Walking down from the end leaves each index at the lowest row of its kind; a kind with
        // no row stays -1 and item(-1) fails.
        for (int i = adapter().getItemCount() - 1; i >= 0; i--)
        {
            AudioItem item = item(i);
            asset = item.isAsset() ? i : asset;
            stream = item.type.isLiveStream() ? i : stream;
            file = !item.isAsset() && !item.type.isLiveStream() ? i : file;
        }
        // Registers tags for the file's URI only, so the metadata shadow has a title and artist
        // for that one source.
        DataSource tagged = DataSource.toDataSource(item(file).uri, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, item(file).title);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");

        // the stand-in's status page: online, 2 listeners, 3 unique, a song title
        String online = screen.getString(R.string.metadata_status_online);
        // Opened first, so the later checks show that the stream's status text does not remain in
        // other tracks' dialogs.
        String info = trackInfo(stream);
        assertTrue(info, info.contains(online)
                && info.contains(screen.getString(R.string.metadata_current_listeners, 2, 3))
                && info.contains("Test Tone"));
        // the stream's status does not stay for the tracks after it
        info = trackInfo(asset);
        // 30 titles the dialog from the tags alone: the untagged asset has no title there
        String assetTitle = screenClass == Audio472230.class
                ? screen.getString(R.string.track_has_no_title) : item(asset).title;
        assertTrue(info, info.contains(assetTitle) && info.contains(item(asset).description) && !info.contains(online));
        info = trackInfo(file);
        // The artist must appear exactly when the screen shows tags; screens that don't must show
        // the item's description instead.
        boolean tags = TAGS_SHOWN.contains(screenClass);
        assertTrue(info, info.contains(item(file).title) && info.contains("Stub Artist") == tags
                && (tags || info.contains(item(file).description)) && !info.contains(online));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps()
    {
        // Storage must read as mounted, or the sound cannot be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts without the write-settings right so the prompt path runs.
        settingsAccess(AppOpsManager.MODE_ERRORED);
        screen = host.launch(screenClass);

        // first the right to change settings: a prompt, then the system's settings screen
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Settling lets the button's handler start the system settings screen.
        host.settle(100);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Granted before the result is delivered, so the screen's re-check on return finds the
        // right.
        settingsAccess(AppOpsManager.MODE_ALLOWED);
        // Simulates coming back from the settings screen, which continues to the storage
        // permission request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant goes into the shadow app and, below, through the result callback, since the
        // screen may check either.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle(300);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // with both granted, the other sounds are set at once
        contextItem(0, R.string.audio_context_menu_notification_sound);
        // Both are selected before a single settle; with both rights held, no prompt stands
        // between them.
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        host.settle(300);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    // The system setting "modify system settings" for this app
    private void settingsAccess(int mode)
    {
        // Sets the app-op mode for this process's uid and this package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void sharesThePlayingTrackAndARow()
    {
        play(0);
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Only the start is compared, since text may follow the formatted title.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, array("titles")[0])));

        // The same share from the context menu of row 1 carries that row's title.
        contextItem(1, R.string.audio_context_menu_share);
        shared = shadowOf(screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, array("titles")[1])));
    }

    @Test
    public void refreshReadsAnExpandablePlaylistAgain() throws Exception
    {
        // Decides from the screen's track type and file arrays whether the playlist expands a
        // feed, which decides if a refresh item exists.
        boolean expandable = Playlist.isExpandable(app, resource("array", name + "_track_types"),
                resource("array", name + "_track_files"));
        server.stop();
        // opened while the server is away: the feed cannot be read, so no playlist
        screen = host.launch(screenClass);
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Screens without an expandable playlist have no refresh item, and the test ends there.
        if (!expandable)
        {
            assertNull(refresh);
            return;
        }
        // With the feed unreadable, the list may have no adapter at all or an empty one.
        assertTrue(adapter() == null || adapter().getItemCount() == 0);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

        // Restarted on the same port the playlist's remote entries point to.
        server = StubWebServer.start(8090);
        screen.onOptionsItemSelected(refresh);
        // The expanded action view is the refresh spinner; it must collapse once the reload
        // finishes.
        assertTrue("refresh spinner runs", MenuItemCompat.isActionViewExpanded(refresh));
        host.settle(500);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(array("titles")[0], text(row(0), R.id.row_title));
        // the feed's episodes follow the plain tracks
        assertEquals("Episode 1", item(array("titles").length - 1).title);
    }

    @Test
    public void trackInfoDialogSurvivesRotation()
    {
        screen = host.launch(screenClass);
        String info = trackInfo(0);
        screen = host.rotate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The rotated dialog must show the same texts as before rotation.
        assertEquals(info, ScreenHost.texts(dialog.getWindow().getDecorView()));

        // rotated while the info is still being read: the fetch starts again before an
        // expandable playlist is back, and ends
        PausedExecutorService reader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(reader);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        contextItem(0, R.string.audio_context_menu_track_info);
        screen = host.rotate();
        // Runs the held fetch only after the new activity exists, then settles so its results are
        // delivered.
        reader.runAll();
        host.settle(300);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when the latest dialog is not a progress dialog still on screen.
        assertFalse("still reading", latest instanceof ProgressDialog && latest.isShowing());
    }

    @Test
    public void playsTheLaunchTrackOnceNotAgainAfterRotation()
    {
        // Row 1 is asked for through the launch intent instead of a tap.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, screenClass).putExtra("AutoPlayTrack", 1);
        // Built directly instead of through host.launch so the custom intent is used.
        host.controller = Robolectric.buildActivity(screenClass, launch).setup();
        host.settle(500);
        screen = host.controller.get();
        assertEquals(array("titles")[1], text(screen, R.id.track_title));
        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        host.settle(300);
        // The rotated activity gets the same intent again; a visible play button shows the launch
        // track did not start a second time.
        screen = host.rotate();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoForATrackThatIsGoneShowsNothing()
    {
        screen = host.launch(screenClass);
        MenuItem info = contextMenu(0, R.string.audio_context_menu_track_info);
        // Three past the end, so no row exists for it.
        int gone = adapter().getItemCount() + 3;
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Keeps the real item's group and title but sets its id to the missing position.
        screen.onContextItemSelected(menu.add(info.getGroupId(), gone, 0, info.getTitle()));
        host.settle(300);
        // No dialog may open for a row that doesn't exist.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Opens the screen and taps a row: the track plays
    private void play(int row)
    {
        screen = host.launch(screenClass);
        // Settling lets the player's preparation and UI updates run before asserts.
        row(row).performClick();
        host.settle(500);
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        // Each click is followed by a settle so its effects are visible to the next assert.
        host.settle(300);
    }

    // The texts of the track-info dialog of a row, once the dialog shows (an open one is closed first)
    private String trackInfo(int row)
    {
        // Closes any open dialog first, then returns the track-info dialog for the row.
        Dialog dialog = ScreenHost.openTrackInfo(host, screen, row);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ScreenHost.texts(dialog.getWindow().getDecorView());
    }

    private void contextItem(int row, int titleRes)
    {
        screen.onContextItemSelected(contextMenu(row, titleRes));
        host.settle(300);
    }

    // What a long press on a row ends in: the row builds its context menu
    private MenuItem contextMenu(int row, int titleRes)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Runs the row's own context-menu creation, as a long press would.
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Matches by displayed title, so the lookup follows the screen's string resources, not
            // item ids.
            if (screen.getString(titleRes).equals(String.valueOf(menu.getItem(i).getTitle())))
            {
                return menu.getItem(i);
            }
        }
        // Fails the test when the screen offers no such item for that row.
        throw new AssertionError("no " + screen.getString(titleRes) + " in the context menu");
    }

    private Menu menu()
    {
        // The screen's menu lives on its toolbar, so items are read from there.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private View row(int index)
    {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Scroll and settle first: a row off screen has no view holder, and
        // findViewHolderForAdapterPosition would return null.
        rows.scrollToPosition(index);
        host.settle(100);
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private PlaylistAdapter adapter()
    {
        // May be null when the screen never got a playlist, as in the refresh test.
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private AudioItem item(int row)
    {
        return adapter().getItem(row);
    }

    private int drawableOf(int id)
    {
        // Returns the resource id the drawable was created from, so icons can be compared by id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String[] array(String kind)
    {
        // E.g. array("titles") reads the "<name>_track_titles" string array.
        return app.getResources().getStringArray(resource("array", name + "_track_" + kind));
    }

    private int resource(String type, String resourceName)
    {
        // Returns 0 when no resource has that name and type.
        return app.getResources().getIdentifier(resourceName, type, app.getPackageName());
    }

    private static String text(Activity activity, int id)
    {
        // String.valueOf turns a CharSequence, including a styled one, into a plain string for
        // comparison.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String text(View view, int id)
    {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
