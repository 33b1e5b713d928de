/*
 * The start: runs taksaActivity under Robolectric as its host (the phone) would, with Bluetooth
 * on, a saved default meter, and the meter and server stand-ins on stubs/meter.txt and
 * stubs/server.txt. It prints the app's own log and each new title, and ends when the meter has
 * sent all its frames and has no line left un-acked, or after a minute.
 * Run: mvn -B test -Dtest=AppHost
 */
package fi.jalrevik.mitax300.mitaxajot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String METER = "00:12:6F:00:11:22";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ServerStandIn server = ServerStandIn.fromFile("stubs/server.txt");
        server.start();
        MeterStandIn meter = MeterStandIn.fromFile("stubs/meter.txt");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        meter.attach(METER);
        // What an earlier pick of the meter would have left saved.
        Globals.deviceAdx = METER;
        Globals.deviceName = "MITAX";
        Globals.save(RuntimeEnvironment.getApplication());

        ActivityController<taksaActivity> app = Robolectric.buildActivity(taksaActivity.class).setup();
        final String[] title = {""};
        runUntil(meter, () -> {
            String now = String.valueOf(app.get().getTitle());
            if (!now.equals(title[0])) System.out.println("title: " + (title[0] = now));
            return meter.done();
        }, 60000);
        runUntil(meter, () -> false, 5000);
        System.out.println("meter got: " + meter.got);
        System.out.println("server got: " + server.posted + " " + server.asked);
        stop(app);
        server.stop();
    }

    /**
     * Lets the meter answer and runs the app's posts to its main thread one at a time, until the
     * condition holds after one of them or the time is up.
     */
    static boolean runUntil(MeterStandIn meter, BooleanSupplier until, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            if (meter != null) meter.pump();
            if (until.getAsBoolean()) return true;
            while (!main.isIdle()) {
                main.runOneTask();
                if (until.getAsBoolean()) return true;
            }
            Thread.sleep(10);
        }
        return until.getAsBoolean();
    }

    /** Closes the screen and waits for its worker thread to leave its loop. */
    static void stop(ActivityController<taksaActivity> app) throws InterruptedException {
        app.pause().stop().destroy();
        Thread worker = worker(app.get());
        if (worker != null) worker.join(10000);
    }

    /** The screen's worker thread, woken from its wait, or null when it has ended. */
    static Thread worker(taksaActivity a) {
        if (a.syncObject != null) {
            synchronized (a.syncObject) {
                a.syncObject.notifyAll();
            }
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(taksaActivity.class.getName() + "$")) return t;
            }
        }
        return null;
    }
}
