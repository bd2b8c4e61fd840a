/*
 * Holds an ordered list of AudioItems with a current index and repeat and shuffle modes, and moves
 * that index through play order with next and previous. Play order is list order, or in SHUFFLE
 * mode the permutation in order, which is rebuilt on demand whenever it is missing or its length
 * no longer matches the items. PlaylistBuilder and Expander assemble items from string-array
 * resources or remote .pls/.m3u files and hand them to the private constructor through build(),
 * while Loader round-trips a playlist through toJson and fromJson. Expander and Loader keep
 * volatile states that another thread can set to CANCELLED.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * An ordered list of AudioItems with a current index and the repeat and shuffle modes. A screen
 * builds it (PlaylistBuilder), its playlist manager loads and saves it as JSON (Loader) or expands
 * remote playlist entries in it (Expander), and AudioService plays it.
 */
public class Playlist
{
    /**
     * Stored by name() in saved JSON and read back with valueOf, so renaming a constant here or in
     * ShuffleMode stops older saved playlists from loading.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** Why next(..) is called: MANUAL for the next button, TRACK_ENDED when a track finished. */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    /** The playlist's identity: the asset folder it was built for. */
    public String id;
    /** The playlist's root path; a built playlist has its folder here. */
    public String name;
    /** Asset folder; an asset item's uri is relative to it. */
    public String folder;
    /** Class name of the screen that built the playlist; AudioService's notification reopens it. */
    public String activityClassName;
    public int version;
    public PlaylistSource source;
    public String description;
    public String thumbnail;
    /** The track arrays the playlist was built from. */
    public String[] fileNames;
    public String[] titles;
    public String[] types;
    /**
     * Not written by toJson, so a loaded playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current item; setCurrentIndex stores any value, and the accessors treat an
     * out-of-range one as none.
     */
    private int currentIndex = -1;
    /** Play order as item indexes, made by shuffle() and followed in SHUFFLE mode. */
    private int[] order;

    private Playlist()
    {
    }

    /**
     * Called before a screen compares its playlist with AudioService's. Playlists keep no shared
     * state, so there is nothing to prepare.
     */
    public static void beginSync()
    {
    }

    /**
     * True when an entry of the arrays names a remote playlist file: a "stream" entry whose file
     * is an http(s) URL ending in .pls or .m3u.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // types must have at least as many entries as files, since both are indexed by i.
        for (int i = 0; i < files.length; i++)
        {
            if (isRemotePlaylist(types[i], files[i]))
                return true;
        }
        return false;
    }

    static boolean isRemotePlaylist(String type, String file)
    {
        String path = file.toLowerCase(Locale.US).split("[?#]")[0];
        return AudioItem.Type.parse(type).isLiveStream() && (path.startsWith("http://") || path.startsWith("https://"))
                && (path.endsWith(".pls") || path.endsWith(".m3u"));
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Unlike getCurrentItem, throws IndexOutOfBoundsException for an index outside
        // 0..size()-1.
        return items.get(index);
    }

    /** The current item, or null when the current index is not valid. */
    public AudioItem getCurrentItem()
    {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** Index of the current item, -1 when there is none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** Same playlist: the same id, whatever its items, order or state. */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two null ids count as the same playlist.
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /**
     * The same instance, or the same playlist with the same items in the same play order and
     * the same current index.
     */
    public boolean isIdentical(Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) other;
        return isSamePlaylist(playlist) && hasSameOrder(playlist) && (currentIndex == playlist.currentIndex);
    }

    /** True when both hold the same items in the same play order (the shuffled one if any). */
    public boolean hasSameOrder(Playlist other)
    {
        if ((other == null) || (other.size() != size()))
            return false;
        for (int pos = 0; pos < size(); pos++)
        {
            // Each side uses its order array whenever it exists, whatever its shuffleMode, and
            // list order otherwise: items [A,B] with order [1,0] match unshuffled items [B,A].
            int mine = (order != null) ? order[pos] : pos;
            int theirs = (other.order != null) ? other.order[pos] : pos;
            if (!items.get(mine).isSameItem(other.items.get(theirs)))
                return false;
        }
        return true;
    }

