/*
 * Static helpers for the app's screens: plan gating, launcher and menu notification badges, time
 * and number formatting, per-profile daily usage timing, list helpers driven by IFilter and
 * IFinder callbacks, dialog builders, and app icon loading. Persistent state goes through
 * Space.storage under two kinds of key: NOTIF_CNT_NM for the notification count, and usage.dat
 * plus the profile id for each profile's Usage record. The usage helpers expect resetUsage or
 * startUsage to open a session and stopUsage to close it, and getUsageDuration starts a fresh
 * record when the profile's local date changes. The dialog helpers wrap MaterialDialogs and
 * SweetAlert and return handles or dialogs that the caller closes.
 */
package com.calrilor.safernet.tools;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetFreemiumNoteActivity;
import com.calrilor.safernet.ZSafernetMgrHelpMenuActivity;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.ui.comp.CountDrawable;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.calrilor.safernet.ui.tools.GrayscaleTransformation;
import com.calrilor.safernet.ui.tools.NoTransafermation;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Dns;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.spongycastle.util.encoders.Base64;

public class Utils {
    /**
     * Tag for log(String), log(String, Throwable) and the response trace; log(String, String) uses
     * the caller's tag instead.
     */
    private static final String TAG = "OVPN";
    private static final String lineSeparator = "\n";
    /**
     * Length in minutes of one schedule slot. time(int) multiplies a slot index by it and
     * time(String) divides by it, so both conversions move together if it changes; with 30, index
     * 3 is 01:30.
     */
    private static int MINUTE_STEP = 30;

    public static String humanReadableByteCount(long bytes) {
        return humanReadableByteCount(bytes, true);
    }

    /**
     * Chooses the largest unit whose power does not exceed the byte count, then prints one
     * decimal. With si 1500 gives 1.5 kB; without si 2048 gives 2.0 KiB; anything under the unit,
     * such as 999 with si, is printed as plain bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The floor of the logarithm in base unit is the exponent: log(1500)/log(1000) is about
        // 1.06, so exp is 1 and the prefix letter is at index 0.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // SI uses a lowercase k while binary uses K plus a trailing i, giving kB versus KiB.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Lowercases first, so Freemium and FREEMIUM also match; a null planId throws a
     * NullPointerException here.
     */
    public static boolean isFreemium(String planId) {
        return Utils.in(planId.toLowerCase(), "freemium");
    }

    /**
     * Compares the stored planId as it is, without lowercasing, so only the exact lowercase value
     * matches; a null planId yields false because in() rejects null. The active login must be
     * non-null.
     */
    public static boolean isFreemium(Context context) {
        LoginResponse login = Space.storage.getActiveLoginResponse(context);
        return in(login.planId, "freemium");
    }

    public static void checkPlan(String feature, Context context, IConfirmable... callbacks) {
        checkPlan(true, feature, context, callbacks);
    }

    /**
     * The first callback runs when the plan is not freemium, so at least one callback must be
     * passed. For freemium, the optional second callback runs first and, if showScreen is set, the
     * freemium note screen then opens with the feature name as an extra.
     */
    public static void checkPlan(boolean showScreen, String feature, Context context, IConfirmable... callbacks) {
        LoginResponse login = Space.storage.getActiveLoginResponse(context);
        if (!isFreemium(login.planId)) {
            // Goes through isFreemium(String), so the plan id must be non-null and is matched
            // case-insensitively.
            callbacks[0].onConfirm(); //success
        } else {
            if (callbacks.length > 1) {
                callbacks[1].onConfirm(); //failure
            }
            if (showScreen) {
                Intent intent = new Intent(context, ZSafernetFreemiumNoteActivity.class);
                // NEW_TASK lets this start from a non-activity context such as a service or the
                // application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.calrilor.safernet.show.freemium.node");
                intent.putExtra("feature", feature);
                context.startActivity(intent);
            }
        }
    }


    /**
     * Passes the fetched profile detail to MgrAddMemberActivity as Gson JSON under profile, with
     * the free-to-paid flag set to true.
     */
    private static void configureAdminFromFreeToPaid(final Context context, ProfileDetailResponse response, final ProfileDto profileDto) {
        Intent intent = new Intent(context, MgrAddMemberActivity.class);
        intent.putExtra("profile", new Gson().toJson(response.profileDetail));
        intent.putExtra("free-to-paid", true);
        context.startActivity(intent);
    }

