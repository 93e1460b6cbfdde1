/*
 * Runs an audio playlist screen. It binds to AudioService for playback, shows the playlist in a
 * RecyclerView through PlaylistAdapter, and turns button taps, options-menu choices and
 * context-menu choices into Intents for the playback, cache and ringtone services. The playlist is
 * built directly from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio472241_PlaylistManager, which hands results back through its static current-playlist slot
 * and local broadcasts. Playback state comes back through broadcasts and the bound service, and
 * refreshPlayerUi and the receivers turn it into seek-bar, time, title and play/pause updates.
 * Shuffle and repeat modes live in a private SharedPreferences file and are pushed to both the
 * local playlist and the service's playlist. Bindings and receivers are set up in onStart and torn
 * down in onStop, and every service call first checks that audioService is set.
 */
package com.dev.app.amal.mahire;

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
 * Implements the view click, row click and row context-menu listener interfaces, so the control
 * buttons and every PlaylistAdapter row call back into this one activity instance.
 */
public class Audio472241 extends AndromoActivity
   implements
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener
{
   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that the activity is being torn down for a configuration change. onPause sets the flag
    * back to false, and nothing else in this class changes it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Supplies the localized title used for analytics. Playback paths also call it and
    * getEventName, but they ignore the returned values.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio472241_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   /**
    * A color of -1 means the palette produced no swatch color, so the music_controls background
    * keeps its current color. swatchType is still passed on, and applyToolbarTheme uses it
    * directly as the primary tint unless it is -1, in which case the tint comes from the toolbar
    * theme.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int swatchType)
   {
      if (color != -1)
      {
         toolbarColor = color;
         // The controls come from the music_controls ViewStub inflated in onCreate, so before
         // inflation, or if the inflated root has a different id, this lookup returns null and the
         // background is left alone.
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(swatchType);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Delegates to the single static ParentChecker shared by all instances, using the "material"
    * key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return reachability.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * requestCode is the context-menu group id that setSoundWithPermission passed to
    * requestPermissions, so each case maps it back to its RingtoneManager type for the remembered
    * pendingTrack. Only one permission is ever requested, so only the first grant result is read.
    * Pending state is cleared whatever the outcome, including for request codes passed on to the
    * superclass.
    */
   @Override
   public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults
   )
   {
      // An empty grantResults array, which the platform delivers when the request is interrupted,
      // counts as a denial.
      boolean granted = false;
      if (grantResults.length > 0)
      {
         granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
      }
      switch (requestCode)
      {
         case CTX_MENU_RINGTONE:
         {
            if (granted)
            {
               setSoundFromTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case CTX_MENU_NOTIFICATION:
         {
            if (granted)
            {
               setSoundFromTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case CTX_MENU_ALARM:
         {
            if (granted)
            {
               setSoundFromTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingType = -1;
      pendingTrack = -1;
   }

   /**
    * Handles the return from the system write-settings screen opened by
    * requestWriteSettingsThenSet. The result code is ignored, because that screen reports nothing
    * useful. Instead the permission is checked again, and if it is now granted the remembered
    * request moves on to the storage-permission stage. If not, the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == WRITE_SETTINGS_REQUEST)
      {
         boolean ok = canWriteSettings();
         if (ok)
         {
            // Both values must still be set. They are -1 when the request was cancelled from a
            // dialog or has already finished.
            if (pendingType != -1
            && pendingTrack != -1)
            {
               // pendingType here holds a CTX_MENU_* id, which is the form setSoundWithPermission
               // expects. It is not a RingtoneManager type.
               setSoundWithPermission(pendingType, pendingTrack);
            }
         }
         else
         {
            // Permission not granted, so cancel the pending action
            pendingType = -1;
            pendingTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Called by PlaylistAdapter when a row is tapped. Negative indices are ignored, and any other
    * index goes straight to playTrackAt, which checks it against the adapter.
    */
   @Override
   public final void onItemClick(int index)
   {
      if (index < 0)
      {
         return;
      }

      playTrackAt(index);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Named preferences file read by getRepeatMode and getShuffleMode and written by
    * applyRepeatMode and applyShuffleMode. It is separate from the getPreferences(MODE_PRIVATE)
    * store that savePosition and refreshList use for the scroll index.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.dev.app.amal.mahire.AudioActivity", MODE_PRIVATE);
   }

   /**
    * REPEAT_MODE in preferences is the source of truth, and OFF is the default when the key has
    * never been written. The fallback to the playlist, then the service, then OFF runs only while
    * repeatMode is still null, which happens only if getPrefs returns null. A stored name that is
    * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(modeName);
      }
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else
         if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   /**
    * Same pattern as getRepeatMode, but the shuffle mode is stored under the key PLAYLIST_MODE and
    * defaults to SEQUENTIAL. Once applyShuffleMode has saved a value, that value wins over
    * whatever the playlist or service holds.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else
         if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Dispatches the control-bar buttons by view id. Play, pause and stop need a bound service, and
    * they build Intents whose action strings come from the service instance itself, addressed to
    * its own class. Previous and next go to the service only while it holds this playlist.
    * Otherwise they just move the local cursor, or show an error when there is no playlist.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The playlist is handed over before the Intent is sent, so the TRACK_INDEX extra
            // refers to the list the service now holds. That index is the playlist's current
            // position, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 here, as it is at the other places in this class that give
            // the service a playlist.
            audioService.startIndex = 0;
            Intent getServiceIntent = new Intent(
               audioService.getPlayAction(),
               null,
               this,
               audioService.getClass()
            );
            getServiceIntent.putExtra(
               "com.dev.app.amal.mahire.extra.TRACK_INDEX",
               (playlist==null?
                  0 :
                  playlist.getCurrentIndex())
            );
            getServiceIntent.putExtra(
               "com.dev.app.amal.mahire.extra.PLAYER_TYPE",
               0);
            startService(getServiceIntent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else
      if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent pauseIntent = new Intent(
               audioService.getPauseAction(),
               null,
               this,
               audioService.getClass()
            );
            startService(pauseIntent);
         }
      }
      else
      if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent stopIntent = new Intent(
               audioService.getStopAction(),
               null,
               this,
               audioService.getClass()
            );
            startService(stopIntent);
         }
      }
      else
      if (id == R.id.prev)
      {
         // When the service is not on this playlist, previous only moves the local cursor and
         // nothing starts playing. notifyDataSetChanged redraws every row so the list reflects the
         // new current index.
         if (isPlayingPlaylist())
         {
            Intent prevIntent = new Intent(
               audioService.getPreviousAction(),
               null,
               this,
               audioService.getClass()
            );
            startService(prevIntent);
         }
         else
         if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      if (id == R.id.next)
      {
         // Mirrors the previous branch. MANUAL tells Playlist.advance that the user asked for the
         // move, as opposed to the end of a track.
         if (isPlayingPlaylist())
         {
            Intent nextIntent = new Intent(
               audioService.getNextAction(),
               null,
               this,
               audioService.getClass()
            );
            startService(nextIntent);
         }
         else
         if (playlist != null)
         {
            playlist.advance(Playlist.TrackAdvance.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      if (id == R.id.indicator_shuffle)
      {
         // Two-state toggle. Any mode other than SEQUENTIAL counts as shuffle-on, so its next
         // state is SEQUENTIAL. The toast text states the new state.
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            applyShuffleMode(
               Playlist.ShuffleMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on)
            );
         }
         else
         {
            applyShuffleMode(
               Playlist.ShuffleMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off)
            );
         }
      }
      else
      if (id == R.id.indicator_repeat)
      {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. applyRepeatMode saves each step
         // and announces it with a toast. A mode not listed leaves everything unchanged.
         Playlist.RepeatMode mode = getRepeatMode();
         switch (mode)
         {
            case OFF:
            {
               applyRepeatMode(
                  Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song)
               );
               break;
            }
            case ONE_TRACK:
            {
               applyRepeatMode(
                  Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs)
               );
               break;
            }
            case ALL_TRACKS:
            {
               applyRepeatMode(
                  Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off)
               );
               break;
            }
         }
      }
   }

   /**
    * Pushes the mode to the service and to the local playlist when each exists, then retints the
    * indicator and saves the mode under REPEAT_MODE so later getRepeatMode calls return it. A
    * toast is shown only for a non-empty message. The options-menu paths pass null so they change
    * the mode silently.
    */
   private void applyRepeatMode(
      Playlist.RepeatMode mode,
      String message
   )
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      // Save the value in preferences, even if no service
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // commit writes synchronously, so the value is stored before onPrepareOptionsMenu or
            // another getRepeatMode call reads it again.
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null
      &&  message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * themeType is treated as a color value. -1 means take the foreground color of the
    * toolbar_theme attribute's theme, and any other value becomes primaryColor directly. If -1
    * arrives and the attribute resolves to 0, primaryColor keeps its previous value.
    * secondaryColor starts as a copy of primaryColor and is replaced by the theme's secondary
    * color derived from it when the theme exists.
    */
   private void applyToolbarTheme(int themeType)
   {
      if (themeType == -1)
      {
         int toolbarThemeId = ThemeUtils.resolveResourceId(
            this,
            R.attr.toolbar_theme
         );

         if (toolbarThemeId != 0)
         {
            themeType = ThemeUtils.getForegroundColor(
               ThemeUtils.wrapTheme(this, toolbarThemeId)
            );
            primaryColor = themeType;
         }
      }
      else
      {
         primaryColor = themeType;
      }

      secondaryColor = primaryColor;
      int toolbarThemeId = ThemeUtils.resolveResourceId(
         this,
         R.attr.toolbar_theme
      );
      if (toolbarThemeId != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(
            ThemeUtils.wrapTheme(this, toolbarThemeId),
            primaryColor
         );
      }

      // The primary tint goes on play, pause, previous, next and the three text views. The shuffle
      // and repeat indicators get the secondary tint, which updateShuffleIcon and updateRepeatIcon
      // later switch to primary while the mode is active.
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null)
      {
         title.setTextColor(primaryColor);
      }

      TextView elapsed = (TextView)findViewById(R.id.time_current);
      if (elapsed != null)
      {
         elapsed.setTextColor(primaryColor);
      }

      ImageView previous = (ImageView)findViewById(R.id.prev);
      if (previous != null)
      {
         previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = (ImageView)findViewById(R.id.next);
      if (next != null)
      {
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView duration = (TextView)findViewById(R.id.time_total);
      if (duration != null)
      {
         duration.setTextColor(primaryColor);
      }
   }

   /**
    * The inactive state (SEQUENTIAL) shows the shuffle drawable in secondaryColor. SHUFFLE keeps
    * whatever drawable is set and tints it primaryColor. Any other value takes the default branch,
    * which sets the secondary look and returns before the shared setColorFilter call. A null mode
    * makes the switch throw NullPointerException.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         int color = secondaryColor;
         switch (mode)
         {
            case SEQUENTIAL:
            {
               shuffleButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );
               color = secondaryColor;
               break;
            }
            case SHUFFLE:
            {
               color = primaryColor;
               break;
            }
            default:
            {
               shuffleButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
               );
               shuffleButton.setColorFilter(
                  secondaryColor,
                  PorterDuff.Mode.SRC_IN
               );
               return;
            }
         }
         shuffleButton.setColorFilter(
            color,
            PorterDuff.Mode.SRC_IN
         );
      }
   }

   /**
    * OFF shows the plain repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
    * primaryColor, and ALL_TRACKS the plain drawable in primaryColor. In the ALL_TRACKS branch a
    * filter is first set from the colorPrimary attribute, but the setColorFilter call after the
    * switch replaces it with primaryColor in SRC_IN mode.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         int color = secondaryColor;
         switch (mode)
         {
            case OFF:
            {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               color = secondaryColor;
               break;
            }
            case ONE_TRACK:
            {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
               );
               color = primaryColor;
               break;
            }
            case ALL_TRACKS:
            {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatButton.setColorFilter(
                  ThemeUtils.resolveColor(this, R.attr.colorPrimary)
               );
               color = primaryColor;
               break;
            }
            default:
            {
               repeatButton.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
               );
               repeatButton.setColorFilter(
                  secondaryColor,
                  PorterDuff.Mode.SRC_IN
               );
               return;
            }
         }
         repeatButton.setColorFilter(
            color,
            PorterDuff.Mode.SRC_IN
         );
      }
   }

   /**
    * Sets the mode on the local playlist first, and turning shuffle on reshuffles it right away.
    * The service's playlist gets the same mode. It is reshuffled only when there is no local
    * playlist, or when hasSameOrder reports that its order does not match the local one. For
    * example, after onServiceConnected both fields can hold the same object, which the first
    * shuffle has already reordered, so it is not shuffled a second time.
    */
   private void applyShuffleMode(
      Playlist.ShuffleMode mode,
      String message
   )
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist svcPlaylist = null;
      if (audioService != null)
      {
         svcPlaylist = audioService.getPlaylist();
      }
      if (svcPlaylist != null)
      {
         svcPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE
         && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
         {
            svcPlaylist.shuffle();
         }
      }

      // The icon, the stored PLAYLIST_MODE value and the toast are updated even when neither
      // playlist exists, so the choice applies to the next playlist that is built or loaded.
      updateShuffleIcon(mode);

      // Save the value in preferences, even if no service
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null
      &&  message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Reuses a single Toast and only changes its text, so repeated mode changes update one message
    * instead of creating a new toast each time. Null or empty messages are ignored.
    */
   private void showToast(String message)
   {
      if (message == null
      ||  message.length() == 0)
      {
         return;
      }

      if (toast == null)
      {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast == null)
      {
         return;
      }
      toast.setText(message);
      toast.show();
   }

   /**
    * Builds an OK/Cancel dialog whose buttons both report to okClickListener, and which =
    * BUTTON_POSITIVE or BUTTON_NEGATIVE tells them apart. cancelListener covers dismissal by back
    * press or an outside touch. Callers therefore clear their pending state in both listeners.
    */
   private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener okClickListener,
      DialogInterface.OnCancelListener cancelListener
   )
   {
      android.support.v7.app.AlertDialog.Builder builder =
         new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, okClickListener)
         .setNegativeButton(android.R.string.cancel, okClickListener)
         .setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Second stage of setting a sound. It records the request, then, if WRITE_EXTERNAL_STORAGE is
    * already granted, sets the sound at once and clears the record. Otherwise it requests the
    * permission, first showing the file_save_permission_request rationale when the platform says
    * one is due. soundType doubles as the request code, so onRequestPermissionsResult knows which
    * sound to set. Callers pass CTX_MENU_* ids, not RingtoneManager types.
    */
   private void setSoundWithPermission(int soundType, final int index)
   {
      pendingType = soundType;
      pendingTrack = index;
      boolean haveExternalWritePermission =
         ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
               ==
            PackageManager.PERMISSION_GRANTED;
      if (haveExternalWritePermission)
      {
         // Maps the menu id to a RingtoneManager type. An id outside the three cases sets nothing,
         // but the pending request is still cleared below.
         switch (soundType)
         {
            case CTX_MENU_RINGTONE:
            {
               setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case CTX_MENU_NOTIFICATION:
            {
               setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case CTX_MENU_ALARM:
            {
               setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         pendingType = -1;
         pendingTrack = -1;
      }
      else
      {
         // shouldShowRequestPermissionRationale is false the first time the permission is asked
         // for and after "don't ask again", so in those cases the request goes straight to the
         // system prompt.
         boolean showReason = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (showReason)
         {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // pendingType is read when OK is tapped, not when the dialog was built.
                           // It still equals soundType unless another request has replaced it in
                           // the meantime.
                           ActivityCompat.requestPermissions(
                              Audio472241.this,
                              new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingType
                           );
                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           pendingType = -1;
                           pendingTrack = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingType = -1;
                     pendingTrack = -1;
                  }
               }
            );
         }
         else
         {
            ActivityCompat.requestPermissions(
               this,
               new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
               soundType
            );
         }
      }
   }

   /**
    * Checks everything before handing the job to SetRingtoneService: external storage must be
    * mounted, the index must be valid in the current playlist, live streams are refused, and a
    * ringtone is refused on devices without telephony. The service gets the AudioItem, the
    * playlist's asset folder and the RingtoneManager type, and reports back through the broadcasts
    * that SetRingtoneReceiver listens for.
    */
   private void setSoundFromTrack(final int index, final int type)
   {
      String state = Environment.getExternalStorageState();
      boolean available = Environment.MEDIA_MOUNTED.equals(state);
      if (!available)
      {
         // getSoundTypeLabel throws for any type other than the three RingtoneManager types, so
         // type must be one of them whenever an error message is built.
         String errorMessage = getString(
            R.string.unable_to_set_no_external_storage,
            getSoundTypeLabel(type)
         );
         Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null)
      {
         AudioItem item = null;
         if (playlist.isValidIndex(index))
         {
            item = playlist.getItem(index);
         }
         if (item != null)
         {
            // Live streams have no fixed file that could be copied, so they are refused for all
            // three sound types before any type-specific check.
            boolean unsupported = item.type.isLiveStream();
            if (unsupported)
            {
               String errorMessage =
                  getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
               Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
               return;
            }
            else
            if (!hasTelephony()
            &&  type == RingtoneManager.TYPE_RINGTONE)
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra(
               "com.dev.app.amal.mahire.SetRingtoneService.AUDIO_FOLDER",
               playlist.folder
            );
            setRingtoneIntent.putExtra("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Before API level 23 (M), write-settings access is granted at install time, so this returns
    * true. From M on, Settings.System.canWrite reports whether the user has granted that special
    * access.
    */
   private boolean canWriteSettings()
   {
      boolean ok = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         ok = Settings.System.canWrite(this);
      }
      return ok;
   }

   /**
    * Defaults to true when no TelephonyManager is available. Otherwise it is false only for
    * PHONE_TYPE_NONE, as on a Wi-Fi-only tablet. The ringtone context-menu entry and
    * setSoundFromTrack both use it to keep ringtones to phones.
    */
   private boolean hasTelephony()
   {
      boolean hasTelephony = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
      {
         hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return hasTelephony;
   }

   /**
    * Maps a RingtoneManager type to the label used in error toasts. Any other value, including a
    * CTX_MENU_* id, throws IllegalArgumentException, so callers must convert menu ids before
    * calling.
    */
   private String getSoundTypeLabel(int soundType)
   {
      int labelId = 0;
      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            labelId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            labelId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM:
         {
            labelId = R.string.alarm_sound;
            break;
         }
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(labelId);
   }

   /**
    * First stage when the app may not write system settings. It remembers the request and explains
    * why, and on OK opens the system MANAGE_WRITE_SETTINGS page with WRITE_SETTINGS_REQUEST so
    * onActivityResult can continue. Cancel or back clears the request, so a later onActivityResult
    * finds nothing pending.
    */
   private void requestWriteSettingsThenSet(int soundType, int index)
   {
      pendingType = soundType;
      pendingTrack = index;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent manageWriteSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     // The package: URI opens the settings page directly on the entry for the
                     // package named here, rather than on the list of all apps.
                     Uri uri = Uri.parse("package:com.dev.app.amal.mahire");
                     manageWriteSettingsIntent.setData(uri);
                     startActivityForResult(manageWriteSettingsIntent, WRITE_SETTINGS_REQUEST);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     pendingType = -1;
                     pendingTrack = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialog)
            {
               pendingType = -1;
               pendingTrack = -1;
            }
         }
      );
   }

   /**
    * Called by PlaylistAdapter's context-menu hook with the row position. Each entry's group id is
    * a CTX_MENU_* action and its item id is the row position, which onContextItemSelected decodes.
    * The header shows the track title, or a generic title when the item is null. With a missing
    * playlist or an invalid position the menu stays empty.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null)
      {
         if (playlist.isValidIndex(position))
         {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
               menu.setHeaderTitle(item.title);
               menu.add(
                  CTX_MENU_TRACK_INFO,
                  position,
                  0,
                  R.string.audio_context_menu_track_info
               );
            }
            else
            {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only with telephony. The notification, alarm and share
            // entries depend only on their enable flags.
            if (ringtoneMenuEnabled
            &&  hasTelephony())
            {
               int resId = R.string.audio_context_menu_ringtone;
               menu.add(CTX_MENU_RINGTONE, position, 0, resId);
            }
            if (notificationMenuEnabled)
            {
               int resId = R.string.audio_context_menu_notification_sound;
               menu.add(CTX_MENU_NOTIFICATION, position, 0, resId);
            }
            if (alarmMenuEnabled)
            {
               int resId = R.string.audio_context_menu_alarm_sound;
               menu.add(CTX_MENU_ALARM, position, 0, resId);
            }
            if (shareMenuEnabled)
            {
               int resId = R.string.audio_context_menu_share;
               menu.add(CTX_MENU_SHARE, position, 0, resId);
            }
         }
      }
   }

   /**
    * Undoes the encoding from onCreateContextMenu: the item id is the row position and the group
    * id is the action. An item id of -1 goes to the superclass. Cases that act return true. Cases
    * whose checks fail break out and still return true at the end, so only -1 ids and unknown
    * groups reach the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      switch (groupId)
      {
         case CTX_MENU_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem cur = playlist.getItem(position);
               if (cur != null)
               {
                  cur.type.isLiveStream();
                  // Showing GETTING_INFO_DIALOG starts the fetch. onPrepareDialog reads
                  // pendingItem, picks a task, and the task's callback replaces the progress
                  // dialog with TRACK_INFO_DIALOG.
                  pendingItem = cur;
                  showDialog(GETTING_INFO_DIALOG);
               }
            }
            break;
         }
         case CTX_MENU_RINGTONE:
         {
            // Each sound case checks write-settings access first. With it, the request goes
            // straight to the storage-permission stage; without it, it goes to the settings screen
            // and resumes in onActivityResult.
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(CTX_MENU_RINGTONE, position);
               }
               else
               {
                  requestWriteSettingsThenSet(CTX_MENU_RINGTONE, position);
               }
               return true;
            }
            break;
         }
         case CTX_MENU_NOTIFICATION:
         {
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(CTX_MENU_NOTIFICATION, position);
               }
               else
               {
                  requestWriteSettingsThenSet(CTX_MENU_NOTIFICATION, position);
               }
               return true;
            }
            break;
         }
         case CTX_MENU_ALARM:
         {
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(CTX_MENU_ALARM, position);
               }
               else
               {
                  requestWriteSettingsThenSet(CTX_MENU_ALARM, position);
               }
               return true;
            }
            break;
         }
         case CTX_MENU_SHARE:
         {
            if (shareMenuEnabled)
            {
               // shareIntent stays null on either error path, and those paths show a toast and
               // then fall through to the final return true.
               Intent shareIntent = null;
               if (playlist != null)
               {
                  AudioItem cur = playlist.getItem(position);
                  if (cur != null)
                  {
                     String shareText = describeItem(cur);
                     if (shareText.length() == 0)
                     {
                        shareText = getString(R.string.listening_to, PlayerTheme.getDisplayName(this, accentColor));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null)
               {
                  startActivity(shareIntent);
                  return true;
               }
            }
            break;
         }
         // Downloads a downloadable, non-live track and plays it when done. The download carries a
         // PendingIntent for AudioService's PLAY action at this position, with the playlist id,
         // the manager's action prefix, the title and a nested PendingIntent that reloads
         // Audio472241_playlist.json, so the service has what it needs to rebuild the list and
         // start playback from the download. The bound cache service is used when present;
         // otherwise a DOWNLOAD Intent with AUTOPLAY true goes to AudioCacheService.
         case CTX_MENU_CACHE_AND_PLAY:
         {
            if (playlist != null)
            {
               AudioItem cur = playlist.getItem(position);
               if (cur != null
               &&  cur.isDownloadable()
               &&  !cur.type.isLiveStream())
               {
                  // IdGenerator supplies a new request code for each PendingIntent. With flags 0,
                  // getService would otherwise hand back an earlier PendingIntent for an equal
                  // Intent with its old extras, such as an older TRACK_INDEX.
                  int uniqueId = IdGenerator.next();
                  Playlist targetPlaylist = playlist;
                  String desiredTitle = cur.title;
                  Intent playerServiceIntent = new Intent(
                     "com.dev.app.amal.mahire.audio.action.PLAY",
                     null,
                     this,
                     AudioService.class
                  );
                  playerServiceIntent.putExtra("com.dev.app.amal.mahire.extra.TRACK_INDEX", position);
                  playerServiceIntent.putExtra("com.dev.app.amal.mahire.extra.PLAYER_TYPE", 0);
                  if (targetPlaylist != null)
                  {
                     playerServiceIntent.putExtra(
                        "com.dev.app.amal.mahire.extra.PLAYLIST_ID",
                        targetPlaylist.id
                        );
                  }
                  playerServiceIntent.putExtra(
                     "com.dev.app.amal.mahire.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio472241_PlaylistManager.getActionPrefix()
                  );
                  if (desiredTitle != null
                  &&  !desiredTitle.isEmpty())
                  {
                     playerServiceIntent.putExtra("com.dev.app.amal.mahire.extra.TITLE", desiredTitle);
                  }

                  Intent loadPlaylistIntent =
                     Audio472241_PlaylistManager.createLoadIntent(
                        this,
                        "Audio472241_playlist.json"
                     );
                  playerServiceIntent.putExtra(
                     "com.dev.app.amal.mahire.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(
                        this,
                        IdGenerator.next(),
                        loadPlaylistIntent,
                        0)
                  );

                  PendingIntent playerServicePendingIntent =
                     PendingIntent.getService(this, uniqueId, playerServiceIntent, 0);
                  if (playerServicePendingIntent != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(cur.uri, false, true, playerServicePendingIntent);
                     }
                     else
                     {
                        Intent getCacheIntent = new Intent(
                           "com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class
                        );
                        getCacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", cur.uri);
                        getCacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", true);
                        getCacheIntent.putExtra(
                           "com.dev.app.amal.mahire.extra.AUTOPLAY_INTENT",
                           playerServicePendingIntent
                        );
                        startService(getCacheIntent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }
                  // Reached only if no PendingIntent was produced. The toast reports the failure
                  // and the menu event is still consumed.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break;
         }
         // Queues the download without playback, through the bound cache service or a DOWNLOAD
         // Intent with AUTOPLAY false. Live streams and items that are not downloadable fall
         // through with nothing done.
         case CTX_MENU_CACHE:
         {
            if (playlist != null)
            {
               AudioItem cur = playlist.getItem(position);
               if (cur != null
               &&  cur.isDownloadable()
               &&  !cur.type.isLiveStream())
               {
                  if (cacheService != null)
                  {
                     cacheService.enqueueDownload(cur.uri);
                     return true;
                  }
                  Intent getCacheIntent = new Intent(
                     "com.dev.app.amal.mahire.AudioCache.action.DOWNLOAD",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class
                  );
                  getCacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", cur.uri);
                  getCacheIntent.putExtra("com.dev.app.amal.mahire.extra.AUTOPLAY", false);
                  startService(getCacheIntent);
                  return true;
               }
            }
            break;
         }
         case CTX_MENU_CANCEL_CACHE:
         {
            // Cancelling needs the bound cache service. There is no Intent fallback here, so
            // without it the choice does nothing.
            if (playlist != null
            &&  cacheService != null)
            {
               AudioItem cur = playlist.getItem(position);
               if (cur != null)
               {
                  cacheService.cancelDownload(cur.uri);
                  return true;
               }
            }
            break;
         }
         // Both play entries start the track the same way, through playTrackAt.
         case CTX_MENU_PLAY:
         case CTX_MENU_PLAY_CACHED:
         {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
         }
         case CTX_MENU_PAUSE:
         {
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so choosing them on any other row does nothing. Auto-play is
            // switched off before the action is sent.
            if (audioService != null
            &&  playlist != null
            &&  playlist.isSamePlaylist(audioService.getPlaylist())
            &&  playlist.isCurrent(position))
            {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent pauseIntent = new Intent(
                  audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass()
               );
               startService(pauseIntent);
               return true;
            }
            break;
         }
         case CTX_MENU_STOP:
         {
            if (audioService != null
            &&  playlist != null
            &&  playlist.isSamePlaylist(audioService.getPlaylist())
            &&  playlist.isCurrent(position))
            {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent stopIntent = new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()
               );
               startService(stopIntent);
               return true;
            }
            break;
         }
         // For the track being played, seeks the service to 0 and also zeroes the cached progress.
         // For any other track only the cached progress for its URL is zeroed, which needs the
         // cache service. Rows are redrawn and true returned only when something changed.
         case CTX_MENU_RESET_POSITION:
         {
            if (audioService != null
            &&  playlist != null)
            {
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist())
               &&  playlist.isCurrent(position))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                  {
                     cacheService.setProgress2(playlist.getUrl(position), 0);
                  }
                  changed = true;
               }
               else
               if (cacheService != null)
               {
                  cacheService.setProgress2(playlist.getUrl(position), 0);
                  changed = true;
               }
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
         case CTX_MENU_REMOVE_FROM_CACHE:
         {
            // Deletes through the bound cache service when present; otherwise a DELETE Intent for
            // the track's URI goes to AudioCacheService.
            if (playlist != null)
            {
               AudioItem cur = playlist.getItem(position);
               if (cur != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.deleteCache(cur.uri);
                     return true;
                  }
                  Intent deleteCacheIntent = new Intent(
                     "com.dev.app.amal.mahire.AudioCache.action.DELETE",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class
                  );
                  deleteCacheIntent.putExtra("com.dev.app.amal.mahire.extra.FROM_URI", cur.uri);
                  startService(deleteCacheIntent);
                  return true;
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }
   
   /**
    * Builds share text. It uses the title, or the URI when there is no title. After a title come
    * the album, artist and year that are present, inside parentheses and separated by ", ", then
    * the URI when the item is shareable. For example, title "Song", artist "Band", year "1999" and
    * no album give "Song (Band, 1999)". The result is always wrapped in the listening_to format,
    * so a null item still produces that text with an empty argument.
    */
   private String describeItem(AudioItem item)
   {
      String message = "";

      if (item != null)
      {
         String title = item.title;
         if (title == null
         || title.length() == 0)
         {
            // Without a title the bare URI is used, and the parenthesized details and the
            // shareable URI are not added.
            if (item.uri != null
            && item.uri.length() > 0)
            {
               message = item.uri;
            }
         }
         else
         {
            message = title;

            // Album, artist and year go in parentheses after the title
            String album  = item.album;
            String artist = item.artist;
            String year   = item.year;
            boolean hasAlbum, hasArtist, hasYear;

            hasAlbum = (album  != null && album.length()  > 0);
            hasArtist= (artist != null && artist.length() > 0);
            hasYear  = (year   != null && year.length()   > 0);

            if (hasAlbum
            ||  hasArtist
            ||  hasYear)
            {
               message += " (";

               if (hasAlbum)
               {
                  message += album;
                  if (hasArtist)
                  {
                     message += ", " + artist;
                  }
                  if (hasYear)
                  {
                     message += ", " + year;
                  }
               }
               else
               if (hasArtist)
               {
                  message += artist;
                  if (hasYear)
                  {
                     message += ", " + year;
                  }
               }
               else
               if (hasYear)
               {
                  message += year;
               }
               message += ")";
            }
            if (item.isShareable())
            {
               if (message.length() > 0)
               {
                  message += " ";
               }
               message += item.uri;
            }
         }
      }
      message = getString(R.string.listening_to, message);
      return message;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the screen and decides how the playlist is obtained. The controls are inflated from a
    * ViewStub and wired to onClick, and saved state restores the track-info fields, status text
    * and refresh flags. If the playlist manager is idle, an expandable playlist is loaded
    * asynchronously and arrives through PlaylistManagerReceiver, while a fixed one is built from
    * resource arrays at once. The service is bound later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio472241_activity_title);
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated layout keeps the id from its own root rather than the stub's,
         // and the later lookups of R.id.music_controls rely on that root id.
         musicControlsStub.setInflatedId(View.NO_ID);
         View inflated = musicControlsStub.inflate();
         if (inflated == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // playButton and pauseButton are cached fields that updatePlayButtons also fills lazily, so
      // they are looked up only if not already set.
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

      ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
      if (previousButton != null)
      {
         previousButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton
         = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton
         = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1)
      {
         accentColor = PlayerTheme.resolveAccentColor(this);
      }

      // The local flag also becomes true when a fetch was in progress (a saved pendingItem). The
      // field records only whether the info dialog was open. The maxAge choice below checks both.
      boolean showingTrackInfo = false;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingTrackInfo;
         // These keys must match the ones written in onSaveInstanceState, or the values come back
         // null, false or 0.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            showingTrackInfo = true;
         }
         infoTitle       = savedInstanceState.getString("TrackInfoTitle");
         infoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
         infoArtist      = savedInstanceState.getString("TrackInfoArtist");
         infoYear        = savedInstanceState.getString("TrackInfoYear");
         infoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
         infoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTitleText(statusText);
         }

         // A restored true here means the spinner should start once onCreateOptionsMenu has
         // created refreshItem.
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();

      // AutoPlayTrack is read only on a fresh start, so recreation after a rotation does not start
      // the requested track again. refreshList or onServiceConnected plays it and resets it to -1.
      if (startIntent != null && savedInstanceState == null)
      {
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      resumePending = false;

      if (!Audio472241_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio472241_track_types,
            R.array.Audio472241_track_files
         );
         if (playlistExpandable)
         {
            // A fresh load may use a cached playlist up to one day old, unless track info is being restored
            long maxAge = (!this.showingTrackInfo && !showingTrackInfo ? MILLISECONDS_PER_DAY : 0L);
            // needRefreshAction keeps the refresh entry in the options menu, which
            // onCreateOptionsMenu removes when the flag is false.
            needRefreshAction = true;
            loadPlaylist(maxAge);
         }
         else
         {
            // Fixed playlist built synchronously from four parallel resource arrays, using the
            // stored shuffle and repeat modes. Its name and id are the same as in expandPlaylist,
            // so both builds describe the same list.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio472241/playlist_901942_532887_472241";
            Playlist.PlaylistExpander tracks = expander.fromResources(
               this,
               R.array.Audio472241_track_files,
               R.array.Audio472241_track_titles,
               R.array.Audio472241_track_descriptions,
               R.array.Audio472241_track_types
            );
            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.id = getClass().getName();
            this.playlist = tracks.build();
            refreshList();
         }
      }
      else
      {
         // While the manager is busy, a fresh start works out the flags itself. After recreation
         // the restored playlistExpandable and needRefreshAction are kept as they are.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Audio472241_track_types,
               R.array.Audio472241_track_files
            );
            needRefreshAction = playlistExpandable;
         }
         boolean isExpanding = Audio472241_PlaylistManager.isExpanding(this);
         if (isExpanding)
         {
            startRefreshSpin();
         }
      }

      // Volume key controls music, not ringtone
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // onDelayedAdLoad repeats this load into the same layout.
      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, layout);

      WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }

      // -1 makes applyToolbarTheme take its colors from the toolbar theme until
      // onToolbarSwatchReady delivers palette colors.
      applyToolbarTheme(-1);
   }

   /**
    * Managed dialogs are created once per id and reused until removed. TRACK_INFO_DIALOG inflates
    * infoView, which onPrepareDialog fills each time it is shown and onSaveInstanceState reads for
    * the scroll position; OK or cancel clears showingTrackInfo. GETTING_INFO_DIALOG is an
    * indeterminate progress dialog, and cancelling it stops the fetch and removes the dialog so a
    * new one is created next time.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
   {
      switch (dialogId)
      {
         case TRACK_INFO_DIALOG:
         {
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setIcon(R.mipmap.ic_launcher)
               .setView(infoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }
         case GETTING_INFO_DIALOG:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  // When no task is running, cancelling leaves pendingItem and the dialog as they
                  // are.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(GETTING_INFO_DIALOG);
                  }
               }
            });
            return progressDialog;
         }
         default:
            return super.onCreateDialog(dialogId);
      }
   }

   /**
    * With shareAsAction, share is shown as an always-visible icon; otherwise it is removed.
    * Refresh stays only when needRefreshAction is set, and the item is kept in refreshItem so
    * startRefreshSpin can expand its action view. A spin requested before the menu existed
    * (refreshAnimating) starts here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareAsAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshAnimating)
         {
            startRefreshSpin();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Runs before each display of the menu and checks the submenu entries that match the stored
    * modes. Any shuffle mode other than SEQUENTIAL checks "on", and OFF or any unlisted repeat
    * mode leaves "off" checked.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null)
      {
         SubMenu sub = shuffleMenu.getSubMenu();
         if (sub != null)
         {
            int checkId = R.id.shuffle_mode_off;
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode != Playlist.ShuffleMode.SEQUENTIAL)
            {
               checkId = R.id.shuffle_mode_on;
            }
            MenuItem match = sub.findItem(checkId);
            if (match != null)
            {
               match.setChecked(true);
            }
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null)
      {
         SubMenu sub = repeatMenu.getSubMenu();
         if (sub != null)
         {
            int checkId = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
               case ONE_TRACK:
               {
                  checkId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  checkId = R.id.repeat_mode_all;
                  break;
               }
               case OFF:
               default:
                  break;
            }
            MenuItem match = sub.findItem(checkId);
            if (match != null)
            {
               match.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handled choices set ok and return true. The shuffle choices leave ok false, so the superclass
    * also receives them after applyShuffleMode has run. Repeat choices count as handled only when
    * a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean ok = false;
      switch (item.getItemId())
      {
         case R.id.shuffle_mode_off:
         {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on:
         {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               applyRepeatMode(Playlist.RepeatMode.OFF, null);
               ok = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               ok = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               ok = true;
            }
            break;
         }
         // Prefers the service's now-playing text, skipping the no_track placeholder, plus the
         // current item's URI when shareable. Next it tries a description of this playlist's
         // current item, and last a generic text with the player's display name.
         case R.id.share:
         {
            String shareText = "";
            if (audioService != null
             && audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               if (title != null
               &&  title.length() > 0
               &&  !title.equals(getString(R.string.no_track)))
               {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem cur = audioService.getCurrentItem();
               if (cur != null)
               {
                  if (cur.isShareable())
                  {
                     if (shareText.length() > 0)
                     {
                        shareText += " ";
                     }
                     shareText += cur.uri;
                  }
               }
            }
            else
            if (playlist != null
             && playlist.getCurrentIndex() != -1)
            {
               shareText = describeItem(
                  playlist.getCurrentItem()
               );
            }
            if (shareText.length() == 0)
            {
               shareText = getString(R.string.listening_to, PlayerTheme.getDisplayName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            ok = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved first so refreshList can restore it once the expanded
            // list arrives. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // comes in.
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            ok = true;
            break;
         }
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            ok = true;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()
                  );
               startService(stopIntent);
            }
            ok = true;
            break;
         }
         default:
         {
            break;
         }
      }
      if (!ok)
      {
         return super.onOptionsItemSelected(item);
      }
      return true;
   }

   /**
    * Binds AudioService with BIND_AUTO_CREATE unless it is already bound or a bind is pending.
    * serviceStarting prevents a second bind before onServiceConnected sets serviceBound. Each
    * receiver is registered only if its field is null, and onStop unregisters and nulls them, so
    * repeated starts do not register duplicates. refreshPlayerUi runs now with whatever service
    * reference exists, and again on connection.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      
      playerMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound
      &&  !serviceStarting)
      {
         serviceStarting = true;
         Intent getServiceIntent = new Intent(
            "com.dev.app.amal.mahire.audio.action.START",
            null,
            this,
            AudioService.class
            );
         getServiceIntent.putExtra(
            "com.dev.app.amal.mahire.extra.PLAYER_TYPE",
            0
            );
         // PLAYER_TYPE is attached to the bind Intent in the same way as the play Intents sent
         // from onClick.
         bindService(getServiceIntent, playerConnection, BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.broadcast.STATE_CHANGED");
         filter.addAction("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED");
         filter.addAction("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED");
         filter.addAction("com.dev.app.amal.mahire.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dev.app.amal.mahire.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      refreshPlayerUi();
   }

   @Override
   protected void onPause()
   {
      // Saves the scroll index, playback state and current track on every pause. refreshList
      // restores the scroll index from it.
      super.onPause();

      savePosition();

      configChanging = false;
   }

   /**
    * Writes the fields that onCreate restores. The info dialog's scroll offset is read live from
    * infoView, and written, only while the dialog is showing; otherwise the key is absent and
    * onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo)
      {
         if (infoView != null)
         {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               infoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", infoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", infoTitle);
      outState.putString("TrackInfoAlbum", infoAlbum);
      outState.putString("TrackInfoArtist", infoArtist);
      outState.putString("TrackInfoYear", infoYear);
      outState.putString("TrackInfoShoutcast", infoShoutcast);
      outState.putString("TrackInfoDescription", infoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * For an expandable list, hands it to the manager to save unless a save or expand is already
    * running. Then cancels the cache sync task, unbinds the player service (also when a bind is
    * still pending), unregisters receivers and drops cached views, so setTitleText and
    * refreshPlayerUi look them up again after restart.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         if (!Audio472241_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylistToService();
         }
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound
      ||  serviceStarting)
      {
         // unbindService is valid while a bind is pending. Clearing both flags lets onStart bind
         // again. audioService itself is not cleared here; it keeps pointing at the last service
         // until onDestroy.
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      titleView = null;

      seekBar = null;

      stopRefreshSpin();
   }

   /**
    * The playlist travels through the manager's static current-playlist slot, not the Intent, so
    * it is set before the SAVE service is started. It is written to the same JSON file that
    * loadPlaylist and the cache-and-play reload Intent read.
    */
   private void savePlaylistToService()
   {
      Intent saveIntent = new Intent(
         "com.dev.app.amal.mahire.Audio472241.PlaylistManager.action.SAVE",
         null,
         this,
         Audio472241_PlaylistManager.class
         );
      saveIntent.putExtra(
         "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
         "Audio472241_playlist.json"
         );
      Audio472241_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * When an expandable playlist comes back to the foreground, acts on the manager's recorded
    * status: EXPANDED runs another expand, and SAVED reloads the saved file, allowing it to be up
    * to one day old. Any other status leaves the current list alone.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio472241_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else
         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(MILLISECONDS_PER_DAY);
         }
      }
   }

   @Override
   protected void onDestroy()
   {
      // Cancels a running metadata fetch and drops the pending item and the service reference
      // before the activity is destroyed.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Gives the manager a playlist built only from the name, stored modes and id, then sends EXPAND
    * with the four resource-array ids to fill it. SAVE_AFTER_EXPANDING also writes the result to
    * the JSON file. The outcome comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
    */
   private void expandPlaylist()
   {
      Intent loadIntent = new Intent(
            "com.dev.app.amal.mahire.Audio472241.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio472241_PlaylistManager.class
            );
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio472241/playlist_901942_532887_472241";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.id = getClass().getName();

      Audio472241_PlaylistManager.setCurrentPlaylist(expander.build());
      loadIntent.putExtra(
            "com.dev.app.amal.mahire.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio472241_track_files
            );
      loadIntent.putExtra(
            "com.dev.app.amal.mahire.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio472241_track_titles
            );
      loadIntent.putExtra(
            "com.dev.app.amal.mahire.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio472241_track_descriptions
            );
      loadIntent.putExtra(
            "com.dev.app.amal.mahire.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio472241_track_types
            );
      loadIntent.putExtra(
            "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
            "Audio472241_playlist.json"
            );
      loadIntent.putExtra(
            "com.dev.app.amal.mahire.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
            );
      startService(loadIntent);
      startRefreshSpin();
   }

   /**
    * Expands the refresh item's action view when the item exists. Otherwise it records the request
    * in refreshAnimating, which onCreateOptionsMenu acts on once the item is created and
    * onSaveInstanceState carries across recreation.
    */
   private void startRefreshSpin()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshAnimating = false;
      }
      else
      {
         refreshAnimating = true;
      }
   }

   private void stopRefreshSpin()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshAnimating = false;
   }

   /**
    * True when the service is bound and its playlist is the same playlist as this one according to
    * isSamePlaylist. It does not check that anything is actually playing. It gates previous and
    * next, broadcast handling and the seek-bar state.
    */
   private boolean isPlayingPlaylist()
   {
      boolean isPlayingPlaylist =
         audioService != null
      && playlist != null
      && playlist.isSamePlaylist(
         audioService.getPlaylist()
         );
      return isPlayingPlaylist;
   }

   /**
    * Asks the manager to read Audio472241_playlist.json, accepting a saved copy only up to
    * maxAgeMilliseconds old. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
    * which makes the receiver fall back to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      Intent loadIntent = new Intent(
         "com.dev.app.amal.mahire.Audio472241.PlaylistManager.action.LOAD",
         null,
         this,
         Audio472241_PlaylistManager.class
      );
      loadIntent.putExtra(
         "com.dev.app.amal.mahire.PlaylistManager.extra.FILENAME",
         "Audio472241_playlist.json"
      );
      loadIntent.putExtra(
         "com.dev.app.amal.mahire.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMilliseconds
      );
      startService(loadIntent);
   }

   /**
    * statusText mirrors the title so it survives recreation and can be compared with no_track. The
    * view is looked up lazily because onStop and playTrackAt set titleView to null.
    */
   private void setTitleText(String text)
   {
      statusText = text;
      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(text);
      }
   }

   /**
    * Runs each time a managed dialog is shown. For GETTING_INFO_DIALOG it starts the fetch that
    * suits pendingItem: MetadataFetchTask for live streams, AssetInfoTask for bundled assets and
    * UrlInfoTask for anything else. Each path finishes by posting removal of the progress dialog
    * and showing TRACK_INFO_DIALOG. For TRACK_INFO_DIALOG it copies the info* fields into
    * infoView.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog)
   {
      super.onPrepareDialog(dialogId, dialog);

      switch (dialogId)
      {
         case GETTING_INFO_DIALOG:
         {
            final AudioItem item = pendingItem;
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  // A stream URL equal to lastBadHtml, the last one that failed with -1 or -3, is
                  // not fetched again. The info dialog opens with empty stream details instead.
                  if (hasNewBadHtml(item.uri))
                  {
                     pendingItem = item;
                     MetadataFetchTask.DialogListener callback =
                        new MetadataFetchTask.DialogListener()
                        {
                           public void onResult(ShoutcastInfo info)
                           {
                              showTrackInfo(item, info);
                           }

                           public void onError(String url, int code)
                           {
                              // Only -1 (unreadable) and -3 (unparsable) keep the URL.
                              if (code == -3 || code == -1)
                                 lastBadHtml = url;
                           }
                        };
                     MetadataFetchTask task = new MetadataFetchTask(callback);
                     infoTask = task;
                     task.execute(new String[] { item.uri });
                     return;
                  }
                  showTrackInfo(item, ShoutcastInfo.empty());
                  return;
               }

               pendingItem = item;
               // The callback posts through handler, which was created with the activity on the UI
               // thread, so dialog and field changes run on that thread.
               DetailsCallback callback =
                  new DetailsCallback()
                  {
                     public void onTrackInfo(final TrackInfo info)
                     {
                        if (handler != null)
                        {
                           handler.post(
                              new Runnable()
                              {
                                 public void run()
                                 {
                                    removeDialog(GETTING_INFO_DIALOG);
                                    infoTask = null;
                                    pendingItem = null;

                                    // A missing or empty fetched title falls back to the playlist
                                    // item's title. The description always comes from the item,
                                    // and infoShoutcast is set to empty so the stream section
                                    // stays hidden.
                                    String trackTitle = (info != null) ? info.title : null;
                                    if (trackTitle == null || trackTitle.length() == 0)
                                    {
                                       trackTitle = item.title;
                                    }
                                    infoTitle = trackTitle;
                                    infoAlbum = (info != null) ? info.album : null;
                                    infoArtist = (info != null) ? info.artist : null;
                                    infoYear = (info != null) ? info.year : null;
                                    infoShoutcast = "";
                                    infoDescription = item.description;
                                    infoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                 }
                              });
                        }
                     }
                  };

               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  infoTask = task;

                  try
                  {
                     String fileName = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // For example, folder "audio" and uri "a.mp3" give the asset path
                     // "audio/a.mp3", while a null or empty folder leaves "a.mp3".
                     String filePath = (folder != null && !"".equals(folder))
                                       ? folder + "/" + fileName
                                       : fileName;
                     // openFd throws IOException when the asset is missing or stored compressed.
                     // The catch then clears the fetch state and posts a toast naming the file.
                     AssetFileDescriptor afd = getAssets().openFd(
                        filePath
                        );
                     task.execute(new AssetFileDescriptor[] { afd });
                     return;
                  } catch (IOException e)
                  {
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(
                           new Runnable()
                           {
                              public void run()
                              {
                                 removeDialog(GETTING_INFO_DIALOG);
                                 String message = getString(R.string.unable_to_get_file_info, item.uri);
                                 Toast.makeText(Audio472241.this, message, Toast.LENGTH_LONG).show();
                              }
                           });
                     }
                     return;
                  }
               }

               UrlInfoTask task = new UrlInfoTask(callback);
               infoTask = task;
               task.execute(new String[] { item.uri });
               return;
            }

            // Reached when pendingItem is null. Only the no_stream_url toast is posted.
            if (handler != null)
            {
               handler.post(
                  new Runnable()
                  {
                     public void run()
                     {
                        Toast.makeText(Audio472241.this, R.string.no_stream_url, Toast.LENGTH_LONG).show();
                     }
                  });
            }
            break;
         }
         // Each optional section (artist, album, year, stream, description) has a heading, a line
         // and a text view, shown together when its field is non-empty and hidden with GONE
         // otherwise. The title always shows, with track_has_no_title when it is empty.
         case TRACK_INFO_DIALOG:
         {
            if (showingTrackInfo)
            {
               if (infoView != null)
               {
                  TextView text = (TextView) infoView.findViewById(R.id.title_text);
                  View separator = null;
                  if (text != null)
                  {
                     if (infoTitle != null && infoTitle.length() > 0)
                     {
                        text.setText(infoTitle);
                     }
                     else
                     {
                        text.setText(getString(R.string.track_has_no_title));
                     }
                  }

                  separator = infoView.findViewById(R.id.artist_heading);
                  View separator2 = infoView.findViewById(R.id.artist_line);
                  text = (TextView) infoView.findViewById(R.id.artist_text);
                  if (infoArtist != null && infoArtist.length() > 0)
                  {
                     if (separator != null)  separator.setVisibility(View.VISIBLE);
                     if (separator2 != null) separator2.setVisibility(View.VISIBLE);
                     if (text != null)
                     {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (separator != null)  separator.setVisibility(View.GONE);
                     if (separator2 != null) separator2.setVisibility(View.GONE);
                     if (text != null) text.setVisibility(View.GONE);
                  }
                  separator = infoView.findViewById(R.id.album_heading);
                  separator2 = infoView.findViewById(R.id.album_line);
                  text = (TextView) infoView.findViewById(R.id.album_text);
                  if (infoAlbum != null && infoAlbum.length() > 0)
                  {
                     if (separator != null)  separator.setVisibility(View.VISIBLE);
                     if (separator2 != null) separator2.setVisibility(View.VISIBLE);
                     if (text != null)
                     {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (separator != null)  separator.setVisibility(View.GONE);
                     if (separator2 != null) separator2.setVisibility(View.GONE);
                     if (text != null) text.setVisibility(View.GONE);
                  }
                  separator = infoView.findViewById(R.id.year_heading);
                  separator2 = infoView.findViewById(R.id.year_line);
                  text = (TextView) infoView.findViewById(R.id.year_text);
                  if (infoYear != null && infoYear.length() > 0)
                  {
                     if (separator != null)  separator.setVisibility(View.VISIBLE);
                     if (separator2 != null) separator2.setVisibility(View.VISIBLE);
                     if (text != null)
                     {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (separator != null)  separator.setVisibility(View.GONE);
                     if (separator2 != null) separator2.setVisibility(View.GONE);
                     if (text != null) text.setVisibility(View.GONE);
                  }
                  separator = infoView.findViewById(R.id.shoutcast_heading);
                  separator2 = infoView.findViewById(R.id.shoutcast_line);
                  text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                  if (infoShoutcast != null && infoShoutcast.length() > 0)
                  {
                     if (separator != null)  separator.setVisibility(View.VISIBLE);
                     if (separator2 != null) separator2.setVisibility(View.VISIBLE);
                     if (text != null)
                     {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (separator != null)  separator.setVisibility(View.GONE);
                     if (separator2 != null) separator2.setVisibility(View.GONE);
                     if (text != null) text.setVisibility(View.GONE);
                  }
                  separator = infoView.findViewById(R.id.description_heading);
                  separator2 = infoView.findViewById(R.id.description_line);
                  text = (TextView) infoView.findViewById(R.id.description_text);
                  if (infoDescription != null && infoDescription.length() > 0)
                  {
                     if (separator != null)  separator.setVisibility(View.VISIBLE);
                     if (separator2 != null) separator2.setVisibility(View.VISIBLE);
                     if (text != null)
                     {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout has measured the new
                        // description. It restores the infoScrollY saved in onSaveInstanceState,
                        // or 0 for a freshly fetched track, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                           scrollView.post(
                              new Runnable()
                              {
                                 public void run()
                                 {
                                    scrollView.scrollTo(0, infoScrollY);
                                 }
                              });
                        }
                     }
                  }
                  else
                  {
                     if (separator != null)  separator.setVisibility(View.GONE);
                     if (separator2 != null) separator2.setVisibility(View.GONE);
                     if (text != null) text.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
      }
   }
   
   /**
    * Clears the fetch state at once, then on the UI thread replaces the progress dialog with the
    * info dialog, filled by fillTrackInfo and scrolled to the top.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      infoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(
            new Runnable()
            {
               public void run()
               {
                  removeDialog(GETTING_INFO_DIALOG);

                  fillTrackInfo(item, info);
                  infoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);

                  hasNewBadHtml(item.uri);
               }
            });
      }
   }

   /**
    * With real stream data, the title becomes the item title, two line breaks and then the stream
    * name when it has one, and infoShoutcast lists status, listeners, peak, maximum and bitrate on
    * separate lines. Null, or the same object that ShoutcastInfo.empty() returns, gives the plain
    * title and an empty stream section. Artist, album and year are always cleared.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      String str;
      if (info != null && info != ShoutcastInfo.empty())
      {
         String lineSeparator = System.getProperty("line.separator");

         if (info.getName().length() > 0)
         {
            infoTitle = item.title + lineSeparator + lineSeparator + info.getName();
         }
         else
         {
            infoTitle = item.title;
         }

         // A status of 0 reads as offline, and any other value as online.
         str = getString(
                  info.status != 0 ?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline
                  ) + lineSeparator;
         str += getString(
               R.string.metadata_current_listeners,
               info.currentListeners,
               info.uniqueListeners
               ) + lineSeparator;
         str += getString(
               R.string.metadata_peak_listeners,
               info.peakListeners
               ) + lineSeparator;
         str += getString(
               R.string.metadata_max_listeners,
               info.maxListeners
               ) + lineSeparator;
         str += getString(
               R.string.metadata_bitrate,
               info.bitrate
               );
      }
      else
      {
         infoTitle = item.title;
         str = "";
      }
      infoShoutcast = str;

      infoArtist = "";
      infoAlbum = "";
      infoYear = "";
      infoDescription = item.description;
   }

   /**
    * True for a non-null URL that differs from lastBadHtml; false for null. lastBadHtml is
    * volatile, so a value written by another thread is seen here.
    */
   private boolean hasNewBadHtml(String info)
   {
      boolean hasNew = false;
      if (info != null)
      {
         hasNew = !info.equals(lastBadHtml);
      }
      return hasNew;
   }

   /**
    * True only when the cache service is bound, the key is non-empty and the path it maps the key
    * to exists on disk. CacheSyncTask calls this from its background thread.
    */
   private boolean isCachedFileAvailable(String key)
   {
      return cacheService != null
         && key != null
         && key.length() > 0
         && new File(cacheService.getPath(key)).exists();
   }

   /**
    * Gives the service a newly loaded or expanded list while keeping its place. If the service's
    * list is another object that isSamePlaylist says differs from the new one, nothing changes.
    * Otherwise the index is carried over. For example, service index 4 whose item no longer
    * matches the playing track, with that track found at 7 by indexOf (or by indexOfUrl on its
    * URI), sets the new list's index to 7. Playback state is copied before installing.
    */
   private void replaceServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null)
         {
            Playlist.checkConsistency();
            if (!svcPlaylist.isSameInstance(playlist))
            {
               if (!svcPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               int currentIndex = svcPlaylist.getCurrentIndex();
               if (currentIndex == -1
               ||  !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem trackItem = audioService.getCurrentItem();
                  if (trackItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(trackItem);
                     if (currentIndex == -1)
                     {
                        currentIndex = newPlaylist.indexOfUrl(trackItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               // An index of -1, or one beyond the new list, leaves the new list's own current
               // index unchanged.
               if (newPlaylist.isValidIndex(currentIndex))
               {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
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
    * Applies AudioService broadcasts to the controls, but only while the service is on this
    * activity's playlist; every other broadcast is ignored. STATE_CHANGED sets buttons, seek bar,
    * time and blinking. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR
    * update the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingPlaylist())
         {
            return;
         }
         else
         if ("com.dev.app.amal.mahire.broadcast.STATE_CHANGED".equals(action))
         {
            String name = intent.getStringExtra("com.dev.app.amal.mahire.extra.STATE");
            intent.getIntExtra(
               "com.dev.app.amal.mahire.extra.PLAYER_TYPE",
               0
               );
            // valueOf throws NullPointerException when the STATE extra is missing, and
            // IllegalArgumentException for a name that is not a PlaybackState constant.
            AudioService.PlaybackState state =
               AudioService.PlaybackState.valueOf(name);
            switch (state)
            {
               // Preparing already shows the pause button, and resets the position to 0 and the
               // time to 0:00.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayButtons(true);
                  stopBlink();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               }
               // Stopped blanks the title unless it already reads no_track. The seek bar is looked
               // up here if needed so its reset is not skipped.
               case Stopped:
               {
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayButtons(false);
                  stopBlink();
                  if (statusText != null
                  && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTitleText("");
                  }
                  break;
               }
               case Playing:
               {
                  refreshPlayerUi();
                  updatePlayButtons(true);
                  stopBlink();
                  break;
               }
               // Paused starts the blinker, which toggles the time view each tick. stopBlink in
               // the other states stops it and makes the time visible again.
               case Paused:
               {
                  updatePlayButtons(false);
                  if (blinker != null)
                  {
                     blinker.start();
                  }
                  break;
               }
               default:
                  break;
            }

            // All rows are redrawn on every state change so the list matches the service's new
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         if ("com.dev.app.amal.mahire.broadcast.POSITION_CHANGED".equals(action))
         {
            // Position updates are dropped while seekBar is null, that is, before refreshPlayerUi
            // or a Stopped broadcast has looked it up and after onStop has cleared it.
            if (seekBar != null)
            {
               int position =
                  intent.getIntExtra(
                     "com.dev.app.amal.mahire.extra.SEEK_POSITION",
                     0
                     );
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
         }
         else
         if ("com.dev.app.amal.mahire.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText =
               intent.getStringExtra("com.dev.app.amal.mahire.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. Non-empty text is blanked while the service is Stopped
            // and the title already shows something other than no_track, matching the title rule
            // in the Stopped case.
            if (nowPlayingText == null
            ||  nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null
               &&  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
               &&  statusText != null
               && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }

            setTitleText(nowPlayingText);
         }
         else
         if ("com.dev.app.amal.mahire.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else
         if ("com.dev.app.amal.mahire.broadcast.ERROR".equals(action))
         {
            String message =
               intent.getStringExtra("com.dev.app.amal.mahire.extra.ERROR_MESSAGE");
            if (message != null)
            {
               setTitleText(message);
            }
         }
      }
   }

   /**
    * The view is looked up once and then kept. stopBlink and the blinker use the same field, so
    * they do nothing until this method has run once.
    */
   private void setCurrentTime(String time)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }
   
   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * Registered in onStart for the two SetRingtoneService results. Both branches are empty, so
    * nothing happens on the screen when a sound is set or fails.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dev.app.amal.mahire.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else
         if ("com.dev.app.amal.mahire.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }
   
   /**
    * Handles results from the playlist manager. LOADED and EXPANDED take the list from the
    * manager's static slot, apply the stored repeat and shuffle modes, reconcile it with the
    * service and redraw the rows and icons. LOADED also saves the list again and refreshes the
    * player UI. NOT_LOADED falls back to expanding from resources. EXPANDED and ERROR_EXPANDING
    * stop the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, so it compares against the old list. It is
            // true when the service holds no list or holds the same playlist, so a bound service
            // with no list also receives the new one.
            boolean wasPlayingPlaylist =
               audioService != null
            && (audioService.getPlaylist() == null
            ||  audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode   = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Audio472241_PlaylistManager.getCurrentPlaylist();
            if (loaded != null)
            {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               replaceServicePlaylist(playlist);

               refreshList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               savePlaylistToService();

               if (wasPlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlayerUi();

               // If the service is paused on this playlist, blinking starts again, as in
               // onServiceConnected.
               if (audioService != null
               &&  isPlayingPlaylist()
               &&  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if (blinker != null)
                  {
                     blinker.start();
                  }
               }
            }
         }
         else
         if ("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else
         if ("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean wasPlayingPlaylist =
               audioService != null
            && (audioService.getPlaylist() == null
            ||  audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode   = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Same sequence as LOADED, without the save and the UI refresh. The spinner stops even
            // when the manager returns no playlist.
            Playlist expanded = Audio472241_PlaylistManager.getCurrentPlaylist();
            if (expanded != null)
            {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               replaceServicePlaylist(playlist);

               refreshList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (wasPlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshSpin();
         }
         else
         if ("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else
         if ("com.dev.app.amal.mahire.Audio472241.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusName =
               intent.getStringExtra("com.dev.app.amal.mahire.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant. A missing STATUS extra is skipped.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }
                  case ERROR_EXPANDING:
                  {
                     stopRefreshSpin();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Always returns "audio_event": "Audio" lower-cased is "audio", and the suffix is appended.
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Overridden with an empty body and no super call, so the base activity's handling of this hint
    * does not run for this screen.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Moves this playlist's cursor. If the adapter has an item at position and the service is
    * bound, it installs this playlist on the service with auto-play off and sends the service's
    * play action with TRACK_INDEX. titleView is dropped so the next title update looks it up
    * again. Without an active binding it binds with the play Intent, and onServiceConnected
    * refreshes the UI; otherwise refreshPlayerUi runs now.
    */
   private void playTrackAt(int position)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null)
      {
         item = (AudioItem) adapter.getItem(position);
      }
      if (item != null
      &&  audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent getServiceIntent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass()
         );
         getServiceIntent.putExtra(
            "com.dev.app.amal.mahire.extra.TRACK_INDEX",
            position
         );
         startService(getServiceIntent);
         titleView = null;
         if (!serviceBound)
         {
            serviceStarting = true;
            bindService(getServiceIntent, playerConnection, BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlayerUi();
         }
      }
   }

   /**
    * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls to
    * the listIndex saved by savePosition. With both a playlist and a service, an AutoPlayTrack
    * from the launching Intent is played only when the service is stopped, or paused on a
    * different list, and is cleared either way.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(
            this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_audio472241
         ));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         int scrollIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(scrollIndex);
         }
      }

      // Start the requested track unless the service is paused on this same playlist
      if (playlist != null
      &&  audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped())
            ||  (audioService.isPaused() && !sameList))
            {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            // Without an auto-play request, nothing further happens unless resumePending is set,
            // in which case track 0 is played under the same stopped-or-paused-elsewhere rule.
            if (!resumePending)
            {
               return;
            }
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped())
            ||  (audioService.isPaused() && !sameList))
            {
               playTrackAt(0);
            }
         }
         resumePending = false;
      }
   }

   /**
    * Saves the first fully visible row as listIndex, using 0 when no row is fully visible, such as
    * an empty list. The playback state name and current index of the playlist are saved alongside
    * it.
    */
   private void savePosition()
   {
      if (layoutManager != null)
      {
         int first = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (first == RecyclerView.NO_POSITION)
         {
            first = 0;
         }
         SharedPreferences prefMgr = getPreferences(MODE_PRIVATE);
         if (prefMgr != null)
         {
            SharedPreferences.Editor editor = prefMgr.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", first);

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

   /**
    * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
    * is on this playlist; play shows in every other case, so playback of another list leaves play
    * showing here. Both buttons are looked up lazily.
    */
   private void updatePlayButtons(boolean isPlaying)
   {
      if (isPlaying
      &&  isPlayingPlaylist()
      )
      {
         if (playButton == null)
         {
            playButton = (ImageButton)findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.GONE);
         }
         if (pauseButton == null)
         {
            pauseButton = (ImageButton)findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if (playButton == null)
         {
            playButton = (ImageButton)findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.VISIBLE);
         }
         if (pauseButton == null)
         {
            pauseButton = (ImageButton)findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Needs both blinker and currentTimeView. Before setCurrentTime has looked the view up, it does
    * nothing.
    */
   private void stopBlink()
   {
      if (blinker != null
      &&  currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Each tick sets the time view to visible or invisible from blinkOn and then flips the flag, so
    * successive ticks alternate. Ticks do nothing until currentTimeView is known.
    */
   private BlinkController blinker
      = new BlinkController(
         new Runnable()
         {
            public void run()
            {
               if (currentTimeView != null)
               {
                  currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                  blinkOn = !blinkOn;
               }
            }
         }
      );

   /**
    * Rebuilds the control bar from the service. Without a service on this playlist it shows a
    * disabled seek bar, 0:00 times, the no_track title and the play button. Otherwise the seek bar
    * spans the track's duration and shows the current position, and a -1 position or duration from
    * the service shows as 0:00. The title is replaced only when it was never shown or reads
    * no_track.
    */
   private void refreshPlayerUi()
   {
      // The seek bar is looked up on every call because onStop sets the field to null.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService == null
         ||  !isPlayingPlaylist()
         )
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               if (titleView == null
               || statusText == null
               || statusText.equals(getString(R.string.no_track)))
               {
                  setTitleText(audioService.getNowPlayingText());
               }

               int currentPos = audioService.getPosition();
               if (currentPos != -1)
               {
                  seekBar.setProgress(currentPos);
                  setCurrentTime(TimeFormat.format(currentPos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTime(TimeFormat.format(duration));
               }
               else
               {
                  setTotalTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  // progressUpdater reposts itself every 1000 ms while the service keeps playing,
                  // so this one post starts the chain of updates.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each refresh. Only user drags seek, and only
            // while the service is on this playlist, but the time label follows the drag in either
            // case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public void onProgressChanged(
                  SeekBar seekBar,
                  int progress,
                  boolean fromUser)
               {
                  if (fromUser
                  &&  audioService != null)
                  {
                     if (isPlayingPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(
                        TimeFormat.format(progress)
                     );
                  }
               }

               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayButtons(
               audioService.isPlaying()
            );
         }
      }
   }
   
   
   /**
    * On connection, takes the service from the binder and reconciles playlists. A non-empty
    * service list that is the same playlist as this one replaces the local object, so both share
    * one instance. An empty or missing service list is replaced by this one. A different non-empty
    * list is left playing. After that, a pending auto-play or resume runs and the mode icons are
    * updated.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      public void onServiceConnected(
         ComponentName className,
         IBinder binder)
      {
         ServiceBinder sbBinder = (ServiceBinder)binder;
         // serviceRef.get() may yield null, and every later use in this callback checks
         // audioService first.
         audioService = (AudioService)sbBinder.serviceRef.get();
         serviceBound = true;

         refreshPlayerUi();

         if (audioService != null
         &&  isPlayingPlaylist()
         &&  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (blinker != null)
            {
               blinker.start();
            }
         }

         if (playlist != null
         &&  audioService != null)
         {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null && svcPlaylist.size() != 0)
            {  
               if (playlist.isSamePlaylist(svcPlaylist))
               {
                  playlist = svcPlaylist;

                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(svcPlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               resumePending = false;
            }
            else
            if (resumePending)
            {
               playTrackAt(0);
               resumePending = false;
            }
         }

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      // The platform calls this only when the service's process dies, not on unbindService.
      // audioService keeps its old reference.
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };


   private
      ServiceConnection cacheConnection
         = new ServiceConnection()
   {
      // On connection, stores the cache service, selects audio_cache.dat as its current file and
      // merges Audio472241_cache.dat into it.
      public void onServiceConnected(
         ComponentName className,
         IBinder binder)
      {
         ServiceBinder svcBinder = (ServiceBinder)binder;
         cacheService = (AudioCacheService)svcBinder.serviceRef.get();
         cacheBound = true;

         cacheService.setCurrentFile(
            "audio_cache.dat"
            );
         cacheService.mergeCache(
            "Audio472241_cache.dat"
            );
      }

      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         pendingLoader = null;
      }

   };

   private AudioServiceReceiver audioReceiver;
   private AudioService audioService;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private LocalBroadcastManager broadcastManager;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * -1 means not yet resolved. onCreate fills it from PlayerTheme, and the share texts use it to
    * name the player.
    */
   int accentColor = -1;
   private View infoView;

   /**
    * Scroll offset of the track-info dialog. It is saved across recreation and reapplied by a
    * posted scrollTo.
    */
   int infoScrollY;
   String infoAlbum;

   String infoShoutcast;

   /**
    * One-second tick that copies the service position to the seek bar and time label. It stops
    * rescheduling once the service stops playing or seekBar is null, as after onStop. A -1
    * position is passed to setProgress, which clamps it to 0, and the label shows 0:00.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int currentPos = audioService.getPosition();
               if (currentPos != -1)
               {
                  seekBar.setProgress(currentPos);
                  setCurrentTime(TimeFormat.format(currentPos));
               }
               else
               {
                  seekBar.setProgress(currentPos);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Created during construction on the UI thread, so Runnables posted to it run there.
    */
   private final Handler handler = new Handler();

   String infoTitle;
   String infoArtist;
   String infoYear;
   String infoDescription;

   /**
    * Track whose info is being fetched. It is set before GETTING_INFO_DIALOG is shown, read by
    * onPrepareDialog, saved across recreation and cleared when the fetch ends or is cancelled.
    */
   AudioItem pendingItem;
   InfoFetchTask infoTask;

   /**
    * Last stream URL whose metadata fetch failed with -1 or -3. hasNewBadHtml uses it to skip
    * fetching that URL again.
    */
   volatile String lastBadHtml;

   private int toolbarColor;
   private String statusText;
   /**
    * Tint for active controls. The declared value holds only until applyToolbarTheme runs at the
    * end of onCreate.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * Enable flags read by both onCreateContextMenu and onContextItemSelected, so a disabled entry
    * is neither shown nor acted on.
    */
   private boolean notificationMenuEnabled = true;
   /**
    * serviceStarting stays true from bindService until onStop. serviceBound is true from
    * onServiceConnected until onStop or a disconnect.
    */
   private boolean serviceBound = false;
   private boolean serviceStarting = false;
   private int rotation = -1;

   private boolean ringtoneMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareAsAction = true;

   /**
    * Whether the playlist comes through the playlist manager. It decides the save in onStop and
    * the reload in onRestart.
    */
   private boolean playlistExpandable;
   boolean showingTrackInfo;
   private boolean refreshAnimating;
   private boolean needRefreshAction;
   private boolean configChanging;
   /**
    * Null until a build or load finishes. onServiceConnected may replace it with the service's
    * instance, and PlaylistManagerReceiver with the manager's result.
    */
   private Playlist playlist;
   private CacheBinding pendingLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private CacheSyncTask cacheTask;
   private ImageButton playButton;
   private ImageButton pauseButton;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item, null when the menu has not been created or the refresh entry was removed.
    */
   private MenuItem refreshItem;
   private Toast toast = null;

   private boolean blinkOn = false;

   private static boolean enabled = true;
   /**
    * Single static checker shared by every instance of this activity for the parent-reachability
    * test.
    */
   private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

   /**
    * Background pass over every playlist item that reconciles cache entries with the files on disk
    * and with what the service is playing. It returns whether anything changed, so onPostExecute
    * redraws the rows only then. The loop checks isCancelled for each item, so onStop's
    * cancel(true) ends it early.
    */
   final class CacheSyncTask extends AsyncTask
   {
      @Override
      protected final Object doInBackground(Object[] args)
      {
         boolean modified = false;
         if (playlist != null && cacheService != null)
         {
            // hasMobile comes from NetworkUtils.isStorageAvailable and gates the file checks.
            // hasWifi comes from isNetworkAvailable and gates re-queuing.
            boolean hasMobile =   NetworkUtils.isStorageAvailable();
            boolean hasWifi   =   NetworkUtils.isNetworkAvailable();

            if (audioService != null)
            {
               boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service is on another list, each item is compared with AudioItem.empty()
               // rather than with the playing track.
               AudioItem playingTrack = isOurPlaylist ?
                  audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               for (int pos = 0; pos < count && !isCancelled(); pos++)
               {
                  AudioItem item = playlist.getItem(pos);
                  if (item != null)
                  {
                     String key = item.uri;
                     boolean isPlayingTrack = item.isSameAs(playingTrack);

                     if (cacheService.hasEntry(key))
                     {
                        CacheItem cacheItem = cacheService.getItem(key);

                        // An available entry whose file check fails is marked unavailable. A
                        // DOWNLOADED but unavailable entry becomes available again if the file
                        // exists, or is reset to NONE if it does not.
                        if (cacheItem.available)
                        {
                           boolean cached = hasMobile && isCachedFileAvailable(cacheItem.fileName);
                           if (!cached)
                           {
                              cacheService.setAvailable(key, false);
                              modified = true;
                           }
                        }
                        else
                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean cached = hasMobile && isCachedFileAvailable(cacheItem.fileName);
                           if (cached)
                           {
                              cacheService.setAvailable(key, true);
                           }
                           else
                           {
                              cacheService.setStatus(key, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // QUEUED entries are enqueued again while hasWifi holds, if they are
                        // downloadable and not live. PLAYING or STREAMING entries that are not
                        // this list's playing track become STOPPED.
                        if (hasWifi && status == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isDownloadable()
                           &&  !item.type.isLiveStream())
                           {
                              cacheService.enqueueDownload(item.uri);
                           }
                        }
                        else
                        if ((status == CacheItem.CacheState.PLAYING
                        ||   status == CacheItem.CacheState.STREAMING)
                        &&  (!isOurPlaylist
                        ||   !isPlayingTrack))
                        {
                           cacheService.setStatus(
                              key,
                              CacheItem.CacheState.STOPPED
                           );
                           modified = true;
                        }
                     }

                     // This list's playing track is then set to STREAMING, PLAYING or PAUSED from
                     // the service's state, whether or not it already had a cache entry.
                     if (isOurPlaylist && isPlayingTrack)
                     {
                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              cacheService.setStatus(
                                 key,
                                 CacheItem.CacheState.STREAMING
                              );
                           }
                           else
                           {
                              cacheService.setStatus(
                                 key,
                                 CacheItem.CacheState.PLAYING
                              );
                           }
                           modified = true;
                        }
                        else
                        if (audioService.isPaused())
                        {
                           cacheService.setStatus(
                                 key,
                                 CacheItem.CacheState.PAUSED
                              );
                           modified = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only file availability is reconciled. continue skips entries
               // that need no change, so modified is set only when a setter ran.
               int count = playlist.size();
               for (int pos = 0; pos < count && !isCancelled(); pos++)
               {
                  AudioItem item = playlist.getItem(pos);
                  if (item != null)
                  {
                     String key = item.uri;
                     if (cacheService.hasEntry(key))
                     {
                        CacheItem cacheItem = cacheService.getItem(key);

                        if (cacheItem.available)
                        {
                           boolean cached = hasMobile && isCachedFileAvailable(cacheItem.fileName);
                           if (cached)
                           {
                              continue;
                           }
                           cacheService.setAvailable(key, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }
                           boolean cached = hasMobile && isCachedFileAvailable(cacheItem.fileName);
                           if (cached)
                           {
                              cacheService.setAvailable(key, true);
                           }
                           else
                           {
                              cacheService.setStatus(key, CacheItem.CacheState.NONE);
                           }
                        }
                        modified = true;
                     }
                  }
               }
            }
         }
         Boolean bool = Boolean.valueOf(modified);
         return bool;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean cacheModified = (Boolean)result;
         // Rows are redrawn only when the pass was not cancelled and reported a change.
         if (!isCancelled())
         {
            if (cacheModified
            &&  recyclerView != null)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Context-menu group ids. The ringtone, notification and alarm ids are also the permission
    * request codes and the pendingType values, so they must differ from any request code the
    * superclass handles.
    */
   private static final int CTX_MENU_RINGTONE             = 1;
   private static final int CTX_MENU_NOTIFICATION         = 2;
   private static final int CTX_MENU_ALARM                = 3;
   private static final int CTX_MENU_SHARE                = 4;
   private static final int CTX_MENU_TRACK_INFO           = 6;
   private static final int CTX_MENU_CACHE_AND_PLAY       = 11;
   private static final int CTX_MENU_CACHE                = 12;
   private static final int CTX_MENU_CANCEL_CACHE         = 13;
   private static final int CTX_MENU_PLAY                 = 14;
   private static final int CTX_MENU_PLAY_CACHED          = 15;
   private static final int CTX_MENU_PAUSE                = 16;
   private static final int CTX_MENU_STOP                 = 17;
   private static final int CTX_MENU_RESET_POSITION       = 18;
   private static final int CTX_MENU_REMOVE_FROM_CACHE    = 19;

   /**
    * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
    */
   private static final int TRACK_INFO_DIALOG   = 2;
   private static final int GETTING_INFO_DIALOG = 3;

   /**
    * Request code for the write-settings screen, checked in onActivityResult.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;
   /**
    * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum age of a saved
    * playlist file that loadPlaylist will accept.
    */
   private static final long MILLISECONDS_PER_DAY  = 86400000L;

   /**
    * Track to play on start, taken from the launching Intent. -1 means none.
    */
   private int autoPlayTrack = -1;
   /**
    * Keep one sound request alive across the permission dialogs and the settings screen. -1 in
    * either field means nothing is pending.
    */
   private int pendingTrack = -1;
   private int pendingType = -1;
   private boolean resumePending;
   private PlayerType playerMode = PlayerType.STREAM;
}
