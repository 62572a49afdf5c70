/*
 * Runs the app's launcher activity under Robolectric against a local RealEarth server, prints the
 * main screen's title, labels and time list, and writes a screenshot. The server starts first, and
 * its URL goes into the realearth.server system property before the activity is built. The main
 * looper is idled before anything is read or drawn.
 */
package edu.valdezo.ssec.realearth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import edu.valdezo.ssec.realearth.server.RealEarthServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts RealEarth with Robolectric as its host: the RealEarth server stand-in on a free port, the
 * realearth.server setting pointed at it, then the manifest's launcher activity, created, started,
 * resumed and made visible. Prints what the main screen shows and saves it as target/realearth.png.
 * Run it alone: mvn test -Dtest=RealEarthLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RealEarthLauncher {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; getUrl reports the one actually bound.
        RealEarthServer server = new RealEarthServer(0, Paths.get(RealEarthServer.DEFAULT_DATA));
        System.setProperty("realearth.server", server.getUrl());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the manifest's launch intent rather than being named here.
        // asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The lifecycle steps run in order; visible attaches the window so the decor view is laid
        // out and has a size to draw.
        Activity activity = Robolectric.buildActivity(launcher, launch).create().start().resume().visible().get();
        // Runs work posted to the main looper, such as the map handed to getMapAsync's callback,
        // before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("RealEarth, served by " + server.getUrl());
        System.out.println("Title:    " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Category: " + ((TextView) activity.findViewById(R.id.category_label)).getText());
        System.out.println("Product:  " + ((TextView) activity.findViewById(R.id.product_label)).getText());
        Spinner times = activity.findViewById(R.id.timechooser);
        // Prints every entry the time spinner holds, not just the selected one.
        for (int i = 0; i < times.getCount(); i++) {
            System.out.println("Time:     " + times.getItemAtPosition(i));
        }

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException when either side is 0, which is what
        // a screen that was never laid out would give.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/realearth.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/realearth.png");
        server.stop();
    }
}
