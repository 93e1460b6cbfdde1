/*
 * Drives one activity of the app under Robolectric through a scripted list of user steps and logs
 * what each step leaves on screen. start launches the screen through ScreenHost, then for each
 * semicolon-separated step calls act, which performs it and settles the host, and then show, which
 * prints title, rows, playback texts, dialog, started intent, changed default sounds and new
 * toasts, and saves a PNG. Several pieces of state carry across steps: the current activity
 * (replaced on rotate), the last long press's context menu, the last started intent awaiting a
 * grant, the toast count, the sound map and the step counter.
 */
package com.dev.app.amal.mahire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): opens a screen under Robolectric the way the launcher does, with the
 * stand-in web server on localhost:8090, acts on it step by step as a user would, and after each
 * step prints what the screen shows and saves a screenshot in target/screens/.
 * Run: mvn -q test -Dtest=StartScreen -Dscreen=Audio472224 -Dsteps="tap 0; pause; next"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowManagedDialogs.class)
public class StartScreen
{
    /**
     * Each entry is a verb and an optional argument. Menu and context arguments are item titles,
     * matched ignoring case.
     */
    private static final String DEFAULT_STEPS = "tap 0; pause; play; next; previous; shuffle; repeat; "
            + "seek 50; menu Go to current track; longpress 0; context Track info; rotate; back; stop";

    private ScreenHost host;
    /**
     * Replaced by the host's new instance on every rotate, so nothing found on the old instance
     * should be kept across that step.
     */
    private Activity screen;
    /**
     * Only a longpress sets this and only a context step reads it, so a context step needs an
     * earlier longpress in the same run.
     */
    private ContextMenuBuilder contextMenu;
    /**
     * Holds how many toasts were already printed. show compares it with the shadow's running total
     * so each toast is reported once.
     */
    private int toasts;
    // What the screen opened last and still waits on: the settings screen or a permission request
    private Intent opened;
    /**
     * Holds the last default sound URI seen per ringtone type, so show prints a type only on the
     * step where its URI first appears or changes.
     */
    private final java.util.Map<Integer, String> sounds = new java.util.HashMap<>();
    /**
     * Numbers both the printed headers and the screenshot files; it is incremented before use, so
     * the start header is 01.
     */
    private int step;

    @Test
    public void start() throws Exception
    {
        // The server stays up on the fixed port 8090 for the whole run and is stopped in finally,
        // even when a step throws.
        StubWebServer server = StubWebServer.start(8090);
        try
        {
            String name = System.getProperty("screen", "Audio472224");
            // the device's decoder: every track lasts ten seconds and is ready at once
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            // a device with its external storage mounted
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            host = new ScreenHost();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
            screen = host.launch(cls);
            show("start " + name);
            // Entries are trimmed and empty ones skipped, so a trailing semicolon neither acts nor
            // uses a step number.
            for (String command : System.getProperty("steps", DEFAULT_STEPS).split(";"))
            {
                if (!command.trim().isEmpty())
                {
                    act(command.trim());
                    show(command.trim());
                }
            }
        }
        finally
        {
            server.stop();
        }
    }

