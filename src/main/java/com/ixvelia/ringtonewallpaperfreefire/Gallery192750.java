/*
 * Shows bundled asset images as a grid or list and opens a detail screen for a tapped image. A
 * long-press menu lets the user set an image as wallpaper or share it. onCreate sizes the
 * thumbnails from the display and wires a RecyclerView to GalleryAdapter, whose view holders send
 * taps back to onItemClick and build the context menu, with the adapter position as the item id.
 * Picking the wallpaper entry first checks the external-storage write permission, possibly through
 * a rationale dialog and onRequestPermissionsResult, and then setWallpaper runs with
 * selectedItemId. wallpaperSetPending is shared with the broadcast receiver registered in
 * onCreate, which shows a success toast on the next wallpaper-changed broadcast.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery192750 extends AndromoActivity implements ItemClickListener {
    /**
     * Read once when the class loads and shared by all instances. The static nested view holder
     * reads it to decide whether to offer the wallpaper menu entry.
     */
    private static boolean canSetWallpaper
            = !com.ixvelia.ringtonewallpaperfreefire.FeatureFlags.isWallpaperDisabled();
    /**
     * Also read by the static view holder when it builds the context menu; nothing in this class
     * assigns it again.
     */
    private static boolean canShare = true;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Created in onCreate only when the layout contains a recycler view.
     */
    Gallery192750.GalleryAdapter adapter;
    /**
     * -1 means the colour is not resolved yet; onCreate replaces it with the theme colour.
     */
    int themeColor = -1;
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set to 2 before the rationale dialog is shown. The dialog's positive button passes it as the
     * request code, which onRequestPermissionsResult matches in case 2.
     */
    int permissionRequestCode;
    private int selectedIndex = -1;
    /**
     * Position of the item whose wallpaper entry was picked. It is kept in a field so that
     * setWallpaper can still run after the asynchronous permission result arrives.
     */
    private int selectedItemId;
    /**
     * True from a direct WallpaperManager.setStream call until the next wallpaper-changed
     * broadcast. The receiver toasts only while it is set, so changes made elsewhere stay silent.
     */
    private boolean wallpaperSetPending = false;
    private final BroadcastReceiver wallpaperReceiver = new Gallery192750.WallpaperChangeReceiver();
    /**
     * Side length in pixels of each square thumbnail, computed in onCreate and handed to the
     * adapter.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    // supported values: 0 = list, 1 = grid
    private int layoutType = 1;

    private Uri exportImageToPictures(int indexPosition, boolean isWallpaper) {
        Uri returnUri = null;
        String assetPath = getPhotoAssetPath(indexPosition);
        if (assetPath!="") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri!=null) {
                String fileName = assetUri.getLastPathSegment();
                // The suffix keeps its dot, e.g. ".png" from "dragon.png", because uniqueFileName
                // appends it directly after the stem.
                String suffix = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaper) {
                    if (fileName==null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        suffix = ".jpg";
                    } else {
                        suffix = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName==null || "".equals(fileName)) {
                        fileName = "image";
                        suffix = ".jpg";
                    };
                }

                // From API 8 on, the platform supplies the public Pictures directory; older
                // versions build the same path by hand under the external storage root.
                File root = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ?
                        new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES),
                                File.separator + "Ringtone & WALLPAPER FREE FIRE") :
                        new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                                + File.separator
                                + "Ringtone & WALLPAPER FREE FIRE"
                        );
                // If directory creation fails, the failure surfaces as an IOException when the
                // copy opens its output file, and the catch below handles it.
                if (!root.exists()) {
                    root.mkdirs();
                }
                File destFile = null;
                String path = root.getAbsolutePath();
                if (path!=null) {
                    // The URI string is built before any bytes are copied. An IOException during
                    // the copy deletes the partial file but still returns it, which is why
                    // setWallpaper checks that the file exists before registering it.
                    String destPath = uniqueFileName(path, fileName, suffix);
                    if (destPath!=null) {
                        returnUri = Uri.parse(destPath);
                        if (returnUri!=null) {
                            destFile = new File(returnUri.getPath());
                        }
                    }
                }
                if (destFile!=null) {
                    try {
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, which leads to the delete branch below.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, destFile);
                        // Asks the media scanner to index the new file so that it appears in
                        // MediaStore and gallery apps.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, returnUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        destFile.delete();
                    }
                }
            }
        }
        return returnUri;
    }

    private static String uniqueFileName(String path, String nameStem, String suffix) {
        String name = nameStem+suffix;
        File checkFile = new File(path,name);
        int increment = 0;
        while (checkFile.exists()) {
            increment++;
            // The counter goes between stem and suffix so that the extension stays last.
            name = nameStem+""+increment+suffix;
            checkFile = new File(path,name);
        }
        return "file://"+path+File.separator+name;
    }

    /**
     * Streams the asset into destinationFile in 8 KB chunks, creating or truncating the file. Read
     * and write failures are printed and rethrown so the caller can delete the partial file. Both
     * streams are closed in the finally block, the input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File destinationFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));
            byte[] buffer = new byte[8192];
            int c = 0;
            do {
                c = in.read(buffer);
                // read returns -1 at end of stream; breaking here keeps -1 from ever reaching
                // write as a length.
                if (c == -1) {
                    break;
                }
                out.write(buffer, 0, c);
            } while (c != -1);
        } catch (IOException e) {
            e.printStackTrace();
            throw(e);
        } finally {
            // Closing out also flushes BufferedOutputStream's last chunk. An exception thrown here
            // replaces any exception already propagating, as with any throw from a Java finally
            // block.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw(e);
            }
        }
    }

    /**
     * Maps a position to the path of the full-size asset, using the photo_files array rather than
     * the index-files array the adapter shows. The same position indexes both arrays, so their
     * entries must line up. A position outside the array throws ArrayIndexOutOfBoundsException.
     */
    private String getPhotoAssetPath(int indexPosition) {
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery192750_photo_files);
        String path = "";
        if (photoFiles[indexPosition]!="") {
            String basePath = "Gallery192750/gallery_921715_714185_192750/";
            path = basePath + photoFiles[indexPosition];
        }
        return path;
    }

    /**
     * Sets the photo at the position as wallpaper and does nothing when the feature flag disables
     * wallpaper. Below API 9, unless WallpaperSupport prefers a chooser, the asset stream goes
     * straight to WallpaperManager. Otherwise the image is exported, resolved to a MediaStore
     * content Uri and offered through an ACTION_ATTACH_DATA chooser. If no activity handles the
     * chooser, it falls back to WallpaperSupport or to the direct stream.
     */
    private void setWallpaper(int indexPosition) {
        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.isChooserPreferred()) {
                if (canSetWallpaper) {
                    String assetPath = getPhotoAssetPath(indexPosition);
                    if (assetPath!="") {
                        try {
                            // Set before setStream because the wallpaper-changed broadcast may
                            // arrive any time afterwards and must find the flag true.
                            wallpaperSetPending = true;
                            InputStream inputStream = getResources().getAssets().open(assetPath);
                            WallpaperManager manager = WallpaperManager.getInstance(this);
                            manager.setStream(inputStream);
                            inputStream.close();
                            getActivityTitleForAnalytics();
                            // wallpaperSetPending will be set false once the intent receiver gets the message
                        } catch (IOException e) {
                            wallpaperSetPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                if (canSetWallpaper) {
                    String assetPath = getPhotoAssetPath(indexPosition);
                    if (assetPath!="") {
                        // canSetWallpaper is true on this path, so the exported copy always uses
                        // the "wallpaper" file stem.
                        Uri fileUri = exportImageToPictures(indexPosition, canSetWallpaper);
                        File fileFromUri = new File(fileUri.getPath());
                        String data = fileFromUri.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        String projection[] = {MediaStore.Images.ImageColumns._ID};

                        // Match on the file path
                        String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
                        String[] selectionArgs = new String[]{data};
                        // Looks up an existing MediaStore row whose DATA column equals the
                        // exported file's absolute path. A row already created by the scanner is
                        // reused rather than duplicated.
                        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, selection, selectionArgs, null);
                        Uri pictureUri = null;
                        if (c != null && c.moveToFirst()) {
                            int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            // For a row id of 42 this yields the images collection Uri followed by
                            // /42.
                            pictureUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id)
                            );
                        } else if (fileFromUri.exists()) {
                            // Register the file with the media store
                            ContentValues values = new ContentValues();
                            // Inserting a row with only DATA registers the file right away,
                            // covering the case where the scanner has not yet handled its
                            // broadcast.
                            values.put(MediaStore.Images.Media.DATA, data);
                            pictureUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            // File not exists
                        }
                        if (c != null) {
                            c.close();
                        }
                        // With neither a matching row nor an existing file there is no content
                        // Uri, and nothing is shown to the user.
                        if (pictureUri != null) {
                            // ACTION_ATTACH_DATA with an image type lists apps that can use the
                            // picture, including wallpaper setters. The "mimeType" extra repeats
                            // the type for receivers that read it there.
                            final Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(pictureUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            // The URI grants let whichever app the user picks open the content
                            // Uri.
                            wallpaperIntent
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final Intent chooserIntent = Intent.createChooser(wallpaperIntent,
                                    getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // When no activity can take the chooser, the WallpaperSupport
                                // fallback is used if available. Otherwise the raw asset is
                                // streamed to WallpaperManager, as in the pre-API 9 branch.
                                if (WallpaperSupport.isFallbackAvailable()) {
                                    WallpaperSupport.showFallback(this);
                                } else {
                                    try {
                                        if (assetPath!="") {
                                            try {
                                                wallpaperSetPending = true;
                                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                                manager.setStream(inputStream);
                                                inputStream.close();
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ex) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ne) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives ACTION_WALLPAPER_CHANGED while registered, from onCreate to onDestroy. It toasts
     * success only when wallpaperSetPending shows this activity started the change, then clears
     * the flag so later changes stay silent.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery192750.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery192750.this.wallpaperSetPending = false;
            }
        }
    }

    /**
     * Opens the detail activity for the tapped position, passing it as "index_position". The class
     * is looked up by name at runtime, and a tap does nothing if that class is absent. CLEAR_TOP
     * brings an existing instance of that activity forward by closing the activities above it.
     */
    @Override
    public final void onItemClick(int position) {
        try {
            Class detailActivityClass = Class.forName("com.ixvelia.ringtonewallpaperfreefire.Gallery192750_Content");
            Intent detailIntent = new Intent(this, detailActivityClass);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("index_position", position);
            IntentLauncher.start(this, detailIntent);
        } catch (ClassNotFoundException e) {
            // ignored
        }
    }

    /**
     * The title string is used for analytics and also as the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery192750_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * Marks this screen as a top-level index with a toolbar and no custom window colour, not as a
     * detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static NavigationHelper, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Binds thumbnail asset names from the photo_index_files array to square cells; the item count
     * is that array's length. Thumbnails come from the shared ThumbnailLoader, and every holder it
     * creates gets the listener passed to the constructor.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter
    {
        private final LayoutInflater inflater;
        private ThumbnailLoader thumbnailLoader = null;

        /**
         * The thumbnail list is separate from photo_files, which export and sharing use. Positions
         * in the two arrays must match.
         */
        int indexFilesArrayId = R.array.Gallery192750_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize = 0;
        private ItemClickListener itemClickListener;

        public GalleryAdapter(Context context, int thumbnailSize, ItemClickListener itemClickListener)
        {
            this.inflater = LayoutInflater.from(context);
            thumbnailLoader = ThumbnailLoader.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(indexFilesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.itemClickListener = itemClickListener;
        }

        @Override
        public final int getItemCount()
        {
            return photoFiles.length;
        }

        /**
         * The ImageView is tagged with the requested path before loading. A non-null return from
         * the loader is shown at once and the tag cleared. A null return leaves the image to the
         * callback, which was built with the same view and path.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            Gallery192750.GalleryAdapter.GalleryViewHolder itemHolder = (Gallery192750.GalleryAdapter.GalleryViewHolder) holder;
            if ((itemHolder != null) && (itemHolder.thumbnail != null))
            {
                ImageView imageView = itemHolder.thumbnail;
                String imgPath = "Gallery192750/gallery_921715_714185_192750/"+photoFiles[position];

                ImageLoadCallback callback = new ImageLoadCallback(imageView, imgPath);
                imageView.setTag(imgPath);
                BitmapDrawable drawable = thumbnailLoader.loadThumbnail(imgPath, callback);
                if (drawable != null)
                {
                    imageView.setImageDrawable(drawable);
                    imageView.setTag(null);
                }
            }
        }

        /**
         * Every view type inflates index_grid_entry, so list mode (layoutType 0) also uses grid
         * entries. Each holder receives the adapter's thumbnail size and listener.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View entryView;
            entryView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new Gallery192750.GalleryAdapter.GalleryViewHolder(entryView, thumbnailSize, this.itemClickListener);
        }

        /**
         * Keeps the thumbnail view, forwards taps to the listener with the current adapter
         * position, and builds the long-press menu.
         */
        public static final class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener
        {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public GalleryViewHolder(View v, int size, ItemClickListener clickListener)
            {
                super(v);
                this.clickListener = clickListener;
                v.setOnClickListener(this);
                // The context-menu listener is attached only when wallpaper or sharing is enabled,
                // so a long-press never opens a menu with only a header.
                if (canSetWallpaper || canShare) {
                    v.setOnCreateContextMenuListener(this);
                }

                thumbnail = v.findViewById(R.id.thumbnail);
                if (this.thumbnail != null)
                {
                    // Forces the thumbnail into a square of the size computed in onCreate.
                    ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    this.thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public final void onClick(View view) {
                int position;
                if (this.clickListener != null) {
                    // The position is read at click time, so it reflects where the item sits in
                    // the adapter at that moment.
                    position = getAdapterPosition();
                    this.clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id and the group id picks the action:
                // 1 for wallpaper, 3 for share. onContextItemSelected decodes both. A position of
                // -1 (RecyclerView.NO_POSITION) sends the pick on to the superclass there.
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    /**
     * Handles long-press menu picks: the item id is the photo position and the group id is the
     * action. Group 1 stores the position; it sets the wallpaper at once if write permission is
     * held, otherwise it requests permission and the flow continues in onRequestPermissionsResult.
     * Group 2 is consumed with no action. Group 3 shares the full-size asset. For example,
     * choosing share on the fifth tile arrives as group 3 with index 4.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1 :
                    if (canSetWallpaper) {
                        // Request code 2 must match case 2 in onRequestPermissionsResult, or the
                        // wallpaper would never be set after the grant.
                        permissionRequestCode = 2;
                        selectedItemId = index;
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The rationale dialog appears only when the system advises one,
                            // typically after an earlier denial. Otherwise the permission is
                            // requested directly.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // requestPermissions returns immediately; the user's
                                                // answer arrives later in
                                                // onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(
                                                        Gallery192750.this,
                                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                break;
                                        }
                                        return;
                                    }};
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create();
                                dialog.show();
                            } else {
                                // The literal 2 is the same code permissionRequestCode holds, so
                                // both request paths end in the same case.
                                ActivityCompat.requestPermissions(this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }

                        } else {
                            setWallpaper(selectedItemId);
                        }
                    }
                    returnValue = true;
                    break;
                case 2 :
                    returnValue = true;
                    break;
                case 3 :
                    if (canShare) {
                        Intent sendIntent = null;
                        if (canShare) {
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("image/jpeg");
                            String assetPath = getPhotoAssetPath(index);
                            if (assetPath != "") {
                                sendIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://"+"com.ixvelia.ringtonewallpaperfreefire.provider.FileAssetProvider"+"/"+assetPath)
                                );
                                sendIntent = Intent.createChooser(sendIntent,
                                        getString(R.string.share_using));
                            } else {
                                // An empty asset path leaves nothing to share, and the null intent
                                // skips startActivity.
                                sendIntent = null;
                            }
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    returnValue = true;
                    break;
                default :
                    returnValue = super.onContextItemSelected(item);
            }
        } else {
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered at creation and unregistered in onDestroy, so the success toast also fires
        // while the activity is in the background.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        if (themeColor==-1) {
            themeColor = AppLabels.getThemeColor(this);
        }
        {
            setToolbarTitle(R.string.Gallery192750_activity_title);
            recyclerView = findViewById(R.id.recycler);
            if (recyclerView != null) {
                {
                    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    // Takes a third of the shorter screen side as the starting cell size. On a
                    // 1080×1920 display: min(360, 640) = 360, 1080/360 = 3 columns exactly, and
                    // the final size is 360.
                    thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
                    columnCount = display.getWidth()/thumbnailSize;
                    // Rounds the column count up when the width does not divide evenly, then
                    // recomputes the size so the columns fill the width. On a 1000×1800 display:
                    // the start size is 333, 1000/333 = 3 but 1000/333.0 ≈ 3.003, so there are 4
                    // columns of 1000/4 = 250 px.
                    if (columnCount < (double) display.getWidth()/thumbnailSize) {
                        columnCount++;
                    }
                    thumbnailSize = display.getWidth()/columnCount;
                }
                // Tells RecyclerView that adapter changes never alter its own size, so it can skip
                // re-measuring itself.
                recyclerView.setHasFixedSize(true);
                {
                    switch (layoutType) {
                        case 0 :
                            layoutManager = new LinearLayoutManager(this);
                            break;
                        case 1 :
                            layoutManager = new GridLayoutManager(this, columnCount);
                            break;
                        default :
                            layoutManager = new LinearLayoutManager(this);
                    }
                }
                recyclerView.setLayoutManager(layoutManager);
                adapter = new GalleryAdapter(this, thumbnailSize, this);
                if (layoutType == 1) {
                    // Spacing is added only in grid mode; 4.0F is handed unchanged to
                    // GridSpacingDecoration.
                    recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
                }
                recyclerView.setAdapter(adapter);
            }
        }
        // Loads the banner into contentAdLayout; onDelayedAdLoad loads into the same container
        // again.
        LinearLayout contentAdContainer = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, contentAdContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdContainer = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, contentAdContainer);
        return;
    }

    /**
     * Pairs with the registration in onCreate. The receiver is an inner class holding this
     * activity, so it must not stay registered after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Case 2 resumes the wallpaper flow from onContextItemSelected using selectedItemId. If
     * grantResults is empty, as when the request is interrupted, or the permission is denied,
     * nothing happens and no message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(selectedItemId);
                }
                return;
            }
            default: {
                // Let the superclass handle all other requests.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                return;
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Supplies photo_index_main, the layout in which onCreate looks up the recycler and the ad
     * container.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.photo_index_main); }
}
