/*
 * Stand-in for the taxi meter, a device outside this code. It sits on the far end of the
 * Bluetooth socket that Robolectric gives the app, reads the app's frames up to CR, and answers
 * in the same "*XX" checksum scheme from what it holds: a status and a list of trip lines. After
 * its first status it also sends frames of its own, one every few seconds. Every valid frame it
 * gets is kept in order in got; the raw bytes, ENQ answers included, in raw.
 */
package fi.jalrevik.mitax300.mitaxajot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MeterStandIn {
    static final long OWN_GAP = 5000;

    String status;
    final List<String> lines;
    final List<String> own;
    final Set<Integer> acked = new HashSet<>();
    final List<String> got = new ArrayList<>();
    final StringBuilder raw = new StringBuilder();

    private OutputStream toApp;
    private InputStream fromApp;
    private final StringBuilder frame = new StringBuilder();
    private boolean statusSent;
    private int ownSent;
    private long nextOwnAt;

    MeterStandIn(String status, List<String> lines, List<String> own) {
        this.status = status;
        this.lines = lines;
        this.own = own;
    }

    /** Reads "status X", "line DATA" and "send FRAME" lines; '#' starts a comment. */
    static MeterStandIn fromFile(String path) throws IOException {
        MeterStandIn m = new MeterStandIn("", new ArrayList<>(), new ArrayList<>());
        for (String l : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] kv = l.split(" ", 2);
            if (kv.length < 2 || l.startsWith("#")) continue;
            if (kv[0].equals("status")) m.status = kv[1];
            if (kv[0].equals("line")) m.lines.add(kv[1]);
            if (kv[0].equals("send")) m.own.add(kv[1]);
        }
        return m;
    }

    /** Takes the far end of the socket that the app gets for this address. */
    void attach(String adx) throws IOException {
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adx)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        toApp = shadowOf(s).getInputStreamFeeder();
        fromApp = shadowOf(s).getOutputStreamSink();
    }

    /** Answers what the app has written so far, and sends its next own frame when it is due. */
    void pump() throws IOException {
        while (fromApp.available() > 0) {
            int c = fromApp.read();
            raw.append((char) c);
            if (c == '\r') {
                handle(frame.toString());
                frame.setLength(0);
            } else if (c != 6) {
                frame.append((char) c);
            }
        }
        if (statusSent && ownSent < own.size() && System.currentTimeMillis() >= nextOwnAt) {
            send(own.get(ownSent++));
            nextOwnAt = System.currentTimeMillis() + OWN_GAP;
        }
    }

    private void handle(String f) throws IOException {
        int star = f.lastIndexOf('*');
        if (star < 0 || !f.substring(star + 1).equals(String.format("%02X", checksum(f.substring(0, star))))) return;
        String cmd = f.substring(0, star);
        got.add(cmd);
        if (cmd.equals("SQ")) {
            send("MS" + status);
            if (!statusSent) nextOwnAt = System.currentTimeMillis();
            statusSent = true;
        } else if (cmd.startsWith("ARA")) {
            int i = 0;
            while (acked.contains(i)) i++;
            sendLine(i);
        } else if (cmd.matches("AR\\d+")) {
            sendLine(Integer.parseInt(cmd.substring(2)));
        } else if (cmd.matches("AC\\d+")) {
            acked.add(Integer.parseInt(cmd.substring(2)));
        }
    }

    private void sendLine(int i) throws IOException {
        send(i < lines.size() ? "AR" + i + "," + lines.get(i) : "ARX");
    }

    void send(String text) throws IOException {
        sendRaw(text + String.format("*%02X\r", checksum(text)));
    }

    void sendRaw(String s) throws IOException {
        toApp.write(s.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    void enq() throws IOException {
        toApp.write(0x05);
        toApp.flush();
    }

    /** Drops the link: the app's next write fails. */
    void hangUp() throws IOException {
        fromApp.close();
        toApp.close();
    }

    boolean done() {
        return statusSent && ownSent == own.size() && acked.size() == lines.size();
    }

    /** Start 127; per char rotate the low 8 bits left by one, then XOR the char. */
    static int checksum(String s) {
        int cs = 127;
        for (char c : s.toCharArray()) cs = (((cs << 1) | (cs >> 7)) & 0xFF) ^ c;
        return cs;
    }
}
