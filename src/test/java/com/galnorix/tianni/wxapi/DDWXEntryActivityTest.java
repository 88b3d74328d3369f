/*
 * Drives DDWXEntryActivity under Robolectric and checks, through the log, what it hands to the
 * Unity player, the analytics SDK and the Qsu relay. launch() starts the activity from the
 * manifest's launch intent and clears the log, so each test sees only what its own calls produce.
 * The player and AppLog stubs log their calls under the tags Unity and AppLog. logs() reads one
 * tag and clears all tags, so each assertion covers only the calls made since the previous read.
 * sent() narrows the Unity tag down to the messages sent to the CustomManager object.
 */
package com.galnorix.tianni.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galnorix.tianni.JMHttp;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class DDWXEntryActivityTest {
    /**
     * Robolectric gives each test a fresh application, so permissions granted or sticky broadcasts
     * sent in one test do not carry into the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity from the manifest's launch intent, as Android does, with a "unity" extra; the log starts empty. */
    private ActivityController<DDWXEntryActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is some other activity, since every test here
        // assumes DDWXEntryActivity is the entry point.
        assertEquals(DDWXEntryActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DDWXEntryActivity> controller =
                Robolectric.buildActivity(DDWXEntryActivity.class, intent.putExtra("unity", "-batchmode")).setup();
        // Clearing after setup drops whatever the start itself logged, so a test's first read
        // shows only its own calls.
        ShadowLog.clear();
        return controller;
    }

    /** The messages of a log tag since the last look; every tag starts empty again. */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        // This clears every tag, not just the one read, so unread lines of other tags are lost;
        // that is why one test below reads JLiang_SDK through ShadowLog directly before calling
        // sent().
        ShadowLog.clear();
        return messages;
    }

    /** What reached Unity's CustomManager since the last look. */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (String line : logs("Unity")) {
            // The prefix is 31 characters, so "UnitySendMessage CustomManager.CopyTextCallback:
            // success" becomes "CopyTextCallback: success"; messages to other game objects are
            // dropped.
            if (line.startsWith("UnitySendMessage CustomManager.")) messages.add(line.substring(31));
        }
        return messages;
    }

    @Test
    public void launchShowsUnityPlayerAndAsksForPermissions() {
        DDWXEntryActivity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player view must be the first child of the content view, so the activity uses it as
        // its content.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        // The activity hands itself to JMHttp as its context during the start.
        assertSame(activity, JMHttp.sContext);
        assertEquals("-batchmode", activity.getIntent().getStringExtra("unity"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One request with code 1, asking for these three permissions in this order.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRECISE_PHONE_STATE}, request.requestedPermissions);

        // With RECORD_AUDIO granted, a second launch asks for nothing, even though both
        // phone-state permissions are still not granted, so the request hinges on RECORD_AUDIO
        // alone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void lifecycleAndInputReachUnityPlayer() {
        ActivityController<DDWXEntryActivity> controller = launch();
        DDWXEntryActivity activity = controller.get();
        controller.pause();
        // Pausing marks the app as being in the background and resuming clears the mark; each step
        // is also forwarded to the player as pause and resume.
        assertTrue(activity.isApplicationInBackground());
        controller.resume();
        assertFalse(activity.isApplicationInBackground());
        assertEquals(List.of("pause", "resume"), logs("Unity"));

        activity.onLowMemory();
        // Of the two trim levels only RUNNING_CRITICAL reaches the player, so together with
        // onLowMemory the log holds lowMemory twice, not three times.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(List.of("lowMemory", "lowMemory"), logs("Unity"));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        controller.windowFocusChanged(false);
        Intent intent = new Intent("again");
        controller.newIntent(intent);
        assertSame(intent, activity.getIntent());
        List<String> calls = logs("Unity");
        // The configuration and the intent are logged through their toString, so only the start of
        // those lines is compared; the list is passed as the message so that a failure shows all
        // the calls.
        assertTrue(calls.toString(), calls.get(0).startsWith("configurationChanged"));
        assertEquals("windowFocusChanged false", calls.get(1));
        assertTrue(calls.get(2).startsWith("newIntent"));

        // Key down, key up, a multi-character key event, a touch and a hover each go to
        // injectEvent, five calls in all; the stub player returns true, and the activity passes
        // that back as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        calls = logs("Unity");
        assertEquals(calls.toString(), 5, calls.size());
        calls.forEach(call -> assertTrue(call, call.startsWith("injectEvent")));

        // Unloading the player sends the task to the back instead of finishing it; quitting kills
        // the app's own process, which Robolectric records rather than performs.
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        activity.onUnityPlayerQuitted();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // stop adds no player call, so tearing down logs only pause and destroy.
        controller.pause().stop().destroy();
        assertEquals(List.of("pause", "destroy"), logs("Unity"));
    }

    @Test
    public void sdkInitStartsAppLogOnlyForType1() {
        ActivityController<DDWXEntryActivity> controller = launch();
        DDWXEntryActivity activity = controller.get();
        // Any type other than 1 must not start the analytics SDK: pause and resume then leave
        // nothing under AppLog.
        activity.SDKInit("{\"sdkType\":2}");
        controller.pause().resume();
        assertEquals(List.of(), logs("AppLog"));

        // An empty object and text that is not JSON both log the same error under the Unity tag;
        // SDKQuit reports its parse failure under YuYou_SDK with the same wording.
        activity.SDKInit("{}");
        assertEquals(List.of(">>>> SDKInitInfo dataJson error."), logs("Unity"));
        activity.SDKInit("not json");
        assertEquals(List.of(">>>> SDKInitInfo dataJson error."), logs("Unity"));
        activity.SDKQuit("not json");
        assertEquals(List.of(">>>> SDKInitInfo dataJson error."), logs("YuYou_SDK"));

        // Type 1 starts AppLog with app id 245289 and channel ShenMo; contains is used because the
        // InitConfig setters in the stub log lines of their own under the same tag.
        activity.SDKInit("{\"sdkType\":1}");
        assertTrue(logs("AppLog").contains("init 245289 ShenMo"));
        // Once AppLog is started, pause and resume are forwarded to it as well.
        controller.pause().resume();
        assertEquals(List.of("onPause", "onResume"), logs("AppLog"));
    }

    @Test
    public void sdkSendSignReportsRegister() {
        // The payload is not needed here: an empty object still reports a register event for
        // method ShenMo with success true.
        launch().get().SDKSendSign("{}");
        assertEquals(List.of("onEventRegister ShenMo true"), logs("AppLog"));
    }

    @Test
    public void sdkSendLoginSetsUserAndSendOutGameClearsIt() {
        DDWXEntryActivity activity = launch().get();
        // The data field becomes the analytics user id; without it an error goes to JLiang_SDK and
        // no id is set, and leaving the game sets the id back to null.
        activity.SDKSendLogin("{\"data\":\"u1\"}");
        assertEquals(List.of("setUserUniqueID u1"), logs("AppLog"));
        activity.SDKSendLogin("{}");
        assertTrue(logs("JLiang_SDK").get(0).startsWith(">>>> SDKSendRoleInfo  error."));
        activity.SDKSendOutGame("{}");
        assertEquals(List.of("setUserUniqueID null"), logs("AppLog"));
    }

    @Test
    public void sdkSendCommonCallsTheNamedMethod() {
        DDWXEntryActivity activity = launch().get();
        String data = "{\"funcName\":\"ReturnSDKCommon\",\"x\":1}";
        // The whole input, funcName included, is sent as the message to the CustomManager method
        // named by funcName.
        activity.SDKSendCommon(data);
        assertEquals(List.of("ReturnSDKCommon: " + data), sent());
        activity.SDKSendCommon("{\"funcName\":\"NoSuchMethod\"}");
        // A name that matches no method logs an error as the second JLiang_SDK line since the last
        // clear; ShadowLog is read directly so the log is not cleared before sent() checks that
        // nothing reached Unity.
        assertTrue(ShadowLog.getLogsForTag("JLiang_SDK").get(1).msg.startsWith("SDKSendCommon Error>>>>"));
        assertEquals(List.of(), sent());
    }

    @Test
    public void clipboardCopiesAndReadsText() {
        DDWXEntryActivity activity = launch().get();
        activity.getCopyText("t");
        // With an empty clipboard the reply still carries the tag, with text set to an empty
        // string.
        assertEquals(List.of("GetCopyTextCallback: {tag=\"t\"; text=\"\";}"), sent());
        // copyText confirms with "CopyTextCallback: success", and a later read returns the copied
        // text under its own tag.
        activity.copyText("hello");
        activity.getCopyText("t1");
        assertEquals(List.of("CopyTextCallback: success", "GetCopyTextCallback: {tag=\"t1\"; text=\"hello\";}"), sent());
    }

    @Test
    public void qsuPortsRelayToTheServer() throws Exception {
        // Port 0 lets the system pick a free port; the echo thread answers each connection with
        // "re:" plus everything it read, so "ping" comes back as "re:ping".
        ServerSocket server = new ServerSocket(0);
        Thread echo = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    byte[] question = client.getInputStream().readAllBytes();
                    client.getOutputStream().write(("re:" + new String(question)).getBytes());
                } catch (Exception e) {
                    // accept throws once the server is closed at the end of the test, which ends
                    // this thread.
                    return;
                }
            }
        });
        echo.setDaemon(true);
        echo.start();
        DDWXEntryActivity activity = launch().get();
        // The returned port is a local relay to the echo server. GetQsuSecurityBackPort also
        // returns a relay port, but as a string, hence the parse.
        assertEquals("re:ping", roundTrip(activity.GetQsuSecurityPort("127.0.0.1", server.getLocalPort()), "ping"));
        assertEquals("re:pong", roundTrip(Integer.parseInt(
                activity.GetQsuSecurityBackPort("127.0.0.1", server.getLocalPort())), "pong"));
        server.close();

        activity.SetCardNumber("123");
        DDWXEntryActivity.SetCardNumber1("456");
        // The instance setter and the static setter both pass the number on to Qsu.Initialize.
        assertEquals(List.of("Initialize 123", "Initialize 456"), logs("Qsu"));
    }

    private static String roundTrip(int port, String question) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(question.getBytes());
            // Half-closing tells the far side that the question is complete, because the echo's
            // readAllBytes waits for that. The relay passes the half-close on, so the answer can
            // then be read to its end.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    @Test
    public void deviceChecksLookForSensorsAndSdkProduct() {
        DDWXEntryActivity activity = launch().get();
        // Under Robolectric's default product, with no sensors registered, the device counts as an
        // emulator.
        assertTrue(activity.isEmulator());
        assertTrue(DDWXEntryActivity.notHasLightSensorManager(activity));
        ShadowBuild.setProduct("phone");
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // A light sensor alone clears notHasLightSensorManager, yet isEmulator stays true; it
        // turns false only once a proximity sensor is added too. A product named sdk_phone64 makes
        // it true again whatever the sensors.
        assertFalse(DDWXEntryActivity.notHasLightSensorManager(activity));
        assertTrue(activity.isEmulator());
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        assertFalse(activity.isEmulator());
        ShadowBuild.setProduct("sdk_phone64");
        assertTrue(activity.isEmulator());
    }

    @Test
    public void savePngWritesJpegIntoDcim() throws Exception {
        DDWXEntryActivity activity = launch().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Without mounted external storage the path is an empty string.
        assertEquals("", DDWXEntryActivity.getDCIM());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        assertEquals(root.getPath() + "/DCIM/", DDWXEntryActivity.getDCIM());
        // The argument plays no part in this check; the bytes FF D8, the JPEG start-of-image
        // marker, show the file is written as JPEG.
        activity.SavePng("ignored");
        byte[] jpeg = Files.readAllBytes(new File(root, "DCIM/账号密码.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Once a lowercase dcim folder exists, its path is returned in place of DCIM.
        assertTrue(new File(root, "dcim").mkdirs());
        assertEquals(root.getPath() + "/dcim/", DDWXEntryActivity.getDCIM());
    }

    @Test
    public void startSignOrBatteryReportsSignalUntilPaused() {
        // The battery level comes from the sticky ACTION_BATTERY_CHANGED broadcast, sent before
        // launch so it is in place when read; 80 appears as the last field of each report.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        ActivityController<DDWXEntryActivity> controller = launch();
        DDWXEntryActivity activity = controller.get();
        activity.StartSignOrBattery("");
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build();
        // Each run sets a new signal strength and idles the main looper, so the telephony
        // listener's callback runs and a report goes out.
        Runnable report = () -> {
            shadowOf(activity.getSystemService(TelephonyManager.class)).setSignalStrength(signal);
            shadowOf(Looper.getMainLooper()).idle();
        };
        report.run();
        // On mobile data the report has the form Mobile^<signal level>^<battery>.
        assertEquals(List.of("ShowSigna: Mobile^" + signal.getLevel() + "^80"), sent());

        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        report.run();
        assertEquals(List.of("ShowSigna: Wifi^55^80"), sent());

        // After pause a signal change sends nothing; after resume the reports start again without
        // a new StartSignOrBattery call.
        controller.pause();
        report.run();
        assertEquals(List.of(), sent());
        controller.resume();
        report.run();
        assertEquals(List.of("ShowSigna: Wifi^55^80"), sent());
    }

    @Test
    public void checkAppPackageFindsRunningProcess() {
        DDWXEntryActivity activity = launch().get();
        // Process names are matched by substring: both the full name and "game" find
        // com.game.helper and reply 1.
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(
                new RunningAppProcessInfo("com.other.app", 2, null), new RunningAppProcessInfo("com.game.helper", 3, null)));
        activity.CheckAppPackage("com.game.helper");
        activity.CheckAppPackage("game");
        assertEquals(List.of("CheckAppPackageBack: 1", "CheckAppPackageBack: 1"), sent());
        // When no process matches, no reply is sent at all, rather than a 0.
        activity.CheckAppPackage("com.missing");
        assertEquals(List.of(), sent());
    }
}
