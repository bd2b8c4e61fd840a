/*
 * Opens each audio screen through StartScreen.open, the same path the screen-starting tool uses,
 * and checks that its list, player bar and toolbar title are shown. A second test hosts the player
 * and cache services by hand, which makes the cache instance reachable. It marks a track cached
 * before the screen starts and checks that the start-up sync clears the mark, both on the first
 * start and after a restart. checkAudioScreen and assertTitle hold the shared checks, with
 * StartScreen.visibleTexts supplying what a user would see.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each audio screen, started as the launcher starts it, shows its tracks, the player bar and its
 * title. (The gallery's grid is checked by GalleryTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest
{
    @Test
    public void ringtonesScreenShowsTracksPlayerBarAndTitle() throws Exception
    {
        checkAudioScreen("Audio488912", R.string.Audio488912_activity_title, R.array.Audio488912_track_titles);
    }

    @Test
    public void moreRingtonesScreenShowsTracksPlayerBarAndTitle() throws Exception
    {
        checkAudioScreen("Audio488915", R.string.Audio488915_activity_title, R.array.Audio488915_track_titles);
    }

    /**
     * Each audio screen binds the cache service when it starts and, once connected, checks its
     * tracks' entries against the disk: a track marked cached whose file is gone is cached no more.
     * Stopped and started again, it binds and checks anew.
     */
    @Test
    public void eachAudioScreenSyncsTheCacheWhenItStarts() throws Exception
    {
        for (String name : new String[]{"Audio488912", "Audio488915"})
        {
            // get(1) is the cache service, second in the hostServices arguments; holding the
            // instance lets the test set and read entries directly.
            AudioCacheService cache = (AudioCacheService) StartScreen.hostServices(AudioService.class, AudioCacheService.class).get(1);
            cache.selectCache("audio_cache.dat");
            Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            // Built but not yet started, so the entry below is marked before the screen's start
            // binds and syncs.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type);
            String uri = screen.get().getResources().getStringArray(name.equals("Audio488912")
                    ? R.array.Audio488912_track_files : R.array.Audio488915_track_files)[0];
            // Marked cached with no file written for it, so the screen's sync finds it missing and
            // clears the mark.
            cache.setCached(uri, true);
            screen.setup();
            StartScreen.settle();
            assertFalse(name, cache.isCached(uri));

            // Marking the track again between stop and restart shows that the sync runs on every
            // start, not only the first.
            screen.pause().stop();
            cache.setCached(uri, true);
            screen.restart().start().resume();
            StartScreen.settle();
            assertFalse(name + " restarted", cache.isCached(uri));
            screen.pause().stop().destroy();
        }
    }

    private void checkAudioScreen(String name, int titleId, int tracksId) throws Exception
    {
        // The index only matters for _Content screens; audio screens get no index_position extra.
        Activity activity = StartScreen.open(name, 0);
        assertTitle(activity, titleId);

        String[] tracks = activity.getResources().getStringArray(tracksId);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(tracks.length, list.getAdapter().getItemCount());
        // A child count equal to the item count means every row is laid out on the 640dp screen,
        // not just counted by the adapter.
        assertEquals(tracks.length, list.getChildCount());
        for (int i = 0; i < tracks.length; i++)
            assertTrue(StartScreen.visibleTexts(list.getChildAt(i)).contains(tracks[i]));

        // the player bar: nothing plays yet, so play (not pause) shows beside the other buttons
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        // Pause stays hidden until something plays.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).isShown());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.time_current)).isShown());
        assertTrue(((TextView) activity.findViewById(R.id.time_total)).isShown());
    }

    private void assertTitle(Activity activity, int titleId)
    {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String title = activity.getString(titleId);
        // The title must be both set on the toolbar and actually visible in its view tree.
        assertEquals(title, toolbar.getTitle().toString());
        List<String> texts = StartScreen.visibleTexts(toolbar);
        assertTrue(texts + " shows " + title, texts.contains(title));
    }
}
