/*
 * Robolectric tests that drive each audio screen through its views and then check both the views
 * and the AudioService behind them. The parameterized runner makes one instance per screen name.
 * setUp creates the service, routes the screen's bind calls to it and then opens the screen. Every
 * user action goes through a helper that performs it and then calls run. run advances the main
 * looper's clock and hands the intents the app started for AudioService to the service's
 * onStartCommand, so screen, service and notification stay in step. Tests must therefore act
 * through these helpers, or call run themselves, before asserting.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the bundled tracks through each audio screen as a user does: rows, buttons, seek bar,
 * options menu and the playback notification, with AudioService behind them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackTest
{
    /**
     * Duration that every media source reports, through the MediaInfoProvider. The seek bar
     * maximum of 60000 and the "1:00" total text follow from it. Tests wait TRACK_MILLIS plus a
     * margin to get past a track's end.
     */
    static final int TRACK_MILLIS = 60000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each row is one constructor argument and also the {0} in the test name. The name must
        // match an Activity class in this package and, with "_PlaylistManager" appended, an
        // IntentService class there.
        return Arrays.asList(new Object[][] {{"Audio488912"}, {"Audio488915"}});
    }

    private final String screenName;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Titles from the screen's own resource array, in row order; assertions compare the service's
     * item, the title view and the rows against them.
     */
    private String[] titles;

    public PlaybackTest(String screenName)
    {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception
    {
        // The service must exist before the screen opens, because open calls run, which hands
        // started intents to this instance, and the screen's binds must already resolve to it.
        service = startAudioService();
        controller = open(new Intent());
        screen = controller.get();
        // Any screenName other than Audio488912 reads the Audio488915 titles.
        titles = screen.getResources().getStringArray(screenName.equals("Audio488912")
                ? R.array.Audio488912_track_titles : R.array.Audio488915_track_titles);
    }

    /**
     * Every bundled track lasts TRACK_MILLIS. The screens' binds reach AudioService and, for
     * their cache binding, AudioCacheService, as Android would bind them.
     */
    static AudioService startAudioService()
    {
        // Every data source the shadow player gets reports a 60000 ms duration and a preparation
        // delay of 0, so a track is prepared as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService's component returns this instance's own binder, so the screen
        // and the test see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The cache service is matched by its whole intent rather than by its component alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(null));
        return service;
    }

    /**
     * Lets the given time pass on the main thread, handing each intent the app starts for
     * AudioService to the service, as Android does. Returns the intents started for others.
     */
    static List<Intent> run(AudioService service, long millis)
    {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        // Advancing the clock first lets timers, player callbacks and posted UI updates fire
        // before any started services are handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent intent;
        // Handling an intent may post work that starts further services, so the loop drains the
        // queue until it is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Intents with no explicit component are collected in others, as are intents for any
            // other class.
            if ((intent.getComponent() != null) && AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
            else
                others.add(intent);
            // A short idle after each intent lets the service's reaction reach the screen before
            // the next intent is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return others;
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception
    {
        // Resolves the screen class from screenName in this test's own package; a name with no
        // such class throws ClassNotFoundException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screenName).asSubclass(Activity.class);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), type));
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
        // Lets the screen's bind and any start commands it sends reach the service before a test
        // acts.
        run(service, 100);
        return opened;
    }

    private void tapRow(int index)
    {
        row(index).performClick();
        run(service, 100);
    }

    private View row(int index)
    {
        // getChildAt counts only attached children, so index equals the adapter position only
        // while the list is unscrolled and the row is laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        run(service, 100);
    }

    private void menu(int id)
    {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        run(service, 100);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlaying(int index)
    {
        // The service state, its current item, the title view and the play/pause swap must all
        // agree on the track.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[index], service.getCurrentItem().title);
        assertEquals(titles[index], text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowPlaysThatTrackAndMarksItsRow()
    {
        tapRow(1);
        assertPlaying(1);
        assertTrue(service.getCurrentPosition() >= 0);
        assertEquals(TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        // 2100 ms rather than 2000 leaves the periodic time update room to land after the
        // two-second mark, so the text reads 0:02.
        run(service, 2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
        Typeface other = ((TextView) row(0).findViewById(R.id.row_title)).getTypeface();
        // A row that was never styled may hold no Typeface at all, hence the null case.
        assertTrue((other == null) || (other.getStyle() == Typeface.NORMAL));
    }

    @Test
    public void pausePlayPreviousNextAndStopDriveThePlayer()
    {
        tapRow(1);
        run(service, 5000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Half a second later the visibility must differ from the value read just after pausing.
        run(service, 500);
        assertNotEquals("the elapsed time blinks while paused", shown, time.getVisibility());

        click(R.id.play);
        assertPlaying(1);
        // A resume keeps at least the 5000 ms played before the pause; a restart would put the
        // position near 0.
        assertTrue("resumed, not restarted", service.getCurrentPosition() >= 5000);
        click(R.id.next);
        assertPlaying(2);
        // From index 2, two prev steps reach index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping also resets the elapsed time to the start.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; setting the progress in
        // code would not count as coming from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        run(service, 100);
        // Allows up to a second of playback after the seek has been handled.
        assertTrue(Math.abs(service.getCurrentPosition() - 42000) < 1000);
        assertEquals("0:42", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToggleWithToastsAndPersist() throws Exception
    {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Four taps on repeat cycle ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK, each with
        // its own toast, so the saved mode ends as ONE_TRACK.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off, R.string.repeating_current_song};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
        for (int i = 0; i < toasts.length; i++)
        {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }

        // A new start of the screen builds its playlist with the saved modes.
        controller.pause().stop().destroy();
        // The service is the same instance across the reopen, so the modes checked next are those
        // of the playlist the new screen handed it.
        screen = open(new Intent()).get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The menu's check marks are set in onPrepareOptionsMenu, which the test calls itself.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsMenuSetsShuffleAndRepeatAndChecksThem()
    {
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void aTrackThatEndsGoesOnAsTheRepeatModeSays()
    {
        int last = titles.length - 1;
        menu(R.id.repeat_mode_single);
        tapRow(last);
        // With ONE_TRACK, 500 ms past the end of the last track the same last row plays again.
        run(service, TRACK_MILLIS + 500);
        assertPlaying(last);

        menu(R.id.repeat_mode_all);
        // While the last track replays, ALL_TRACKS is chosen; a further full length later it wraps
        // around to index 0.
        run(service, TRACK_MILLIS);
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        tapRow(last);
        // With OFF, the end of the last track stops playback instead of wrapping.
        run(service, TRACK_MILLIS + 500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** Reopened from the notification or, as a new start, from the launcher: the track plays on. */
    @Test
    public void reopeningTheScreenKeepsTheSameTrackPlaying() throws Exception
    {
        tapRow(2);
        run(service, 3000);
        // The foreground notification names the playing track, and its content intent reopens this
        // same screen with fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(titles[2], shadowOf(notification).getContentTitle().toString());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        controller.pause().stop().destroy();
        // The saved notification intent is opened, so its extras reach the new screen.
        controller = open(reopen);
        screen = controller.get();
        assertPlaying(2);
        assertTrue("not restarted", service.getCurrentPosition() >= 3000);

        controller.pause().stop().destroy();
        controller = open(new Intent());
        screen = controller.get();
        assertPlaying(2);
        assertTrue("not restarted", service.getCurrentPosition() >= 3000);
    }

    /** The playlist manager's broadcasts reach the screen: it adopts a loaded playlist, or expands its tracks. */
    @Test
    public void theScreenAdoptsALoadedPlaylistOrExpandsInstead() throws Exception
    {
        // Builds a one-track playlist in the folder of the service's current playlist and saves it
        // to the app's files as saved.json.
        Playlist.Expander expander = new Playlist.Expander(null, service.getPlaylist().folder);
        Playlist saved = expander.expand(new String[]{"x.ogg"}, new String[]{"Loaded"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.Loader(saved).save(screen, "saved.json");
        // The manager's LOAD broadcast reaches the screen's receiver, which replaces its list with
        // the single loaded track.
        manage(new Intent(PlaylistManagerTest.SP + screenName + ".PlaylistManager.action.LOAD").putExtra(PlaylistManagerTest.EXTRA + "extra.FILENAME", "saved.json"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Loaded", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());

        // Loading a missing file makes the app start other intents; only those whose action ends
        // in action.EXPAND go back to the manager, which rebuilds the screen's bundled tracks.
        for (Intent sent : manage(new Intent(PlaylistManagerTest.SP + screenName + ".PlaylistManager.action.LOAD").putExtra(PlaylistManagerTest.EXTRA + "extra.FILENAME", "missing.json")))
        {
            if (sent.getAction().endsWith("action.EXPAND"))
                manage(sent);
        }
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[2], ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    /** Runs the intent through the screen's playlist manager; returns the intents the app starts then. */
    private List<Intent> manage(Intent intent) throws Exception
    {
        // The manager class is the screen name plus _PlaylistManager, in this package.
        Class<? extends IntentService> type = Class.forName(getClass().getPackage().getName() + "." + screenName + "_PlaylistManager").asSubclass(IntentService.class);
        // handleIntent runs the intent synchronously on the test thread.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // The short run delivers the manager's broadcasts to the screen and collects any intents
        // the screen then starts.
        return run(service, 100);
    }

    @Test
    public void aScreenLeftAndReopenedShowsTheTrackItsStateAndPosition()
    {
        tapRow(1);
        run(service, 4000);
        click(R.id.pause);
        // The screen is stopped without being destroyed; after a second it restarts and must
        // refresh its views from the paused service, so 4000 ms of play shows as 0:04.
        controller.pause().stop();
        run(service, 1000);
        controller.restart().resume();
        run(service, 100);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:04", text(R.id.time_current));
        // The seek bar progress must equal the service position exactly, since nothing plays while
        // paused.
        assertEquals(service.getCurrentPosition(), ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }
}