    /** Index of the first item that isSameItem(item), or -1. */
    public int indexOfItem(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri matches nothing.
            if ((uri != null) && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The key the download cache knows the item by: its uri (null for an invalid index). */
    public String getCacheKey(int index)
    {
        // Items sharing a uri therefore share one cache key.
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Makes a new random play order, used while shuffleMode is SHUFFLE. The current item stays
     * current and comes first in the new order, so all the others play after it.
     */
    public void shuffle()
    {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            list.add(i);
        Collections.shuffle(list);
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf makes remove drop the value currentIndex, where remove(int) would
            // drop the element at that position. Example: current 2, shuffled [3,2,0,1] becomes
            // [3,0,1], then [2,3,0,1].
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        order = new int[list.size()];
        for (int pos = 0; pos < order.length; pos++)
            order[pos] = list.get(pos);
    }

    /**
     * Moves the current index to the next item in play order (list order, or the shuffled order in
     * SHUFFLE mode) and returns true if there is a track to play.
     * MANUAL: always moves on, from the last item back to the first.
     * TRACK_ENDED: with RepeatMode.ONE_TRACK the index stays (the same track plays again); with
     * ALL_TRACKS it moves on and wraps around; with OFF it moves on, but after the last item it
     * returns false and leaves the index unchanged (playback should stop).
     * Returns false for an empty playlist.
     */
    public boolean next(AdvanceReason reason)
    {
        int count = items.size();
        if (count == 0)
            return false;
        // ONE_TRACK repeats only on TRACK_ENDED and only when there is a current item; a MANUAL
        // advance still moves on.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return true;
        // With no current item playPosition is -1, so this starts at position 0. Example: 3 items
        // in list order, current 2, TRACK_ENDED with OFF gives pos 3 >= 3 and returns false;
        // MANUAL or ALL_TRACKS wraps to 0.
        int pos = playPosition() + 1;
        if (pos >= count)
        {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.OFF))
                return false;
            pos = 0;
        }
        // In SHUFFLE mode the position maps through order, so the new index can be anywhere in the
        // list.
        currentIndex = playIndex(pos);
        return true;
    }

    /**
     * Moves the current index to the previous item in play order, from the first item to the last.
     * Returns false for an empty playlist.
     */
    public boolean previous()
    {
        int count = items.size();
        if (count == 0)
            return false;
        // From position 0, or from no current item (-1 - 1 = -2), this wraps to the last position.
        int pos = playPosition() - 1;
        currentIndex = playIndex((pos < 0) ? count - 1 : pos);
        return true;
    }

    /** Position of the current item in play order (-1 when there is none). */
    private int playPosition()
    {
        if (!isValidIndex(currentIndex))
            return -1;
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return currentIndex;
        // An order that is missing or of the wrong length (none saved, or the item count changed)
        // is rebuilt here; shuffle puts the current item first, so the loop then finds it at
        // position 0.
        if ((order == null) || (order.length != items.size()))
            shuffle();
        for (int pos = 0; pos < order.length; pos++)
        {
            if (order[pos] == currentIndex)
                return pos;
        }
        // Reached only when an order of the right length does not contain currentIndex.
        return -1;
    }

    private int playIndex(int pos)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return pos;
        // This rebuild matters when there is no current item: playPosition returned -1 before
        // reaching its own, so next() reads order[0], a random item.
        if ((order == null) || (order.length != items.size()))
            shuffle();
        return order[pos];
    }

