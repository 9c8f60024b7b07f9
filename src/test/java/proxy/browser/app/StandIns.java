package proxy.browser.app;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-ins of stubs/ (configuration server on 443, ping target on 8443, proxy on 3129),
 * each as its own process, unless something already answers on its port.
 */
public final class StandIns {

    public static final int PROXY_PORT = 3129;

    /** A port where no proxy listens. */
    public static final int DEAD_PROXY_PORT = 3130;

    public static void start(String configFile) throws Exception {
        launch(443, "ConfigServer", "443", configFile);
        launch(8443, "PingServer", "8443");
        launch(PROXY_PORT, "ProxyServer", String.valueOf(PROXY_PORT));
        for (int port : new int[]{443, 8443, PROXY_PORT}) {
            if (!await(port, true)) {
                throw new IllegalStateException("No stand-in answers on port " + port);
            }
        }
    }

    /** Waits up to 30 s until something answers on the local port, or no longer does; tells whether it came to that. */
    public static boolean await(int port, boolean answering) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (answers(port) == answering) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Runs the main looper until the splash screen has finished or shown a toast. */
    public static void awaitConfiguration(Activity splash) throws InterruptedException {
        for (int i = 0; i < 600 && !splash.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void launch(int port, String... program) throws IOException {
        if (answers(port)) {
            return;
        }
        String[] command = {System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=stubs/hosts",
                "-Djavax.net.ssl.keyStore=stubs/standins.p12", "-Djavax.net.ssl.keyStorePassword=standins",
                "stubs/" + program[0] + ".java", program[1], program.length > 2 ? program[2] : ""};
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    private static boolean answers(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
