/*
 * Copies a track into public storage and makes it the default sound of one kind. onHandleIntent
 * reads the item, folder and type extras and calls setSound. setSound picks the directory and
 * MediaStore flag column from the type, opens the source, creates the MediaStore row, copies the
 * bytes into it and only then sets the default. Any IOException along the way turns into an ERROR
 * broadcast carrying its message; success gives RINGTONE_SET.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.IntentService;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound. The audio screens
 * start it with the AudioItem, the playlist folder and a RingtoneManager type. The track (a
 * bundled asset under the folder, or a remote file) is copied into the public Ringtones,
 * Notifications or Alarms directory, registered in MediaStore as that kind of sound and made the
 * default. The result goes out as a local RINGTONE_SET broadcast, or ERROR with the message in
 * extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type reads -1, which matches none of the three cases in setSound.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        Intent result;
        try
        {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException e)
        {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ERROR_MESSAGE", e.getMessage());
        }
        // An IntentFilter accepts an intent only if it lists every category the intent carries, so
        // receivers must list CATEGORY_DEFAULT to get these results.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        String kindColumn;
        // Each RingtoneManager type maps to its public directory and to the MediaStore column that
        // flags the row as that kind of sound; any other value throws IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // The file name is the URI's last segment, for example "tones/alert.mp3" gives
        // "alert.mp3"; its extension picks the MIME type, here "mp3" to "audio/mpeg".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(kindColumn, true);

        // Assets are relative to the playlist folder, as in the screens; other items are fetched
        // from their URL. The source is opened first, so a missing one registers nothing.
        InputStream in;
        // For folder "tones" and uri "alert.mp3" the asset opened is "tones/alert.mp3"; a null or
        // empty folder opens the uri at the asset root.
        if (item.isAsset())
        {
            in = getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        } else
        {
            in = new URL(item.uri).openStream();
        }
        File destFile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // From Android 10 on, MediaStore creates the file in the public directory (under a
            // new name if one is taken) and hands out a stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked: an existing directory also returns false, and a
            // directory that could not be made shows up when the FileOutputStream opens.
            dir.mkdirs();
            destFile = new File(dir, name);
            String data = destFile.getAbsolutePath();
            // An older row for the same path is dropped, so the new row describes the file
            // written now.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{data});
            values.put(MediaStore.MediaColumns.DATA, data);
        }
        // On Android 10 and later the row describes a new file that MediaStore places; before that
        // it points at destFile's path through DATA.
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = null;
        try
        {
            // Checked inside the try so the finally still closes the source stream.
            if (soundUri == null)
            {
                throw new IOException("MediaStore refused " + name);
            }
            // Older platforms write the file directly at the DATA path; newer ones write through
            // the content URI, since no file path is known there.
            out = (destFile != null) ? new FileOutputStream(destFile)
                    : getContentResolver().openOutputStream(soundUri);
            byte[] buffer = new byte[8192];
            int c;
            while ((c = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, c);
            }
        } finally
        {
            in.close();
            if (out != null)
            {
                out.close();
            }
        }
        // Reached only when the whole copy succeeded; an exception before it leaves the previous
        // default in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }
}
