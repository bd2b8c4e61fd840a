/*
 * Robolectric tests that drive the two audio screens through the row context menu and the toolbar
 * to check track info and sharing. Each test opens a screen and may swap in its own playlist
 * through screenWith. It then long-presses a row with longPress and polls with awaitInfoDialog
 * until the background fetch shows its dialog. Fields are read through text, and share intents
 * through sharedText. Bundled and remote files get their tags from Robolectric's shadow metadata
 * retriever, while stream rows read counts from a local LiveStreamServer that is held in the
 * server field so stopServer can shut it down after every test.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.LiveStreamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info (long-press menu, progress dialog, info dialog) and share on both audio screens.
 * Audio488912's tasks answer a MetadataTask.Callback, Audio488915's a TaskListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackInfoTest
{
    /**
     * The info dialog is expected to join its lines with the platform separator, so expected
     * strings are built with this.
     */
    private static final String NL = System.lineSeparator();
    private static final String FOLDER_12 = "Audio488912/playlist_921715_714185_488912";
    private static final String FOLDER_15 = "Audio488915/playlist_921715_714185_488915";

    private LiveStreamServer server;

    @After
    public void stopServer()
    {
        // Only some tests start a server; stop() sets its own server to null, so calling it twice
        // (as in the unreadable-page test) does nothing the second time.
        if (server != null)
            server.stop();
    }

    @Test
    public void bundledTrackShowsItsEmbeddedTags() throws Exception
    {
        // every asset descriptor the screen opens stands for the same tagged file
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        // The key must equal the transform's result above for the shadow retriever to return these
        // tags.
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep tone");
        // Given in bits per second; the assertion below expects 96000 to be shown as 96 kbps.
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        Activity screen = StartScreen.open("Audio488912", 0);

        longPress(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());

        Dialog info = awaitInfoDialog();
        // the screen removed the progress dialog (Robolectric's removeDialog only forgets it)
        assertNull(shadowOf(screen).getDialogById(3));
        // The expected title is the playlist title, a blank line, then the embedded tag title.
        assertEquals("Beep" + NL + NL + "Beep tone", text(info, R.id.title_text));
        assertEquals("A short beep", text(info, R.id.description_text));
        // No artist tag was added, so the screen must hide the artist field rather than show it
        // empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // endsWith is used because other lines may come before the bitrate line.
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
    }

    @Test
    public void liveStreamShowsTheServersOwnCounts() throws Exception
    {
        server = new LiveStreamServer("127.0.0.1", 0, "Song, with commas");
        server.start();
        Activity screen = screenWith("Audio488915", FOLDER_15, server.getStreamUrl(), "Live", "On air", "stream");

        // A real listener connects first so the server has counted it before the screen fetches
        // the page.
        URLConnection listener = new URL(server.getStreamUrl()).openConnection();
        // The stream stays open until the assertions are done; closing it would bring the current
        // count back to 0.
        try (InputStream audio = listener.getInputStream())
        {
            // Reading bytes proves serveStream has passed its counting block, so the page will
            // report 1.
            assertTrue(audio.read(new byte[4]) > 0);
            longPress(screen, 0, R.string.audio_context_menu_track_info);
            Dialog info = awaitInfoDialog();
            assertEquals("Live" + NL + NL + "Song, with commas", text(info, R.id.title_text));
            assertEquals("On air", text(info, R.id.description_text));
            // Max 32 and 64 kbps come from the three-argument constructor: 32 listeners, and a
            // bitrate of 8000 * 8 / 1000 = 64 for the tone. The title is expected whole even
            // though the page separates its fields with commas.
            assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void unreadableStreamPageIsRememberedAndShowsTitleOnly() throws Exception
    {
        server = new LiveStreamServer("127.0.0.1", 0, "Gone");
        server.start();
        // The URL is taken while the server is running so it has a real port; stopping the server
        // leaves nothing answering there, so the page fetch fails.
        String url = server.getStreamUrl();
        server.stop();
        Audio488915 screen = (Audio488915) screenWith("Audio488915", FOLDER_15, url, "Live", "Off air", "stream");

        longPress(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();
        // Without stream data there is no blank line or tag title, only the playlist title.
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(url, screen.lastBadHtml);
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception
    {
        // Nothing needs to listen on this address: the shadow retriever answers by the URL string
        // alone.
        String url = "http://127.0.0.1:9/remote.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tone");
        // With type "file" this test expects the tags to be read through the retriever, not from a
        // stream page.
        Activity screen = screenWith("Audio488915", FOLDER_15, url, "Remote", "Fetched", "file");

        longPress(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfoDialog();
        assertEquals("Remote" + NL + NL + "Remote tone", text(info, R.id.title_text));
        assertEquals("Fetched", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        // a stream server that takes the connection but never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            // With backlog 1 and accept never called, the connection is queued but never answered,
            // so the fetch blocks until it is cancelled.
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
            Audio488912 screen = (Audio488912) screenWith("Audio488912", FOLDER_12, url, "Live", "", "stream");

            longPress(screen, 0, R.string.audio_context_menu_track_info);
            // Captured before cancelling, because the screen clears infoTask once the dialog is
            // cancelled.
            MetadataTask task = screen.infoTask;
            ShadowDialog.getLatestDialog().cancel();
            // Runs the cancel listener that was posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(screen.infoTask);
            assertNull(shadowOf(screen).getDialogById(3));
            StartScreen.settle();
            // After settling, the progress dialog is still the latest dialog, which shows that the
            // cancelled task never opened an info dialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }

    @Test
    public void shareSendsTheTracksTextFromBothMenus() throws Exception
    {
        String url = "http://127.0.0.1:9/remote.ogg";
        // Each entry gives a screen, its folder, and a bundled file for row 0; row 1 is always the
        // remote URL.
        for (String[] s : new String[][]{{"Audio488912", FOLDER_12, "beep.ogg"}, {"Audio488915", FOLDER_15, "pulse.ogg"}})
        {
            Activity screen = screenWith(s[0], s[1], s[2] + "|" + url, "Tone|Remote", "a|b", "asset|file");
            longPress(screen, 0, R.string.audio_context_menu_share);
            // An asset row shares only its title, while the remote row also appends its URL.
            assertEquals("Listening to Tone", sharedText(screen));
            longPress(screen, 1, R.string.audio_context_menu_share);
            assertEquals("Listening to Remote " + url, sharedText(screen));
            // The toolbar share item is expected to describe the first row.
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to Tone", sharedText(screen));
        }
    }

    @Test
    public void shareWithNothingToDescribeSendsTheAppLabel() throws Exception
    {
        for (String[] s : new String[][]{{"Audio488912", FOLDER_12}, {"Audio488915", FOLDER_15}})
        {
            // Empty columns produce a playlist with no tracks, which leaves nothing to describe.
            Activity screen = screenWith(s[0], s[1], "", "", "", "");
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText(screen));
        }
    }

    /**
     * Opens the screen, then hands it a playlist of the given tracks ('|'-separated columns) the
     * way its playlist manager does: as the current playlist, announced by PLAYLIST_LOADED.
     */
    private static Activity screenWith(String name, String folder, String files, String titles, String descriptions,
            String types) throws Exception
    {
        Activity screen = StartScreen.open(name, 0);
        Playlist.Expander expander = new Playlist.Expander(folder, folder);
        // "".split gives one empty string, not an empty array, so an empty column would otherwise
        // become one nameless file.
        String[] fileList = files.isEmpty() ? new String[0] : files.split("\\|");
        // The -1 limit keeps trailing empty descriptions: "a|" splits into {"a", ""} rather than
        // {"a"}, so the description count still matches the file count.
        Playlist playlist = expander.expand(fileList, titles.split("\\|"), descriptions.split("\\|", -1),
                types.split("\\|")).build();
        if (name.equals("Audio488912"))
            Audio488912_PlaylistManager.setCurrentPlaylist(playlist);
        else
            Audio488915_PlaylistManager.setCurrentPlaylist(playlist);
        // The action is built from the screen name so each screen receives only its own
        // PLAYLIST_LOADED and reloads its list.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.sampleapps.ringtonewallpaperfreefire." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Lets the list lay out the new rows before callers look up a child by position.
        StartScreen.settle();
        return screen;
    }

    /** Long-presses the list row and picks the context menu entry with the given label. */
    static void longPress(Activity screen, int row, int labelId) throws Exception
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // performLongClick returns false when no long-click handler ran, so a row without the menu
        // fails here.
        assertTrue(list.getChildAt(row).performLongClick());
        // Idling shows the context menu dialog that the long click posted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = screen.getString(labelId);
        for (int i = 0; i < menu.getCount(); i++)
        {
            // Entries are matched by label so the test does not depend on their order in the menu.
            if (label.equals(menu.getItemAtPosition(i).toString()))
            {
                // not idled here: a fetch's result must not arrive before the caller looks
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Waits (at most 10 s) for the fetch to end and the info dialog to show. */
    private static Dialog awaitInfoDialog() throws Exception
    {
        // 500 rounds of 20 ms give the ten-second limit.
        for (int i = 0; i < 500; i++)
        {
            // Each round idles so a result the background task posted to the main looper gets
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the info dialog has title_text, which tells it apart from the progress and
            // context-menu dialogs.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        // Fails on a hidden field rather than returning text the user cannot see.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static String sharedText(Activity screen)
    {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share
        // in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
