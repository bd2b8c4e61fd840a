/*
 * Robolectric tests for the two playlist manager IntentServices; each test loops over MANAGERS so
 * that both see the same cases. A step publishes a playlist in the manager's static
 * current-playlist slot and runs a fresh manager on crafted intents through runAfter. It then
 * reads back the local broadcasts, the static status and the current playlist. The remote-playlist
 * tests swap in a manager subclass whose Resources serve the static trackArrays. They point it at
 * an HttpServer on the loopback, which tearDown stops.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both playlist managers, driven by the intents the screens send: load, expand, save, cancel;
 * and the Expander fetching remote playlists from a server on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of every name. Extras append PlaylistManager. to it; actions and broadcasts put the
     * screen name between the prefix and PlaylistManager.
     */
    static final String SP = "com.sampleapps.ringtonewallpaperfreefire.";
    static final String EXTRA = SP + "PlaylistManager.";

    /** One manager: its class, the screen it serves and that screen's track arrays. */
    private static final class Manager
    {
        final Class<? extends IntentService> type;
        final String screen;
        final int[] arrays; // files, titles, descriptions, types

        Manager(Class<? extends IntentService> type, String screen, int... arrays)
        {
            this.type = type;
            this.screen = screen;
            this.arrays = arrays;
        }

        String folder()
        {
            // substring(5) drops the first five characters, so the screen Audio488912 gives the
            // folder Audio488912/playlist_921715_714185_488912. Loaded and expanded playlists must
            // carry this as their folder and id.
            return screen + "/playlist_921715_714185_" + screen.substring(5);
        }

        boolean is12()
        {
            // True only for the Audio488912 manager; every helper that reaches a manager's static
            // members picks a class by it.
            return type == Audio488912_PlaylistManager.class;
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Audio488912_PlaylistManager.class, "Audio488912", R.array.Audio488912_track_files,
                    R.array.Audio488912_track_titles, R.array.Audio488912_track_descriptions, R.array.Audio488912_track_types),
            new Manager(Audio488915_PlaylistManager.class, "Audio488915", R.array.Audio488915_track_files,
                    R.array.Audio488915_track_titles, R.array.Audio488915_track_descriptions, R.array.Audio488915_track_types)};

    private Context context;
    private HttpServer server;
    private ExecutorService executor;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // receivers of screens left by other tests would still get the managers' broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown()
    {
        if (server != null)
        {
            // Stops with no delay; shutdownNow then interrupts handlers that are still blocking,
            // such as the slow one.
            server.stop(0);
            executor.shutdownNow();
        }
    }

    @Test
    public void saveThenLoadGivesBackTheWholePlaylist() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            Playlist saved = built(m);
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // A current index and a shuffled order are set before saving, so the loaded copy is
            // compared on more than its items.
            saved.setCurrentIndex(2);
            saved.shuffle();
            publish(m, saved);
            // SAVE writes p.json from the published playlist; the first broadcast must be
            // PLAYLIST_SAVED, with the status SAVED.
            List<Intent> out = run(m, action(m, "SAVE").putExtra(EXTRA + "extra.FILENAME", "p.json"));
            assertEquals(broadcast(m, "PLAYLIST_SAVED"), out.get(0).getAction());
            assertEquals(PlaylistStatus.SAVED, status(m));

            // Clearing the published playlist makes sure the one read after the load comes from
            // the file.
            publish(m, null);
            Intent load = m.is12() ? Audio488912_PlaylistManager.createLoadIntent(context, "p.json")
                    : Audio488915_PlaylistManager.createLoadIntent(context, "p.json");
            out = run(m, load);
            assertEquals(broadcast(m, "PLAYLIST_LOADED"), out.get(0).getAction());
            assertEquals(m.folder(), out.get(0).getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
            // A successful load leaves the status FRESH, not SAVED.
            assertEquals(PlaylistStatus.FRESH, status(m));
            Playlist loaded = current(m);
            assertNotSame(saved, loaded);
            assertTrue(loaded.isIdentical(saved)); // id, items, shuffled order, current index
            assertEquals(m.folder(), loaded.folder);
            assertEquals(m.screen, loaded.activityClassName);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(saved.getItem(1).description, loaded.getItem(1).description);
        }
    }

    @Test
    public void loadTellsFreshStaleMissingAndBrokenApart() throws Exception
    {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000, passed as the maximum age.
        long day = 24L * 60 * 60 * 1000;
        for (Manager m : MANAGERS)
        {
            new Playlist.Loader(built(m)).save(context, "p.json");
            File file = context.getFileStreamPath("p.json");
            // A file two days old exceeds the one-day limit and is reported STALE; the same file
            // one hour old is within it and loads.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * day));
            assertNotLoaded(m, load(m, "p.json", day), PlaylistStatus.STALE);

            assertTrue(file.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000));
            assertEquals(broadcast(m, "PLAYLIST_LOADED"), load(m, "p.json", day).getAction());
            assertEquals(PlaylistStatus.FRESH, status(m));

            assertNotLoaded(m, load(m, "missing.json", day), PlaylistStatus.NOT_FOUND);

            FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
            // A truncated JSON array fails to parse, which gives ERROR_LOADING rather than
            // NOT_FOUND.
            out.write("{\"items\": [".getBytes("UTF-8"));
            out.close();
            assertNotLoaded(m, load(m, "broken.json", day), PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void expandBuildsTheScreensTracksAndSavesThem() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            // the shipped arrays hold bundled tracks only
            assertFalse(Playlist.isExpandable(context, m.arrays[3], m.arrays[0]));
            // as the screen's expandPlaylist does: publish an empty playlist, then ask to expand
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.folder = m.folder();
            builder.activityClassName = m.screen;
            publish(m, builder.build());
            Intent expand = expandIntent(m);
            List<Intent> out = run(m, expand);
            assertEquals(broadcast(m, "PLAYLIST_EXPANDED"), out.get(0).getAction());
            // With SAVE_AFTER_EXPANDING the manager broadcasts EXPANDED first and SAVED second,
            // and it writes e.json.
            assertEquals(broadcast(m, "PLAYLIST_SAVED"), out.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, status(m));
            Playlist expanded = current(m);
            String[] files = context.getResources().getStringArray(m.arrays[0]);
            assertEquals(files.length, expanded.size());
            assertEquals(files[2], expanded.getItem(2).uri);
            assertTrue(expanded.getItem(2).isAsset());
            assertEquals(m.folder(), expanded.id);
            assertEquals(m.screen, expanded.activityClassName);
            assertTrue(context.getFileStreamPath("e.json").exists());

            // nothing published: nothing to expand
            publish(m, null);
            // The same expand intent with no published playlist gives an ERROR broadcast and
            // ERROR_EXPANDING.
            out = run(m, expand);
            assertEquals(broadcast(m, "ERROR"), out.get(0).getAction());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(m));
        }
    }

    @Test
    public void cancelDropsAQueuedLoad() throws Exception
    {
        for (Manager m : MANAGERS)
        {
            new Playlist.Loader(built(m)).save(context, "p.json");
            publish(m, null);
            // CANCEL is handed over before LOAD, so the queued load is dropped. That leaves one
            // broadcast, carrying CANCELLED_LOADING, and no current playlist.
            List<Intent> out = run(m, action(m, "CANCEL"), action(m, "LOAD").putExtra(EXTRA + "extra.FILENAME", "p.json"));
            assertEquals(1, out.size());
            assertEquals("CANCELLED_LOADING", out.get(0).getStringExtra(EXTRA + "extra.STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m));
            assertNull(current(m));
        }
    }

    @Test
    public void managersHandTheirNewPlaylistToTheServicePlayingIt() throws Exception
    {
        // One service serves both managers; it holds whichever playlist it was given last.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        for (Manager m : MANAGERS)
        {
            // the service holds the empty playlist a screen publishes before expanding
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            builder.folder = m.folder();
            Playlist empty = builder.build();
            // Service and manager start out with the same instance; after the expand the service
            // must hold the manager's new playlist object, with three tracks.
            service.setPlaylist(empty);
            publish(m, empty);
            run(m, expandIntent(m));
            assertSame(current(m), service.getPlaylist());
            assertEquals(3, service.getPlaylist().size());

            new Playlist.Loader(built(m)).save(context, "p.json");
            // A maximum age of 0 still gives PLAYLIST_LOADED for the file just written, and the
            // service switches to the loaded object.
            assertEquals(broadcast(m, "PLAYLIST_LOADED"), load(m, "p.json", 0).getAction());
            assertSame(current(m), service.getPlaylist());
        }
        // the other screen's playlist is not handed over
        Playlist playing = service.getPlaylist();
        new Playlist.Loader(built(MANAGERS[0])).save(context, "other.json");
        assertEquals(broadcast(MANAGERS[0], "PLAYLIST_LOADED"), load(MANAGERS[0], "other.json", 0).getAction());
        assertSame(playing, service.getPlaylist());
        controller.destroy();
    }

    @Test
    public void expandReplacesARemotePlaylistByTheStreamsItLists() throws Exception
    {
        String base = startServer();
        // A PLS with two entries, only the first titled, and an M3U with one titled entry; both
        // point back to this server.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/a\nTitle1=Radio A\nFile2=" + base + "/b\n");
        serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio C\n" + base + "/c\n");
        for (Manager m : MANAGERS)
        {
            trackArrays = new String[][]{{"beep.ogg", base + "/radio.pls", base + "/list.m3u"},
                    {"Beep", "Radio", "List"}, {"", "", ""}, {"asset", "stream", "stream"}};
            // With resources read from trackArrays, the types at id 4 and the files at id 1
            // include stream entries, so the list can be expanded.
            assertTrue(Playlist.isExpandable(arraysContext(), 4, 1));
            publish(m, built(m));
            List<Intent> out = run(m, arraysIntent(m));
            assertEquals(broadcast(m, "PLAYLIST_EXPANDED"), out.get(0).getAction());
            Playlist playlist = current(m);
            // Three entries become four tracks: the asset is kept, the PLS gives two and the M3U
            // one.
            assertEquals(4, playlist.size());
            assertEquals("beep.ogg", playlist.getItem(0).uri);
            assertEquals(base + "/a", playlist.getItem(1).uri);
            assertEquals("Radio A", playlist.getItem(1).title);
            assertEquals("Radio", playlist.getItem(2).title); // none listed: the entry's
            assertEquals(base + "/c", playlist.getItem(3).uri);
            assertEquals("Radio C", playlist.getItem(3).title);
            assertTrue(playlist.getItem(3).type.isLiveStream());

            // a remote playlist that cannot be fetched fails the expand
            trackArrays = new String[][]{{base + "/gone.pls"}, {"Gone"}, {""}, {"stream"}};
            out = run(m, arraysIntent(m));
            assertEquals(broadcast(m, "ERROR"), out.get(0).getAction());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(m));
        }
    }

    @Test
    public void cancelBreaksOffAnExpandUnderWay() throws Exception
    {
        String base = startServer();
        // An array holder lets the handler lambda see a latch that is replaced for each manager.
        final CountDownLatch[] requested = new CountDownLatch[1];
        final CountDownLatch release = new CountDownLatch(1);
        // The handler signals that the fetch started, then holds the response for up to 20 s or
        // until release counts down.
        server.createContext("/slow.pls", exchange -> {
            requested[0].countDown();
            try
            {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored)
            {
            }
            exchange.close();
        });
        trackArrays = new String[][]{{base + "/slow.pls", "beep.ogg"}, {"Slow", "Beep"}, {"", ""}, {"stream", "asset"}};
        for (Manager m : MANAGERS)
        {
            requested[0] = new CountDownLatch(1);
            publish(m, built(m));
            Playlist before = current(m);
            long start = System.nanoTime();
            // CANCEL is handed over only once the slow fetch has been requested, so it arrives
            // while the expand is under way.
            List<Intent> out = runAfter(m, requested[0], arraysIntent(m), action(m, "CANCEL"));
            // Finishing within 10 s, well inside the handler's 20 s hold, shows that the cancel
            // broke off the fetch.
            assertTrue("the fetch under way is not waited for", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
            assertEquals(1, out.size());
            assertEquals("CANCELLED_EXPANDING", out.get(0).getStringExtra(EXTRA + "extra.STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
            // The cancelled expand leaves the published playlist object in place.
            assertSame(before, current(m));
        }
        // Frees any handler that is still waiting.
        release.countDown();
    }

    // --- helpers

    private Playlist built(Manager m)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = m.folder();
        // loadTracks reads the four arrays in the order files, titles, descriptions, types; its
        // returned builder is the one that gets built.
        builder = builder.loadTracks(context, m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]);
        builder.activityClassName = m.screen;
        return builder.build();
    }

    private Intent expandIntent(Manager m)
    {
        // Carries the manager's four resource ids and asks for the result to be saved to e.json
        // after expanding.
        return action(m, "EXPAND")
                .putExtra(EXTRA + "extra.FILES_RES_ID", m.arrays[0])
                .putExtra(EXTRA + "extra.TITLES_RES_ID", m.arrays[1])
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", m.arrays[3])
                .putExtra(EXTRA + "extra.FILENAME", "e.json")
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true);
    }

    /** Track arrays (files, titles, descriptions, types) served as resource ids 1 to 4. */
    static String[][] trackArrays;

    /**
     * getStringArray(id) returns trackArrays[id - 1], so id 1 gives the files and id 4 the types;
     * any other id falls outside the array and throws. All other lookups use the original's
     * assets, display metrics and configuration.
     */
    static Resources withTrackArrays(Resources resources)
    {
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                return trackArrays[id - 1];
            }
        };
    }

    /**
     * Manager subclasses that runAfter starts for intents made by arraysIntent; they differ from
     * the shipped managers only in getResources.
     */
    public static class Audio488912Arrays extends Audio488912_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return withTrackArrays(super.getResources());
        }
    }

    public static class Audio488915Arrays extends Audio488915_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            return withTrackArrays(super.getResources());
        }
    }

    /**
     * A context whose resources read trackArrays, used to call isExpandable outside a manager.
     */
    private Context arraysContext()
    {
        return new ContextWrapper(context)
        {
            @Override
            public Resources getResources()
            {
                return withTrackArrays(super.getResources());
            }
        };
    }

    /** The screen's expand intent, with the arrays of trackArrays and no save. */
    private Intent arraysIntent(Manager m)
    {
        // setClassName replaces the component, so runAfter sees the Arrays suffix and starts the
        // subclass; the action stays that of the shipped manager.
        return expandIntent(m).putExtra(EXTRA + "extra.FILES_RES_ID", 1).putExtra(EXTRA + "extra.TITLES_RES_ID", 2)
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", false)
                .setClassName(context, (m.is12() ? Audio488912Arrays.class : Audio488915Arrays.class).getName());
    }

    private Intent action(Manager m, String name)
    {
        // An explicit intent with no data Uri, aimed at the manager's own class.
        return new Intent(SP + m.screen + ".PlaylistManager.action." + name, null, context, m.type);
    }

    private static String broadcast(Manager m, String name)
    {
        return SP + m.screen + ".PlaylistManager.broadcast." + name;
    }

    private Intent load(Manager m, String fileName, long maxAge)
    {
        // Only the first broadcast is returned; any later ones are dropped.
        return run(m, action(m, "LOAD").putExtra(EXTRA + "extra.FILENAME", fileName)
                .putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", maxAge)).get(0);
    }

    private void assertNotLoaded(Manager m, Intent result, PlaylistStatus status)
    {
        assertEquals(broadcast(m, "PLAYLIST_NOT_LOADED"), result.getAction());
        // The status travels as the enum's name in the STATUS extra and must also match the
        // manager's stored status.
        assertEquals(status.name(), result.getStringExtra(EXTRA + "extra.STATUS"));
        assertEquals(status, status(m));
    }

    private static void publish(Manager m, Playlist playlist)
    {
        if (m.is12())
            Audio488912_PlaylistManager.setCurrentPlaylist(playlist);
        else
            Audio488915_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist current(Manager m)
    {
        return m.is12() ? Audio488912_PlaylistManager.getCurrentPlaylist() : Audio488915_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status(Manager m)
    {
        // Status is read through the application context.
        return m.is12() ? Audio488912_PlaylistManager.getStatus(RuntimeEnvironment.getApplication())
                : Audio488915_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    private List<Intent> run(Manager m, Intent... intents)
    {
        try
        {
            return runAfter(m, null, intents);
        } catch (InterruptedException e)
        {
            // With no latch nothing waits, so the checked exception is rethrown as a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Starts a fresh manager, hands it the intents as Android would, and returns its broadcasts.
     * With a latch, the last intent waits for it (the others are then under way). An intent made
     * by arraysIntent runs the manager subclass that reads trackArrays.
     */
    private List<Intent> runAfter(Manager m, CountDownLatch beforeLast, Intent... intents) throws InterruptedException
    {
        final List<Intent> received = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Listens for all five broadcast actions a manager may send, named for this manager's
        // screen.
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(broadcast(m, name));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(receiver, filter);
        Class<? extends IntentService> type = m.type;
        // Only the first intent's component decides which class is started.
        if (intents[0].getComponent().getClassName().endsWith("Arrays"))
            type = m.is12() ? Audio488912Arrays.class : Audio488915Arrays.class;
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type).create();
        IntentService service = controller.get();
        for (int i = 0; i < intents.length; i++)
        {
            // The last intent waits for the latch, so the earlier ones are already being handled
            // on the service's own thread.
            if ((beforeLast != null) && (i == intents.length - 1))
                assertTrue(beforeLast.await(10, TimeUnit.SECONDS));
            // Start ids count up from 1 in the order the intents are given.
            service.onStartCommand(intents[i], 0, i + 1);
        }
        // Idles the IntentService's private worker looper, read by reflection, so every intent
        // handed over is handled. The main looper is idled next to deliver the local broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service and unregistering ends this run, so the next run gets a fresh
        // manager and receiver.
        controller.destroy();
        broadcasts.unregisterReceiver(receiver);
        return received;
    }

    private String startServer() throws Exception
    {
        // Port 0 lets the system pick a free port on the loopback; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        // Base URL built from the bound host and the port actually chosen.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void serve(String path, final String body)
    {
        server.createContext(path, exchange -> {
            // The content length is the UTF-8 byte count, which is what sendResponseHeaders needs,
            // not the string length.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
