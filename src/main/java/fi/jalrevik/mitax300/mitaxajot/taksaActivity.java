/*
 * Links an Android screen to a meter over a Bluetooth serial connection and passes the meter's AR
 * record lines on to a web server. A worker thread started in onCreate connects to the meter,
 * polls it, reads its replies byte by byte and hands each complete line to processMessage.
 * processMessage checks each line's '*XX' checksum. It turns MS status replies into the screen
 * title and poll timing, and it queues AR lines and update or driver queries in fields that the
 * same loop sends on its next pass through netAjoData or netUpdateReq. Countdown fields in
 * milliseconds (ajoRequestTimer, fullAjoRequestTimer, sqTimer) drop by the loop's wait delay on
 * each pass and decide when the ARA, AR<n>, ARU and SQ requests go out. A short click on one of
 * the seven buttons sends that tariff's settings from Globals.taksat to the meter, and a long
 * click opens EditActivity.
 */
package fi.jalrevik.mitax300.mitaxajot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Protocol and network work, including processMessage, netAjoData and netUpdateReq, runs on the
 * worker thread. The UI thread starts and stops that thread through btState, handles clicks
 * (shortClick also sends to the meter), and runs the title updates posted with runOnUiThread.
 */
public class taksaActivity extends AppCompatActivity {

    private final String DTAG = "MIAJ_TaksaAct";
    /**
     * Title shown when an upload fails because the server host cannot be resolved; the poll loop
     * checks for it before it posts its own title.
     */
    final String INTERNET_ERR = "Ei Internet-yhteyttä!";

    Button button1, button2, button3, button4, button5, button6, button7;
    TextView debugText;
    final boolean enableTaksaButtons = false;

    BluetoothAdapter adapter = null;
    /**
     * sock, ins and outs are set together by connect and cleared together by closeSocket; while
     * outs is null, sendPclinkString sends nothing and still returns true.
     */
    BluetoothSocket sock = null;
    private InputStream ins;
    private OutputStream outs;
    /**
     * Counts failed uploads in netAjoData, not counting host-resolution failures; the code only
     * ever increments it.
     */
    private int connectErrors;

    /**
     * Worker state: 0 picks an address, 1 connects, 2 reads and polls, 3 only reads, 10 idles, and
     * -1 ends the loop; any other value is logged and slept on.
     */
    int btState;

    /**
     * Created by the worker and used only for timed waits: 5 s when idle, and the sync delay while
     * connected.
     */
    Object syncObject;

    /**
     * Receive buffer of 8192 bytes filled by the read loop; msgLen is the fill level, capped at
     * 8190, and mpMessage is set while a frame that began with STX is being collected.
     */
    byte[] msg;
    int msgLen;
    boolean mpMessage;
    /**
     * Skip count sent in the ARA poll. It rises on bad AR checksums, on too-short lines and on 'N'
     * server replies, and it returns to zero when a full sweep starts.
     */
    int araSkip = 0;
    /**
     * Last AR line number seen and how many times in a row it has come back; a long enough run
     * triggers the repeat handling in processMessage.
     */
    int araLast = -1;
    int araLastRepeated = 1;

    /**
     * Bytes still expected after ETX in a framed message; ETX sets it to 1.
     */
    int charsPending = 0;
    /**
     * Set by a send error, a read error or end of stream; the worker then closes the socket,
     * returns to state 0 and clears the flag.
     */
    boolean closeConnection = false;
    /**
     * Set after the SQ sent at connect, so that the first valid MS reply sends ARV once.
     */
    boolean first_state_req;
    /**
     * Epoch milliseconds of the last ARU update check; the starting value of 0 makes the first ARX
     * reply outside a sweep trigger a check.
     */
    long lastUpdateCheckTime = 0;
    /**
     * Command text of the latest send, without its checksum.
     */
    String last_send;
    /**
     * Next line number to request in a full AR sweep, or -1 when no sweep is running.
     */
    int fullAjoRequestIter = -1;
    /**
     * Milliseconds until a full sweep may start; the loop lowers it by the sync delay on each pass
     * and stops it at 0.
     */
    int fullAjoRequestTimer;
    /**
     * Number of lines in a row rejected for containing "D1," at index 5 or later; each upload
     * resets it.
     */
    int bad_data_retry = 0;

    /**
     * Milliseconds until the next ARA or AR poll; while ajoRequestProcessing is set, it is instead
     * the time left before the outstanding poll is given up.
     */
    int ajoRequestTimer;
    /**
     * Set by HR and TOP status replies; the next FR reply clears it and pulls the next poll to
     * within 1.5 s.
     */
    boolean wasAjo;
    /**
     * True from the moment a poll is sent until its reply is handled or the wait for it times out.
     */
    boolean ajoRequestProcessing;
    /**
     * True after connect until the first status reply sets the initial poll timing.
     */
    boolean firstQuery;
    /**
     * Makes the poll send AR<n> sweep requests instead of ARA.
     */
    boolean forceFullAjoRequest;
    /**
     * AR polling runs only while this is set.
     */
    boolean tryAjoRequest;
    /**
     * Address being connected to; when it equals Globals.newDeviceAdx, the first valid MS reply
     * makes it the saved default.
     */
    String connectDeviceAdx = "";
    /**
     * Line payload and line number queued by processMessage; the worker uploads them when the data
     * is non-null and then clears both.
     */
    byte[] send_netAjoData;
    int send_netAjoIndex = -1;

    /**
     * Pending GET query and script name for netUpdateReq; an empty script name selects the default
     * update script.
     */
    String send_netUpdateReq = "";
    String send_netUpdateAdx = "";

    /**
     * Milliseconds counted since the last SQ status request; SQ goes out once the count passes
     * 15000.
     */
    int sqTimer = 0;

    boolean use_https = true;

