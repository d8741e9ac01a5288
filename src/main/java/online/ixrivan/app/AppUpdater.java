package online.ixrivan.app;

import android.app.Activity;

/** Скачивание новой версии приложения: APK открывается установщиком по завершении. */
final class AppUpdater {
    private AppUpdater() {}

    static void startDownload(Activity activity, String url) {
        FileDownloader.download(activity, url, null, null, "application/vnd.android.package-archive");
    }
}
