/*
 * Launches the app's launcher activity under Robolectric and replays a file of calls against it,
 * the way Unity's scripts would, printing every log line and return value to standard output.
 * System properties set the battery level (battery, default 100), the LTE signal in dBm
 * (signal.dbm, default -95) and the call file (unity.calls); with no file the activity only starts
 * and stops. Each non-blank line of the file is a JSON array whose first item is a method name and
 * whose rest are its arguments, and call() handles each line. After the calls a signal change is
 * delivered, then the activity is torn down.
 */
package com.galnorix.tianni.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The start: plays the phone and Unity's scripts around the activity. Run it with
 * mvn -q test -Dtest=UnityHostExample -Dunity.calls=calls.txt (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Sends every log line, of all tags, to standard output, so the stubs' logs become the
        // run's output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sticky, and sent before launch so the activity finds it whenever it reads the battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 100)));
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(Integer.getInteger("signal.dbm", -95)).build())).build();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is looked up by name from the manifest, so the host runs whichever
        // activity is the launcher.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();

        String calls = System.getProperty("unity.calls");
        for (String line : calls == null ? List.<String>of() : Files.readAllLines(Paths.get(calls))) {
            if (!line.isBlank()) call(activity, new JSONArray(line));
        }

        // Set only after the calls, so a listener registered by a call such as StartSignOrBattery
        // receives this signal; idling the main looper runs its callback.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSignalStrength(signal);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    /** Calls the public method named first in the line; a Context parameter gets the activity. */
    private static void call(Activity activity, JSONArray line) throws Exception {
        String name = line.getString(0);
        // getMethods lists public methods including inherited ones, so Activity's own public
        // methods can be called too; overloads are tried in the order reflection returns them.
        for (Method method : activity.getClass().getMethods()) {
            if (!method.getName().equals(name)) continue;
            List<Object> args = new ArrayList<>();
            int next = 1;
            for (Class<?> type : method.getParameterTypes()) {
                // A Context parameter takes the activity and uses no value from the line; every
                // other parameter takes the next value as its org.json type, so
                // ["CheckAppPackage","game"] gives one String. opt gives null past the end.
                args.add(type == Context.class ? activity : line.opt(next++));
            }
            // Skips any overload whose parameters do not use up exactly the line's values, for
            // example two values against one parameter.
            if (next != line.length()) continue;
            // invoke unboxes numbers for primitive parameters, but throws IllegalArgumentException
            // when a value has the wrong type, such as a number for a String.
            Object value = method.invoke(activity, args.toArray());
            if (method.getReturnType() != void.class) System.out.println(name + " -> " + value);
            return;
        }
        throw new NoSuchMethodException(name + " with " + (line.length() - 1) + " values");
    }
}
