package com.ixvelia.ringtonewallpaperfreefire;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One photo of the gallery, full screen: the entry "index_position" of the gallery's photo array.
 * Up goes back to the gallery.
 */
public class Gallery192750_Content extends AndromoActivity
{
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int position = getIntent().getIntExtra("index_position", 0);
        String photoFile = getResources().getStringArray(R.array.Gallery192750_photo_files)[position];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        InputStream in = null;
        try
        {
            in = getAssets().open("Gallery192750/gallery_921715_714185_192750/" + photoFile);
            photo.setImageBitmap(BitmapFactory.decodeStream(in));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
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
