package online.ixrivan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void webView() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    @Test public void startsBridge() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://atrium.example/_app/schedule.html", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(activity.getBridge().getWebViewClient() instanceof ScheduleWebViewClient);
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(0xFFF5F5F7, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }
}
