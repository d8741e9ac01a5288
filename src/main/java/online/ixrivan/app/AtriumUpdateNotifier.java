/*
 * Posts a system notification about a newer major version, at most once per version code. handle
 * drops the JSON unless it is flagged major and its positive version_code is above both the
 * installed code and the last code already announced. Only then does show create the channel, the
 * tap intent and the notification. handle then writes that code under KEY_NOTIFIED in the
 * CapacitorStorage preferences, so later calls with the same or a lower code stop early.
 */
package online.ixrivan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/**
 * Показывает системное уведомление о новой мажорной версии — не больше одного раза на версию.
 */
public class AtriumUpdateNotifier {

    private static final String CHANNEL_UPDATE = "atrium_update";
    /**
     * Serves as both the notification id and the PendingIntent request code, so a later
     * announcement replaces the earlier one instead of stacking.
     */
    private static final int ID_UPDATE = 4401;
    private static final String PREF_STORE = "CapacitorStorage";
    /**
     * Holds the last announced version code as a string; parseInt reads a missing or malformed
     * value as 0.
     */
    private static final String KEY_NOTIFIED = "notif_update_version";

    public static void handle(Context context, JSONObject updateJson) {
        if (context == null || updateJson == null) return;
        // A missing "major" key counts as false, so minor updates never reach the user.
        if (!updateJson.optBoolean("major", false)) return;

        int latest = updateJson.optInt("version_code", 0);
        if (latest <= 0) return;

        int current = installedCode(context);
        // An unreadable installed code (0) also ends here. Example: installed 120 with latest 120
        // stops; latest 121 goes on.
        if (current <= 0 || latest <= current) return;

        SharedPreferences store = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
        // Example: stored "121" with latest 121 stops; latest 125 shows and then stores "125".
        if (latest <= parseInt(store.getString(KEY_NOTIFIED, "0"))) return;

        show(context, updateJson.optString("version_name", ""), updateJson.optString("notes", ""));
        // The code is stored after show returns, whatever show did, so this version is not offered
        // again.
        store.edit().putString(KEY_NOTIFIED, String.valueOf(latest)).apply();
    }

    private static void show(Context context, String versionName, String notes) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // On API 26+ a notification posted to a channel that does not exist is not shown, so the
        // channel is created before notify.
        ensureChannel(nm);

        String title = versionName.isEmpty()
                ? "Доступно обновление «Атриума»"
                : "Атриум " + versionName + " — что нового";
        String body = notes.isEmpty() ? "Нажмите, чтобы обновить" : notes;

        Intent open = new Intent(context, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("open_url", "https://atrium.example/settings/?tab=app");
        // flags() supplies the mutability flag that newer Android versions require on a
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, ID_UPDATE, open, flags());

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_UPDATE)
                : new Notification.Builder(context);
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF2563EB)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(notes))
                .setContentIntent(pi)
                .setAutoCancel(true);

        try {
            nm.notify(ID_UPDATE, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS на 33+ не выдано — уведомление об обновлении тихо не покажем.
        }
    }

    private static int installedCode(Context context) {
        try {
            // Any lookup failure returns 0, which handle treats as a reason not to notify.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static void ensureChannel(NotificationManager nm) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_UPDATE,
                "Обновления приложения",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Только крупные обновления");
        nm.createNotificationChannel(channel);
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static int flags() {
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        return Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
