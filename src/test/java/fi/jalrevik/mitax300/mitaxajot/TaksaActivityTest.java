package fi.jalrevik.mitax300.mitaxajot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Each job of taksaActivity run from its start, with the meter and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TaksaActivityTest {
    static final String METER = AppHost.METER;

    final Context ctx = RuntimeEnvironment.getApplication();
    final List<String> titles = new ArrayList<>();
    ServerStandIn server;
    MeterStandIn meter;
    ActivityController<taksaActivity> app;
    taksaActivity a;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.fromFile("stubs/server.txt");
        server.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Globals.newDeviceAdx = "";
        Globals.newDeviceName = "";
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (app != null && !app.get().isDestroyed()) AppHost.stop(app);
        } finally {
            server.stop();
        }
    }

    /** Starts the screen with this meter attached and saved as the default. */
    void launch(String status, String... lines) throws Exception {
        meter = new MeterStandIn(status, new ArrayList<>(Arrays.asList(lines)), new ArrayList<>());
        meter.attach(METER);
        Globals.deviceAdx = METER;
        Globals.save(ctx);
        app = Robolectric.buildActivity(taksaActivity.class).setup();
        a = app.get();
    }

    /** Runs app and meter until the condition holds, noting each new title; fails on time-out. */
    void until(BooleanSupplier cond, long ms) throws Exception {
        assertTrue(AppHost.runUntil(meter, () -> {
            String t = String.valueOf(a.getTitle());
            if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(t)) titles.add(t);
            return cond.getAsBoolean();
        }, ms));
    }

    void untilTitle(String title) throws Exception {
        until(() -> title.equals(String.valueOf(a.getTitle())), 10000);
    }

    int count(String frame) {
        return Collections.frequency(meter.got, frame);
    }

    @Test
    public void connectsAndShowsMeterState() throws Exception {
        launch("HR");
        untilTitle("Ajo käynnissä");
        long firstStatus = System.currentTimeMillis();
        assertEquals("SQ", meter.got.get(0));
        String[][] states = {{"SP", "Sopimusajo"}, {"FR0", "Varattu"}, {"FR1", "Vapaana"},
                {"MAI", "Huolto-ajo"}, {"OFF", "Sammutettu"}, {"TOP", "Kassa"}};
        for (String[] s : states) {
            meter.send("MS" + s[0]);
            untilTitle(s[1]);
        }
        until(() -> count("SQ") == 2, 20000);
        assertTrue(System.currentTimeMillis() - firstStatus > 10000);
        assertEquals(1, count("ARV"));
    }

    @Test
    public void checksumsAndEnq() throws Exception {
        launch("FR1");
        untilTitle("Vapaana");
        assertTrue(meter.raw.toString().startsWith("SQ*0A\r"));
        meter.sendRaw("MSHR*00\r");
        meter.send("MSSP");
        untilTitle("Sopimusajo");
        assertFalse(titles.contains("Ajo käynnissä"));
        meter.enq();
        until(() -> meter.raw.indexOf("\u0006") >= 0, 5000);
    }

    @Test
    public void noLinkIsRetriedAndLostLinkReconnects() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch("FR1");
        untilTitle("Ei yhteyttä");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        untilTitle("Vapaana");
        meter.hangUp();
        until(() -> titles.contains("Yhteysvirhe") && "Ei yhteyttä".equals(String.valueOf(a.getTitle())), 20000);
        assertEquals(Arrays.asList("Yhteysvirhe", "Yhdistetään...", "Ei yhteyttä"),
                titles.subList(titles.indexOf("Yhteysvirhe"), titles.size()));
    }

    @Test
    public void newlyPickedMeterBecomesDefault() throws Exception {
        Globals.deviceName = "OLD";
        Globals.newDeviceAdx = METER;
        Globals.newDeviceName = "NEW";
        meter = new MeterStandIn("FR1", new ArrayList<>(), new ArrayList<>());
        meter.attach(METER);
        Globals.deviceAdx = "00:12:6F:00:99:99";
        Globals.save(ctx);
        app = Robolectric.buildActivity(taksaActivity.class).setup();
        a = app.get();
        untilTitle("Vapaana");
        assertEquals("", Globals.newDeviceAdx);
        AppHost.stop(app);

        Globals.deviceAdx = "";
        app = Robolectric.buildActivity(taksaActivity.class).setup();
        assertEquals(METER, Globals.deviceAdx);
        assertEquals("NEW", Globals.deviceName);
    }

    @Test
    public void relaysTripLines() throws Exception {
        launch("FR1", "1,20261201,0812,0834,12.4,23.40", "2,20261201,0901,0915,5.1,14.10");
        until(() -> meter.acked.size() == 2 && count("ARA0") >= 3, 15000);
        assertEquals(meter.lines, server.posted);
        assertTrue(meter.got.containsAll(Arrays.asList("AC0", "AC1")));

        // Closed while a trip line is being posted: the worker ends its pass without a crash.
        meter.lines.add("3,20261201,1122,1150,18.0,31.90");
        meter.send("MSHR");
        untilTitle("Ajo käynnissä");
        meter.send("MSFR1");
        Throwable[] crash = {null};
        Thread worker;
        synchronized (server.posted) {
            until(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> Arrays.toString(t.getStackTrace()).contains("netAjoData")), 15000);
            worker = AppHost.worker(a);
            worker.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
            app.pause().stop().destroy();
        }
        worker.join(15000);
        assertNull(crash[0]);
        assertFalse(worker.isAlive());
    }

    @Test
    public void sweepsAllLinesOnceTheHoldOffHasRunOut() throws Exception {
        launch("FR1", "1,20261201,0812,0834,12.4,23.40");
        untilTitle("Vapaana");
        a.fullAjoRequestTimer = 0;
        int[] seen = {0};
        until(() -> {
            // Wakes the worker as soon as the meter has answered, instead of after its 2 s pass.
            if (meter.got.size() != seen[0]) AppHost.worker(a);
            seen[0] = meter.got.size();
            return count("AR90") == 1;
        }, 60000);
        for (int i = 0; i <= 90; i++) assertTrue(meter.got.contains("AR" + i));
        assertEquals(2, server.posted.size());
        assertEquals(2, count("AC0"));
    }

    @Test
    public void relaysUpdateFromMeterAndTestButton() throws Exception {
        launch("FR1");
        untilTitle("Vapaana");
        meter.send("ARUsn=15001434&a=46979");
        until(() -> count("ARUFF0050") == 1, 10000);
        meter.send("ARU");
        until(() -> count("ARU") == 1, 5000);
        a.findViewById(R.id.testButton).performClick();
        until(() -> count("ARUFF0050") == 2, 10000);

        String data = server.updates.get("15001434");
        StringBuilder hex = new StringBuilder();
        int first = meter.got.indexOf("ARUFF0050") - 3;
        for (int i = 0; i < 3; i++) {
            assertTrue(meter.got.get(first + i).startsWith(String.format("ARU%02X", i)));
            hex.append(meter.got.get(first + i).substring(5));
        }
        assertEquals(data.length(), hex.length() / 2);
        for (int i = 0; i < data.length(); i++) {
            assertEquals(data.charAt(i), Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
    }

    @Test
    public void emptyUpdateReplyStopsPollingUntilNextStatus() throws Exception {
        launch("FR1");
        untilTitle("Vapaana");
        meter.send("ARUsn=1");
        until(() -> server.asked.contains("mi_update_req.php?sn=1") && !a.tryAjoRequest, 10000);
        assertFalse(meter.got.stream().anyMatch(f -> f.startsWith("ARU0")));
        int asked = count("ARA0");
        a.ajoRequestTimer = 0;
        AppHost.runUntil(meter, () -> false, 2000);
        assertEquals(asked, count("ARA0"));
        meter.send("MSFR1");
        until(() -> count("ARA0") > asked, 5000);
    }

    @Test
    public void looksUpDriver() throws Exception {
        launch("FR1");
        untilTitle("Vapaana");
        meter.send("MSADQ?4711");
        until(() -> count("AD,4711,Virtanen Matti,ABC-123") == 1, 10000);
        assertEquals(Arrays.asList("driver.php?4711"), server.asked);
    }

    @Test
    public void reRequestsBadD1Data() throws Exception {
        launch("FR1", "1,20261201,D1,0834");
        until(() -> count("ARA0") >= 3, 15000);
        assertTrue(server.posted.isEmpty());
    }

    @Test
    public void failedPostIsShownAndRetried() throws Exception {
        server.stop();
        launch("FR1", "1,20261201,0812,0834,12.4,23.40");
        untilTitle("Lähetys epäonnistui");
        server.start();
        until(() -> server.posted.size() == 1, 15000);
        until(() -> count("AC0") == 1, 5000);
    }

    @Test
    public void sendsTariffLeavingOutNegativeValues() throws Exception {
        Globals.taksat[0] = tariff("Päivä", 1, 15, 590, 790, 50, 20);
        Globals.taksat[1] = tariff("Yö", 2, 16, -1, 990, -1, 30);
        Globals.taksat[2] = new TaksaDesc();
        launch("FR1");
        untilTitle("Vapaana");
        assertEquals("Päivä", a.button1.getText().toString());
        assertEquals("---", a.button3.getText().toString());

        a.button1.performClick();
        a.button2.performClick();
        until(() -> count("OGO") == 2, 5000);
        List<String> sent = meter.got.subList(meter.got.indexOf("ORE"), meter.got.lastIndexOf("OGO") + 1);
        assertEquals(Arrays.asList("ORE", "OFA115", "OST1590", "OST2790", "OFAW50", "OFAS20", "OGO",
                "ORE", "OFA216", "OFAS30", "OGO"), sent);
    }

    static TaksaDesc tariff(String name, int taksaNum, int ajo, int lahto, int lahtoYo, int odotus, int hidas) {
        TaksaDesc t = new TaksaDesc();
        t.name = name;
        t.taksaNum = taksaNum;
        t.ajo = ajo;
        t.lahto = lahto;
        t.lahtoYo = lahtoYo;
        t.odotus = odotus;
        t.hidas = hidas;
        return t;
    }

    @Test
    public void editsTariff() throws Exception {
        Globals.deviceAdx = "";
        Globals.save(ctx);
        app = Robolectric.buildActivity(taksaActivity.class).setup();
        a = app.get();
        assertEquals("Yhdistetään...", String.valueOf(a.getTitle()));
        assertEquals("---", a.button3.getText().toString());

        a.button3.performLongClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("ndx", -1));
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.editName)).setText("Lentokenttä");
        ((EditText) edit.findViewById(R.id.editTaksaNum)).setText("3");
        ((EditText) edit.findViewById(R.id.editAjo)).setText("25");
        ((EditText) edit.findViewById(R.id.editHidas)).setText("");
        edit.findViewById(R.id.buttonOk).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(25, Globals.taksat[2].ajo);
        assertEquals(-1, Globals.taksat[2].hidas);

        app.pause().resume();
        assertEquals("Lentokenttä", a.button3.getText().toString());
        AppHost.stop(app);

        Globals.taksat[2] = new TaksaDesc();
        app = Robolectric.buildActivity(taksaActivity.class).setup();
        Button b3 = app.get().button3;
        assertEquals("Lentokenttä", b3.getText().toString());
        assertEquals(3, Globals.taksat[2].taksaNum);
    }

    @Test
    public void leavesByBackOrMenu() throws Exception {
        Globals.autoConnect = true;
        launch("FR1");
        untilTitle("Vapaana");
        a.onBackPressed();
        assertFalse(Globals.autoConnect);
        until(() -> AppHost.worker(a) == null, 6000);
        app.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(METER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                .isConnected());

        Globals.autoConnect = true;
        app = Robolectric.buildActivity(taksaActivity.class).setup();
        a = app.get();
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(Globals.autoConnect);
        AppHost.stop(app);
        assertNull(AppHost.worker(a));
    }
}
