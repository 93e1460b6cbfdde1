/*
 * Routes the activity's managed dialog calls (showDialog, dismissDialog and removeDialog) past
 * ShadowActivity to the Activity's own code, so the real dialog bookkeeping runs. The rest of
 * ShadowActivity stays in effect.
 */
package com.dev.app.amal.mahire;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: an activity's managed dialogs as on a device (the platform's own showDialog,
 * dismissDialog and removeDialog). Robolectric's ShadowActivity keeps dialogs apart, prepares a
 * dialog only when it creates it and saves none across rotation.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected void showDialog(int id)
    {
        // Passing a null bundle matches the platform's one-argument form, so both overloads end in
        // the same real method.
        showDialog(id, null);
    }

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id)
    {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id)
    {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
