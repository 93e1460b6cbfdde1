/*
 * onHandleIntent reads the item, its asset folder and the sound type from the intent, then calls
 * setSound. Any IOException or RuntimeException becomes the ERROR answer. setSound opens the
 * source through open(), picks the public folder for the type and fills the media store values. On
 * Android 10 (Q) and later, it writes through a stream the media store gives for a new row; before
 * that, it writes a file whose path the new row points at. The new row's URI then becomes the
 * default sound for the type.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (a bundled asset, a
 * downloaded file or a remote file) is copied to public external storage, registered with the
 * media store as that kind of sound and set as the default. The screens have already checked the
 * storage, the item and the permissions. Answers with the local broadcast RINGTONE_SET, or ERROR on
 * any failure.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.dev.app.amal.mahire.SetRingtoneService.";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        try
        {
            setSound(item, folder, type);
            set = true;
        }
        catch (IOException | RuntimeException e)
        {
            // Missing asset, failed download, no media store row, or no right to change settings.
            e.printStackTrace();
        }

        // Answer actions use the same PREFIX as the extras, so receivers must match the full
        // action string.
        Intent answer = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        InputStream in = open(item, folder);
        // Each kind of sound has its own public folder, so one track can be all three.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                         type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                         Environment.DIRECTORY_RINGTONES;
        // The file name comes from the last path segment of the item's URI, and its extension also
        // picks the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // getMimeTypeFromExtension returns null for an unknown or missing extension, and null is
        // then stored as the MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                   .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three RingtoneManager types, exactly one of the three flags is true. Any other
        // type value leaves all three false, while the file still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                   type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // The media store names the file and hands out a stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
            sound = insert(resolver, table, values);
            // The row is inserted first, because its URI is what openOutputStream writes to.
            copy(in, resolver.openOutputStream(sound));
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // If the folder cannot be made, the FileOutputStream below fails with an IOException
            // and the answer is ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // Before Q, the row points at the file through its DATA path, so the file is written
            // first and the path is added before the insert.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            sound = insert(resolver, table, values);
        }
        // The same type value picks the folder, the flags and which default changes, so all three
        // agree.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values)
            throws IOException
    {
        // ContentResolver.insert returns null when the provider adds no row. Turning that into an
        // IOException sends it down the ERROR path instead of passing a null URI on.
        Uri row = resolver.insert(table, values);
        if (row == null)
        {
            throw new IOException("The media store did not register " + values);
        }
        return row;
    }

    /**
     * Opens the track: an asset at folder/uri (uri alone without a folder), the downloaded copy
     * when there is one, or else the remote file over HTTP.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // A missing asset makes AssetManager.open throw an IOException.
            return getAssets().open(item.assetPath(folder));
        }
        // The offline cache's file for the URL, named by the cache's own rule.
        File downloaded = new File(new AudioCacheMap(null).getFilename(item.uri));
        // isFile() is false when nothing has been downloaded or the path is a directory, and then
        // the remote file is fetched instead.
        if (downloaded.isFile())
        {
            return new FileInputStream(downloaded);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Both limits are 15000 ms, for connecting and for each read. A stall past them throws
        // SocketTimeoutException, an IOException, which ends in ERROR.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        // The connection stays open for the caller; copy() closes the stream when it is done.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // copy() takes ownership of both streams and closes them whether the copy succeeds or
        // fails.
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
