package fi.jalrevik.mitax300.mitaxajot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide state: the default meter, a newly picked one, and the seven tariffs. "No device" is
 * the literal "", as the screen compares these fields with != "".
 */
public class Globals {
    static String deviceAdx = "";
    static String deviceName = "";
    static String newDeviceAdx = "";
    static String newDeviceName = "";
    static boolean autoConnect = true;
    static TaksaDesc[] taksat = {new TaksaDesc(), new TaksaDesc(), new TaksaDesc(),
            new TaksaDesc(), new TaksaDesc(), new TaksaDesc(), new TaksaDesc()};

    private static final String PREFS = "mitaxajot";

    /** Stores the default device and the seven tariffs. */
    static void save(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        e.putString("deviceAdx", deviceAdx);
        e.putString("deviceName", deviceName);
        for(int i = 0; i < taksat.length; i++) {
            TaksaDesc t = taksat[i];
            e.putString("name" + i, t.name);
            e.putInt("taksaNum" + i, t.taksaNum);
            e.putInt("ajo" + i, t.ajo);
            e.putInt("lahto" + i, t.lahto);
            e.putInt("lahtoYo" + i, t.lahtoYo);
            e.putInt("odotus" + i, t.odotus);
            e.putInt("hidas" + i, t.hidas);
        }
        e.apply();
    }

    /** Reads back what save stored; what was never stored is "" or -1. */
    static void load(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        deviceAdx = literalEmpty(p.getString("deviceAdx", ""));
        deviceName = literalEmpty(p.getString("deviceName", ""));
        for(int i = 0; i < taksat.length; i++) {
            TaksaDesc t = new TaksaDesc();
            t.name = literalEmpty(p.getString("name" + i, ""));
            t.taksaNum = p.getInt("taksaNum" + i, -1);
            t.ajo = p.getInt("ajo" + i, -1);
            t.lahto = p.getInt("lahto" + i, -1);
            t.lahtoYo = p.getInt("lahtoYo" + i, -1);
            t.odotus = p.getInt("odotus" + i, -1);
            t.hidas = p.getInt("hidas" + i, -1);
            taksat[i] = t;
        }
    }

    // An empty stored value becomes the literal "", which the screen's != "" checks expect.
    private static String literalEmpty(String s) {
        return s == null || s.length() == 0 ? "" : s;
    }
}
