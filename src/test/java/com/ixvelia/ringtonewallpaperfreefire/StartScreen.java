/*
 * Starts a named screen as the device would, under Robolectric, renders it and reports what it
 * shows, and also lends its helpers to the other tests. open resolves the class by name and calls
 * hostServices so the screen's binds to the player and cache services reach real binders. It then
 * adds the photo index for _Content screens, runs the activity through setup and calls settle.
 * settle advances the main looper in steps, with short real sleeps so work on other threads can
 * post back. visibleTexts walks the view tree through collect, skipping hidden branches.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen by name under Robolectric (which stands for the Android host here):
 *   mvn -q test -Dtest=StartScreen -Dscreen=Audio488912
 * (Audio488912, Audio488915, Gallery192750 or Gallery192750_Content; -Dindex=N picks the photo
 * of Gallery192750_Content). Writes target/screens/NAME.png (the window) and NAME.txt (its
 * visible texts), and prints the texts. Not named *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        // The screen property defaults to Audio488912, and index defaults to 0.
        String name = System.getProperty("screen", "Audio488912");
        Activity activity = open(name, Integer.getInteger("index", 0));
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        // The decor view is already laid out, so its size sets the bitmap's; for example, 360dp at
        // xhdpi's 2x density is 720 pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png")))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = visibleTexts(root);
        String report = "Screen " + name + " (" + root.getWidth() + "x" + root.getHeight() + ")\n"
                + String.join("\n", texts) + "\n";
        Files.write(new File(dir, name + ".txt").toPath(), report.getBytes(StandardCharsets.UTF_8));
        System.out.println(report + "Written: target/screens/" + name + ".png and .txt");
    }

    /** Creates, starts and shows the named screen, then lets its pending work finish. */
    static Activity open(String name, int index) throws Exception
    {
        Class<? extends Activity> type = Class.forName(StartScreen.class.getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // Services are hosted before the activity exists, so the binds made during setup find
        // their binders.
        hostServices(AudioService.class, AudioCacheService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Only _Content screens get the index_position extra.
        if (name.endsWith("_Content"))
            intent.putExtra("index_position", index);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Does what the host does for bindService with BIND_AUTO_CREATE (Robolectric alone connects
     * with a null binder): creates each service and hands its onBind binder to the connections.
     * The first type answers every bind intent (whatever its action); the others their plain
     * intent, new Intent(context, type). Returns the services, in the order given.
     */
    @SafeVarargs
    static List<Service> hostServices(Class<? extends Service>... types)
    {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new ArrayList<>();
        for (Class<? extends Service> type : types)
        {
            Intent intent = new Intent(app, type);
            // Creating the service runs its onCreate before onBind is asked for the binder.
            Service service = Robolectric.buildService(type, intent).create().get();
            services.add(service);
            IBinder binder = service.onBind(intent);
            ComponentName name = new ComponentName(app, type);
            // The check compares classes, so a type repeated later in the arguments would also
            // register the any-intent way.
            if (type == types[0])
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            else
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
        return services;
    }

    /** Runs the main looper (a few frames) while background loads, such as thumbnails, finish. */
    static void settle() throws InterruptedException
    {
        // Ten rounds of 50 ms looper time and 20 ms of wall time give 500 ms of scheduled
        // main-thread work and about 200 ms for other threads to post their results.
        for (int i = 0; i < 10; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The texts a user sees: text views, button descriptions, images and list sizes, in tree order. */
    static List<String> visibleTexts(View root)
    {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out)
    {
        // isShown also checks the ancestors, and returning here skips the whole subtree.
        if (!view.isShown())
            return;
        // The branches are exclusive, in order: a TextView gives its text, or else its
        // description; an ImageView gives its description, or else [image] if it has a drawable; a
        // RecyclerView gives its size, for example [list of 12 items].
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.add(text.toString());
            else if (view.getContentDescription() != null)
                out.add("[" + view.getContentDescription() + "]");  // e.g. a toolbar icon
        } else if (view instanceof ImageView && view.getContentDescription() != null)
        {
            out.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
        {
            out.add("[image]");
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
        {
            out.add("[list of " + ((RecyclerView) view).getAdapter().getItemCount() + " items]");
        }
        // Children come after the parent's own entry, so the output is in pre-order and a list's
        // rows follow its size line.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }
}
