/*
 * Detects when the device leaves a stored parking location and later comes back, by comparing each
 * window's signature (keyed by MAC strings) against a fingerprint loaded for one session. The
 * constructor reads tuning values from SavedPreferences, loads the session's fingerprint from
 * LocalStorage and drops locally administered MACs. It then starts a departure stage. Each
 * runMachine call feeds in one window. After enough consecutive non-matching windows, the outer
 * machine switches to an arrival stage, which waits for enough consecutive matching windows.
 * stopMachine freezes it, so later calls return false.
 */
package cam.cl.mobile.parksense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class StateMachine {

    Context context;

    private int WINDOW_SIZE; // size of fingerprint window
    private int WINDOWS_DEPARTURE; // number of consecutive windows without a match with the stored fingerprint to officially leave a session
    private int WINDOWS_ARRIVAL; // number of windows with matching parking signature to officially start a session
    private float SIMILARITY_THRESHOLD;

    /**
     * Becomes true once departure is confirmed. From then on currentMachine is the arrival stage.
     */
    boolean       return_state;
    boolean       finished;
    /**
     * MAC-to-value map, shared by reference with both stage machines.
     */
    HashMap<String, Float>         fingerprint;
    PrimitiveStateMachine  currentMachine;

    //constructor
    public StateMachine(Context mycontext, Long session_row) {
        context = mycontext;

        // initialise constants
        SavedPreferences prefs = new SavedPreferences(context);
        WINDOW_SIZE = prefs.getWindowSize();
        WINDOWS_DEPARTURE = prefs.getDepartureWindows();
        WINDOWS_ARRIVAL = prefs.getArrivalWindows();
        SIMILARITY_THRESHOLD = prefs.getSimilarityThreshold();

        // initialise state machine
        return_state = false;
        finished = false;
        fingerprint = loadFingerprint(session_row);
        // Filtering happens before the first stage is built, so both stages compare against the
        // same filtered map.
        filterFingerprint(fingerprint);
        currentMachine = new PrimitiveStateMachine(fingerprint, false, WINDOWS_DEPARTURE);
    }

    /**
     * Returns true only after departure and then arrival are both confirmed. The call that
     * confirms departure itself returns false. Once the arrival stage has fired, its start_state
     * stays false, so every later call returns true until stopMachine is called.
     */
    public boolean runMachine(HashMap<String, Integer> currentSignature) {
        if (!finished) {
            boolean notransition = currentMachine.runMachine(currentSignature);
            // A false notransition means the current stage has just reached, or already passed,
            // its window threshold.
            if (return_state && !notransition) {
                return true;
            } else if (!return_state && !notransition) {
                return_state = true;
                currentMachine = new PrimitiveStateMachine(fingerprint, true, WINDOWS_ARRIVAL);
            }
        }
        return false;
    }

    public void stopMachine() {
        finished = true;
    }

    public HashMap<String,Float> loadFingerprint(long session_row)
    {
        LocalStorage mDbHelper = LocalStorage.getInstance(context);
        mDbHelper.open();
        ArrayList<ParkingSignature> signature = mDbHelper.getSignature(session_row);
        mDbHelper.close();
        HashMap<String, Float> map = new HashMap<String, Float>();
        for (ParkingSignature s : signature) {
            map.put(s.getMac(), s.getBrr());
        }
        return map;
    }
    public void thresholdFingerprint(HashMap map, double threshold)
    {
        // Iterates over a clone so that removals from map don't disturb the iterator. With
        // threshold 0.5, an entry of 0.3 is removed, and a local MAC is removed whatever its
        // value.
        HashMap<String,Float> local = (HashMap<String, Float>) map.clone();
        Iterator mapit = local.entrySet().iterator();

        while (mapit.hasNext())
        {
            Map.Entry<String, Float> mEntry = (Map.Entry<String, Float>)mapit.next();
            if(mEntry.getValue().floatValue() < threshold)
            {
                map.remove(mEntry.getKey());
            }
            if (isMacLocal(mEntry.getKey()))
            {
                map.remove(mEntry.getKey());
            }
        }
    }
    public void filterFingerprint(HashMap map)
    {
        // Uses the same clone-and-iterate pattern, but removes only locally administered MACs.
        HashMap<String,Float> local = (HashMap<String, Float>) map.clone();
        Iterator mapit = local.entrySet().iterator();

        while (mapit.hasNext())
        {
            Map.Entry<String, Float> mEntry = (Map.Entry<String, Float>)mapit.next();

            if (isMacLocal(mEntry.getKey()))
            {
                map.remove(mEntry.getKey());
            }
        }
    }
    public boolean isMacLocal(String mac)
    {
        // The first octet must be two hex digits. A shorter one leaves bytes empty and bytes[0]
        // throws. A locally administered address has bit 1 set: "02" (binary 0010) returns true,
        // while "0c" (binary 1100) returns false.
        String [] octets =  mac.split(":");
        byte [] bytes = asBytes(octets[0]);
        BigInteger bigint = BigInteger.valueOf(bytes[0]);
        return bigint.testBit(1);
    }
    public byte[] asBytes(String s)
    {
        // Odd-length input drops its last character: "abc" yields one byte, parsed from "ab" as
        // 171 and stored as -85. A non-hex pair throws NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            b[i] = (byte) (v & 0xff);
        }
        return b;
    }
    public void setNotification(String message, String contentText, int id)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.ic_parkingmeter;        // icon from resources
        CharSequence tickerText = message;              // ticker-text
        long when = System.currentTimeMillis();         // notification time
        Notification notification = new Notification(icon, tickerText, when);

        CharSequence contentTitle = "ParkSense";  // message title

        Intent notificationIntent = new Intent(context, UIActivity.class);
        // Tapping the notification opens UIActivity. Posting again with the same id replaces the
        // earlier notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

        // pass notification to notification manager
        mNotificationManager.notify(id, notification);
    }
    /**
     * One stage. It counts consecutive windows whose match result equals transition_condition and
     * resets the count on any other result. When the count reaches condition_threshold it sets
     * start_state to false, and nothing sets it back.
     */
    class PrimitiveStateMachine {

        boolean  start_state;
        int      condition_met;
        int      condition_threshold;
        boolean  transition_condition;
        HashMap<String, Float> fingerprint;

        public PrimitiveStateMachine(HashMap<String, Float> fingerprint, boolean condition, int window_threshold) {
            this.start_state = true;
            this.fingerprint = fingerprint;
            this.transition_condition = condition;
            this.condition_met = 0;
            this.condition_threshold = window_threshold;
        }

        public boolean runMachine(HashMap<String,Integer> current) {
            boolean match = signatureMatchIntersection(current);
            if (match == transition_condition) {
                condition_met++;
            } else {
                condition_met = 0;
            }
            // The check runs right after each increment or reset, so the threshold must be reached
            // by an unbroken run. With threshold 3 in the arrival stage, the sequence match,
            // match, miss, match, match, match flips on the sixth window.
            if (condition_met == condition_threshold) {
                this.start_state = false;
            }
            return this.start_state;
        }

        /**
         * Scores the fraction of fingerprint MACs present in the current window. For example, a
         * fingerprint of 4 MACs and a window holding 3 of them plus 5 others: the loop walks the
         * 4, counts 3 and gets an index of 0.75, a match for any threshold up to 0.75. MACs seen
         * only in the current window don't lower the score.
         */
        public boolean signatureMatchIntersection(HashMap<String,Integer> map)
        {
            Set<String> currentAps, fingerAps;
            currentAps = map.keySet();
            fingerAps = this.fingerprint.keySet();

            // iterate over the smaller set and look up in the larger one
            Set<String> smaller, larger;
            if (currentAps.size() <= fingerAps.size())
            {
                smaller = currentAps;
                larger = fingerAps;
            } else {
                smaller = fingerAps;
                larger = currentAps;
            }
            int intersectionCount = 0;
            for (String ap : smaller) {
                if (larger.contains(ap)) {
                    intersectionCount++;
                }
            }
            // An empty fingerprint never matches, so the departure stage counts every window as a
            // miss.
            if (fingerAps.isEmpty()) return false;

            float similarityIndex = (float) intersectionCount / fingerAps.size();
            return !(similarityIndex < SIMILARITY_THRESHOLD);
        }


    }
}