    private JSONObject toJson() throws JSONException
    {
        // JSONObject.put with a null value removes the key, so null fields are left out and
        // fromJson reads them back as null through optString(name, null), optJSONArray and has().
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("activityClassName", activityClassName);
        json.put("version", version);
        json.put("source", (source != null) ? source.name() : null);
        json.put("description", description);
        json.put("thumbnail", thumbnail);
        json.put("fileNames", toJson(fileNames));
        json.put("titles", toJson(titles));
        json.put("types", toJson(types));
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        // Written only when it exists; a playlist loaded without it gets a fresh order when first
        // advanced in SHUFFLE mode.
        if (order != null)
        {
            JSONArray array = new JSONArray();
            for (int index : order)
                array.put(index);
            json.put("order", array);
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("album", item.album);
            entry.put("artist", item.artist);
            entry.put("year", item.year);
            entry.put("type", item.type.name());
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    private static JSONArray toJson(String[] strings)
    {
        if (strings == null)
            return null;
        JSONArray array = new JSONArray();
        for (String s : strings)
            array.put(s);
        return array;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.version = json.optInt("version");
        // has() separates a missing source, left null, from a stored name, which must be a
        // PlaylistSource constant.
        playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
        playlist.description = json.optString("description", null);
        playlist.thumbnail = json.optString("thumbnail", null);
        playlist.fileNames = strings(json.optJSONArray("fileNames"));
        playlist.titles = strings(json.optJSONArray("titles"));
        playlist.types = strings(json.optJSONArray("types"));
        // repeatMode, shuffleMode, items, each item's uri and type, and currentIndex are read with
        // get* and must be present, or JSONException is thrown; every other key may be missing and
        // then reads as null or 0.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            playlist.items.add(item);
        }
        // Taken as stored, without checking it against the item count.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("order");
        if (order != null)
        {
            playlist.order = new int[order.length()];
            for (int pos = 0; pos < playlist.order.length; pos++)
                playlist.order[pos] = order.getInt(pos);
        }
        return playlist;
    }

    private static String[] strings(JSONArray array) throws JSONException
    {
        // Mirrors toJson(String[]), which leaves a null array out.
        if (array == null)
            return null;
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++)
            strings[i] = array.getString(i);
        return strings;
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    private static String readAll(InputStream in) throws IOException
    {
        // All bytes are gathered before decoding, so a UTF-8 character split across two reads
        // still decodes whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        } finally
        {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Builds a playlist for a screen: set the folder (which becomes the playlist's id), the
     * modes and the screen's class name, add the tracks with loadTracks, then build().
     */
    public static class PlaylistBuilder
    {
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        /**
         * version, description and thumbnail are set only by Expander.expand, which can reach
         * these private fields from inside Playlist.
         */
        private int version;
        private String description;
        private String thumbnail;
        private String[] fileNames;
        private String[] titles;
        private String[] types;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Set by an Expander that could not fetch a remote playlist: build() then returns null. */
        private boolean failed;

        public PlaylistBuilder(Context context)
        {
        }

        /**
         * Adds one track per entry of the string arrays (files relative to the folder for assets,
         * titles, descriptions, and types "asset", "file" or "stream"). Returns this builder.
         */
        public PlaylistBuilder loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            // The other arrays must have at least as many entries as files, since all are indexed
            // up to fileNames.length; a second call appends more items and replaces the stored
            // arrays.
            Resources resources = context.getResources();
            fileNames = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            types = resources.getStringArray(typesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            for (int i = 0; i < fileNames.length; i++)
                items.add(new AudioItem(fileNames[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            return this;
        }

        /** The playlist, its current index on the first item; null after a failed expand. */
        public Playlist build()
        {
            if (failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = folder;
            playlist.name = folder;
            playlist.folder = folder;
            playlist.activityClassName = activityClassName;
            playlist.version = version;
            playlist.source = source;
            playlist.description = description;
            playlist.thumbnail = thumbnail;
            playlist.fileNames = fileNames;
            playlist.titles = titles;
            playlist.types = types;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items go into the new playlist's own list, so later additions to this builder do
            // not reach it, while the three arrays are the same array objects.
            playlist.items.addAll(items);
            // With no items the index is -1.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files directory. Its state
     * may be set to State.CANCELLED from another thread; a cancelled load keeps no result.
     */
    public static class Loader
    {
        public enum State
        {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /**
         * volatile so that a CANCELLED set on another thread is seen by load's checks.
         */
        public volatile State state = State.PENDING;
        /** Modification time of the file last loaded or saved (ms since the epoch). */
        public long lastModified;
        private Playlist playlist;

        /** A loader for load(..). */
        public Loader()
        {
        }

        /** A loader for save(..) of this playlist. */
        public Loader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved under fileName. Throws FileNotFoundException when there is no
         * such file and IOException when it cannot be read or is not a saved playlist.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // A loader cancelled before it starts does nothing and stays CANCELLED; a cancel
            // during reading is noticed only after parsing, when the result is dropped.
            if (state == State.CANCELLED)
                return;
            state = State.RUNNING;
            try
            {
                String text = readAll(context.openFileInput(fileName));
                // Taken once the file is read in full, even when the load then turns out to be
                // cancelled.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                Playlist loaded = fromJson(new JSONObject(text));
                // Leaves state CANCELLED and any earlier playlist in place.
                if (state == State.CANCELLED)
                    return;
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e)
            {
                state = State.ERROR;
                // Parse failures, missing required keys included, reach the caller as IOException,
                // so callers handle one exception type.
                throw new IOException("not a saved playlist: " + fileName, e);
            } catch (IOException e)
            {
                state = State.ERROR;
                throw e;
            }
        }

        /** Writes the playlist as JSON to fileName, replacing the file. */
        public void save(Context context, String fileName) throws IOException
        {
            // save does not look for CANCELLED: it sets RUNNING and writes whatever the state was.
            state = State.RUNNING;
            try
            {
                byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(data);
                } finally
                {
                    out.close();
                }
                lastModified = context.getFileStreamPath(fileName).lastModified();
                state = State.DONE;
            } catch (JSONException e)
            {
                state = State.ERROR;
                throw new IOException(e);
            } catch (IOException e)
            {
                state = State.ERROR;
                throw e;
            }
        }

        /** The loaded playlist (null if none was loaded). */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasError()
        {
            return state == State.ERROR;
        }
    }

    /**
     * Builds a playlist from track arrays, replacing each entry that names a remote playlist file
     * (.pls or .m3u URL, see isExpandable) with the streams that file lists. The fields set on the
     * expander are carried into the built playlist.
     */
    public static class Expander
    {
        public String id;
        public String name;
        public String folder;
        public String activityClassName;
        public int version;
        public PlaylistSource source;
        public String description;
        public String thumbnail;
        public String[] fileNames;
        public String[] titles;
        public String[] types;

        /**
         * Changed under the lock in expand and cancel so a CANCELLED is never overwritten, and
         * volatile for the unlocked reads in isCancelled.
         */
        private volatile Loader.State state = Loader.State.PENDING;
        /**
         * The fetch in flight, if any, published so that cancel() on another thread can cancel it.
         */
        private volatile FutureTask<String> fetchTask;

        /** id: the playlist's id; name: its root path, the folder when folder is not set. */
        public Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Fetches each remote playlist entry over HTTP; the others are added as they are. If a
         * fetch fails (or lists no stream) the returned builder's build() gives null. After
         * cancel() it stops and returns what it has; check isCancelled().
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            PlaylistBuilder builder = new PlaylistBuilder(null);
            // build() makes this folder the playlist's id as well as its folder.
            builder.folder = (folder != null) ? folder : name;
            builder.activityClassName = activityClassName;
            builder.version = version;
            builder.source = source;
            builder.description = description;
            builder.thumbnail = thumbnail;
            // The recorded arrays are the expander's fields; the arrays passed in only feed the
            // items.
            builder.fileNames = fileNames;
            builder.titles = this.titles;
            builder.types = this.types;
            // Checked and set under the lock so a cancel() that arrived first is not overwritten
            // by RUNNING.
            synchronized (this)
            {
                if (state == Loader.State.CANCELLED)
                    return builder;
                state = Loader.State.RUNNING;
            }
            // Entries are handled in order, one fetch at a time; cancel() stops the loop before
            // the next entry.
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
            {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (!isRemotePlaylist(types[i], files[i]))
                {
                    builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try
                {
                    addStreams(builder, files[i], titles[i], descriptions[i]);
                } catch (IOException e)
                {
                    // After cancel() the exception comes from the cancelled fetch and is no
                    // failure; otherwise the entry adds nothing, the remaining entries still run,
                    // and build() will give null.
                    if (!isCancelled())
                    {
                        e.printStackTrace();
                        builder.failed = true;
                    }
                }
            }
            synchronized (this)
            {
                // Skipped once cancelled, so a late cancel() stays CANCELLED rather than becoming
                // DONE or ERROR.
                if (!isCancelled())
                    state = builder.failed ? Loader.State.ERROR : Loader.State.DONE;
            }
            return builder;
        }

        /**
         * Adds the streams listed by the .pls (FileN= / TitleN= lines) or .m3u (URL lines, titles
         * from #EXTINF) at url; each takes the listed title, or the entry's title if none.
         */
        private void addStreams(PlaylistBuilder builder, String url, String title, String description) throws IOException
        {
            // Format chosen by extension as in isRemotePlaylist; any other URL reaching here is
            // parsed as M3U.
            boolean pls = url.toLowerCase(Locale.US).split("[?#]")[0].endsWith(".pls");
            Map<String, String> streams = new LinkedHashMap<String, String>();
            Map<String, String> names = new LinkedHashMap<String, String>();
            String extinf = null;
            for (String line : fetch(url).split("\r?\n"))
            {
                line = line.trim();
                if (pls)
                {
                    int eq = line.indexOf('=');
                    String key = (eq > 0) ? line.substring(0, eq).toLowerCase(Locale.US) : "";
                    if (key.startsWith("file"))
                        streams.put(key.substring(4), line.substring(eq + 1).trim());
                    else if (key.startsWith("title"))
                        names.put(key.substring(5), line.substring(eq + 1).trim());
                } else if (line.startsWith("#EXTINF:"))
                {
                    extinf = line.substring(line.indexOf(',') + 1).trim();
                } else if ((line.length() > 0) && !line.startsWith("#"))
                {
                    // M3U streams are keyed by their position among URL lines (0, 1, ...); a
                    // pending #EXTINF title attaches to the next URL only and is then cleared.
                    String key = String.valueOf(streams.size());
                    streams.put(key, line);
                    if (extinf != null)
                        names.put(key, extinf);
                    extinf = null;
                }
            }
            // A file that lists nothing counts as a failed fetch.
            if (streams.isEmpty())
                throw new IOException("no streams listed in " + url);
            // LinkedHashMap keeps the order in which keys first appear, so items follow the file;
            // a repeated FileN replaces the URL but keeps its first position.
            for (Map.Entry<String, String> stream : streams.entrySet())
            {
                String listed = names.get(stream.getKey());
                // An empty listed title falls back to the entry's title as well.
                String streamTitle = ((listed != null) && (listed.length() > 0)) ? listed : title;
                builder.items.add(new AudioItem(stream.getValue(), streamTitle, description, AudioItem.Type.STREAM));
            }
        }

        /**
         * The body of url. The request runs on its own thread so that cancel() ends the wait at
         * once; a request left behind ends by its own timeout.
         */
        private String fetch(final String url) throws IOException
        {
            FutureTask<String> task = new FutureTask<String>(new Callable<String>()
            {
                @Override
                public String call() throws IOException
                {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try
                    {
                        // 15 seconds to connect and 15 for each read bound how long an abandoned
                        // request thread can live.
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        // Any status but 200 throws, and fetch passes this IOException on
                        // unwrapped.
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                            throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                        return readAll(conn.getInputStream());
                    } finally
                    {
                        conn.disconnect();
                    }
                }
            });
            // Publishing the task before checking the state closes the race with cancel():
            // cancel() sets the state then reads fetchTask, this sets fetchTask then reads the
            // state, and both are volatile, so at least one side sees the other and the task is
            // cancelled.
            fetchTask = task;
            if (isCancelled())
                task.cancel(true);
            // A task cancelled before it runs never opens a connection, and get() then throws
            // CancellationException at once.
            new Thread(task, "Playlist.Expander").start();
            try
            {
                // Blocks until the body arrives, the request fails, or cancel() cancels the task.
                return task.get();
            } catch (CancellationException | InterruptedException e)
            {
                throw new IOException("cancelled", e);
            } catch (ExecutionException e)
            {
                // Unwraps the request's IOException so callers see it unchanged; any other cause
                // is wrapped.
                throw (e.getCause() instanceof IOException) ? (IOException) e.getCause() : new IOException(e.getCause());
            } finally
            {
                // Cleared so a later cancel() finds no finished task to cancel.
                fetchTask = null;
            }
        }

        /** Stops an expand under way: a fetch in progress is no longer waited for. */
        public void cancel()
        {
            synchronized (this)
            {
                state = Loader.State.CANCELLED;
            }
            // Read once into a local because fetch() may clear the field meanwhile.
            FutureTask<String> task = fetchTask;
            if (task != null)
                task.cancel(true);
        }

        public boolean isCancelled()
        {
            return state == Loader.State.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == Loader.State.RUNNING;
        }

        public boolean isPending()
        {
            return state == Loader.State.PENDING;
        }
    }
}