    /**
     * Fetches the chosen profile's detail with a progress dialog showing, then opens the member
     * screen with that detail.
     */
    private static void configureAdminFromFreeToPaid(final Context context, final ProfileDto profileDto) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(context);
        endpoint.getProfileDetail(profileDto, new IResponseHandler<ProfileDetailResponse>() {
            // Shared by the handler's callbacks: onStarted sets it and the other callbacks close
            // it, so the endpoint must call onStarted before onSuccess or onFailure.
            ICloseable dialog = null;

            @Override
            public void onStarted() {
                // The cast requires the context to be an AppCompatActivity; any other context
                // throws a ClassCastException here.
                dialog = showProgressDialog((AppCompatActivity) context);
            }

            @Override
            public void onSuccess(ProfileDetailResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    configureAdminFromFreeToPaid(context, response, profileDto);
                } else {
                    // An unsuccessful response is routed through onFailure, so the dialog closes
                    // on both the error and the success paths.
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
            }
        });
    }


    /**
     * Runs only when no profile in the list has admin equal to 1. It then offers the profiles that
     * are neither parent nor admin, and picking one starts the free-to-paid admin setup for that
     * profile.
     */
    public static void _showAdminConfigDialogIfNeeded(final Context context, final ProfileListResponse response) {
        final ProfileDto admin = findFirst(response.profiles, new IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.admin == 1;
            }
        });

        if (admin == null) {
            // Leaves out parent and admin profiles; if none remain, the dialog opens with an empty
            // list.
            final List<ProfileDto> profiles = filter(response.profiles, new IFilter<ProfileDto>() {
                @Override
                public boolean accept(ProfileDto item) {
                    return item.parent != 1 && item.admin != 1;
                }
            });

            // Titles are copied in the same order as the filtered list, so the position reported
            // by the dialog indexes profiles directly.
            CharSequence[] items = new CharSequence[profiles.size()];
            int i = 0;
            for (ProfileDto profile : profiles) {
                items[i++] = profile.title;
            }

            // The Close button and cancelling both run the empty callback, so dismissing the
            // dialog changes nothing.
            showOptionsDialog(context, "Choose Admin Profile", items, "Close", R.color.z_mgr_text_color_normal, new ItemsListener() {
                @Override
                public void onItemSelected(int position, CharSequence text) {
                     ProfileDto profileDto = profiles.get(position);
                     configureAdminFromFreeToPaid(context, profileDto);
                }
            }, new IConfirmable() {
                @Override
                public void onConfirm() {

                }
            });
        }
    }

    /**
     * Defers the check by 300 ms. new Handler() binds to the calling thread's Looper, so this must
     * be called on a looper thread, and the dialog is built on that thread.
     */
    public static void showAdminConfigDialogIfNeeded(final Context context, final ProfileListResponse response) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _showAdminConfigDialogIfNeeded(context,response);
            }
        }, 300);
    }

    /**
     * Reads the stored notification count and pushes it to the launcher badge, both as a count and
     * on the given notification.
     */
    public static void setCounterOnIconBadge(Context context, Notification notification) {
        int cnt = 0;
        try {
            // A missing value comes back null and fails when unboxed to int; the catch keeps cnt
            // at 0.
            cnt = Space.storage.read(context, NOTIF_CNT_NM, Integer.class);
        } catch (Exception e) {
        }
        // Each badge call has its own try block, so a launcher that rejects one call still gets
        // the other.
        try {
            ShortcutBadger.applyCount(context, cnt);
        } catch (Exception e) {
        }
        try {
            ShortcutBadger.applyNotification(context, notification, cnt);
        } catch (Exception e) {
        }
    }

    /**
     * Storage key for the unread notification count, shared by the badge and menu helpers.
     */
    public static final String NOTIF_CNT_NM = "ntf.cnt";

    /**
     * Draws the stored count on the menu item's badge layer and hides the item when the count is
     * zero.
     */
    public static void setNotifCount(Menu menu, Context context) {
        int cnt = 0;
        try {
            cnt = Space.storage.read(context, NOTIF_CNT_NM, Integer.class);
        } catch (Exception e) {
        }
        if (menu != null) {
            MenuItem ntfMnu = menu.findItem(R.id.ic_notif_cnt);
            if (ntfMnu != null) {
                ntfMnu.setVisible(cnt > 0);
                // The item's icon must be a LayerDrawable with an ic_ntf_count layer; any other
                // icon fails this cast.
                LayerDrawable icon = (LayerDrawable) ntfMnu.getIcon();
                Drawable reuse = icon.findDrawableByLayerId(R.id.ic_ntf_count);
                CountDrawable badge;
                // Reuses the CountDrawable already in the layer so repeated calls only change its
                // text.
                if (reuse != null && reuse instanceof CountDrawable) {
                    badge = (CountDrawable) reuse;
                } else {
                    badge = new CountDrawable(context);
                }
                badge.setCount("" + cnt);
                // mutate() gives this icon its own state, so swapping the layer does not change
                // other drawables loaded from the same resource.
                icon.mutate();
                icon.setDrawableByLayerId(R.id.ic_ntf_count, badge);
            } else {
                // When the menu has no notification item, the stored count is reset to 0 and the
                // launcher badge is cleared.
                Space.storage.saveData(context, NOTIF_CNT_NM, 0);
                ShortcutBadger.removeCount(context);
            }
        }

    }

    /**
     * Argument-free callback used here for success, failure, button press and cancel alike.
     */
    public interface IConfirmable { void onConfirm(); }

    public interface ICloseable { void close(); }

    /**
     * Handle to a shown progress dialog that lets the caller change its message and progress while
     * it is open.
     */
    public interface ICloseableInteractive extends ICloseable {
        void setMessage(String message);
        void setProgress(boolean indetermine, int val, int max);
        void setListener(IConfirmable cb);
    }

    /**
     * Predicate used by findFirst, filter and both indexOf overloads.
     */
    public interface IFilter<T> {
        boolean accept(T item);
    }

    /**
     * find derives a key or pair from an item, and convert derives the value that toConvertedMap
     * stores.
     */
    public interface IFinder<T, R> {
        /**
         * Unless overridden, this delegates to IFinderDefaults.convert, which returns null, so
         * toConvertedMap would store null for every key.
         */
        default <K> K convert(T val) { return (K) IFinderDefaults.convert(this, val); }

        R find(T val);
    }

    /**
     * Builds a map from the pair the finder returns for each item. With HashMap a repeated key
     * keeps the last item's value, and a null pair throws.
     */
    public static <T, K, V> Map<K, V> getAsMap(List<T> ds, IFinder<T, Pair<K, V>> idFinder) {
        Map<K, V> retval = new HashMap<>();
        Pair<K, V> p;
        for (T t : ds) {
            p = idFinder.find(t);
            retval.put(p.first, p.second);
        }
        return retval;
    }

    /**
     * Indexes items by the finder's id; for duplicate ids the later item replaces the earlier one.
     */
    public static <T> Map<String, T> toMap(List<T> ds, IFinder<T, String> idFinder) {
        Map<String, T> retval = new HashMap<>();
        String id;
        for (T t : ds) {
            id = idFinder.find(t);
            retval.put(id, t);
        }
        return retval;
    }

    /**
     * Like toMap, but stores the finder's convert result instead of the item; R is inferred at the
     * call site and not checked.
     */
    public static <T,R> Map<String, R> toConvertedMap(List<T> ds, IFinder<T, String> idFinder) {
        Map<String, R> retval = new HashMap<>();
        String id;
        for (T t : ds) {
            id = idFinder.find(t);
            R r = idFinder.convert(t);
            retval.put(id, r);
        }
        return retval;
    }

    /**
     * Left-pads to two digits: 5 becomes 05 and 12 stays 12.
     */
    public static String lpad(int vl) {
        return (vl < 10 ? "0" : "") + vl;
    }

    /**
     * Turns seconds into hours and whole minutes and drops leftover seconds. 5400 gives 1 Hour(s),
     * 30 Minute(s); 7200 gives 2 Hour(s); 600 gives 10 Minute(s).
     */
    public static String toTimeFormatShort(long vl) {
        if (vl == 0) {
            return "0 Minute(s)";
        }
        long h = vl / 3600;
        long m = (vl - (h * 3600)) / 60;
        // The minutes check comes first, so any value from 1 to 59 seconds has h and m both 0 and
        // prints 0 Hour(s), not a minute text.
        if (m == 0) {
            return String.format("%s Hour(s)", h);
        } else if (h == 0) {
            return String.format("%s Minute(s)", m);
        }
        return String.format("%s Hour(s), %s Minute(s)", h, m);
    }

    /**
     * Same conversion and output as toTimeFormatShort, from seconds.
     */
    public static String toTimeFormat(long vl) {
        if (vl == 0) {
            return "0 Minute(s)";
        }
        long h = vl / 3600;
        long m = (vl - (h * 3600)) / 60;
        if (m == 0) {
            return String.format("%s Hour(s)", h);
        } else if (h == 0) {
            return String.format("%s Minute(s)", m);
        }
        return String.format("%s Hour(s), %s Minute(s)", h, m);
    }

    /**
     * Formats an hour and minute as HH:mm, for example 9 and 5 as 09:05.
     */
    public static String time(int h, int m) {
        return lpad(h) + ":" + lpad(m);
    }

    /**
     * Turns a slot index into a clock time. Index 19 is 570 minutes, which is 09:30; index 48
     * gives 24:00 because hours are not wrapped.
     */
    public static String time(int minIndex) {
        int min = minIndex * MINUTE_STEP;
        int h = min / 60;
        int m = min % 60;

        return lpad(h) + ":" + lpad(m);
    }

    public static String minute(int m, int s) {
        return lpad(m) + ":" + lpad(s);
    }


    /**
     * The splitter is a regular expression, since String.split is used, so a dot must be escaped.
     * Malformed input throws instead of being caught.
     */
    public static int[] time(String time, String splitter) {
        String[] items = time.split(splitter);
        int h = Integer.valueOf(items[0]);
        int m = Integer.valueOf(items[1]);
        return new int[]{h, m};
    }


    /**
     * Inverse of time(int): 09:30 is (540 + 30) / 30, which is slot 19.
     */
    public static int time(String time) {
        String[] items = time.trim().split(":");
        try {
            int h = Integer.valueOf(items[0]);
            int m = Integer.valueOf(items[1]);
            // Integer division rounds down to the slot start, so 09:45 also maps to slot 19.
            return (h * 60 + m) / MINUTE_STEP;
        } catch (Exception e) {
            log("ERR", e);
        }
        // Parse failures are logged and give 0, the same as 00:00.
        return 0;
    }

    /**
     * Copies every public field value from src to dest by reflection. This is a shallow copy:
     * referenced objects are shared, not cloned.
     */
    public static <T> void fill(T src, T dest) {
        Class<?> clzz = src.getClass();
        // getFields lists public fields, inherited ones included, of src's runtime class, so dest
        // must be an instance of that class or the set fails.
        for (Field f : clzz.getFields()) {
            try {
                f.isAccessible();
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                if (f.isAccessible()) {
                    // A field that cannot be set is logged and skipped, and the loop goes on with
                    // the remaining fields.
                    f.set(dest, f.get(src));
                }
            } catch (Exception e) {
                log("ERR", e);
            }
        }
    }

    public static void listTz() {
    }

    /**
     * Avatar ids 2, 3 and 5 map to F; every other value, null included, maps to M.
     */
    public static String getGender(String avatar) {
        return in(avatar, "2", "3", "5") ? "F" : "M";
    }

    /**
     * Returns the short weekday name in the profile zone, lowercased in the default locale, for
     * example mon.
     */
    public static String getToday(String zoneId) {
        // Keeps only the text after the last closing parenthesis, so (UTC+01:00) Europe/Paris
        // becomes Europe/Paris; a value without one is just trimmed.
        int l = zoneId.lastIndexOf(")");
        if (l != -1) {
            zoneId = zoneId.substring(l + 1).trim();
        } else {
            zoneId = zoneId.trim();
        }
        // Joda-Time throws IllegalArgumentException for an unknown zone id.
        DateTimeZone dtz = DateTimeZone.forID(zoneId);
        DateTime dt = new DateTime(dtz);
        return dt.dayOfWeek().getAsShortText().toLowerCase();
    }

    /**
     * Returns the current date in the profile's time zone as yyyy-MM-dd, using the same zone
     * parsing as getToday. The result is the key that getUsageDuration compares to decide whether
     * a stored Usage record still belongs to today.
     */
    public static String today(ProfileDto dto) {
        String zoneId = dto.timezone;
        int l = zoneId.lastIndexOf(")");
        if (l != -1) {
            zoneId = zoneId.substring(l + 1).trim();
        } else {
            zoneId = zoneId.trim();
        }
        DateTimeZone dtz = DateTimeZone.forID(zoneId);
        DateTime dt = new DateTime(dtz);
        long millis = dt.getMillis();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting in the profile's zone instead of the device zone is what makes the day roll
        // over at the profile's midnight.
        sdf.setTimeZone(dtz.toTimeZone());
        return sdf.format(new Date(millis));
    }


    /**
     * Stores a fresh record for the current profile: today's key, zero bundled time and no open
     * session (start and end -1). Does nothing without a stored profile.
     */
    public static void resetUsage(Context context) {
        ProfileDto dto = Space.storage.getProfileDto(context);
        if (dto != null) {
            String today = Utils.today(dto);
            Usage usage = new Usage();
            usage.key = today;
            usage.start = -1;
            usage.end = -1;
            Space.storage.saveData(context, usageKey(dto), usage);
        }
    }

    /**
     * One record per profile, so switching profiles keeps their usage apart.
     */
    private static String usageKey(ProfileDto dto) {
        return "usage.dat" + dto.profileId;
    }

    /**
     * Opens a session by stamping start with the current time and clearing end.
     */
    public static void startUsage(Context context) {
        ProfileDto dto = Space.storage.getProfileDto(context);
        if (dto != null) {
            Usage usage = Space.storage.read(context, usageKey(dto), Usage.class);
            log("START-USAGE: " + new Gson().toJson(usage));
            if (usage != null) {
                // The record's date key is not checked here; getUsageDuration resets a stale
                // record the next time it runs.
                usage.start = System.currentTimeMillis();
                usage.end = -1;
                Space.storage.saveData(context, usageKey(dto), usage);
            } else {
                // With no record yet, only a fresh one is written; its start stays -1, so nothing
                // is timed until startUsage runs again.
                resetUsage(context);
            }
        }
    }

    /**
     * Closes an open session and adds its length to the bundled total.
     */
    public static void stopUsage(Context context) {
        ProfileDto dto = Space.storage.getProfileDto(context);
        if (dto != null) {
            Usage usage = Space.storage.read(context, usageKey(dto), Usage.class);
            // Acts only when a session is open, so a second stop or a stop without a start changes
            // nothing.
            if (usage != null && usage.start != -1 && usage.end == -1) {
                usage.end = System.currentTimeMillis();
                // For example, start 1000 and end 61000 add 60000 ms to bundled.
                usage.bundled += (usage.end - usage.start);
                // Clearing both marks makes the later end minus start term in getUsageDuration
                // equal 0, so the closed session is not counted twice.
                usage.start = -1;
                usage.end = -1;
                Space.storage.saveData(context, usageKey(dto), usage);
            }
        }
    }

    /**
     * Raw stored record for the current profile, or null with no profile or no record.
     */
    public static Usage getUsage(Context context) {
        ProfileDto dto = Space.storage.getProfileDto(context);
        return dto != null ? Space.storage.read(context, usageKey(dto), Usage.class) : null;
    }

    /**
     * Returns today's usage in milliseconds: the bundled total plus any open session up to now.
     * With no profile it returns 0.
     */
    public static long getUsageDuration(Context context) {
        ProfileDto dto = Space.storage.getProfileDto(context);
        if (dto != null) {
            Usage usage = Space.storage.read(context, usageKey(dto), Usage.class);
            String today = Utils.today(dto);
            // A missing record or one keyed to another day is replaced by a fresh one and counts
            // as 0.
            if (usage == null || (usage != null && (!today.equals(usage.key)))) {
                log("today:" + today + ",key: no usage");
                resetUsage(context);
            } else {
                log("today:" + today + ",key: " + (usage != null ? usage.key : "no usage"));
                log(new Gson().toJson(usage));
                long end = usage.end;
                // An open session has start set and end at -1, so it is measured up to the current
                // time.
                if (end < 1 && usage.start > 0) {
                    end = System.currentTimeMillis();
                }
                // With bundled 60000 and a session opened 30000 ms ago this gives 90000; with no
                // open session both marks are -1 and only bundled is returned.
                return usage.bundled + (end - usage.start);
            }
        }
        return 0;
    }

    /**
     * Per-profile daily usage record, stored as JSON through Space.storage.
     */
    public static class Usage {
        /**
         * The yyyy-MM-dd date from today() that this record belongs to.
         */
        public String key;
        /**
         * Milliseconds of closed sessions summed by stopUsage.
         */
        public long bundled = 0;
        /**
         * Epoch milliseconds of the open session's start, or -1 when none is open.
         */
        public long start;
        /**
         * Stays -1 while a session is open; stopUsage fills it and clears it again in the same
         * call.
         */
        public long end;
    }

    /**
     * Converts a 24-hour H:mm string to 12-hour text: 14:05 becomes 02:05 PM, with the AM/PM
     * marker taken from the default locale.
     */
    public static String time12(String sch) {

        String[] sp = sch.split(":");
        int h = Integer.valueOf(sp[0].trim());
        int m = Integer.valueOf(sp[1].trim());
        Calendar cal = Calendar.getInstance();
        // Only the hour and minute are formatted, so the calendar starts from epoch zero and the
        // date part has no effect.
        cal.setTimeInMillis(0);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        Date date = cal.getTime();
        final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        return sdf.format(date);
    }

    /**
     * Reparses a date string from one pattern into another. On a parse or pattern error it logs
     * and returns the input unchanged.
     */
    public static String parseDate(String date, String srcFrmt, String destFrmt) {
        try {
            SimpleDateFormat src = new SimpleDateFormat(srcFrmt);
            SimpleDateFormat dest = new SimpleDateFormat(destFrmt);
            Date d = src.parse(date);
            date = dest.format(d);
        } catch (Exception e) {
            log("ERR", e);
        }
        return date;
    }

    /**
     * Closes a stream and ignores null; a close error is logged, not thrown.
     */
    public static void closeQuietly(Closeable out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                log("ERR-CLOSE", e);
            }
        }
    }

    /**
     * OkHttp resolver that forwards every lookup to the system resolver.
     */
    public static Dns getDns(final Context ctx) {
        return new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                return Dns.SYSTEM.lookup(hostname);
            }
        };
    }

    public static void showHelp(FragmentActivity activity) {
        Intent intent = new Intent(activity, ZSafernetMgrHelpMenuActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Uppercases the first character, so hello becomes Hello; an empty string throws
     * StringIndexOutOfBoundsException.
     */
    public static String cap(String val) {
        char c = val.charAt(0);
        return Character.toUpperCase(c) + val.substring(1);
    }

    /**
     * Builds the MDM payload for an installed app, with the OS fixed to ANDROID and a Base64 copy
     * of the name.
     */
    public static MdmInfoResponse.MdmApp toMdmApp(MdmControllerHolder.App app) {
        MdmInfoResponse.MdmApp dto = new MdmInfoResponse.MdmApp();
        dto.os = "ANDROID";
        dto.pkdId = app.packageName;
        dto.version = app.version;
        dto.name = app.name;
        dto.formattedName = getFormattedString(app.name);
        dto.blocked = app.blocked;
        dto.types = app.getTypes();
        dto.uninstallable = app.isUninstallable();
        return dto;
    }

    private static String getFormattedString(String val) {
        // Encodes the name's bytes in the platform default charset with Base64.
        return new String(Base64.encode(val.getBytes()));
    }

    /**
     * Deep copy by a Gson round trip through the object's runtime class. Fields that Gson skips,
     * such as transient ones, come back with default values.
     */
    public static <T> T copy(T obj) {
        if (obj == null) {
            return null;
        }
        Class<?> clzz = obj.getClass();
        Gson g = new Gson();
        String json = g.toJson(obj);
        return ((T)g.fromJson(json, clzz));
    }

    /**
     * The counter is incremented before each test, so the first element reports 0. Returns -1 when
     * nothing matches.
     */
    public static <T> int indexOf(List<T> values, IFilter<T> finder) {
        int i = -1;
        for (T t : values) {
            ++i;
            boolean accept = finder.accept(t);
            if(accept) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Array version of indexOf; also -1 when nothing matches.
     */
    public static <T> int indexOf(T[] values, IFilter<T> finder) {
        for(int i=0; i < values.length; i++) {
            boolean accept = finder.accept(values[i]);
            if(accept) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first accepted item, or null when none matches, so a matching null element
     * cannot be told apart from no match.
     */
    public static <T> T findFirst(List<T> ds, IFilter<T> finder) {
        for (T t : ds) {
            boolean accept = finder.accept(t);
            if (accept) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns a new list of accepted items in their original order; the input list is not changed.
     */
    public static <T> List<T> filter(List<T> ds, IFilter<T> filter) {
        List<T> retval = new LinkedList<T>();
        boolean accept;
        for (T t : ds) {
            accept = filter.accept(t);
            if (accept) {
                retval.add(t);
            }
        }
        return retval;
    }

    /**
     * Locale-independent money text with grouping and two decimals: 1234.5 gives 1,234.50.
     * DecimalFormat rounds half-even, so 0.125 gives 0.12.
     */
    public static String formatMoney(double val) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        DecimalFormat df = new DecimalFormat("#,##0.00", otherSymbols);
        return df.format(val);
    }

    /**
     * Logs at error level under TAG.
     */
    public static void log(String msg) {
        Log.e(TAG, msg);
    }


    /**
     * Logs at verbose level under the caller's tag.
     */
    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Logs at error level with the stack trace.
     */
    public static void log(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    /**
     * Builds one multi-line trace of a response and logs it in a single call: status code, the
     * stored cached list, each header as name=value|, then the body or NO BODY.
     */
    public static void log(int status, Header[] headers, String body, Throwable error, Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("RESPONSE-STATUS-CODE = ").append(status).append(lineSeparator);
        // Puts the stored cached.list.dat content into the trace whatever the request was.
        String json = Space.storage.readData(ctx, "cached.list.dat");
        sb.append(json).append(lineSeparator);
        sb.append("=========== HEADERS TRACE START =========").append(lineSeparator);
        if (headers != null) {
            for (Header h : headers) {
                sb.append(h.getName()).append("=").append(h.getValue()).append('|').append(lineSeparator);
            }
        } else {
            sb.append("NO HEADERS").append(lineSeparator);
        }
        sb.append("=========== HEADERS TRACE END =========").append(lineSeparator);
        sb.append("=========== BODY TRACE START =========").append(lineSeparator);
        if (body != null && body.length() > 0) {
            sb.append(body).append(lineSeparator);
        } else {
            sb.append("NO BODY").append(lineSeparator);
        }
        sb.append("=========== BODY TRACE END =========").append(lineSeparator);
        if (error != null) {
            Log.e(TAG, sb.toString(), error);
        } else {
            Log.e(TAG, sb.toString());
        }

    }


    /**
     * Shows a non-cancelable, indeterminate progress dialog with one button that runs onPbtn, and
     * returns a handle for updating it and closing it.
     */
    public static ICloseableInteractive showProgressDialogInteractive(AppCompatActivity activity, String message, String btn, int btnColoRes, final IConfirmable onPbtn) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity).
                progressIndeterminateStyle(true).
                progress(true, 100)
                .positiveText(btn)
                .positiveColorRes(btnColoRes)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onPbtn.onConfirm();
                    }
                })
                .content(message).show();

        return new ICloseableInteractive() {
            @Override
            public void setMessage(String message) {
                dialog.setContent(message);
            }

            @Override
            public void setProgress(boolean indetermine, int val, int max) {
                // Switches the mode on the builder and on the bar before setting the value and the
                // maximum.
                dialog.getBuilder().progress(indetermine, max);
                dialog.getProgressBar().setIndeterminate(indetermine);
                dialog.setProgress(val);
                dialog.setMaxProgress(max);
            }

            @Override
            public void setListener(IConfirmable cb) {

            }

            @Override
            public void close() {
                dialog.dismiss();
            }
        };
    }


    /**
     * Cancelable dialog around a custom view with one button; cancelling by back or outside touch
     * runs no callback.
     */
    public static MaterialDialog showDialog(AppCompatActivity activity,
                                            String title,
                                            View view,
                                            String yBtn,
                                            int yColorRes,
                                            final IConfirmable yCb
    ) {
        return new MaterialDialog.Builder(activity).
                customView(view, false).
                cancelable(true).canceledOnTouchOutside(true).
                positiveColorRes(yColorRes).
                positiveText(yBtn).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        yCb.onConfirm();
                    }
                }).
                title(title).show();
    }

    /**
     * Two-button version: nCb runs for the negative button and yCb for the positive one;
     * cancelling runs neither.
     */
    public static MaterialDialog showDialog(AppCompatActivity activity,
                                            String title,
                                            View view,
                                            String nBtn,
                                            int nColorRes,
                                            final IConfirmable nCb,
                                            String yBtn,
                                            int yColorRes,
                                            final IConfirmable yCb) {
        return new MaterialDialog.Builder(activity).
                customView(view, false).
                cancelable(true).canceledOnTouchOutside(true).
                positiveColorRes(yColorRes).
                positiveText(yBtn).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        yCb.onConfirm();
                    }
                }).
                negativeColorRes(nColorRes).negativeText(nBtn).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        nCb.onConfirm();
                    }
                }).title(title).show();
    }

    /**
     * Three-button version: n is the negative button, m the neutral one and y the positive one;
     * cancelling runs none of the callbacks.
     */
    public static MaterialDialog showDialog(AppCompatActivity activity,
                                            String title,
                                            View view,
                                            String nBtn,
                                            int nColorRes,
                                            final IConfirmable nCb,
                                            String mBtn,
                                            int mColorRes,
                                            final IConfirmable mCb,
                                            String yBtn,
                                            int yColorRes,
                                            final IConfirmable yCb) {
        return new MaterialDialog.Builder(activity).
                customView(view, false).
                cancelable(true).canceledOnTouchOutside(true).
                positiveColorRes(yColorRes).
                positiveText(yBtn).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        yCb.onConfirm();
                    }
                }).
                negativeColorRes(nColorRes).negativeText(nBtn).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        nCb.onConfirm();
                    }
                }).neutralText(mBtn).neutralColorRes(mColorRes).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                mCb.onConfirm();
            }
        }).title(title).show();
    }

    /**
     * Shows a SweetAlert progress spinner that the user cannot dismiss, so the caller must call
     * close on the returned handle.
     */
    public static ICloseable showProgressDialog(AppCompatActivity activity ) {
        final SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return new ICloseable() {
            @Override
            public void close() {
                dialog.dismissWithAnimation();
            }
        };
    }

    /**
     * Maps a device type to its icon, with case-sensitive matches: Android_phone returns 0.
     * Returns 0 when no type matches.
     */
    public static int getDeviceIcon(String type) {
        int typeResId = 0;
        if (in(type, "ANDROID_PHONE", "ANDROID_TABLET")) {
            typeResId = R.mipmap.ic_safer_type_android;
        } else if (in(type, "iphone", "ipad")) {
            typeResId = R.mipmap.ic_safer_type_iphone;
        } else if (in(type, "imac", "iMAC", "iMac", "mac", "MAC")) {
            typeResId = R.mipmap.ic_safer_type_mac;
        } else if (in(type, "windows", "Windows")) {
            typeResId = R.mipmap.ic_safer_type_pc;
        }
        return typeResId;
    }

    /**
     * Index of val among values by identity or equals, or -1 when val is null or absent. Unlike
     * in(), it calls equals on each element, so the elements scanned must be non-null.
     */
    public static <T> int indexof(T val, T... values) {
        if (val != null) {
            int index = 0;
            for (T t : values) {
                if (t == val || t.equals(val)) {
                    return index;
                }
                ++index;
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * True when val equals any of values; a null val is always false, even if values contains
     * null.
     */
    public static <T> boolean in(T val, T... values) {
        if (val != null) {
            for (T t : values) {
                if (t == val || (t != null && t.equals(val))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the VPN launcher activity for the profile, identified by its UUID.
     */
    public static void startVPN(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        intent.putExtra("USER_INPUT_PW_FORSIBLY_REPLACE", "VPN_PASSWORD_PLACEHOLDER");
        intent.setAction(Intent.ACTION_MAIN);
        try {
            context.startActivity(intent);
        } catch (AndroidRuntimeException ae) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Context.getColor exists from API 23, which is above LOLLIPOP_MR1; older versions use the
     * Resources lookup.
     */
    public static int getColor(int resId, Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.getColor(resId);
        } else {
            return context.getResources().getColor(resId);
        }
    }

    /**
     * One-button alert; cb runs only when the button is pressed, not when the dialog is cancelled.
     */
    public static MaterialDialog showAlert(Context context, String title, String message, final String btn, final IConfirmable cb) {
        return new MaterialDialog.Builder(context).title(title).positiveText(btn)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cb.onConfirm();
                    }
                }).content(message).show();
    }

    /**
     * Uses Confirm as the button text.
     */
    public static MaterialDialog showAlert(Context context, String title, String message, final IConfirmable cb) {
        return showAlert(context, title, message, "Confirm", cb);
    }

    /**
     * No title, with Confirm as the button text.
     */
    public static MaterialDialog showAlert(Context context, String message, final IConfirmable cb) {
        return showAlert(context, null, message, "Confirm", cb);
    }


    /**
     * Item picker that reports the tapped position and text to itemsListener; both the button and
     * cancelling run onCancelled.
     */
    public static MaterialDialog showOptionsDialog(Context context, String title, CharSequence[] items, String btnText, int colorResId, final ItemsListener itemsListener, final IConfirmable onCancelled) {
        return new MaterialDialog.Builder(context).items(items).
                positiveText(btnText).positiveColorRes(colorResId).titleColorRes(colorResId).cancelable(true).canceledOnTouchOutside(true).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onCancelled.onConfirm();
                    }
                }).
                cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onCancelled.onConfirm();
                    }
                })
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        itemsListener.onItemSelected(position, text);
                    }
                }).title(title).show();
    }


    /**
     * Item picker whose button only dismisses; cancelling runs no callback.
     */
    public static MaterialDialog showOptionsDialog(Context context, String title, CharSequence[] items, String btnText, int colorResId, final ItemsListener itemsListener) {
        return new MaterialDialog.Builder(context).items(items).
                positiveText(btnText).positiveColorRes(colorResId).titleColorRes(colorResId).cancelable(true).canceledOnTouchOutside(true).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                itemsListener.onItemSelected(position, text);
            }
        }).title(title).show();
    }

    /**
     * Delegates with the button texts and callbacks arranged so that Yes is the negative button
     * and No the positive one: Yes runs cb, and No runs negativeCb. Cancelling runs the empty
     * callback.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, final IConfirmable cb, final IConfirmable negativeCb) {
        return showConfirmDialog(context, title, message, R.color.z_mgr_text_color_normal, R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal, "Yes", "No", negativeCb, cb, new IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * An empty or blank title shows no title. The cancelable flag controls both back and outside
     * touch, and cancelling runs negativeCb just as the negative button does.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, int colorResId, int negativeColorResId, String negativeBtn, String positiveBtn, final IConfirmable cb, final IConfirmable negativeCb, boolean cancelable) {
        return new MaterialDialog.Builder(context).
                title(isEmptyString(title) ? null : title).
                negativeText(negativeBtn).
                negativeColorRes(negativeColorResId).
                positiveText(positiveBtn).
                positiveColorRes(colorResId).
                titleColorRes(colorResId).
                cancelable(cancelable).
                canceledOnTouchOutside(cancelable).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        negativeCb.onConfirm();
                    }
                }).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cb.onConfirm();
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                negativeCb.onConfirm();
            }
        }).content(message).show();
    }

    /**
     * Always cancelable, and cancelling runs onCancelCb, separate from the negative button's
     * callback.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, int colorResId, int negativeColorResId, int titleResColor, String negativeBtn, String positiveBtn, final IConfirmable cb, final IConfirmable negativeCb, final IConfirmable onCancelCb) {
        return new MaterialDialog.Builder(context).
                title(isEmptyString(title) ? null : title).
                negativeText(negativeBtn).
                negativeColorRes(negativeColorResId).
                positiveText(positiveBtn).
                positiveColorRes(colorResId).
                titleColorRes(titleResColor).
                cancelable(true).
                canceledOnTouchOutside(true).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        negativeCb.onConfirm();
                    }
                }).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cb.onConfirm();
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelCb.onConfirm();
            }
        }).content(message).show();
    }

    /**
     * Like the colorResId/negativeColorResId overload with a cancelable flag, but with its own
     * title color; cancelling runs negativeCb.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, int colorResId, int negativeColorResId, int titleResColor, String negativeBtn, String positiveBtn, final IConfirmable cb, final IConfirmable negativeCb, boolean cancelable) {
        return new MaterialDialog.Builder(context).
                title(isEmptyString(title) ? null : title).
                negativeText(negativeBtn).
                negativeColorRes(negativeColorResId).
                positiveText(positiveBtn).
                positiveColorRes(colorResId).
                titleColorRes(titleResColor).
                cancelable(cancelable).
                canceledOnTouchOutside(cancelable).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        negativeCb.onConfirm();
                    }
                }).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cb.onConfirm();
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                negativeCb.onConfirm();
            }
        }).content(message).show();
    }


    /**
     * Not cancelable, so the user must press one of the two buttons.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, int colorResId, int negativeColorResId, String negativeBtn, String positiveBtn, final IConfirmable cb, final IConfirmable negativeCb) {
        return showConfirmDialog(context, title, message, colorResId, negativeColorResId, negativeBtn, positiveBtn, cb, negativeCb, false);
    }

    /**
     * color is a color value, not a resource id, because it goes to positiveColor and titleColor.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, int color, final IConfirmable cb) {
        return showConfirmDialog(context, title, message, color, "Confirm", "Cancel", cb);
    }

    /**
     * Only the confirm button has a callback; pressing cancel runs no callback.
     */
    public static MaterialDialog showConfirmDialog(Context context, String title, String message, int color, String confirmText, String cancelText, final IConfirmable cb) {
        return new MaterialDialog.Builder(context).
                negativeText(cancelText).negativeColorRes(R.color.z_mgr_text_color_inactive).
                positiveText(confirmText).positiveColor(color).titleColor(color).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cb.onConfirm();
                    }
                }).content(message).show();
    }

    /**
     * Input callback that also receives a closeable, so the receiver decides when the dialog is
     * dismissed.
     */
    public interface InputCallback {
        void onInput(ICloseable closeable, String input);
    }

    /**
     * Shows a single-line input dialog with a hint, a prefilled value and an OK button.
     */
    public static MaterialDialog showInputDialog(Context context, String title, String initValue, String hint, String okBtn, final InputCallback cb) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context).canceledOnTouchOutside(true).
                content(title).positiveText(okBtn).inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).
                input(hint, initValue, new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        cb.onInput(new ICloseable() {
                            @Override
                            public void close() {
                                dialog.dismiss();
                            }
                        }, input.toString());
                    }
                }).show();
        return dialog;
    }


    /**
     * Text input limited to a length between min and max, without a prefill button text.
     */
    public static MaterialDialog showInputDialog(Context context, String title, String initValue, String hint, int min, int max, final InputCallback cb) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context).canceledOnTouchOutside(true).
                content(title).inputType(InputType.TYPE_CLASS_TEXT).inputRange(min, max).
                input(hint, initValue, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        cb.onInput(new ICloseable() {
                            @Override
                            public void close() {
                                dialog.dismiss();
                            }
                        }, input.toString());
                    }
                }).show();
        return dialog;
    }

    /**
     * Masked password input with no hint and no prefilled value.
     */
    public static MaterialDialog showInputDialog(Context context, String title, final InputCallback cb) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context).canceledOnTouchOutside(true).
                content(title).inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT).
                input(null, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        cb.onInput(new ICloseable() {
                            @Override
                            public void close() {
                                dialog.dismiss();
                            }
                        }, input.toString());
                    }
                }).show();
        return dialog;
    }

   public interface  IDismissable {
        void onDismiss();
   }

    /**
     * Error dialog with a Close button that dismisses and then runs onDismiss; outside touch does
     * not close it.
     */
    public static void showError(Context context, String msg, final IDismissable dismissable) {
        new MaterialDialog.Builder(context).canceledOnTouchOutside(false).
                content(msg).negativeText("Close").
                onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        dismissable.onDismiss();
                    }
                }).show();
    }

    /**
     * Needs at least 8 characters with a digit, an uppercase letter and a non-alphanumeric
     * character; lowercase is not required. Abcdefg1! passes and abcdefg1! fails.
     */
    public static boolean isPasswordEnough(String pass) {
        if (pass.length() >= 8) {
            boolean haveDigit = false;
            boolean haveUpperCase = false;
            boolean haveSymbol = false;
            for (int i = 0; i < pass.length(); i++) {
                char c = pass.charAt(i);
                if (Character.isDigit(c)) {
                    haveDigit = true;
                } else if (Character.isUpperCase(c)) {
                    haveUpperCase = true;
                } else if (!Character.isLetterOrDigit(c)) {
                    haveSymbol = true;
                }
            }
            return haveDigit && haveUpperCase && haveSymbol;
        }
        return false;
    }

    public static boolean isEmail(String email) {
        Pattern emailPattern
                = Pattern.compile(
                "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

        Matcher matcher = emailPattern.matcher(email);
        // The pattern is anchored at both ends, so find() matches only the whole string.
        return matcher.find();
    }

    /**
     * True for null, for an empty string and for whitespace only.
     */
    public static boolean isEmptyString(String value) {
        if (value != null) {
            String tmp = value.trim();
            if (tmp.length() == 0) return true;
        } else {
            return true;
        }
        return false;
    }


    /**
     * toggleSoftInput switches the keyboard's visibility, so a call while the keyboard is up can
     * hide it.
     */
    public static void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the hide to work.
     */
    public static void hideVirtualKeyBoard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Receives the tapped row's position and text from the option dialogs.
     */
    public interface ItemsListener {
        void onItemSelected(int position, CharSequence text);
    }

    /**
     * Plain Glide load, tied to the activity's lifecycle.
     */
    public static void loadPic(String url, final ImageView icon, final Activity activity) {
        Glide.with(activity).
                load(url)
                .into(icon);
    }

    /**
     * Loads an app icon by device id and package id, optionally in grayscale, with the placeholder
     * shown while loading and on error. onError runs when the load fails.
     */
    public static void loadPic(String deviceId, String appId, boolean gray, Drawable placeHolder, final ImageView icon, final Activity activity, final IConfirmable onError) {
        final String appIconUrlPattern = "https://appicons.example/appicons/80x80/{filename}";
        // The file name is the device id, a dot, the app id and .png: device d1 and app com.x give
        // d1.com.x.png.
        final String appIconUrl = appIconUrlPattern.replace("{filename}", deviceId + "." + appId + ".png");



        Glide.with(activity).load(appIconUrl).asBitmap().
                transform(gray ? new GrayscaleTransformation(activity) :
                        new NoTransafermation(activity)).
                placeholder(placeHolder).
                error(placeHolder).
                listener(new RequestListener<String, Bitmap>() {

                    @Override
                    public boolean onException(
                            final Exception e, String model, Target<Bitmap> target,
                            boolean isFirstResource) {
                        Utils.log("ERR-URL: " + appIconUrl + ",model: " + model, e);
                        onError.onConfirm();
                        // Returning false lets Glide go on and show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Bitmap resource, String model,
                            Target<Bitmap> target, boolean isFromMemoryCache,
                            boolean isFirstResource) {
                        // Returning false lets Glide put the bitmap into the view.
                        return false;
                    }
                }).
                into(icon);

    }



    /**
     * Activity.getDrawable exists from API 21, which is above KITKAT_WATCH; older versions use the
     * Resources lookup.
     */
    private static Drawable getLauncherIcon(Activity activity) {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH ? activity.getDrawable(R.mipmap.ic_launcher) :
                activity.getResources().getDrawable(R.mipmap.ic_launcher);
    }

    /**
     * Remote app entry: the launcher icon is the placeholder, and blocked apps are drawn in
     * grayscale.
     */
    public static void loadPic(MdmInfoResponse.MdmApp app, final ImageView icon, final Activity activity, final IConfirmable onError) {
        Drawable placeHolder = getLauncherIcon(activity);
        loadPic(app.deviceId, app.pkdId, app.blocked, placeHolder, icon, activity, onError);

    }

    /**
     * Local app entry: its installed icon is the placeholder, and the device id comes from the
     * stored client id.
     */
    public static void loadPic(MdmControllerHolder.App app, final ImageView icon, final Activity activity, final IConfirmable onError) {
        Drawable iconDrawable = app.loadIcon();
        String deviceId = Space.storage.getClientId(activity);
        loadPic(deviceId, app.packageName, app.blocked, iconDrawable, icon, activity, onError);
    }

    /**
     * Concurrent map whose entries mark loads in progress; a non-empty map means loading.
     */
    public static Map<String, String> loadersIndicators = new ConcurrentHashMap<>();

    /**
     * True while at least one entry is present.
     */
    public static boolean isLoading() {
        return loadersIndicators.size() > 0;
    }

}
