/*
 * Exposes schedule storage to the web layer as a Capacitor plugin. load, checked, activate,
 * preference and owner each hand a storage call to run. run executes that call on one background
 * thread and either resolves with the returned JSON or rejects with schedule_storage_error.
 * exportCalendar builds its intent on that same thread, then switches to the UI thread to show the
 * chooser. The executor is static and single-threaded, so storage work from every instance runs
 * one task at a time, in the order it was queued.
 */
package online.ixrivan.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "ScheduleRepository")
public class ScheduleRepositoryPlugin extends Plugin {
    /**
     * Static and single-threaded, so storage calls queued here never overlap, even across plugin
     * instances.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private interface Work { JSONObject run() throws Exception; }
    private void run(final PluginCall call, final Work work) {
        IO.execute(() -> {
            try { call.resolve(JSObject.fromJSONObject(work.run())); }
            catch (Exception error) { call.reject("schedule_storage_error", error); }
        });
    }
    @PluginMethod public void load(PluginCall call) {
        run(call, () -> ScheduleRepository.load(getContext()));
    }
    @PluginMethod public void checked(PluginCall call) {
        run(call, () -> { ScheduleRepository.checked(getContext()); return new JSONObject(); });
    }
    @PluginMethod public void activate(PluginCall call) {
        run(call, () -> {
            ScheduleRepository.activate(getContext(), call.getString("raw"), call.getObject("meta"));
            return new JSONObject();
        });
    }

    @PluginMethod public void exportCalendar(PluginCall call) {
        // The intent is built off the UI thread, and only startActivity is posted back to it; a
        // failure in either stage rejects with the same code.
        IO.execute(() -> {
            try {
                final Intent intent = ScheduleRepository.calendarIntent(getContext(), call.getString("text"));
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(Intent.createChooser(
                            intent, "Сохранить или отправить календарь"));
                        call.resolve();
                    } catch (Exception error) {
                        call.reject("calendar_export_error", error);
                    }
                });
            } catch (Exception error) {
                call.reject("calendar_export_error", error);
            }
        });
    }
    @PluginMethod public void preference(PluginCall call) {
        run(call, () -> {
            String key = call.getString("key");
            // Any JSON type is accepted as the value; when the call has no value key, null is
            // passed instead of a wrapper object.
            JSONObject value = call.getData().has("value") ? new JSONObject().put("value", call.getData().get("value")) : null;
            return ScheduleRepository.value(getContext(), "pref-" + key, value);
        });
    }
    @PluginMethod public void owner(PluginCall call) {
        run(call, () -> {
            String owner = call.getString("owner");
            // matches() tests the whole string, so only the literal guest or a run of digits such
            // as 42 passes; a missing or other owner rejects before storage is touched.
            if (owner == null || !owner.matches("guest|[0-9]+")) throw new IllegalArgumentException("Invalid owner");
            // Unlike preference, the value here is read as an object.
            JSONObject value = call.getData().has("value") ? new JSONObject().put("value", call.getObject("value")) : null;
            return ScheduleRepository.value(getContext(), "owner-" + owner, value);
        });
    }
}
