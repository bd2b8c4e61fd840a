/*
 * Exercises the Gallery192750 screen. It checks thumbnails loaded in the background into a grid
 * and kept in memory by ThumbnailLoader, a tap that opens the full photo in Gallery192750_Content,
 * and a long-press dialog whose entries set a wallpaper or share the JPEG. The wallpaper is
 * followed through the storage permission: granted, the photo is exported to the public Pictures
 * folder, inserted in the media store and offered through ACTION_ATTACH_DATA; with nothing to take
 * it, WallpaperManager sets it; refused, nothing happens. The DeviceWallpaper shadow stands in for
 * WallpaperManager. Images are compared by their centre pixel against the bundled assets.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.DeviceWallpaper.class)
public class GalleryTest
{
    /**
     * The asset folder that holds the gallery's photos and thumbnails; every asset path below is
     * built on it.
     */
    private static final String DIR = "Gallery192750/gallery_921715_714185_192750/";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Positions of the two entries in the long-press dialog, passed to longPressAndChoose.
     */
    private static final int WALLPAPER = 0;
    private static final int SHARE = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * No media provider: Robolectric then keeps the inserts. Its own provider refuses the file path
     * (as Android 10 does for apps that target it; this app targets 28).
     */
    @Before
    public void registerMediaStore()
    {
        // With the insert ids counted from 1, the export test expects content URIs ending in 1 and
        // then 2.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /**
     * The device's wallpaper: keeps what is set, or throws as WallpaperManager does when it cannot
     * write it (Robolectric 4.18.1's own shadow does not load on SDK 35 under Java 17).
     */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper
    {
        /**
         * The bitmap decoded by the last successful setStream; null until one succeeds.
         */
        Bitmap wallpaper;
        /**
         * When true, setStream throws, so the failure path can be tested.
         */
        boolean full;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException
        {
            if (full)
            {
                throw new IOException("no space left");
            }
            // The stream is decoded so a test can compare its pixels; 1 is returned as the result
            // of a successful set.
            wallpaper = BitmapFactory.decodeStream(data);
            return 1;
        }
    }

    @Test
    public void gridShowsEveryThumbnailLoadedInTheBackgroundAndKeptInMemory() throws Exception
    {
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        String[] thumbs = gallery.getResources().getStringArray(R.array.Gallery192750_photo_index_files);
        // The grid holds four photos.
        assertEquals(4, recycler.getAdapter().getItemCount());
        for (int i = 0; i < thumbs.length; i++)
        {
            ImageView view = waitForImage(thumbnail(recycler, i));
            assertEquals(colour(DIR + thumbs[i]), centre(view));
            // a second bind takes it from memory at once
            BitmapDrawable kept = ThumbnailLoader.getInstance(gallery).loadThumbnail(DIR + thumbs[i], null);
            assertSame(kept, view.getDrawable());
            // the grid's spacing
            assertTrue(recycler.getLayoutManager().getLeftDecorationWidth(recycler.getLayoutManager().findViewByPosition(i)) > 0);
        }
        // The first two photos differ at their centres, so the colour checks cannot pass with a
        // single colour everywhere.
        assertTrue(centre(thumbnail(recycler, 0)) != centre(thumbnail(recycler, 1)));
    }

    @Test
    public void viewRecycledToAnotherPathIsNotOverwritten() throws Exception
    {
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(0);
        ImageView view = thumbnail(recycler, 0);
        // the view waits for a path that is not in memory yet, then is rebound to position 2
        String earlier = DIR + "photo1.jpg";
        final boolean[] delivered = {false};
        // The view is tagged with photo1, as the callback will check it against the path it
        // carries.
        view.setTag(earlier);
        assertNull(ThumbnailLoader.getInstance(gallery).loadThumbnail(earlier, new ImageLoadCallback(view, earlier)
        {
            @Override
            public void onImageLoaded(BitmapDrawable drawable)
            {
                super.onImageLoaded(drawable);
                delivered[0] = true;
            }
        }));
        // Rebinding to position 2 retags the view for the third thumbnail, so photo1's late result
        // must not replace it.
        recycler.getAdapter().onBindViewHolder(holder, 2);
        waitForImage(view);
        // Polls up to 250 × 20 ms for the photo1 callback itself to run.
        for (int i = 0; i < 250 && !delivered[0]; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(delivered[0]);
        // The view still shows the 160-pixel photo3 thumbnail after photo1's result arrived.
        assertEquals(160, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals(colour(DIR + "photo3_thumb.jpg"), centre(view));
    }

    @Test
    public void tapOpensThatPhotoFullScreenWithUpBackToTheGallery() throws Exception
    {
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // Tapping position 1 must start the content screen with index_position 1.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery192750_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));

        org.robolectric.android.controller.ActivityController<Gallery192750_Content> controller
                = Robolectric.buildActivity(Gallery192750_Content.class, intent);
        shadowOf(controller.get()).setIsTaskRoot(false);
        Gallery192750_Content content = controller.setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        // The full-size photo2 is 480 pixels wide and matches its asset's centre.
        assertEquals(480, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(colour(DIR + "photo2.jpg"), centre(photo));
        ActionBar bar = content.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up finishes the screen, leaving the gallery beneath it.
        shadowOf(content).clickMenuItem(android.R.id.home);
        assertTrue(content.isFinishing());
    }

    @Test
    public void grantedWallpaperIsExportedUnderAFreeNameAndOfferedToOtherApps() throws Exception
    {
        shadowOf(app).grantPermissions(WRITE);
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Ringtone & WALLPAPER FREE FIRE");
        // Each export takes the first free name: wallpaper.jpg is used first, and because it then
        // exists the second becomes wallpaper1.jpg.
        String[] names = {"wallpaper.jpg", "wallpaper1.jpg"};
        for (int i = 0; i < 2; i++)
        {
            longPressAndChoose(gallery, i, WALLPAPER);
            File exported = new File(folder, names[i]);
            assertArrayEquals(asset(DIR + "photo" + (i + 1) + ".jpg"), Files.readAllBytes(exported.toPath()));
            // The media store insert records the exported file's absolute path, in insert order.
            assertEquals(exported.getAbsolutePath(), inserts(gallery).get(i).getContentValues().getAsString(MediaStore.Images.Media.DATA));
            Intent chooser = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            assertEquals("image/*", attach.getType());
            // The attach intent points at the content URI whose id is the insert count: 1, then 2.
            assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), attach.getData());
        }
    }

    @Test
    public void afterTheRationaleWithNoTakerWallpaperManagerSetsItAndTheChangeIsToasted() throws Exception
    {
        // With the rationale flagged, the long press first shows a dialog, and its positive button
        // requests the permission with code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        longPressAndChoose(gallery, 3, WALLPAPER);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE);
        // With activities checked, starting one that nothing handles fails, so the attach offer
        // has no taker and WallpaperManager is used.
        shadowOf(app).checkActivities(true);
        // Delivering the grant with code 2 resumes the wallpaper action for position 3.
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // The wallpaper's pixel at (5, 5) must equal photo4's centre colour.
        assertEquals(colour(DIR + "photo4.jpg"), wallpaper(gallery).wallpaper.getPixel(5, 5));
        // The success toast comes only when the WALLPAPER_CHANGED broadcast arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperThatCannotBeSetShowsTheFailure() throws Exception
    {
        shadowOf(app).grantPermissions(WRITE);
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        shadowOf(app).checkActivities(true);
        // Makes setStream throw for this test.
        wallpaper(gallery).full = true;
        longPressAndChoose(gallery, 0, WALLPAPER);
        // The failure toast is shown at once; the later broadcast adds no success toast, so
        // exactly one toast is counted.
        assertEquals(gallery.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedPermissionSetsNothing() throws Exception
    {
        shadowOf(app).denyPermissions(WRITE);
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        longPressAndChoose(gallery, 0, WALLPAPER);
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Clears any activity started earlier so that the null check below covers only the denial.
        shadowOf(gallery).clearNextStartedActivities();
        // A denial with code 2 must start nothing, insert nothing, write no file and set no
        // wallpaper.
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertTrue(inserts(gallery).isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Ringtone & WALLPAPER FREE FIRE/wallpaper.jpg").exists());
        assertNull(wallpaper(gallery).wallpaper);
    }

    @Test
    public void shareSendsTheJpegThroughFileAssetProvider() throws Exception
    {
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();
        ContentResolver resolver = gallery.getContentResolver();
        // Positions 0 and 2, which are photo1 and photo3.
        for (int i : new int[] {0, 2})
        {
            longPressAndChoose(gallery, i, SHARE);
            Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is served by FileAssetProvider, which reports image/jpeg and returns
            // bytes equal to the asset.
            assertEquals("com.ixvelia.ringtonewallpaperfreefire.provider.FileAssetProvider", stream.getAuthority());
            assertEquals("image/jpeg", resolver.getType(stream));
            try (InputStream in = resolver.openInputStream(stream))
            {
                assertArrayEquals(asset(DIR + "photo" + (i + 1) + ".jpg"), in.readAllBytes());
            }
        }
    }

    private static void longPressAndChoose(Gallery192750 gallery, int position, int entry)
    {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The long press must be handled, opening the dialog; the chosen entry's work completes
        // when the main looper is idled.
        assertTrue(recycler.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ShadowContentResolver.InsertStatement> inserts(Gallery192750 gallery)
    {
        // Inserts recorded by the shadow resolver, in order; they are recorded only because no
        // real provider is registered.
        return shadowOf(gallery.getContentResolver()).getInsertStatements();
    }

    private static DeviceWallpaper wallpaper(Gallery192750 gallery)
    {
        // The DeviceWallpaper shadow behind the manager, so a test can set full or read the
        // wallpaper it kept.
        return Shadow.extract(WallpaperManager.getInstance(gallery));
    }

    private static ImageView thumbnail(RecyclerView recycler, int position)
    {
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /**
     * Lets the loader's threads finish and delivers their results on the main thread, until the
     * view has the thumbnail it waits for (its tag is then cleared).
     */
    private static ImageView waitForImage(ImageView view) throws InterruptedException
    {
        // Polls up to 250 × 20 ms, about five seconds; the wait ends once the tag is cleared.
        for (int i = 0; i < 250 && view.getTag() != null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(view.getTag());
        return view;
    }

    private static int centre(ImageView view)
    {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The pixel at half width and half height of the shown bitmap.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int colour(String assetPath) throws IOException
    {
        // Decodes the asset and reads the same centre point that centre reads from a view.
        try (InputStream in = app.getAssets().open(assetPath))
        {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    private byte[] asset(String assetPath) throws IOException
    {
        try (InputStream in = app.getAssets().open(assetPath))
        {
            // The asset's raw bytes, compared with exported and shared files.
            return in.readAllBytes();
        }
    }
}