    private void act(String command)
    {
        // Splitting into at most two parts keeps the argument whole. For example, "menu Go to
        // current track" gives the verb menu and the argument "Go to current track"; a bare verb
        // gets an empty argument.
        String[] words = command.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0])
        {
            case "tap":
                // The argument is an adapter position, not a child index; row scrolls to it first.
                // A non-numeric argument throws NumberFormatException out of the test.
                row(Integer.parseInt(arg)).performClick();
                break;
            case "longpress":
                // what a long press ends in: the row builds its context menu
                contextMenu = new ContextMenuBuilder(screen);
                row(Integer.parseInt(arg)).createContextMenu(contextMenu);
                print("  context menu: " + titles(contextMenu));
                break;
            case "context":
                // A title missing from the last context menu makes find throw
                // IllegalArgumentException. Unlike in the menu step, that exception is not caught,
                // so it ends the run.
                screen.onContextItemSelected(find(contextMenu, arg));
                break;
            case "play": case "pause": case "next":
                click(words[0]);
                break;
            case "previous":
                // Step words map to the screen's id names: previous to prev, and shuffle or repeat
                // to indicator_shuffle or indicator_repeat. click only reports a missing or hidden
                // view.
                click("prev");
                break;
            case "shuffle": case "repeat":
                click("indicator_" + words[0]);
                break;
            case "menu":
                // "menu Refresh", or a submenu's item: "menu Shuffle > On"
                try
                {
                    MenuItem item = null;
                    Menu menu = toolbarMenu();
                    // Each title is searched in the menu reached so far. For "Shuffle > On",
                    // Shuffle is found in the toolbar menu; because it has a submenu, On is then
                    // searched inside it, and the last item found is the one selected. Because
                    // find also descends into submenus, "menu On" alone picks the first item
                    // titled On anywhere.
                    for (String title : arg.split(">"))
                    {
                        item = find(menu, title.trim());
                        menu = item.hasSubMenu() ? item.getSubMenu() : menu;
                    }
                    screen.onOptionsItemSelected(item);
                }
                catch (IllegalArgumentException e)
                {
                    // Catches both a missing title and any IllegalArgumentException thrown by the
                    // screen's handler; either is printed and the run goes on.
                    print("  " + e.getMessage());
                }
                break;
            case "stop":
                screen.onOptionsItemSelected(find(toolbarMenu(), "Stop"));
                break;
            case "seek":
                // a user's drag: the bar tells its listener, from the user
                SeekBar bar = screen.findViewById(id("seekbar"));
                // Multiplying before dividing keeps integer precision. For example, max 1000 with
                // seek 50 gives 500, and max 7 with seek 50 gives 350 / 100 = 3.
                bar.setProgress(bar.getMax() * Integer.parseInt(arg) / 100);
                // Passes fromUser true, as a drag would. setProgress on its own does not mark the
                // change as the user's.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // "dialog ok" presses the positive button and any other argument presses the
                // negative one. Nothing happens unless the latest dialog is a showing support
                // AlertDialog.
                if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing())
                {
                    ((android.support.v7.app.AlertDialog) dialog).getButton("ok".equals(arg)
                            ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            case "grant":
                // the user grants what the open settings screen or permission dialog asks, once;
                // its result comes back the way the platform returns it
                Intent data = null;
                // The permission names come from the request intent itself. The new int array is
                // all zeros, which equals PackageManager.PERMISSION_GRANTED, so every name is
                // reported granted.
                if (opened != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.getAction()))
                {
                    String[] names = opened.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    shadowOf(screen.getApplication()).grantPermissions(names);
                    data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
                }
                else if (opened != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(opened.getAction()))
                {
                    // Writing settings is an app op, so granting it means setting that op to
                    // allowed for this uid and package. Its result carries no data.
                    shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                            AppOpsManager.MODE_ALLOWED);
                }
                else
                {
                    print("  nothing asks to be granted");
                    break;
                }
                // The result is returned under the intent show recorded. Clearing opened
                // afterwards makes a second grant print that nothing is asked.
                shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, data);
                opened = null;
                break;
            case "rotate":
                // The old activity instance must not be used after this point; every later step
                // reads the new one.
                screen = host.rotate();
                break;
            case "back":
                Dialog shown = ShadowDialog.getLatestDialog();
                // A showing dialog is cancelled instead of the screen getting the back press;
                // onBackPressed is called only when no dialog is showing.
                if (shown != null && shown.isShowing())
                {
                    shown.cancel();
                }
                else
                {
                    screen.onBackPressed();
                }
                break;
            case "wait":
                // The argument is in seconds and settle takes milliseconds, so "wait 3" settles
                // 3000, computed in long.
                host.settle(Integer.parseInt(arg) * 1000L);
                break;
            default:
                print("  unknown step: " + command);
        }
        // Every step, including an unknown one, ends with this settle before show reads the
        // screen.
        host.settle(400);
    }

    private void show(String what) throws Exception
    {
        print(String.format("[%02d] %s", ++step, what));
        // An AppCompat screen with a support action bar prints the bar's title, which can differ
        // from the activity's own title.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        print("  title: " + title);
        RecyclerView rows = screen.findViewById(id("recycler"));
        // Only laid-out rows are children, so this lists what is on screen, not the whole adapter.
        // Row i here is a child index, while tap takes an adapter position.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++)
        {
            print("  row " + i + ": " + texts(rows.getChildAt(i)));
        }
        // text gives "-" for a missing view, so screens without player views still print this
        // line.
        print("  now playing: " + text("track_title") + "   time: " + text("time_current") + " / " + text("time_total"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            print("  dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is printed once; it is kept in opened for a later grant.
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null)
        {
            opened = started;
            // A chooser carries the real intent in EXTRA_INTENT. Its action and shared text are
            // printed, while opened keeps the outer intent.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent shown = inner != null ? inner : started;
            print("  opens: " + shown.getAction() + (shown.hasExtra(Intent.EXTRA_TEXT)
                    ? " \"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
        }
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            String sound = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
            // put returns the previous value, so a change is detected in the same call that
            // records it. String.valueOf turns a null URI into "null", which is never printed.
            if (!sound.equals(sounds.put(type, sound)) && !"null".equals(sound))
            {
                print("  default sound " + type + ": " + sound);
            }
        }
        if (ShadowToast.shownToastCount() > toasts)
        {
            print("  toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // When a dialog is showing, the screenshot is of the dialog's window rather than the
        // screen behind it.
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        // A view not yet laid out has zero size, and createBitmap would throw on it, so that step
        // saves no screenshot.
        if (view.getWidth() > 0 && view.getHeight() > 0)
        {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Files are named by step, so 03.png belongs to the step printed as [03]; a later run
            // overwrites them.
            File file = new File(dir, String.format("%02d.png", step));
            try (FileOutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            print("  screenshot: " + file.getPath());
        }
    }

    private View row(int index)
    {
        // scrolled to first, as a user would
        RecyclerView rows = screen.findViewById(id("recycler"));
        rows.scrollToPosition(index);
        host.settle(100);
        // The index must be a valid adapter position: the holder is looked up only after the
        // scroll and a 100 ms settle.
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(String name)
    {
        View view = screen.findViewById(id(name));
        // A hidden view is reported instead of clicked, because a user could not tap it.
        if (view != null && view.getVisibility() == View.VISIBLE)
        {
            view.performClick();
        }
        else
        {
            print("  (" + name + " is not shown)");
        }
    }

    private Menu toolbarMenu()
    {
        return ((Toolbar) screen.findViewById(id("toolbar"))).getMenu();
    }

    // An item by its title, also inside submenus
    private static MenuItem find(Menu menu, String title)
    {
        MenuItem item = search(menu, title);
        if (item == null)
        {
            throw new IllegalArgumentException("no menu item '" + title + "' in " + titles(menu));
        }
        return item;
    }

    /**
     * Walks depth first and returns the first match, comparing titles ignoring case. A title
     * inside a submenu wins only if no earlier item has the same title.
     */
    private static MenuItem search(Menu menu, String title)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            MenuItem found = title.equalsIgnoreCase(String.valueOf(item.getTitle())) ? item
                    : item.hasSubMenu() ? search(item.getSubMenu(), title) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * Lists titles depth first, each submenu's titles right after its parent. The result is used
     * in error messages and the context-menu print.
     */
    private static List<String> titles(Menu menu)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
            if (menu.getItem(i).hasSubMenu())
            {
                titles.addAll(titles(menu.getItem(i).getSubMenu()));
            }
        }
        return titles;
    }

    private String text(String name)
    {
        View view = screen.findViewById(id(name));
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "-";
    }

    // The shown texts of a view tree on one line: "a | b | "
    private static String texts(View view)
    {
        // Runs of newlines become " | " and one leading " | " is dropped. For example,
        // "\nPlay\nStop\n" gives "Play | Stop | ".
        return ScreenHost.texts(view).replaceAll("\n+", " | ").replaceFirst("^ \\| ", "");
    }

    private int id(String name)
    {
        // getIdentifier gives 0 when the package has no id of that name. Callers here must cope
        // with the view not being found.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private static void print(String line)
    {
        System.out.println(line);
    }
}
