/*
 * Capacitor plugin for app-level tasks. exportCalendar writes iCalendar text to a cache file and
 * hands it to another app through a FileProvider URI. getInfo reports the installed version name
 * and code. download passes a URL to AppUpdater.
 */
package online.ixrivan.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    @PluginMethod
    public void exportCalendar(PluginCall call) {
        final String content = call.getString("content", "");
        // Rejects text that does not begin with the calendar header or is longer than 1,000,000
        // characters, before anything is written.
        if (!content.startsWith("BEGIN:VCALENDAR") || content.length() > 1_000_000) {
            call.reject("Некорректный файл календаря");
            return;
        }
        try {
            // The file name is fixed, so each export overwrites the previous file in the cache
            // directory.
            final File file = new File(getContext().getCacheDir(), "atrium-week.ics");
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // The authority is the package name plus .fileprovider; if no matching provider covers
            // the file, getUriForFile throws and the outer catch rejects.
            final Uri uri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", file
            );
            getActivity().runOnUiThread(() -> {
                try {
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    view.setDataAndType(uri, "text/calendar");
                    // The receiving app needs this grant to read a file that sits in this app's
                    // private cache.
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Tries a calendar viewer first; when no app handles ACTION_VIEW for
                    // text/calendar, it falls back to a share chooser with the file attached.
                    try {
                        getActivity().startActivity(view);
                    } catch (ActivityNotFoundException ignored) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/calendar");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(Intent.createChooser(share, "Сохранить расписание"));
                    }
                    call.resolve();
                } catch (Exception error) {
                    call.reject("Не удалось открыть календарь", error);
                }
            });
        } catch (Exception error) {
            call.reject("Не удалось сохранить файл календаря", error);
        }
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject result = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            result.put("versionCode", pi.versionCode);
            result.put("versionName", pi.versionName);
        } catch (Exception error) {
            // A failed lookup still resolves, with versionCode 0 and an empty versionName.
            result.put("versionCode", 0);
            result.put("versionName", "");
        }
        call.resolve(result);
    }

    @PluginMethod
    public void download(PluginCall call) {
        // Falls back to the built-in APK URL when the call gives none.
        String url = call.getString("url", "https://atrium.example/download/app.apk");
        AppUpdater.startDownload(getActivity(), url);
        // Resolves as soon as startDownload returns, without waiting for the download.
        call.resolve();
    }
}
