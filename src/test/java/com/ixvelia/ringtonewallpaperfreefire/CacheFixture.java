/*
 * Test harness for the audio cache. start() resets the local broadcast singleton and the static
 * cache registry, starts an HTTP server on a free loopback port and records each cache broadcast
 * by name; stop() undoes this. Cache tests point downloads at base plus a path. They then use
 * nextStarted, startNext and runNext to run the IntentServices the cache service requests, and
 * settle to wait for AsyncTask results. The two latches let a test catch a download mid-fetch:
 * slowStarted opens when /slow.mp3 is requested, and slowRelease lets its body go.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the cache tests: an HTTP server on the loopback address serving two tones, a missing
 * file, an HTML page and a slow file held back by a latch; a recorder of the cache service's local
 * broadcasts; and a way to run the IntentServices the cache service starts.
 */
class CacheFixture
{
    static final String PREFIX = "com.sampleapps.ringtonewallpaperfreefire.";
    /**
     * Byte i is (byte)(i * seed): TONE_A counts up 0, 1, 2 and wraps at 256, and in TONE_B byte 40
     * is (byte)280 = 24, so the two tones differ in both size and content.
     */
    static final byte[] TONE_A = bytes(3000, 1);
    static final byte[] TONE_B = bytes(5000, 7);

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    final List<Intent> received = new ArrayList<>();
    /**
     * Start requests drained from the shadow application but not yet claimed by nextStarted.
     */
    private final List<Intent> started = new ArrayList<>();
    final CountDownLatch slowStarted = new CountDownLatch(1);
    final CountDownLatch slowRelease = new CountDownLatch(1);
    HttpServer server;
    String base;

    private static byte[] bytes(int size, int seed)
    {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * seed);
        return data;
    }

    void start() throws Exception
    {
        // A new LocalBroadcastManager for each test's application, without earlier tests' receivers
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes getInstance build a fresh manager for this test's
        // application.
        instance.set(null, null);
        clearRegistry();
        // Port 0 lets the system pick a free port; the real port is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.mp3", ex -> send(ex, 200, "audio/mpeg", TONE_A));
        server.createContext("/b.ogg", ex -> send(ex, 200, "audio/ogg", TONE_B));
        server.createContext("/missing.mp3", ex -> send(ex, 404, "text/plain", "gone".getBytes()));
        server.createContext("/page.mp3", ex -> send(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, so the client sees a normal 200 and waits for
            // the body.
            ex.sendResponseHeaders(200, TONE_B.length);
            // The request has come, so the fetch is under way; it reads no byte before the release
            slowStarted.countDown();
            try
            {
                slowRelease.await(60, TimeUnit.SECONDS);
                ex.getResponseBody().write(TONE_B);
            } catch (InterruptedException | IOException ignored)
            {
            }
            ex.close();
        });
        // One thread per exchange, so a request held in /slow.mp3 does not stall the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length());
                if (action.equals("STATUS_CHANGE"))
                    action = intent.getStringExtra(PREFIX + "extra.STATUS");
                broadcasts.add(action);
                received.add(intent);
            }
        }, filter);
    }

    void stop()
    {
        // Releasing the latch first lets a held /slow.mp3 handler write and close before the
        // server stops with no grace period.
        slowRelease.countDown();
        server.stop(0);
        clearRegistry();
    }

    /** The cache registry is static: no test sees another test's maps. */
    private static void clearRegistry()
    {
        for (String name : new String[] {"audio_cache.dat", "Audio488912_cache.dat", "other.dat", "gone.dat"})
            AudioCacheService.putMap(name, null);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        // The body length goes out as Content-Length before the body is written.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    AudioCacheService newCache()
    {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Takes the first start request for that service class; requests for others stay. */
    Intent nextStarted(Class<? extends Service> type)
    {
        Intent intent;
        // All pending requests are drained first, so requests for other classes stay in started
        // for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            started.add(intent);
        for (int i = 0; i < started.size(); i++)
        {
            if (started.get(i).getComponent().getClassName().equals(type.getName()))
                return started.remove(i);
        }
        return null;
    }

    <T extends IntentService> ServiceController<T> startNext(Class<T> type)
    {
        Intent intent = nextStarted(type);
        if (intent == null)
            throw new AssertionError("no start request for " + type.getSimpleName());
        // startCommand only queues the intent on the IntentService's worker looper; idle is what
        // runs it.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    static void idle(IntentService service) throws Exception
    {
        // The worker looper is private to IntentService, so it is read by reflection in order to
        // idle it.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(service)).idle();
    }

    /** Runs the next requested start of that IntentService to its end and delivers its broadcasts. */
    <T extends IntentService> T runNext(Class<T> type) throws Exception
    {
        T service = startNext(type).get();
        idle(service);
        // Idling the main looper delivers the local broadcasts the service sent, which
        // LocalBroadcastManager posts there.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Lets AsyncTasks finish and their results arrive on the main thread. */
    void settle(String broadcast) throws InterruptedException
    {
        // At most 500 rounds of 10 ms, about five seconds; it returns silently if the broadcast
        // never arrives, leaving the test's own assertions to fail.
        for (int i = 0; i < 500 && !broadcasts.contains(broadcast); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
