/*
 * Acts as the app's entry point in Robolectric. It starts the StandIns servers unless told not to,
 * opens the launcher activity and waits for its configuration work. It then starts any service the
 * activity asked for and opens the next activity, or keeps the splash screen if there is none.
 * Each activity shown is drawn into a PNG under target/ by snapshot.
 */
package proxy.browser.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the app in Robolectric as Android would from its launcher icon, with
 * the stand-ins of stubs/ on their default configuration (none with -Dstandins=off), and writes
 * a PNG of each screen shown to target/. Run it with `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        if (!"off".equals(System.getProperty("standins"))) {
            StandIns.start("stubs/proxybrowserconf.json");
        }
        Application application = RuntimeEnvironment.getApplication();
        // The launch intent names the activity that the manifest registers for the launcher, as a
        // tap on the icon would.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity splash = show(launch);
        StandIns.awaitConfiguration(splash);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        // A service is built only if the splash asked for one; startCommand passes no flags and
        // start id 1.
        Intent service = shadowOf(application).getNextStartedService();
        if (service != null) {
            System.out.println("Service started: " + service.getComponent().getClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
        // No next activity means the splash stayed. It is then drawn again now that its
        // configuration work has ended, which overwrites its earlier PNG.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            Activity main = show(next);
            System.out.println("Home page loaded: " + shadowOf((android.webkit.WebView) main.findViewById(R.id.my_browser)).getLastLoadedUrl());
        } else {
            snapshot(splash);
        }
    }

    /** Opens the activity that the intent names, as Android would, and writes what it shows. */
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Building with the intent makes getIntent return it, with its extras.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        snapshot(activity);
        return activity;
    }

    private static void snapshot(Activity activity) throws Exception {
        // Runs pending layout and animation tasks for a second, so the screen is drawn in its
        // settled state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode on the class makes this drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Files are named by the activity's simple class name, so a second snapshot of the same
        // activity replaces the first.
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + file + ")");
    }
}
