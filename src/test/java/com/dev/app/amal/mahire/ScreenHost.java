/*
 * Drives the Android host's side for screen tests under Robolectric. It launches activities
 * through a kept controller, builds each service class once on first need, and hands queued
 * started-service intents to those same instances. settle is the step every other call relies on.
 * It alternates between draining the main looper and the started-service queue, and returns once
 * neither has produced work for the given wall-clock quiet time, or after 15 seconds. The
 * constructor binds AudioService through the same map, so binds and later start commands reach one
 * instance.
 */
package com.dev.app.amal.mahire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric (what Android itself does on a device): starts a screen the
 * way the launcher does, creates the app's real services when they are bound or started and
 * hands them their intents, and runs the main looper until the app is quiet. Also the steps the
 * screen tests share.
 */
final class ScreenHost
{
    /**
     * Service controllers keyed by fully qualified class name, so every bind and start command for
     * a class reaches the same created instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared across all services and pre-incremented, so the first start command gets id 1 and
     * each later one a larger id.
     */
    private int startId;
    /**
     * Set by launch, or assigned directly by a test, and read by rotate, which must not run before
     * it is set.
     */
    ActivityController<? extends Activity> controller;

    /** Creates AudioService and hands its real binder to every bind of it. */
    ScreenHost()
    {
        // Going through service() stores the created instance in the map, so later started intents
        // for AudioService reach the object whose binder is registered here.
        IBinder binder = service(AudioService.class.getName()).get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    /** Starts a screen from the launcher: MAIN / LAUNCHER intent, then create, start, resume. */
    Activity launch(Class<? extends Activity> screen)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup() runs create, start, post-create, resume and makes the activity visible in one
        // call.
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle(500);
        return controller.get();
    }

    /** Rotation: the activity is recreated with its saved state. */
    Activity rotate()
    {
        // Anything but landscape counts as portrait, so the first rotation goes to landscape and
        // the next one goes back.
        boolean portrait = app.getResources().getConfiguration().orientation
                != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The leading "+" applies the qualifier on top of the current ones, so only orientation
        // changes.
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        // recreate saves instance state, destroys the activity and builds a new one from that
        // state, and controller.get() then returns the new instance.
        controller.recreate();
        settle(300);
        return controller.get();
    }

    /**
     * Runs the main looper and delivers started services until nothing new happens for quietMs
     * (background threads such as IntentService workers and downloads go on meanwhile).
     */
    void settle(long quietMs)
    {
        long quietSince = SystemClock.uptimeMillis();
        // Fifteen-second wall-clock cap, so a screen that keeps posting work ends the wait instead
        // of looping forever.
        long deadline = System.currentTimeMillis() + 15000;
        long lastWall = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline)
        {
            // Checked before idle() runs the queue, because after draining the looper always reads
            // idle.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            ShadowApplication shadow = shadowOf(app);
            // Delivering one intent can start further services, so the queue is drained until
            // empty and any delivery counts as activity.
            while ((intent = shadow.getNextStartedService()) != null)
            {
                deliver(intent);
                busy = true;
            }
            long now = System.currentTimeMillis();
            // Example: with quietMs 300, after work is seen at 1000 ms, a pass must find nothing
            // at or after 1300 ms before the method returns.
            if (busy)
            {
                lastWall = now;
            }
            else if (now - lastWall >= quietMs)
            {
                return;
            }
            // A real sleep gives worker threads time to post their results before the next pass.
            sleep(20);
            // let posted-with-delay work (progress polling, blinking) come due as time passes
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private void deliver(Intent intent)
    {
        ComponentName component = intent.getComponent();
        // Intents with no component cannot be matched to a class here and are dropped.
        if (component == null)
        {
            return;
        }
        ServiceController<? extends Service> service = service(component.getClassName());
        if (service != null)
        {
            // Flags 0 make this a plain start rather than a redelivery.
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className)
    {
        ServiceController<? extends Service> service = services.get(className);
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e)
            {
                // A class that is not on the classpath gives null, and deliver then drops the
                // intent.
                return null;
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Picks "track info" from a row's context menu, as a long press on the row ends in, and gives
     * the latest dialog once things settle. An open dialog is closed first.
     */
    static Dialog openTrackInfo(ScreenHost host, Activity screen, int row)
    {
        // The shown alert is closed through its positive button so it is not left showing under
        // the new one.
        Dialog open = ShadowDialog.getLatestDialog();
        if (open instanceof AlertDialog && open.isShowing())
        {
            ((AlertDialog) open).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // A row has a view holder only once it is laid out, so it is scrolled to and settled
        // first.
        rows.scrollToPosition(row);
        host.settle(100);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Items are matched by title text, and every item whose title matches is selected.
            if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItem(i).getTitle())))
            {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // The dialog may come only after a background read, hence the longer settle before the
        // latest dialog is taken.
        host.settle(500);
        return ShadowDialog.getLatestDialog();
    }

    /** The shown texts of a view tree, in order. */
    static String texts(View view)
    {
        // Hidden or gone subtrees add nothing. A TextView ends the descent with its text plus a
        // newline, so visible labels "A" then "B" give "A\nB\n".
        if (view.getVisibility() != View.VISIBLE)
        {
            return "";
        }
        if (view instanceof TextView)
        {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // Views that are neither TextView nor ViewGroup skip the loop and add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so it stays visible; settle still loops on until quiet
            // or its deadline.
            Thread.currentThread().interrupt();
        }
    }
}
