/*
 * Shows one gallery photo full screen. The intent's position picks a file name from the gallery's
 * string array, and that asset path is decoded into the photo view. The remaining overrides supply
 * the analytics title and type. They also mark the screen as a toolbar-enabled detail screen whose
 * parent is Gallery192750.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * One photo of the gallery, full screen: the entry "index_position" of the gallery's photo array.
 * Up goes back to the gallery.
 */
public class Gallery192750_Content extends AndromoActivity
{
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra means the first photo; a position past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        int position = getIntent().getIntExtra("index_position", 0);
        String photoFile = getResources().getStringArray(R.array.Gallery192750_photo_files)[position];
        ImageView photo = findViewById(R.id.photo);
        // The asset path is the gallery's fixed folder plus the array entry.
        photo.setImageDrawable(ThumbnailLoader.getInstance(this)
                .decode("Gallery192750/gallery_921715_714185_192750/" + photoFile));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery192750_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[] {Gallery192750.class.getName()};
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_content);
    }
}
