/*
 * Drives the audio screens under Robolectric to check one chain of events. Choosing a sound type
 * from a track's long-press menu passes through the write-settings and storage permission prompts
 * and starts SetRingtoneService. Running that service registers the file in MediaStore and makes
 * it the default for that type. setUp binds the player and cache services and registers
 * resultReceiver, which gathers the service's local result broadcasts into results; tearDown
 * undoes the registration and shuts down every screen that open recorded, plus any HTTP server. A
 * typical test opens a screen, long-presses a row, takes the queued start with nextRingtoneIntent,
 * executes it with runService and checks the outcome with assertDefault.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ringtone, notification sound and alarm sound from the long-press menu of both audio screens:
 * the permission flow, SetRingtoneService, and the default read back through RingtoneManager.
 * Robolectric's MediaStore stand-in (FakeMediaProvider, with Android 10+ rules) holds the
 * registered sounds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RingtoneTest
{
    /**
     * All service extras and result actions are this prefix plus a suffix, so setUp's filter and
     * the extra keys the tests put must match the service's names character for character.
     */
    private static final String PREFIX = "com.sampleapps.ringtonewallpaperfreefire.SetRingtoneService.";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String FOLDER_12 = "Audio488912/playlist_921715_714185_488912";
    /**
     * TYPES and LABELS are parallel arrays: index t pairs a RingtoneManager type with the menu
     * label that picks it, so 0 is ringtone, 1 notification and 2 alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final int[] LABELS = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every result broadcast of the test, in arrival order; the list only grows, so the last
     * element is the outcome of the most recent runService.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            results.add(intent);
        }
    };
    /**
     * Every screen opened through open, kept so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Set only by startServer; stays null in tests that need no remote file, which tearDown
     * checks.
     */
    private HttpServer server;

    @Before
    public void setUp()
    {
        // External storage must read as mounted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the screens bind the player and the download cache as Android would
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player service answers any bind to its component, while the cache service answers
        // only a bind with this exact intent, the same split StartScreen.hostServices uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // Only the success and error actions are collected; adding DEFAULT lets broadcasts that
        // carry that category still match, while broadcasts with no category match either way.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(resultReceiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(resultReceiver);
        // stopped screens drop their receivers, so later tests' broadcasts do not reach them
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        // stop(0) closes the server without waiting for open exchanges to finish.
        if (server != null)
            server.stop(0);
    }

    /**
     * Covers 2 screens × 2 tracks × 3 types, 12 service runs; each must end in RINGTONE_SET and
     * leave the default of the type just chosen pointing at that track.
     */
    @Test
    public void eachTypeBecomesTheDefaultForTwoTracksOnBothScreens() throws Exception
    {
        // Both permissions are in place up front, so each long press queues the service start with
        // no dialog in between.
        setCanWrite(true);
        shadowOf(app).grantPermissions(WRITE);
        // Each row holds a screen class name and its asset folder; the matching row of arrays
        // holds that screen's file and title arrays, so index s lines them up.
        String[][] names = {{"Audio488912", FOLDER_12}, {"Audio488915", "Audio488915/playlist_921715_714185_488915"}};
        int[][] arrays = {{R.array.Audio488912_track_files, R.array.Audio488912_track_titles},
                {R.array.Audio488915_track_files, R.array.Audio488915_track_titles}};
        for (int s = 0; s < 2; s++)
        {
            Activity screen = open(names[s][0]);
            String[] files = app.getResources().getStringArray(arrays[s][0]);
            String[] titles = app.getResources().getStringArray(arrays[s][1]);
            for (int track = 0; track < 2; track++)
            {
                for (int t = 0; t < 3; t++)
                {
                    longPress(screen, track, LABELS[t]);
                    runService(nextRingtoneIntent());
                    // The last broadcast belongs to the run just made, since results only grows.
                    assertEquals(PREFIX + "RINGTONE_SET", results.get(results.size() - 1).getAction());
                    // All three types are set for track 0 before track 1, so each assertion checks
                    // only the type just set, against the asset at folder plus "/" plus the
                    // track's file.
                    assertDefault(TYPES[t], titles[track], asset(names[s][1] + "/" + files[track]));
                }
            }
        }
    }

    /**
     * Walks the whole prompt path: write-settings dialog, the system settings screen, then the
     * storage rationale dialog and the runtime request, and only then the service.
     */
    @Test
    public void writeSettingsScreenThenRationaleThenGrantSetsTheSound() throws Exception
    {
        setCanWrite(false);
        // With the rationale flag on, the screen must show file_save_permission_request before it
        // requests WRITE.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Activity screen = open("Audio488912");
        // Row 2 of this screen is the track the final assertion expects, titled Chime with file
        // chime.ogg.
        longPress(screen, 2, R.string.audio_context_menu_ringtone);
        clickOk(screen, R.string.write_settings_permission_request);
        // OK opens the system write-settings screen for a result, addressed to this package
        // through a package: URI.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ixvelia.ringtonewallpaperfreefire", settings.getDataString());

        // canWrite is switched on before the result is delivered, as the settings screen would
        // leave it, so the screen's result handler sees the grant and moves on to the storage
        // prompt.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        clickOk(screen, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        // The shadow grant and the reported GRANTED result agree, so a recheck of the permission
        // gives the same answer as the callback.
        shadowOf(app).grantPermissions(WRITE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        runService(nextRingtoneIntent());
        assertDefault(RingtoneManager.TYPE_RINGTONE, "Chime", asset(FOLDER_12 + "/chime.ogg"));
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception
    {
        // Nothing is granted and no rationale is set, so the flow stops at whichever prompt the
        // user refuses.
        setCanWrite(false);
        Activity screen = open("Audio488915");
        longPress(screen, 0, R.string.audio_context_menu_notification_sound);
        clickOk(screen, R.string.write_settings_permission_request);
        // the user comes back from the write-settings screen without granting it
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A canceled return while canWrite is still false must end the flow: no storage permission
        // is requested.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Second attempt: write settings are now allowed but storage is not, so the long press
        // goes straight to the runtime request, which is then denied.
        setCanWrite(true);
        longPress(screen, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // Neither attempt may leave a service start queued, and no type may have a default.
        assertNull(nextRingtoneIntent());
        for (int type : TYPES)
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void liveStreamGetsItsToastAndARemoteFileIsFetched() throws Exception
    {
        // The remote file serves the bytes of an existing asset, so assertDefault can compare the
        // downloaded copy against them.
        byte[] tone = asset(FOLDER_12 + "/bell.ogg");
        String base = startServer(tone);
        setCanWrite(true);
        shadowOf(app).grantPermissions(WRITE);
        Activity screen = open("Audio488912");
        // the playlist manager's answer hands the screen a playlist with a stream and a remote file
        Playlist playlist = new Playlist.Expander(FOLDER_12, FOLDER_12).expand(
                new String[]{base + "/live", base + "/tone.ogg"}, new String[]{"Live", "Remote tone"},
                new String[]{"", ""}, new String[]{"stream", "file"}).build();
        Audio488912_PlaylistManager.setCurrentPlaylist(playlist);
        // The screen learns of the new playlist only through this broadcast on its
        // LocalBroadcastManager; settle lets the list rebuild before any row is pressed.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.sampleapps.ringtonewallpaperfreefire.Audio488912.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        StartScreen.settle();

        // A stream cannot become a sound: the screen toasts unable_to_set_live_stream with the
        // alarm sound's name and starts no service.
        longPress(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());

        longPress(screen, 1, R.string.audio_context_menu_notification_sound);
        runService(nextRingtoneIntent());
        // Only the notification default is set, from the bytes the server sent; the refused alarm
        // attempt left the alarm default empty.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Remote tone", tone);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingRemoteFileSendsErrorAndSetsNothing() throws Exception
    {
        // /tone.ogg has an empty body, and /gone.ogg matches no context, so the server answers it
        // with 404.
        String base = startServer(new byte[0]);
        // Built directly with the extra keys under PREFIX, so no screen or permission prompt is
        // involved.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(base + "/gone.ogg", "Gone", "", AudioItem.Type.FILE));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER_12);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        runService(intent);

        Intent result = results.get(results.size() - 1);
        assertEquals(PREFIX + "ERROR", result.getAction());
        // The error message names the path of the URL that failed.
        assertTrue(result.getStringExtra("com.sampleapps.ringtonewallpaperfreefire.extra.ERROR_MESSAGE")
                .contains("/gone.ogg"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // MediaStore must stay empty, because a failed download registers no row.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                null, null, null))
        {
            assertEquals(0, c.getCount());
        }
    }

    private Activity open(String name) throws Exception
    {
        // Resolves the class by name in this package and runs it through create, start, resume and
        // visible via setup.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup();
        screens.add(screen);
        // Lets the screen's pending work finish, such as service binds and list loading, before
        // the caller presses rows.
        StartScreen.settle();
        return screen.get();
    }

    /** Settings.System.canWrite answers from the app-op the write-settings screen grants. */
    private void setCanWrite(boolean allowed)
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Serves the bytes at /tone.ogg on the loopback address; other paths answer 404. */
    private String startServer(byte[] tone) throws Exception
    {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.ogg", exchange ->
        {
            // For an empty array, a length of 0 tells HttpServer to use chunked encoding, and
            // closing at once ends the body with no bytes.
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        // The base URL is the host string and chosen port with no trailing slash; callers append
        // paths such as /tone.ogg.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private byte[] asset(String path) throws Exception
    {
        // Opening a missing asset path throws, which fails the calling test.
        try (InputStream in = app.getAssets().open(path))
        {
            return in.readAllBytes();
        }
    }

    /** Long-presses the list row, picks the context menu entry with the given label, and idles. */
    private static void longPress(Activity screen, int row, int labelId) throws Exception
    {
        TrackInfoTest.longPress(screen, row, labelId);
        // Idling runs whatever the menu choice posted: a dialog, a permission request, a toast or
        // a service start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the message of the screen's confirm dialog and presses OK. */
    private static void clickOk(Activity screen, int messageId)
    {
        // Takes the most recent dialog, so the call must come right after the step that showed it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(messageId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last SetRingtoneService intent the screens started (other services are skipped). */
    private Intent nextRingtoneIntent()
    {
        Intent found = null;
        Intent started;
        // Drains the whole started-service queue, so each call also consumes earlier starts; it
        // returns null when no SetRingtoneService start is queued, and the last one when several
        // are.
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName()))
                found = started;
        }
        return found;
    }

    /** Runs the IntentService on its own looper, then delivers its local broadcast. */
    private static void runService(Intent intent) throws Exception
    {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; an IntentService
        // only queues it to its own worker looper.
        ServiceController<SetRingtoneService> controller =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The worker looper is a private IntentService field, so reflection reaches it; idling
        // that looper runs onHandleIntent for the queued intent.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(controller.get())).idle();
        // The service is destroyed once its work is done, then the main looper is idled so its
        // local broadcast reaches resultReceiver.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default of this type is the MediaStore row of this title, flagged as this kind of sound. */
    private void assertDefault(int type, String title, byte[] content) throws Exception
    {
        // Maps the type to its MediaStore flag column; any type other than ringtone or
        // notification is treated as alarm.
        String column = (type == RingtoneManager.TYPE_RINGTONE) ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM;
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Finds the row with this title and that flag set; the default URI must be
        // EXTERNAL_CONTENT_URI with that row's _ID appended.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.TITLE + "=? AND " + column + "=1", new String[]{title}, null))
        {
            assertTrue(title, c.moveToFirst());
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)), uri);
            // The DATA column gives the path of the stored file, whose bytes must equal the
            // expected content exactly.
            assertArrayEquals(content, Files.readAllBytes(new File(c.getString(1)).toPath()));
        }
    }
}
