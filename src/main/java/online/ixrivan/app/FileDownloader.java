/*
 * Turns a WebView download request into a DownloadManager job and opens the file when it finishes.
 * download accepts only URLs under the app's own site prefix. It names the file with fileName and
 * picks a MIME type with mimeFor, then copies the WebView cookies and user agent into the request.
 * It chooses a destination by API level, enqueues the job and registers a completion receiver.
 * That receiver ignores other downloads, unregisters itself and calls open. open confirms success
 * with a DownloadManager query and starts a viewer for a content URI. Failures on either path end
 * in a toast instead of an exception.
 */
package online.ixrivan.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Скачивание файлов из WebView через DownloadManager с открытием файла по завершении.
 */
final class FileDownloader {

    /**
     * Captures the percent-encoded value of the filename* form up to the next semicolon. Example:
     * `filename*=UTF-8''report%202.pdf` yields "report%202.pdf", which is decoded below to "report
     * 2.pdf".
     */
    private static final Pattern NAME_UTF8 =
            Pattern.compile("filename\\*\\s*=\\s*UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE);

    private FileDownloader() {}

    /**
     * Имя из `filename*=UTF-8''…` декодируем сами и заменяем недопустимые символы;
     * иначе — системный разбор URLUtil.
     */
    static String fileName(String url, String contentDisposition, String mimeType) {
        if (contentDisposition != null) {
            Matcher m = NAME_UTF8.matcher(contentDisposition);
            if (m.find()) {
                try {
                    String name = URLDecoder.decode(m.group(1).trim(), "UTF-8");
                    // Replaces path separators and other characters not allowed in file names.
                    // Example: "a/b:c.pdf" becomes "a_b_c.pdf".
                    name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                    // A name that decodes to empty, or a decoding error, falls through to URLUtil.
                    if (!name.isEmpty()) return name;
                } catch (Exception ignored) { /* падаем в системный разбор */ }
            }
        }
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /**
     * Тип по расширению для .docx/.xlsx/.pdf, иначе — присланный сервером
     * (или application/octet-stream, если его нет).
     */
    static String mimeFor(String name, String mimeFromServer) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so the extension
        // checks behave the same everywhere.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".pdf")) return "application/pdf";
        return (mimeFromServer == null || mimeFromServer.isEmpty()) ? "application/octet-stream" : mimeFromServer;
    }

    static void download(final Activity activity, String url, String userAgent, String contentDisposition, String mimeType) {
        // Any other URL, or a missing activity, is silently ignored.
        if (activity == null || url == null || !url.startsWith("https://atrium.example/")) {
            return;
        }
        try {
            String name = fileName(url, contentDisposition, mimeType);
            String type = mimeFor(name, mimeType);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager fetches outside the WebView, so the WebView's cookies for this URL
            // are attached by hand to send the same session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(name);
            request.setMimeType(type);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // На Android 10+ — в общие «Загрузки», ниже — в папку приложения (открывается через FileProvider)
            final File privateFile;
            // From Android 10 the file goes to the shared Downloads folder. Older versions use the
            // app's external files directory, which open later exposes through FileProvider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                privateFile = null;
            } else {
                File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
                // Removes any earlier file with this name so the target path refers to this
                // download.
                if (target.exists()) target.delete();
                privateFile = target;
                request.setDestinationUri(Uri.fromFile(target));
            }

            final DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is the only link between this request and the completion broadcast.
            final long id = dm.enqueue(request);
            Toast.makeText(activity, "Скачиваю «" + name + "»…", Toast.LENGTH_SHORT).show();

            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The completion broadcast arrives for every download on the device, so only
                    // this job's id gets through.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    // Unregistering first makes the receiver one-shot; the try covers a receiver
                    // that is already gone.
                    try { context.unregisterReceiver(this); } catch (Exception ignored) {}
                    open(activity, dm, id, privateFile, type, name);
                }
            };
            ContextCompat.registerReceiver(
                    activity,
                    receiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED
            );
        } catch (Exception e) {
            // Covers any failure while building or enqueuing the request; nothing has been
            // registered at that point.
            Toast.makeText(activity, "Не удалось скачать файл", Toast.LENGTH_LONG).show();
        }
    }

    private static void open(Activity activity, DownloadManager dm, long id, File privateFile, String type, String name) {
        try {
            // try-with-resources closes the cursor. A missing row or any status other than
            // successful, such as failed or paused, produces the failure toast.
            try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor == null || !cursor.moveToFirst()
                        || cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        != DownloadManager.STATUS_SUCCESSFUL) {
                    Toast.makeText(activity, "Файл не скачался", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The private file needs a FileProvider URI under the authority
            // "<package>.fileprovider". The public download gets its URI from DownloadManager.
            Uri uri = privateFile != null
                    ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", privateFile)
                    : dm.getUriForDownloadedFile(id);
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(uri, type);
            // The read grant lets the viewer app read the URI; NEW_TASK allows starting it from a
            // receiver callback.
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(openIntent);
        } catch (ActivityNotFoundException e) {
            // нет приложения, способного прочесть именно этот формат, — файл всё равно на месте
            Toast.makeText(activity, "«" + name + "» в «Загрузках». Нет программы, чтобы открыть его.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any other failure, such as FileProvider refusing the path, leaves the downloaded
            // file in place and only reports where it is.
            Toast.makeText(activity, "«" + name + "» сохранён в «Загрузки»", Toast.LENGTH_LONG).show();
        }
    }
}
