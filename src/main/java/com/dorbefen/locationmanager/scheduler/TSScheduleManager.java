/*
 * Runs a weekly on/off timetable for location tracking through AlarmManager. Schedules are read
 * from Settings as JSON strings and sorted by start time. Each scheduleNext call picks the next
 * transition from a given time and arms one exact alarm to ScheduleAlarmService, carrying a
 * boolean extra for enable or disable. start, stop and restart keep the scheduler flag in Settings
 * in step with that alarm. Every string literal in the class passes through decryptWithKeyB and
 * then decryptWithKeyA, two XOR key-stream transforms that build their tables lazily into static
 * arrays and key each call on the calling class and method name.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TSScheduleManager {

    /**
     * Created on the first getInstance call and cleared by onTerminate, so the next call gets a
     * manager with an empty schedule list.
     */
    private static TSScheduleManager instance;

    /**
     * Sorted by start time once loadSchedules fills it. An empty list means nothing is loaded yet,
     * and both start and scheduleNext reload it in that case.
     */
    private List<Schedule> schedules = new ArrayList<Schedule>();
    /**
     * The pattern is produced by the two transforms while the constructor runs, so the first
     * instance is what builds both cipher tables, and this key stream is seeded from the
     * constructor's frame name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(decryptWithKeyA(decryptWithKeyB("")), Locale.US); // <-- American SDF

    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    public TSScheduleManager() {}

    /**
     * Acts only from a stopped state: with schedules loaded and the flag already set, it warns and
     * leaves the current alarm alone. When nothing can be loaded, stop clears the flag and cancels
     * any pending alarm. The first scheduleNext receives a fresh Calendar, which it may change.
     */
    public void start(Context context) {
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(decryptWithKeyA(decryptWithKeyB("")));
            return;
        }
        Settings.setSchedulerEnabled(true);

        // One log block: a header, then a boxed row per schedule in sorted order, then a closing
        // line.
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(decryptWithKeyA(decryptWithKeyB(""))));
        for (Schedule schedule : schedules) {
            sb.append(TSLog.boxRow(schedule.toString()));
        }
        sb.append(decryptWithKeyA(decryptWithKeyB("")));
        TSLog.logger.info(sb.toString());

        scheduleNext(context, Calendar.getInstance(Locale.US), Settings.getEnabled());
    }
    /**
     * Logs only when the scheduler was on, but always clears the flag and cancels the alarm, so
     * repeated calls end in the same state.
     */
    public void stop(Context context) {
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(decryptWithKeyA(decryptWithKeyB(""))));
        }
        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    /**
     * Clearing the list makes start re-read Settings, so a changed stored schedule takes effect.
     * When the scheduler is off, only the list is dropped and nothing is armed. Cancelling first
     * means no alarm from the old schedule survives if the new pass arms none.
     */
    public void restart(Context context) {
        schedules.clear();
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB(""))));
            cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    /**
     * Process the current Schedule.
     * Each call to this method will schedule the AlarmManager for the next ON or OFF event.
     *
     * @param now the time from which the next event is scheduled.
     * @param trackingEnabled whether tracking is currently enabled.
     */
    public void scheduleNext(Context context, Calendar now, Boolean trackingEnabled) {
        // The list is empty after restart or on a manager created after onTerminate, so it is
        // reloaded before any decision.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; this is the value tested against
        // each schedule's days.
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB("")) + dayOfWeek + decryptWithKeyA(decryptWithKeyB(""))));
        Schedule todaySchedule = null;

        // Takes the first schedule in start order that covers this weekday and whose end is still
        // ahead. setDay receives now for each schedule visited before its start and end are
        // compared.
        for (Schedule schedule : schedules) {
            schedule.setDay(now);
            if (schedule.containsDay(dayOfWeek) && now.before(schedule.end)) {
                todaySchedule = schedule;
                break;
            }
        }
        if (todaySchedule != null) {
            // Inside the window, tracking that is off gets an enable alarm at now, so it turns on
            // at once; tracking that is on gets its disable alarm at the window's end.
            if (now.after(todaySchedule.start) && now.before(todaySchedule.end)) {
                if (!trackingEnabled) {
                    TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB(""))));
                    setAlarm(context, true, now);
                } else {
                    setAlarm(context, false, todaySchedule.end);
                }
            } else if (now.before(todaySchedule.start)) {
                if (trackingEnabled) {
                    TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB(""))));
                    setAlarm(context, false, now);
                } else {
                    setAlarm(context, true, todaySchedule.start);
                }
            } else if (now.after(todaySchedule.end)) {
                if (trackingEnabled) {
                    TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB(""))));
                    setAlarm(context, false, now);
                } else {
                    TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB(""))));
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    scheduleNext(context, now, trackingEnabled);
                }
            } else {
                // When now equals the start exactly, neither before nor after holds, so control
                // reaches this branch and no alarm is armed.
                TSLog.logger.warn(TSLog.warn(decryptWithKeyA(decryptWithKeyB(""))));
            }
        } else {
            // No window is left today. Running tracking is switched off now; otherwise the search
            // moves on one day per recursion.
            if (trackingEnabled) {
                TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB(""))));
                setAlarm(context, false, now);
            } else {
                // No schedule for today.  Tomorrow.
                TSLog.logger.debug(TSLog.calendar(decryptWithKeyA(decryptWithKeyB("")) + dayOfWeek + decryptWithKeyA(decryptWithKeyB(""))));

                // Only hour and minute are reset, so seconds and milliseconds of now carry over.
                // Example: tracking is off at 18:00 and the day's only window was 09:00 to 17:00.
                // Nothing matches, so now becomes 00:00 of the next day. If that weekday is
                // listed, the window test then finds now before the start, and the enable alarm
                // goes to that start.
                now.add(Calendar.DAY_OF_YEAR, 1);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                scheduleNext(context, now, trackingEnabled);
            }
        }
    }

    /**
     * Builds a PendingIntent that matches the one setAlarm registers: same request code 0 and same
     * target service. Extras play no part in Intent matching, so this cancels the pending alarm
     * whatever its enable value.
     */
    private void cancelAlarm(Context context) {
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, ScheduleAlarmService.class), 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(decryptWithKeyA(decryptWithKeyB("")));
        mgr.cancel(pi);
    }

    private void setAlarm(Context context, Boolean enable, Calendar calendar) {
        // The application context keeps the PendingIntent and the system service lookup from being
        // tied to a shorter-lived component.
        context = context.getApplicationContext();
        // The default locale is used only for the weekday name in the log line; dateFormat stays
        // on US.
        Locale locale = Locale.getDefault();

        TSLog.logger.info(TSLog.calendar(decryptWithKeyA(decryptWithKeyB("")) + ((enable) ? decryptWithKeyA(decryptWithKeyB("")) : decryptWithKeyA(decryptWithKeyB("")) )+ decryptWithKeyA(decryptWithKeyB("")) + dateFormat.format(calendar.getTime()) + decryptWithKeyA(decryptWithKeyB("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));
        Intent intent = new Intent(context, ScheduleAlarmService.class);
        // The service reads this boolean to turn tracking on (true) or off (false).
        intent.putExtra(decryptWithKeyA(decryptWithKeyB("")), enable);
        // FLAG_CANCEL_CURRENT drops any matching pending intent, so at most one scheduler alarm is
        // pending and each call replaces the one before.
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(decryptWithKeyA(decryptWithKeyB("")));
        // From KitKat, set may be deferred and batched, so setExact keeps the switch at the
        // computed time. RTC_WAKEUP uses wall-clock time and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }
    }

    /**
     * Appends without clearing, so callers run it only on an empty list. An element that throws
     * JSONException is logged and skipped. The result is true only if at least one schedule
     * parsed.
     */
    private boolean loadSchedules() {
        JSONArray schedule = Settings.getSchedule();
        if ((schedule == null) || (schedule.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(decryptWithKeyA(decryptWithKeyB(""))));
            return false;
        }
        for (int i=0;i<schedule.length();i++) {
            try {
                schedules.add(new Schedule(schedule.getString(i)));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(decryptWithKeyA(decryptWithKeyB(""))), e);
            }
        }
        // Ascending by start time; equal starts keep their stored order because Collections.sort
        // is stable. scheduleNext relies on this order to take the earliest remaining window.
        Collections.sort(schedules, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule lhs, Schedule rhs) {
                if (lhs.start.before(rhs.start)) {
                    return -1;
                } else if (lhs.start.after(rhs.start)) {
                    return 1;
                }
                return 0;
            }
        });
        return !schedules.isEmpty();
    }

    /**
     * The alarm stays armed unless stop-on-terminate is set. Either way the singleton is dropped.
     */
    public void onTerminate(Context context) {
        if (Settings.getStopOnTerminate()) { this.stop(context); }
        instance = null;
    }
    /**
     * Rotates right by s bits. Java masks shift counts to five bits, so n << -s equals n << (32 -
     * s). With s = 8, 0xAABBCCDD becomes 0xDDAABBCC.
     */
    private static final int rotateWordRightAlt(int n, int s) {
        return n >>> s | n << -s;
    }

    // Substitutes each byte of the word through the S-box.
    private static final int readTableWordAlt(byte[] b, int offset) {
        // The top byte needs no mask, because shifting it by 24 pushes any sign-extended bits out
        // of the int.
        return b[offset & 0xff] & 0xff | (b[offset >> 8 & 0xff] & 0xff) << 8 | (b[offset >> 16 & 0xff] & 0xff) << 16 | b[offset >> 24 & 0xff] << 24;
    }

    // The hash of this class and method name is searched for in locateCallerIndex, so this name must stay as it is.
    private static final void nnpevwJycs27663() {
        // start sbox build
        int[] exp = new int[256];
        // exp[i] is 3 to the power i in GF(2^8): x is XORed with 2x, and (x >>> 7) * 283 reduces
        // the product when the high bit shifts out. The powers cycle with length 255, so exp[255]
        // is 1 again.
        for (int i = 0, x = 1; i < 256; i++) {
            exp[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        byte[] sbox = new byte[256];
        sbox[0x00] = 0x63;
        // exp[255 - i] is the multiplicative inverse of exp[i]. Doubling the byte into 16 bits
        // lets plain right shifts act as 8-bit rotations, and the byte cast keeps the low eight
        // bits. Zero has no inverse, so sbox[0] is set directly.
        for (int i = 0; i < 255; i++) {
            int inv = exp[255 - i];
            int sb = inv | inv << 8;
            sbox[exp[i]] = (byte) (sb ^ (sb >> 4 ^ sb >> 5 ^ sb >> 6 ^ sb >> 7) ^ 0x63);
        }
        // end sbox build

        // start T table build
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];

        // Each word packs 3s, s, s and 2s from the high byte down to the low byte. Te1 to Te3 are
        // that word rotated left by 8, 16 and 24 bits, so one lookup per byte covers substitution
        // and column mixing for a round.
        for (int x = 0; x < 256; x++) {
            int s = sbox[x] & 0xff;
            int x2 = s << 1 ^ (s >>> 7) * 283;
            int w = (s ^ x2) << 24 ^ s << 16 ^ s << 8 ^ x2;

            Te0[x] = w;
            Te1[x] = w << 8 | w >>> 24;
            Te2[x] = w << 16 | w >>> 16;
            Te3[x] = w << 24 | w >>> 8;
        }
        // end T table build

        // start rcon build
        int[] rcon = new int[30];
        // Successive doublings starting at 1; the key expansion uses the first ten.
        for (int i = 0, b = 1; i < 30; i++) {
            rcon[i] = b;
            b = b << 1 ^ (b >>> 7) * 283;
        }
        // end rcon build

        byte[] key = new byte[16]; // placeholder key

        // start keySchedule
        int N = 4;
        // A four-word key gives 10 rounds and 44 words: one four-word round key per round plus the
        // initial one.
        int R = N + 6;
        int W = (R + 1) * 4;
        int[] keySchedule = new int[W];

        // Bytes are packed little-endian, with byte wo in the low bits of its word.
        for (int wc = 0, wo = 0; wo < 16; wc++, wo += 4) {
            keySchedule[wc] = key[wo] & 0xff | (key[wo + 1] & 0xff) << 8 | (key[wo + 2] & 0xff) << 16 | key[wo + 3] << 24;
        }
        int bi = 0;
        int ni = 0;
        // bi * 4 + ni is just wc - 1 split into block and word, and likewise for wc and wc - N.
        // Each new word is the word N places back XORed with the previous word. At every fourth
        // word, that previous word is first rotated, substituted and mixed with rcon.
        for (int wc = N; wc < W; wc++)
        {
            bi = (wc - 1) >> 2;
            ni = (wc - 1) & 3;
            int w = keySchedule[bi * 4 + ni];

            if (wc % N == 0) {
                w = readTableWordAlt(sbox, rotateWordRightAlt(w, 8)) ^ rcon[wc / N - 1];
            }
            else if (N > 6 && wc % N == 4)
            {
                w = readTableWordAlt(sbox, w);
            }

            bi = wc >> 2;
            ni = wc & 3;
            keySchedule[bi * 4 + ni] = keySchedule[((wc - N) >> 2) * 4 + ((wc - N) & 3)] ^ w;
        }

        // decryptWithKeyA XORs these four words with the caller's hash to form its first input
        // block.
        int[] prs = new int[4];
        prs[0] = -1942655362;
        prs[1] = -616178206;
        prs[2] = -1426050759;
        prs[3] = -831912380;

        // Slots 0 to 6 hold the S-box, the four T tables, the round keys and the seed words; slot
        // 7 gets the frame index. Once the array is non-null, later calls skip the build.
        cipherTablesA = new Object[8];
        cipherTablesA[0] = sbox;
        cipherTablesA[1] = Te0;
        cipherTablesA[2] = Te1;
        cipherTablesA[3] = Te2;
        cipherTablesA[4] = Te3;
        cipherTablesA[5] = keySchedule;
        cipherTablesA[6] = prs;

        locateCallerIndex();
    }

    // Stores the stack depth of the table-building method, which equals the depth of the caller inside decryptWithKeyA.
    private static final void locateCallerIndex() {
        // Scans frames from index 1 for the one whose class-plus-method hash equals the constant
        // and stores that index. If reading a frame throws, 4 is stored but the scan goes on, and
        // a later match overwrites it. An exception outside the loop stores 3. With no match, slot
        // 7 stays null and decryptWithKeyA returns its input unchanged.
        try {
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();

            for (int i = 1, l = traces.length; i < l; i++) {
                StringBuilder sb = new StringBuilder();
                try
                {
                    sb.append(traces[i].getClassName()).append(traces[i].getMethodName());
                }
                catch (Exception ex) {
                    cipherTablesA[7] = 4;
                }
                finally {
                    String s = sb.toString();
                    if (s.hashCode() == -301618755) {
                        cipherTablesA[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {
            cipherTablesA[7] = 3;
        }
    }

    // XORs the chars with an AES key stream seeded from the calling class and method names.
    static final String decryptWithKeyA(String s) {
        if (cipherTablesA == null)
            nnpevwJycs27663();

        if (cipherTablesA[7] == null) return s;
        StackTraceElement t = Thread.currentThread().getStackTrace()[(Integer) cipherTablesA[7]];
        // String.hashCode of the full class name joined to the method name gives the 32-bit key.
        int key = (t.getClassName() + t.getMethodName()).hashCode();

        int[] prs = (int[])cipherTablesA[6];
        // The first block XORs the same key into each of the four seed words.
        int out0 = key ^ prs[0];
        int out1 = key ^ prs[1];
        int out2 = key ^ prs[2];
        int out3 = key ^ prs[3];

        int[] keySchedule = (int[])cipherTablesA[5];

        int[] Te0 = (int[])cipherTablesA[1];
        int[] Te1 = (int[])cipherTablesA[2];
        int[] Te2 = (int[])cipherTablesA[3];
        int[] Te3 = (int[])cipherTablesA[4];

        byte[] sbox = (byte[])cipherTablesA[0];

        char[] arr = s.toCharArray();
        for (int i = 0, l = arr.length; i < l; i++) {
            // A new block is needed every eight chars, since each of its four 32-bit words
            // supplies two 16-bit chars.
            if (i % 8 == 0) {
                // Encrypt the previous block to get the next eight chars of key stream.
                int v0 = out0 ^ keySchedule[0];
                int v1 = out1 ^ keySchedule[1];
                int v2 = out2 ^ keySchedule[2];
                int v3 = out3 ^ keySchedule[3];
                int r;
                // r takes 4, 12, 20 and 28, with two rounds per pass: eight rounds using round
                // keys one to eight.
                for (r = 4; r < 36; r += 8) {
                    int t0 = Te0[v0 & 0xff] ^ Te1[v1 >> 8 & 0xff] ^ Te2[v2 >> 16 & 0xff] ^ Te3[v3 >>> 24] ^ keySchedule[r];
                    int t1 = Te0[v1 & 0xff] ^ Te1[v2 >> 8 & 0xff] ^ Te2[v3 >> 16 & 0xff] ^ Te3[v0 >>> 24] ^ keySchedule[r + 1];
                    int t2 = Te0[v2 & 0xff] ^ Te1[v3 >> 8 & 0xff] ^ Te2[v0 >> 16 & 0xff] ^ Te3[v1 >>> 24] ^ keySchedule[r + 2];
                    int t3 = Te0[v3 & 0xff] ^ Te1[v0 >> 8 & 0xff] ^ Te2[v1 >> 16 & 0xff] ^ Te3[v2 >>> 24] ^ keySchedule[r + 3];
                    v0 = Te0[t0 & 0xff] ^ Te1[t1 >> 8 & 0xff] ^ Te2[t2 >> 16 & 0xff] ^ Te3[t3 >>> 24] ^ keySchedule[r + 4];
                    v1 = Te0[t1 & 0xff] ^ Te1[t2 >> 8 & 0xff] ^ Te2[t3 >> 16 & 0xff] ^ Te3[t0 >>> 24] ^ keySchedule[r + 5];
                    v2 = Te0[t2 & 0xff] ^ Te1[t3 >> 8 & 0xff] ^ Te2[t0 >> 16 & 0xff] ^ Te3[t1 >>> 24] ^ keySchedule[r + 6];
                    v3 = Te0[t3 & 0xff] ^ Te1[t0 >> 8 & 0xff] ^ Te2[t1 >> 16 & 0xff] ^ Te3[t2 >>> 24] ^ keySchedule[r + 7];
                }
                // The ninth round uses the key at 36. Then r moves to 40 for the last round, which
                // applies the S-box alone with no column mixing.
                int t0 = Te0[v0 & 0xff] ^ Te1[v1 >> 8 & 0xff] ^ Te2[v2 >> 16 & 0xff] ^ Te3[v3 >>> 24] ^ keySchedule[r];
                int t1 = Te0[v1 & 0xff] ^ Te1[v2 >> 8 & 0xff] ^ Te2[v3 >> 16 & 0xff] ^ Te3[v0 >>> 24] ^ keySchedule[r + 1];
                int t2 = Te0[v2 & 0xff] ^ Te1[v3 >> 8 & 0xff] ^ Te2[v0 >> 16 & 0xff] ^ Te3[v1 >>> 24] ^ keySchedule[r + 2];
                int t3 = Te0[v3 & 0xff] ^ Te1[v0 >> 8 & 0xff] ^ Te2[v1 >> 16 & 0xff] ^ Te3[v2 >>> 24] ^ keySchedule[r + 3];
                r += 4;

                out0 = (sbox[t0 & 0xff] & 0xff)
                        ^ ((sbox[t1 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t2 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t3 >>> 24] << 24)
                        ^ keySchedule[r];

                out1 = (sbox[t1 & 0xff] & 0xff)
                        ^ ((sbox[t2 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t3 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t0 >>> 24] << 24)
                        ^ keySchedule[r + 1];

                out2 = (sbox[t2 & 0xff] & 0xff)
                        ^ ((sbox[t3 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t0 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t1 >>> 24] << 24)
                        ^ keySchedule[r + 2];

                out3 = (sbox[t3 & 0xff] & 0xff)
                        ^ ((sbox[t0 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t1 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t2 >>> 24] << 24)
                        ^ keySchedule[r + 3];
            }

            // Even positions take the high 16 bits of a word and odd positions the low 16; the
            // compound XOR narrows to char and drops the rest. For example, char 9 uses the low
            // half of the out0 computed at char 8.
            switch (i % 8) {
                case 0:
                    arr[i] ^= out0 >> 16;
                    break;
                case 1:
                    arr[i] ^= out0;
                    break;
                case 2:
                    arr[i] ^= out1 >> 16;
                    break;
                case 3:
                    arr[i] ^= out1;
                    break;
                case 4:
                    arr[i] ^= out2 >> 16;
                    break;
                case 5:
                    arr[i] ^= out2;
                    break;
                case 6:
                    arr[i] ^= out3 >> 16;
                    break;
                case 7:
                    arr[i] ^= out3;
                    break;
                default:
                    break;
            }
        }
        return new String(arr);
    }


    /**
     * Same rotation as rotateWordRightAlt, used only by the B key expansion.
     */
    private static final int rotateWordRight(int n, int s) {
        return n >>> s | n << -s;
    }

    // Substitutes each byte of the word through the S-box.
    private static final int readTableWord(byte[] b, int offset) {
        // Same per-byte S-box substitution as readTableWordAlt, for the B tables.
        return b[offset & 0xff] & 0xff | (b[offset >> 8 & 0xff] & 0xff) << 8 | (b[offset >> 16 & 0xff] & 0xff) << 16 | b[offset >> 24 & 0xff] << 24;
    }

    /**
     * Null until the first decryptWithKeyA call, then shared by every later call in the process.
     */
    private static Object[] cipherTablesA;

    // The hash of this class and method name is searched for in locateCallerIndexAlt, so this name must stay as it is.
    private static final void inydrctB13328() {
        // start sbox build
        int[] exp = new int[256]; // pow table

        for (int i = 0, x = 1; i < 256; i++)
        {
            exp[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        byte[] sbox = new byte[256];
        sbox[0x00] = 0x63;
        for (int i = 0; i < 255; i++) {
            int inv = exp[255 - i];
            int sb = inv | inv << 8;
            sbox[exp[i]] = (byte) (sb ^ (sb >> 4 ^ sb >> 5 ^ sb >> 6 ^ sb >> 7) ^ 0x63);
        }
        // end sbox build

        // start T table build
        int[] Te0 = new int[256];
        int[] Te1 = new int[256];
        int[] Te2 = new int[256];
        int[] Te3 = new int[256];

        int x = 0;
        // This do-while visits x from 0 to 255 exactly as the A builder's for loop does.
        do
        {
            int s = sbox[x] & 0xff;
            int x2 = (s << 1) ^ ((s >>> 7) * 283);
            int w = (s ^ x2) << 24;
            w ^= s << 16;
            w ^= s << 8;
            w ^= x2;

            Te0[x] = w;
            Te1[x] = (w << 8) | (w >>> 24);
            Te2[x] = (w << 16) | (w >>> 16);
            Te3[x] = (w << 24) | (w >>> 8);

            x++;
        }
        while (x < 256);
        // end T table build

        // start rcon build
        int[] rcon = new int[30];
        for (int i = 0, b = 1; i < 30; i++) {
            rcon[i] = b;
            b = b << 1 ^ (b >>> 7) * 283;
        }
        // end rcon build

        byte[] key = new byte[16]; // placeholder key

        // start keySchedule
        int N = 4;
        int R = N + 6;
        int W = (R + 1) * 4;
        int[] keySchedule = new int[W];

        for (int wc = 0, wo = 0; wo < 16; wc++, wo += 4) {
            keySchedule[wc] = key[wo] & 0xff | (key[wo + 1] & 0xff) << 8 | (key[wo + 2] & 0xff) << 16 | key[wo + 3] << 24;
        }
        int bi = 0;
        int ni = 0;
        for (int wc = N; wc < W; wc++)
        {
            bi = (wc - 1) >> 2;
            ni = (wc - 1) & 3;
            int w = keySchedule[bi * 4 + ni];

            if (wc % N == 0) {
                w = readTableWord(sbox, rotateWordRight(w, 8)) ^ rcon[wc / N - 1];
            }
            else if (N > 6 && wc % N == 4)
            {
                w = readTableWord(sbox, w);
            }

            bi = wc >> 2;
            ni = wc & 3;
            keySchedule[bi * 4 + ni] = keySchedule[((wc - N) >> 2) * 4 + ((wc - N) & 3)] ^ w;
        }

        int[] prs = new int[4];
        // These seed words differ from the A set; that difference alone separates the two key
        // streams, since the round keys are built the same way.
        prs[0] = 1566578046;
        prs[1] = 1782243966;
        prs[2] = -1958344701;
        prs[3] = 293529901;

        // The slot layout matches cipherTablesA, so the B transform reads the same indices.
        cipherTablesB = new Object[8];
        cipherTablesB[0] = sbox;
        cipherTablesB[1] = Te0;
        cipherTablesB[2] = Te1;
        cipherTablesB[3] = Te2;
        cipherTablesB[4] = Te3;
        cipherTablesB[5] = keySchedule;
        cipherTablesB[6] = prs;

        locateCallerIndexAlt();
    }

    // Stores the stack depth of the table-building method, which equals the depth of the caller inside decryptWithKeyB.
    private static final void locateCallerIndexAlt() {
        // Same scan as locateCallerIndex, with the same 4, 3 and null fallbacks, but searching for
        // this builder's frame hash.
        try {
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();

            for (int i = 1, l = traces.length; i < l; i++) {
                StringBuilder sb = new StringBuilder();
                try
                {
                    sb.append(traces[i].getClassName()).append(traces[i].getMethodName());
                }
                catch (Exception ex) {
                    cipherTablesB[7] = 4;
                }
                finally {
                    String s = sb.toString();
                    if (s.hashCode() == 1722310508) {
                        cipherTablesB[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {
            cipherTablesB[7] = 3;
        }
    }

    // XORs the chars with an AES key stream seeded from the calling class and method names.
    static final String decryptWithKeyB(String s) {
        if (cipherTablesB == null)
            inydrctB13328();

        if (cipherTablesB[7] == null) return s;
        // The stored depth points at the method that called decryptWithKeyB, matching how the
        // depth was measured during the build.
        StackTraceElement t = Thread.currentThread().getStackTrace()[(Integer) cipherTablesB[7]];
        int key = (t.getClassName() + t.getMethodName()).hashCode();

        int[] prs = (int[])cipherTablesB[6];
        int out0 = key ^ prs[0];
        int out1 = key ^ prs[1];
        int out2 = key ^ prs[2];
        int out3 = key ^ prs[3];

        int[] keySchedule = (int[])cipherTablesB[5];

        int[] Te0 = (int[])cipherTablesB[1];
        int[] Te1 = (int[])cipherTablesB[2];
        int[] Te2 = (int[])cipherTablesB[3];
        int[] Te3 = (int[])cipherTablesB[4];

        byte[] sbox = (byte[])cipherTablesB[0];

        char[] arr = s.toCharArray();
        // Chars are consumed eight per encrypted block, as in decryptWithKeyA.
        for (int i = 0, l = arr.length; i < l; i++) {
            if (i % 8 == 0) {
                // Encrypt the previous block to get the next eight chars of key stream.
                int v0 = out0 ^ keySchedule[0];
                int v1 = out1 ^ keySchedule[1];
                int v2 = out2 ^ keySchedule[2];
                int v3 = out3 ^ keySchedule[3];
                int r;
                for (r = 4; r < 36; r += 8) {
                    int t0 = Te0[v0 & 0xff] ^ Te1[v1 >> 8 & 0xff] ^ Te2[v2 >> 16 & 0xff] ^ Te3[v3 >>> 24] ^ keySchedule[r];
                    int t1 = Te0[v1 & 0xff] ^ Te1[v2 >> 8 & 0xff] ^ Te2[v3 >> 16 & 0xff] ^ Te3[v0 >>> 24] ^ keySchedule[r + 1];
                    int t2 = Te0[v2 & 0xff] ^ Te1[v3 >> 8 & 0xff] ^ Te2[v0 >> 16 & 0xff] ^ Te3[v1 >>> 24] ^ keySchedule[r + 2];
                    int t3 = Te0[v3 & 0xff] ^ Te1[v0 >> 8 & 0xff] ^ Te2[v1 >> 16 & 0xff] ^ Te3[v2 >>> 24] ^ keySchedule[r + 3];
                    v0 = Te0[t0 & 0xff] ^ Te1[t1 >> 8 & 0xff] ^ Te2[t2 >> 16 & 0xff] ^ Te3[t3 >>> 24] ^ keySchedule[r + 4];
                    v1 = Te0[t1 & 0xff] ^ Te1[t2 >> 8 & 0xff] ^ Te2[t3 >> 16 & 0xff] ^ Te3[t0 >>> 24] ^ keySchedule[r + 5];
                    v2 = Te0[t2 & 0xff] ^ Te1[t3 >> 8 & 0xff] ^ Te2[t0 >> 16 & 0xff] ^ Te3[t1 >>> 24] ^ keySchedule[r + 6];
                    v3 = Te0[t3 & 0xff] ^ Te1[t0 >> 8 & 0xff] ^ Te2[t1 >> 16 & 0xff] ^ Te3[t2 >>> 24] ^ keySchedule[r + 7];
                }
                int t0 = Te0[v0 & 0xff] ^ Te1[v1 >> 8 & 0xff] ^ Te2[v2 >> 16 & 0xff] ^ Te3[v3 >>> 24] ^ keySchedule[r];
                int t1 = Te0[v1 & 0xff] ^ Te1[v2 >> 8 & 0xff] ^ Te2[v3 >> 16 & 0xff] ^ Te3[v0 >>> 24] ^ keySchedule[r + 1];
                int t2 = Te0[v2 & 0xff] ^ Te1[v3 >> 8 & 0xff] ^ Te2[v0 >> 16 & 0xff] ^ Te3[v1 >>> 24] ^ keySchedule[r + 2];
                int t3 = Te0[v3 & 0xff] ^ Te1[v0 >> 8 & 0xff] ^ Te2[v1 >> 16 & 0xff] ^ Te3[v2 >>> 24] ^ keySchedule[r + 3];
                r += 4;

                out0 = (sbox[t0 & 0xff] & 0xff)
                        ^ ((sbox[t1 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t2 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t3 >>> 24] << 24)
                        ^ keySchedule[r];

                out1 = (sbox[t1 & 0xff] & 0xff)
                        ^ ((sbox[t2 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t3 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t0 >>> 24] << 24)
                        ^ keySchedule[r + 1];

                out2 = (sbox[t2 & 0xff] & 0xff)
                        ^ ((sbox[t3 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t0 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t1 >>> 24] << 24)
                        ^ keySchedule[r + 2];

                out3 = (sbox[t3 & 0xff] & 0xff)
                        ^ ((sbox[t0 >> 8 & 0xff] & 0xff) << 8)
                        ^ ((sbox[t1 >> 16 & 0xff] & 0xff) << 16)
                        ^ (sbox[t2 >>> 24] << 24)
                        ^ keySchedule[r + 3];
            }

            // Same char mapping as in decryptWithKeyA: the high half of a word for even positions,
            // the low half for odd.
            switch (i % 8) {
                case 0:
                    arr[i] ^= out0 >> 16;
                    break;
                case 1:
                    arr[i] ^= out0;
                    break;
                case 2:
                    arr[i] ^= out1 >> 16;
                    break;
                case 3:
                    arr[i] ^= out1;
                    break;
                case 4:
                    arr[i] ^= out2 >> 16;
                    break;
                case 5:
                    arr[i] ^= out2;
                    break;
                case 6:
                    arr[i] ^= out3 >> 16;
                    break;
                case 7:
                    arr[i] ^= out3;
                    break;
                default:
                    break;
            }
        }
        return new String(arr);
    }

    /**
     * Null until the first decryptWithKeyB call; it is built independently of cipherTablesA.
     */
    private static Object[] cipherTablesB;
}