    /**
     * Sends taps to shortClick and long presses to longClick for the given button; the long-press
     * listener returns true, which consumes the press so no tap follows it.
     */
    protected void setListeners(final Button b){
        b.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shortClick(b);
                    }
                });

        b.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        longClick(b);
                        return true;
                    }
                });
    }

    /**
     * Checksum for outgoing commands: starting from init, each character rotates the 8-bit value
     * left by one and XORs in the character code. Example with init 127 and "SQ": 0x7F rotates to
     * 0xFE, and XOR with 'S' (0x53) gives 0xAD; 0xAD rotates to 0x5B, and XOR with 'Q' (0x51)
     * gives 0x0A. The command therefore goes out as SQ*0A followed by CR.
     */
    byte calculatePclinkChecksum(String str, int len, int init) {
        int i;
        byte d = (byte)init;
        for(i = 0; i < len; i++) {
            d = (byte)((((d & 0xFF) << 1) | ((d & 0xFF) >> 7))^str.charAt(i));
        }
        return d;
    }

    /**
     * Sends str followed by '*', the two-digit hex checksum and CR, writing and flushing it in
     * pieces of at most 80 bytes. It returns false only on an IOException, which also sets
     * closeConnection so the worker reconnects. Other exceptions are only logged and still return
     * true, as does a call made while outs is null.
     */
    boolean sendPclinkString(String str)
    {
        String cmd ;
        byte b = calculatePclinkChecksum(str,str.length(),127);

        // Keeps the bare command, without its checksum, as the last one sent; the reply handler
        // compares it with ARV.
        last_send = str;
        // %02X on a byte prints its unsigned value, so the checksum always has two hex digits.
        cmd = str + String.format("*%02X\r",b);
        if(outs != null) {
            try {
                byte[] bytes = cmd.getBytes("US-ASCII");
                int left = bytes.length;
                int offs = 0;

                // send in chunks of at most 80 bytes
                int sendCount;
                while(left > 0){
                    sendCount = 80;
                    if (left <= sendCount) sendCount = left;
                    outs.write(bytes, offs,sendCount);
                    outs.flush();
                    left -= sendCount;
                    offs += sendCount;
                }
                Log.v(DTAG, "send: " + cmd);
            }
            catch(IOException ioex) {
                closeConnection = true;
                Log.v(DTAG,"send error");
                return false;
            }
            catch(Exception ex){
                Log.v(DTAG,"send fail:" + ex.toString());
            }
        }
        return true;
    }


    /**
     * Same rotate-and-XOR as calculatePclinkChecksum, run over the first len received bytes. It
     * returns an int so the result can be compared with the decoded hex digits; for 7-bit ASCII
     * input it stays within 0..255.
     */
    int pclinkChecksum(byte[] b, int len)
    {
        int i, cs = 127;
        for(i = 0; i < len; i++) {
            cs = (((cs & 0x7F) << 1) | ((cs & 0x80) >> 7))^b[i];
        }
        return cs;
    }


    /**
     * Parses the line held in msg[0..msgLen). A line outside an STX frame has its '*XX' checksum
     * checked and is then handled by its prefix: MS for status, AR for record data. A framed
     * message is only logged. processMessage runs on the worker thread, so work it queues in the
     * send_net fields is carried out on the loop's next pass. Early returns skip the resets at the
     * bottom, and the read loop zeroes msgLen after every call.
     */
    void processMessage()
    {
        // Copy so the line can be turned into strings without the stale tail of the buffer.
        byte[] newmsg = new byte[msgLen];

        System.arraycopy(msg, 0, newmsg, 0, msgLen);

        Log.v(DTAG, "rcv: " + new String(newmsg));

        if(mpMessage == false) {
            int i, ii;
            int csumpos = -1, csumcalc = -1, csumval = -2;

            // locate "*XX" checksum near the end of the message
            for(i = 2; i < 10; i++) {
                // ii runs from msgLen-3 down to msgLen-10, so '*' must be followed by at least two
                // characters. The loop keeps going after a match, so the earliest '*' in that
                // window wins. Example: "MSFR0*hh" has msgLen 8; '*' sits at ii 5, the checksum
                // covers bytes 0 to 4, and the hex digits are bytes 6 and 7.
                ii = msgLen - i - 1;
                // Stops before index 0, so an empty line, such as the one from an LF after a CR,
                // finds no checksum and passes through without effect.
                if(ii < 1) break;
                if (newmsg[ii] == '*') {
                    csumpos = ii;
                    csumcalc = pclinkChecksum(newmsg, ii);
                    byte[] csum = new byte[2];
                    System.arraycopy(newmsg, ii + 1, csum, 0, 2);
                    String tmp = new String(csum);
                    try {
                        // A pair that is not hex leaves csumval at -2, which no computed checksum
                        // can equal, so the line is ignored.
                        csumval = Integer.decode("0x" + tmp);
                    }
                    catch (NumberFormatException e){
                    }
                }
            }


            // checksum mismatch in AR data: skip this line
            if(csumcalc != csumval && csumpos > 3 && newmsg[0] == 'A' && newmsg[1] == 'R'){
                // Raising araSkip changes the next ARA poll. The test csumpos > 3 also ensures the
                // line is long enough before newmsg[0] and newmsg[1] are read.
                araSkip++;
                Log.v(DTAG, "bad AR data, skip");
            }

            // csumpos > 1 requires at least two characters before '*', which the prefix checks
            // below read.
            if(csumcalc == csumval && csumpos > 1) {
                //check csum, process message
                boolean status = true;
                boolean ajoStatus = false;
                String cmd;

                if(newmsg[0] == 'N' && last_send == "ARV") {
                    Log.v(DTAG,"nak to ARV, mi400?");
                }


                // MS replies carry the meter status; cmd is the text between the prefix and '*',
                // for example OFF from MSOFF*hh.
                if(newmsg[0] == 'M' && newmsg[1] == 'S') {
                    cmd = new String(newmsg);
                    cmd = cmd.substring(2, csumpos);

                    // A device picked in settings is confirmed only when a valid status reply
                    // arrives from it. It then becomes the saved default, and the pending choice
                    // is cleared so later connects use Globals.deviceAdx.
                    if(Globals.newDeviceAdx != null && Globals.newDeviceAdx.length() > 0){
                        if(connectDeviceAdx.equals(Globals.newDeviceAdx)){
                            if(!Globals.deviceAdx.equals(Globals.newDeviceAdx)) {
                                //change default device
                                Globals.deviceAdx = Globals.newDeviceAdx;
                                Globals.deviceName = Globals.newDeviceName;
                                Globals.save(getApplicationContext());
                            }
                            Globals.newDeviceAdx = "";
                            Globals.newDeviceName = "";
                            connectDeviceAdx = "";
                        }
                    }

                    // HR, SP, FR and MAI all turn on AR polling and count as a status for the
                    // first-query timing below; HR also sets wasAjo.
                    if(newmsg[2] == 'H' && newmsg[3] == 'R') {
                        activateButtonsI(false, "Ajo käynnissä");
                        tryAjoRequest = true;
                        wasAjo = true;
                        ajoStatus = true;
                    }
                    if(newmsg[2] == 'S' && newmsg[3] == 'P') {
                        activateButtonsI(false, "Sopimusajo");
                        tryAjoRequest = true;
                        ajoStatus = true;
                    }

                    // FR reports free or taken through byte 4. After an HR or TOP state, the next
                    // poll is pulled to within 1500 ms.
                    if(newmsg[2] == 'F' && newmsg[3] == 'R') {
                        if(newmsg[4] == '0')
                            activateButtonsI(true, "Varattu");
                        else
                            activateButtonsI(true, "Vapaana");

                        if(wasAjo){
                            if(ajoRequestTimer > 1500) ajoRequestTimer = 1500;
                            wasAjo = false;
                        }
                        tryAjoRequest = true;
                        ajoStatus = true;
                    }

                    if(cmd.equals("MAI")) {
                        activateButtonsI(false, "Huolto-ajo");
                        tryAjoRequest = true;
                        ajoStatus = true;
                    }
                    // OFF turns on polling only on the first reply after connect, with a 60 s
                    // first poll and a 30 minute wait before a full sweep; later OFF replies leave
                    // the timers alone. OFF does not set ajoStatus, so the block below does not
                    // override these values.
                    if(cmd.equals("OFF")) {
                        activateButtonsI(false, "Sammutettu");
                        if(firstQuery){
                            tryAjoRequest = true;
                            ajoRequestTimer = 60000;
                            fullAjoRequestTimer = 30*60000;
                            firstQuery = false;
                        }
                    }
                    // TOP stops AR polling until another status reply turns it back on.
                    if(cmd.equals("TOP")) {
                        activateButtonsI(false, "Kassa");
                        wasAjo = true;
                        tryAjoRequest = false;
                        ajoStatus = true;
                    }

                    // First status reply after connect: poll in 3 s and allow a full sweep after
                    // 10 minutes.
                    if(ajoStatus && firstQuery) {
                        ajoRequestTimer = 3000;
                        fullAjoRequestTimer = 600000;
                        firstQuery = false;
                    }

                    if(newmsg[2] == 'A' && newmsg[3] == 'D' && newmsg[4] == 'Q') {
                        //get id of client
                        // Index 6 skips "MSADQ" and one more byte. The text up to '*' becomes the
                        // query of a driver.php request made on the worker loop.
                        String keystr = new String(newmsg).substring(6,csumpos);
                        Log.v(DTAG, "adq : " + keystr);
                        send_netUpdateReq = keystr;
                        send_netUpdateAdx = "driver.php";

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activateButtons(true, "Tietojen haku...");
                            }
                        });

                        tryAjoRequest = true;

                        // Returning here skips the one-time ARV request, which then goes out on a
                        // later MS reply.
                        return;
                    }

                    // Sent once per connection, on the first valid MS reply that is not ADQ.
                    if(first_state_req) {
                        sendPclinkString("ARV");
                        first_state_req = false;
                    }
                }

                // AR lines carry record data: ARU for update traffic, ARX, which is handled as the
                // end of a poll, and AR<n>,<payload> for numbered lines.
                if(newmsg[0] == 'A' && newmsg[1] == 'R') {
                    if(newmsg[2] == 'U'){
                        // An ARU with nothing before '*' is answered with ARU. Otherwise the text
                        // after ARU becomes the query of a request to the default update script,
                        // and polling waits 30 s.
                        if(csumpos == 3){
                            sendPclinkString("ARU");
                        } else {
                            String ajoString = new String(newmsg);
                            ajoString = ajoString.substring(3,csumpos);

                            ajoRequestTimer = 30000;
                            send_netUpdateReq = ajoString;
                            send_netUpdateAdx = "";

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activateButtons(true, "Päivitys haku...");
                                }
                            });
                        }
                        return;
                    }

                    int commaIndex = -1;
                    int lineNum = -1;
                    int lineLen = -1;

                    // Finds the first comma after the prefix; the number before it is the line
                    // number. Example: "AR12,abc*hh" gives commaIndex 4, lineNum 12, csumpos 8 and
                    // lineLen 3.
                    for(i = 2; i < msgLen; i++) {
                        if(newmsg[i] == ',') {
                            commaIndex = i;
                            break;
                        }
                    }

                    // A comma right after AR means there is no line number: the line is dropped
                    // and polling resumes after 500 ms.
                    if(commaIndex == 2) {
                        ajoRequestProcessing = false;
                        ajoRequestTimer = 500;
                        Log.v(DTAG,"  AR i=2");

                        return;
                    }
                    if(commaIndex > 0) {
                        byte[] arbuf = new byte[commaIndex - 2];

                        System.arraycopy(newmsg, 2, arbuf, 0, commaIndex - 2);
                        String tmp = new String(arbuf);
                        int nval = -1;

                        try {
                            // A prefix that is not a number leaves lineNum at -1, so the line is
                            // ignored below.
                            nval = Integer.parseInt(tmp);
                        } catch (NumberFormatException e){
                            nval = -1;
                        }

                        lineNum = nval;
                        lineLen = csumpos - commaIndex - 1;
                    }

                    // ARX ends a poll. Outside a sweep, it either waits 60 s, while
                    // fullAjoRequestTimer is still running, or starts a sweep once that timer has
                    // run out. During a sweep, it requests the next line.
                    if(newmsg[2] == 'X'){
                        ajoRequestProcessing = false;
                        if(!forceFullAjoRequest){
                            if(fullAjoRequestTimer > 0){
                                ajoRequestTimer = 60000; //60sek
                                fullAjoRequestIter = -1;
                                // Setting sqTimer to 200 restarts the count toward the next SQ.
                                sqTimer = 200;
                                return;
                            }
                            araSkip = 0;
                            forceFullAjoRequest = true;
                            fullAjoRequestIter = 0;
                        }

                        if(fullAjoRequestIter != -1){
                            // A sweep asks for lines AR0 through AR90, one per ARX reply or per
                            // uploaded line. After AR90 it stops, waits 2 h before the next sweep,
                            // and polls again in 15 minutes.
                            if(fullAjoRequestIter > 90) {
                                fullAjoRequestIter = -1;
                                fullAjoRequestTimer = 60*60*2*1000; //2h
                                ajoRequestTimer = 60*15*1000;
                                forceFullAjoRequest = false;
                                sqTimer = 200;
                                return;
                            } else {
                                sendPclinkString("AR" + fullAjoRequestIter);
                                fullAjoRequestIter++;
                                // Gives this request 15 s before the poll stops waiting for its
                                // reply.
                                ajoRequestTimer = 15000;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activateButtons(true, "Tapahtumien haku...");
                                    }
                                });
                                araSkip = 0;
                                return;
                            }
                        }


                        Calendar calendar = Calendar.getInstance();
                        Date date = calendar.getTime();
                        long timeNow = date.getTime();
                        // At most one ARU update check every 6 hours, counted from
                        // lastUpdateCheckTime.
                        if((timeNow - lastUpdateCheckTime) > (1000 * 60 * 60 * 6)) {
                            lastUpdateCheckTime = timeNow;

                            sendPclinkString("ARU");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activateButtons(true, "Päivitysten tarkistus...");
                                }
                            });
                        }

                        ajoRequestTimer = (1000*60)*10; //10min

                        Log.v(DTAG,"(AR)X end");

                        return;
                    }

                    if(lineNum >= 0){
                        byte[] linebuf;

                        // Line numbers are kept within 0..255; for example, 300 becomes 44.
                        lineNum = (lineNum & 0xFF);

                        // Trace: the first AR12 sets the count to 0, each repeat adds one, and the
                        // sixth AR12 in a row reaches 5. If a full sweep is then more than 5
                        // minutes away, the line is dropped and polling waits 6 minutes; otherwise
                        // a sweep starts and this line is still uploaded.
                        if(araLast == lineNum){
                            araLastRepeated++;
                            if(araLastRepeated > 4){
                                //force again!
                                if(fullAjoRequestTimer >= (1000 * 60 * 5)) {
                                    ajoRequestTimer = 6 * 60 * 1000;
                                    return;
                                }

                                forceFullAjoRequest = true;
                                fullAjoRequestIter = 0;

                                araLastRepeated = 0;
                                ajoRequestProcessing = false;
                                ajoRequestTimer = 1000;
                            }
                        }
                        else {
                            araLastRepeated = 0;
                        }
                        araLast = lineNum;

                        // A line with fewer than three payload characters is skipped, and araSkip
                        // is raised for the next ARA poll.
                        if(lineNum < 0 ||  lineLen < 3) {
                            ajoRequestProcessing = false;
                            ajoRequestTimer = 500;
                            araSkip++;
                            return;
                        }

                        // linebuf ends up holding exactly the original lineLen bytes between the
                        // comma and '*', for example "abc".
                        lineLen++;
                        linebuf = new byte[lineLen - 1];

                        System.arraycopy(newmsg, commaIndex + 1, linebuf, 0, lineLen - 1);
                        String sval = new String(linebuf);

                        // A "D1," at payload index 5 or later marks the line as bad. It is polled
                        // again after 1 s, up to six times, and the seventh such line is uploaded
                        // anyway with the counter reset.
                        int d1 = sval.indexOf("D1,",5);
                        if(d1 > 0) {
                            if(bad_data_retry > 5) {
                                Log.v(DTAG, "bad d1, proceed anyway " + sval);
                                bad_data_retry = 0;
                            }
                            else {
                                bad_data_retry++;
                                Log.v(DTAG, "bad d1, retry " + sval);
                                status = false;
                                ajoRequestProcessing = false;
                                ajoRequestTimer = 1000;
                                araLastRepeated = 0;
                            }
                        }

                        // Hands the line to the worker loop, which uploads it with netAjoData on
                        // its next pass.
                        if(status) {
                            Log.v(DTAG,"send");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activateButtons(true, "Tapahtumien lähetys...");
                                }
                            });
                            send_netAjoIndex = lineNum;
                            send_netAjoData = linebuf;
                        }
                    }
                }
            }
        }
        // Resets for the next line; this is reached only when no branch returned early.
        mpMessage = false;
        msgLen = 0;
        charsPending = 0;
    }

    /**
     * An empty tariff name is shown as "---".
     */
    void setButtonName(Button btn, String nm)
    {
        if(nm.length()==0)nm = "---";
        btn.setText(nm);
    }

    /**
     * Hides all seven buttons and shows infoString as the activity title. Because it changes
     * views, callers on the worker thread go through activateButtonsI or runOnUiThread.
     */
    void activateButtons(boolean act, String infoString) {
        button1.setVisibility(View.GONE);
        button2.setVisibility(View.GONE);
        button3.setVisibility(View.GONE);
        button4.setVisibility(View.GONE);
        button5.setVisibility(View.GONE);
        button6.setVisibility(View.GONE);
        button7.setVisibility(View.GONE);

        this.setTitle(infoString);
    }

    /**
     * Posts activateButtons to the UI thread, so the worker can call it.
     */
    void activateButtonsI(final boolean act, final String infoString){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activateButtons(act, infoString);

            }
        });
    }

    /**
     * Posts a title change to the UI thread and logs it.
     */
    void setTitleI(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(DTAG,"title:" + title);
                taksaActivity.this.setTitle(title);
            }
        });
    }

    /**
     * Refreshes the button labels, so names edited in EditActivity appear on return;
     * Globals.taksat must have at least seven entries.
     */
    @Override
    protected void onResume(){
        super.onResume();
        setButtonName(button1,Globals.taksat[0].name);
        setButtonName(button2,Globals.taksat[1].name);
        setButtonName(button3,Globals.taksat[2].name);
        setButtonName(button4,Globals.taksat[3].name);
        setButtonName(button5,Globals.taksat[4].name);
        setButtonName(button6,Globals.taksat[5].name);
        setButtonName(button7,Globals.taksat[6].name);
    }

    /**
     * Loads the saved settings before the layout is built, because the button names and device
     * address come from Globals. The buttons start disabled and get their names here. The worker
     * thread then does all Bluetooth and network work until btState becomes -1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Globals.load(getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taksa);

        adapter = BluetoothAdapter.getDefaultAdapter();

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);

        debugText = findViewById(R.id.textView9);

        setListeners(button1);
        setListeners(button2);
        setListeners(button3);
        setListeners(button4);
        setListeners(button5);
        setListeners(button6);
        setListeners(button7);

        button1.setEnabled(false);
        button2.setEnabled(false);
        button3.setEnabled(false);
        button4.setEnabled(false);
        button5.setEnabled(false);
        button6.setEnabled(false);
        button7.setEnabled(false);

        this.setTitle("Yhdistetään...");

        setButtonName(button1,Globals.taksat[0].name);
        setButtonName(button2,Globals.taksat[1].name);
        setButtonName(button3,Globals.taksat[2].name);
        setButtonName(button4,Globals.taksat[3].name);
        setButtonName(button5,Globals.taksat[4].name);
        setButtonName(button6,Globals.taksat[5].name);
        setButtonName(button7,Globals.taksat[6].name);

        Thread worker = new Thread (new Runnable() {
            @Override
            public void run(){
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                    }
                };

                timer.scheduleAtFixedRate(task, 1000L, 30000L);

                // Per-session state is set up on the worker before the loop, so processMessage and
                // the poll code find their buffer and timers ready.
                btState = 0;
                syncObject = new Object();

                msg = new byte[8192];
                msgLen = 0;
                mpMessage = false;
                charsPending = 0;
                ajoRequestTimer = 200;
                ajoRequestProcessing = false;
                forceFullAjoRequest = false;

                // Each pass handles the current state, uploads and reads while connected,
                // reconnects after errors, runs the poll timers in state 2 and then waits.
                while(btState != -1) {
                    boolean needsSleep = false;
                    boolean needsSync = false;

                    switch(btState) {
                        // A newly chosen address takes priority over the saved default; with
                        // neither, the loop sleeps 5 s and checks again.
                        case 0:
                            //pick the device to connect to
                            if(Globals.newDeviceAdx != null && Globals.newDeviceAdx != "") {
                                btState = 1;
                                connectDeviceAdx = Globals.newDeviceAdx;
                            } else if(Globals.deviceAdx != null && Globals.deviceAdx != "" ) {
                                btState = 1;
                                connectDeviceAdx = Globals.deviceAdx;
                            } else {
                                needsSleep = true;
                            }
                            break;

                        case 10:
                            needsSleep = true;
                            break;

                        case 1:
                            //connect to specified device
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activateButtons(true, "Yhdistetään...");
                                    }
                                });

                                // A link that comes up after the screen has closed is not used;
                                // the loop ends and closes it.
                                if(connect(connectDeviceAdx) && btState == 1) {
                                    btState = 2;

                                    // Fresh per-connection state: the first full sweep comes no
                                    // sooner than 1 minute, the first poll comes in 30 s unless
                                    // the first status reply changes it, and no queued upload or
                                    // update request is carried over.
                                    firstQuery = true;
                                    fullAjoRequestTimer = 1000 * 60;
                                    ajoRequestTimer = 1000 * 30;
                                    fullAjoRequestIter = -1;
                                    tryAjoRequest = false;
                                    send_netUpdateReq = "";
                                    send_netAjoData = null;
                                    ajoRequestProcessing = false;
                                    araSkip = 0;
                                    araLast = -1;
                                    araLastRepeated = 0;
                                    bad_data_retry = 0;
                                    use_https = true;

                                    // Stops HttpURLConnection from reusing connections between
                                    // requests.
                                    System.setProperty("http.keepAlive", "false");

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activateButtons(true, "Avataan yhteyttä...");
                                        }
                                    });

                                    //get tariff status
                                    sendPclinkString("SQ");
                                    // The first MS reply to this SQ then triggers ARV.
                                    first_state_req = true;
                                }
                                else {

                                    // On failure the state stays 1, so after the 5 s sleep the
                                    // same address is tried again.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activateButtons(true, "Ei yhteyttä");
                                        }
                                    });

                                    needsSleep = true;
                                }
                            break;

                        // State 2 reads and polls; state 3 shares the reading but skips the poll
                        // block below.
                        case 2:
                            //request car status and AR-data
                        case 3:
                            needsSync = true;

                            break;

                        default:
                            Log.v(DTAG, "BT fatal error: "+btState);
                            needsSleep = true;
                        break;
                    }


                    // Network work queued by earlier processing runs before more input is read.
                    if(needsSync){
                        if(send_netUpdateReq != "") {
                            netUpdateReq(send_netUpdateAdx, send_netUpdateReq, use_https);
                            send_netUpdateReq = "";
                            send_netUpdateAdx = "";
                        }

                        // Either way the queued line is dropped; a failed upload delays the next
                        // poll to 10 s, and a successful one polls again after 1 s.
                        if(send_netAjoData != null) {
                            boolean status = netAjoData(send_netAjoData, send_netAjoIndex, use_https);

                            send_netAjoData = null;
                            send_netAjoIndex = -1;
                            ajoRequestProcessing = false;

                            if(status == false)
                                ajoRequestTimer = 1000 * 10;
                            else
                                ajoRequestTimer = 1000;
                        }

                        int inchar = 0;
                        try {
                            // Reads only bytes already available, so this loop does not block on
                            // the socket. CR or LF ends a line, ENQ (0x05) is answered at once
                            // with ACK (0x06), and STX (2) starts a frame that ETX (3) plus one
                            // more byte completes.
                            while(ins.available() > 0) {
                                inchar = ins.read();
                                // End of stream; the connection is closed after this pass.
                                if (inchar == -1) {
                                    closeConnection = true;
                                } else {
                                    if (inchar == 13 || inchar == 10) {
                                        //line by line
                                        processMessage();
                                        msgLen = 0;
                                        continue;
                                    }
                                    if (inchar == 0x05) {
                                        //need ack
                                        outs.write(0x06);
                                        continue;
                                    }

                                    // Counts down the one byte that follows ETX. When it arrives
                                    // the frame is acknowledged with 0x06 and handed to
                                    // processMessage; that byte is not kept for the next line.
                                    if (charsPending > 0) {
                                        charsPending--;
                                        if(charsPending == 0) {
                                            outs.write(0x06);
                                            processMessage();
                                            msgLen = 0;
                                            continue;
                                        }
                                    }
                                    if (inchar == 2) {
                                        mpMessage = true;
                                        msgLen = 0;
                                    } else if (inchar == 3 && mpMessage) {
                                        charsPending = 1;
                                    }
                                    // Bytes past 8190 are dropped, but the line is still processed
                                    // when it ends.
                                    if (msgLen < 8190) {
                                        msg[msgLen++] = (byte) inchar;
                                    }
                                }

                            }
                            if(ins.available() < 0) {
                                Log.v(DTAG,"ins avail < 0");
                            }
                        }
                        catch(IOException ioe) {
                            Log.v(DTAG, "read ioexception:"+ioe.getMessage());
                            closeConnection = true;
                        }
                    }

                    // Any send or read failure drops the link and returns to state 0, which
                    // connects again to the same address or to a newly selected one.
                    if(closeConnection) {
                        closeSocket();
                        btState = 0;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               activateButtons(false, "Yhteysvirhe");
                            }
                        });

                        closeConnection = false;
                        msgLen = 0;
                    }

                    // Poll timers run only in state 2 and are lowered by the nominal delay, not by
                    // measured time.
                    if(btState == 2) {
                        int syncDelay = 500;
                        //slower polling while ajoRequestTimer is long
                        if(ajoRequestTimer > 1000*10) syncDelay = 2000;

                        if(btState == 2 || btState == 3) {
                            // At a 500 ms delay, SQ goes out every 31 passes (15.5 s of waiting);
                            // at 2000 ms, every 8 passes.
                            sqTimer += syncDelay;
                            if(sqTimer > 15000) {
                                //request car status
                                sendPclinkString("SQ");
                                sqTimer = 0;
                            }
                        }

                        if(fullAjoRequestTimer > 0){
                            if(fullAjoRequestTimer <= syncDelay){
                                fullAjoRequestTimer = 0;
                            } else {
                                fullAjoRequestTimer -= syncDelay;
                            }
                        }

                        // While a poll is outstanding, ajoRequestTimer times it out. Once the
                        // timer reaches 0, the next pass starts a new poll at once, because the
                        // timer is already at or below zero.
                        if(tryAjoRequest) {
                            if(ajoRequestProcessing) {
                                if(ajoRequestTimer <= 0){
                                    ajoRequestProcessing = false;
                                    ajoRequestTimer = 0;
                                } else {
                                    ajoRequestTimer -= syncDelay;
                                }
                            }
                            else {
                                // When no poll is outstanding, the countdown reaching zero sends
                                // ARA<araSkip>, or AR<n> during a sweep, and allows 3 s for a
                                // reply.
                                ajoRequestTimer -= syncDelay;
                                if(ajoRequestTimer <= 0) {
                                    ajoRequestProcessing = true;
                                    // Posts the "Tapahtumien haku..." title unless getTitle
                                    // returns the INTERNET_ERR string.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(taksaActivity.this.getTitle() == INTERNET_ERR)return;
                                            activateButtons(true, "Tapahtumien haku...");

                                        }
                                    });


                                    if(fullAjoRequestIter == -1 && !forceFullAjoRequest) {
                                        sendPclinkString("ARA" + araSkip);
                                    }
                                    else {
                                        sendPclinkString("AR" + fullAjoRequestIter);
                                        fullAjoRequestIter++;
                                    }

                                    ajoRequestTimer = 3000;
                                }
                            }
                        }

                        // Waits up to the sync delay; syncObject is waited on only here and in the
                        // sleep below.
                        try {
                            synchronized(syncObject) {
                                syncObject.wait(syncDelay);
                            }
                        }
                        catch(InterruptedException ie){
                        }
                    }

                    // Idle and failure states sleep up to 5 s, which also limits how long the loop
                    // takes to notice btState -1.
                    if(needsSleep)
                        try {
                            synchronized(syncObject) {
                                syncObject.wait(5000);
                            }
                        }
                        catch (InterruptedException ie) {
                        }
                }

                // The link is closed here, on the thread that reads it, once the loop has ended.
                closeSocket();
                timer.cancel();
            }
        });
        worker.start();
    }




    @Override
    public void onDestroy()
    {
        // The worker leaves its loop at its next check of btState, after a current wait of up to 5
        // s, and then closes the link.
        btState = -1;
        super.onDestroy();
    }


    /**
     * Any menu item stops the worker and clears autoConnect before the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            Globals.autoConnect = false;
            btState = -1;
            return super.onOptionsItemSelected(item);

    }

    /**
     * Back stops the worker and turns off auto-connect before the activity finishes.
     */
    @Override
    public void onBackPressed(){
        Log.v(DTAG,"back");

        Globals.autoConnect = false;
        btState = -1;

        super.onBackPressed();
    }



    /**
     * Maps a button to its index in Globals.taksat by comparing it with each button view; any
     * other view gives -1.
     */
    int buttonIndex(Button b)
    {
        int r = -1;
        if(b == findViewById(R.id.button1)) r = 0; else
        if(b == findViewById(R.id.button2)) r = 1;   else
        if(b == findViewById(R.id.button3)) r = 2; else
        if(b == findViewById(R.id.button4)) r = 3; else
        if(b == findViewById(R.id.button5)) r = 4; else
        if(b == findViewById(R.id.button6)) r = 5; else
        if(b == findViewById(R.id.button7)) r = 6;
        return r;
    }

    /**
     * Sends the tapped button's tariff only while connected: ORE first, then each setting whose
     * value is 0 or more, then OGO. Example: taksaNum 2 and ajo 5 send OFA25, while lahto -1 skips
     * both OST commands. These sends run on the UI thread, and each carries its own checksum.
     */
    public void shortClick(Button b) {
        if(btState == 2){
            int bInd = buttonIndex(b);
            if(bInd >= 0) {
                TaksaDesc taksa = Globals.taksat[bInd];

                sendPclinkString("ORE");
                if(taksa.ajo >= 0){
                    sendPclinkString("OFA" + String.format("%d", taksa.taksaNum) +
                        String.format("%d",taksa.ajo));
                }

                if(taksa.lahto >= 0){
                    sendPclinkString("OST1" + String.format("%d", taksa.lahto));
                    sendPclinkString("OST2" + String.format("%d", taksa.lahtoYo));
                }

                if(taksa.odotus >= 0){
                    sendPclinkString("OFAW" + String.format("%d", taksa.odotus));
                }

                if(taksa.hidas >= 0){
                    sendPclinkString("OFAS" + String.format("%d", taksa.hidas));
                }

                sendPclinkString("OGO");
            }
        }
    }

    /**
     * Opens EditActivity with the button's index as the "ndx" extra; onResume shows the edited
     * name on return.
     */
    public void longClick(Button b) {
        int bInd = buttonIndex(b);
        if(bInd >= 0){
            Intent editActivity = new Intent(this, EditActivity.class);
            editActivity.putExtra("ndx",bInd);
            startActivity(editActivity);
        }
    }


    /**
     * Opens an RFCOMM link to the address and sets sock, ins and outs on success. A bonded device
     * with that address is used first; otherwise getRemoteDevice supplies one. Returns false when
     * the address is empty, when there is no adapter or Bluetooth is off, or when the socket
     * cannot be created or connected. Its connect call blocks, and only the worker thread calls
     * this method.
     */
    public boolean connect(String newAdx){
        BluetoothDevice device = null;

        if(newAdx == null || newAdx.equals("")) return false;
        if(adapter == null) return false;
        if(adapter.isEnabled() == false) return false;

        Set<BluetoothDevice> devs = adapter.getBondedDevices();

        if (devs.size() > 0) {
            for (BluetoothDevice bonded : devs) {
                String address = bonded.getAddress();

                if(address.equals(newAdx)) {
                    device = bonded;
                }
            }
        }

        if(device == null) {
            //not in bonded devices
            device = adapter.getRemoteDevice(newAdx);
            if(device == null)
                return false;
        }
        BluetoothSocket tmp = null;
        try {

            tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        }
        catch (IOException ioex) {
            Log.v(DTAG, "rfcomm create fail");
            return false;
        }
        if(tmp != null && tmp.isConnected()) {
            try {
                ins = tmp.getInputStream();
                outs = tmp.getOutputStream();

                if(ins != null && outs != null) {
                    ins.close();
                    outs.close();
                    tmp.close();
                }
            }
            catch (IOException ioex) {
                Log.v(DTAG, "streams fail");
            }

            ins = null;
            outs = null;
        }

        if(tmp != null) {
            try {
                tmp.connect();
                sock = tmp;
                ins = sock.getInputStream();
                outs = sock.getOutputStream();
                return true;
            }
            catch (IOException connectException){
                // The socket is closed and all three link fields are cleared, so no half-open link
                // stays in use.
                Log.v(DTAG, "Can't open btsocket ", connectException);

                try {
                    if(tmp != null) {
                        tmp.close();
                    }
                }
                catch (IOException ex) {

                }
                sock = null;
                ins = null;
                outs = null;
            }
        }

        return false;
    }

    /**
     * Closes the input stream, the output stream and the socket, ignoring close errors, then
     * clears all three fields; null fields are skipped, so a repeat call does nothing more.
     */
    private void closeSocket() {
        if(ins != null) {
            try {
                ins.close();
            }
            catch (IOException e) {}
        }
        if(outs != null){
            try {
                outs.close();
            }
            catch (IOException e){}
        }
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
        ins = null;
        outs = null;
        sock = null;
    }

    /**
     * Sends a GET whose query is appended without encoding to the chosen script, reads up to 8192
     * bytes of reply and forwards it to the meter: as hex ARU segments for the default script, or
     * as one AD command for driver.php. Returns false when building the URL, opening the
     * connection or reading fails. An empty reply turns AR polling off.
     */
    protected boolean netUpdateReq(String adx, String query, boolean use_https) {
        URL url = null;

        if(adx == null || adx == "") adx = "mi_update_req.php";

        try {
            if(use_https) {
                url = new URL("https://serv1.meterdata.example/serv/miupd/" + adx + "?" + query);
            }
            else {
                url = new URL("http://serv1.meterdata.example/serv/miupd/" + adx + "?" + query);
            }
        } catch (MalformedURLException e){
            Log.v(DTAG,"netUpd: bad url");
            return false;
        }

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        }
        catch(IOException ex) {
            Log.v(DTAG,"urlconnect error: " + ex.toString());
        }

        if(urlConnection == null) return false;

        try {
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestProperty("Connection", "close");

            urlConnection.connect();

            // getResponseCode completes the request before the body is read; an error status then
            // surfaces as an IOException from getInputStream.
            urlConnection.getResponseCode();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            int rval;
            int totalread = 0;

            byte[] netbuf = new byte[8192];

            // Reads until end of stream or until the 8192-byte buffer is full, when the
            // zero-length read returns 0 and ends the loop; longer replies are cut at that point.
            do {
                rval = in.read(netbuf, totalread, 8192 - totalread);
                if(rval > 0) {
                    totalread += rval;
                }
            } while(rval > 0);

            if(totalread > 0) {
                byte[] newbuf = new byte[totalread];
                System.arraycopy(netbuf, 0, newbuf, 0, totalread);
                String conts = new String(newbuf);

                // Example: a 70-byte reply becomes ARU00 and ARU01 with 32 bytes (64 hex digits)
                // each, then ARU02 with the last 6 bytes, then ARUFF0046 giving the total length.
                // The next poll follows 2 s later.
                if(adx == "mi_update_req.php") {
                    // forward update data to the meter as hex segments of 32 bytes
                    StringBuilder sbuilder = new StringBuilder(512);
                    int r, i, plen, SEGLEN = 32, ofs = 0, sc;

                    r = totalread;
                    while(r > 0) {
                        sbuilder.setLength(0);
                        sbuilder.append(String.format("ARU%02X",ofs/SEGLEN));

                        plen = r;
                        if(plen > SEGLEN) plen = SEGLEN;

                        sc = ofs;
                        for(i = 0; i < plen; i++) {
                            sbuilder.append(String.format("%02X",newbuf[sc]));
                            sc++;
                        }
                        ofs += plen;
                        sendPclinkString(sbuilder.toString());
                        r -= SEGLEN;
                    }
                    sbuilder.setLength(0);
                    sbuilder.append(String.format("ARUFF%04X",totalread));
                    sendPclinkString(sbuilder.toString());

                    ajoRequestTimer = 2000;
                }
                else if(adx == "driver.php") {
                    // The whole reply text follows "AD," in a single command.
                    sendPclinkString("AD,"+conts);
                }

            }
            else {
                // A reply with no body stops AR polling until a status reply sets tryAjoRequest
                // again.
                Log.v(DTAG,"meter not active?");
                tryAjoRequest = false;
            }

            in.close();
        }
        catch(IOException ex) {
            urlConnection.disconnect();
            return false;
        }
        finally {
            urlConnection.disconnect();
        }
        return true;
    }

    /**
     * Uploads one AR line payload as the POST body and acts on the first character of the reply:
     * 'A' acknowledges the line to the meter with AC<pnum>, 'N' raises araSkip and 'R' sets
     * araLastRepeated to 1. Returns false on any URL, connection or I/O failure. An unresolvable
     * host shows INTERNET_ERR; other failures show a send-failed title and add to connectErrors.
     */
    private boolean netAjoData(byte[] linebuf, int pnum, boolean usehttps){
        String adx = "";
        URL url = null;

        // Each upload attempt resets the count of D1 retries.
        bad_data_retry = 0;

        if(usehttps) {
            adx = "https://serv1.meterdata.example/serv/miupd/mi_kuitti_data_mjo.php";
        } else {
            adx = "http://serv1.meterdata.example/serv/miupd/mi_kuitti_data_mjo.php";
        }

        try {
            url = new URL(adx);
        }
        catch(MalformedURLException url_ex) {
            Log.v(DTAG, "netUpd: bad url");
            return false;
        }

        HttpURLConnection urlConn = null;
        try{
            urlConn = (HttpURLConnection) url.openConnection();
        }
        catch(IOException ex) {
            Log.v(DTAG, "netAjod: openConn fail: " + ex.toString());
            String tmpstr = ex.toString();
            if (tmpstr.contains("Unable to resolve host")){
                activateButtonsI(true,INTERNET_ERR);
                return false;
            }
            setTitleI("Lähetys epäonnistui");
            connectErrors++;
            return false;
        }
        if(urlConn == null) return false;

        try {
            System.setProperty("http.keepAlive", "false");

            urlConn.setDoOutput(true);

            urlConn.setRequestProperty("Connection", "close");
            urlConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

            urlConn.setRequestMethod("POST");

            urlConn.connect();

            OutputStream out = urlConn.getOutputStream();

            out.write(linebuf);

            out.flush();
            out.close();

            urlConn.getResponseCode();

            InputStream in = new BufferedInputStream(urlConn.getInputStream());
            byte[] resbuf = new byte[8192];
            // Only the first read is used, so at most 8192 bytes are taken, and only their first
            // character decides the outcome.
            int resbufLen = in.read(resbuf, 0, resbuf.length);

            if (resbufLen > 0) {
                byte[] tmpbuf = new byte[resbufLen];
                System.arraycopy(resbuf, 0, tmpbuf, 0, resbufLen);

                String reply = new String(tmpbuf);

                Log.v(DTAG,"resp " + reply);

                if (reply.charAt(0) == 'A') {
                    String acstr = "AC" + pnum;
                    sendPclinkString(acstr);
                    Log.v(DTAG,"ack " + acstr);

                    if(fullAjoRequestIter != -1) ajoRequestTimer=1000;
                }
                else if(reply.charAt(0) == 'N') {
                    // The next ARA poll then carries the higher skip count.
                    araSkip++;

                }
                else if(reply.charAt(0) == 'R'){
                    // Restarts the repeat count at 1, so four more copies of this line number in a
                    // row trigger the repeat handling.
                    araLastRepeated = 1;
                }
                else {
                    Log.v(DTAG, "no ack/nak");
                }
            }
            in.close();
        } catch (IOException ex) {
            String excStr = ex.getMessage();
            Log.v(DTAG, "ajo inet ioexception: "+excStr);
            urlConn.disconnect();

            if (excStr != null && excStr.contains("Unable to resolve host")){
                activateButtonsI(true,INTERNET_ERR);
                return false;
            }

            setTitleI("Lähetys epäonnistui");
            connectErrors++;
            return false;
        }
        finally {
            urlConn.disconnect();
        }

        return true;
    }

    /**
     * Queues a fixed update query; the worker sends it on its next connected pass with whatever
     * script name is pending, where an empty name means the default update script.
     */
    public void onTestButton(View view) {
        Log.v(DTAG,"netUpd 1");
        send_netUpdateReq = "sn=15001434&a=46979";
    }


    private static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        public final boolean verify(final String hostname, final SSLSession session) {
            return true;
        }
    };

}
