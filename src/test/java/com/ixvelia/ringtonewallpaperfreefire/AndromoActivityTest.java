/*
 * Checks the Up button of Gallery192750's action bar under Robolectric. When the screen is not its
 * task's root, Up is shown along with the activity's title, and tapping home finishes the screen.
 * When the screen is the task root, Up is hidden.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
    private static boolean showsUp(AndromoActivity activity)
    {
        // Up is shown exactly when the DISPLAY_HOME_AS_UP bit is set in the display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void screenOpenedFromAnotherShowsUpAndUpFinishesIt()
    {
        ActivityController<Gallery192750> controller = Robolectric.buildActivity(Gallery192750.class);
        // Set before setup() so the activity is not the task root from its first lifecycle call
        // on.
        shadowOf(controller.get()).setIsTaskRoot(false);
        Gallery192750 gallery = controller.setup().get();

        assertTrue(showsUp(gallery));
        assertEquals(gallery.getString(R.string.Gallery192750_activity_title),
                gallery.getSupportActionBar().getTitle().toString());
        assertFalse(gallery.isFinishing());
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void taskRootScreenHasNoUp()
    {
        Gallery192750 gallery = Robolectric.buildActivity(Gallery192750.class).setup().get();

        assertFalse(showsUp(gallery));
    }
}
