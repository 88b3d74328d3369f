/*
 * Hosts the Unity player as the activity's only view and forwards lifecycle, key, touch and motion
 * events to it. It also exposes public methods that take a string argument, some of them reached
 * by name through SDKSendCommon. Replies go back through sendToUnity to the CustomManager object.
 * SDKInit with sdkType 1 starts AppLog and sets isOpenJLSDK, which gates the AppLog pause and
 * resume calls. StartSignOrBattery creates a MyPhoneStateListener and sets isOpenListener, after
 * which onPause detaches it and onResume reattaches it.
 */
package com.galnorix.tianni.wxapi;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.Qsu;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.galnorix.tianni.JMHttp;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DDWXEntryActivity extends Activity implements IUnityPlayerLifecycleEvents, ActivityCompat.OnRequestPermissionsResultCallback, ISDKMethod {
    /**
     * Set once in onCreate and destroyed in onDestroy; every forwarding override below
     * dereferences it.
     */
    protected UnityPlayer mUnityPlayer;
    protected final JMHttp mWxHttp = new JMHttp();
    /**
     * Becomes true only inside StartSignOrBattery; it guards telephonyManager and listener, which
     * stay null until then.
     */
    boolean isOpenListener = false;
    TelephonyManager telephonyManager;
    MyPhoneStateListener listener = null;
    /**
     * True from onPause to the next onResume; isApplicationInBackground returns it unchanged.
     */
    protected boolean pausingState = false;
    private boolean IsGetToken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("Unity",">> Activity Create");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Publishes this activity through JMHttp's static sContext, so a later created instance
        // overwrites it.
        JMHttp.sContext = this;

        // The "unity" extra goes through updateUnityCommandLineArguments, which returns it
        // unchanged here, and is written back into the intent before the UnityPlayer is
        // constructed.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        // This activity is passed both as context and as the lifecycle listener, so
        // onUnityPlayerUnloaded and onUnityPlayerQuitted receive the player's callbacks.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        GetRecordAudio();
    }

    /**
     * Set only after AppLog.init succeeds in SDKInit; onPause and onResume call AppLog only while
     * it is true.
     */
    private boolean isOpenJLSDK = false;

    //region SDK functions
    /**
     * 数据解析
     *
     * @param dataStr
     * @return
     */
    public JSONObject DataAnalysis(String dataStr) {
        // Malformed input leaves this null and the exception is swallowed, so every caller must
        // cope with a null result: SDKInit and SDKQuit turn it into a JSONException, the others
        // rely on catching Exception.
        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(dataStr);
        } catch (JSONException e) {
        }
        return dataJson;
    }
    /**
     * SDK登录
     *
     * @param dataStr
     */
    public void SDKLogin(String dataStr) {
    }
    /**
     * SDK 初始化
     *
     * @param dataStr
     */
    public void SDKInit(String dataStr) {
        JSONObject dataJson = DataAnalysis(dataStr);
        try {
            // Turns a failed parse into a JSONException so the single catch below logs it.
            if (dataJson == null) throw new JSONException(dataStr);

            // For {"sdkType":1} this equals TurboAgentType's index 1 and AppLog is initialised;
            // any other number is ignored silently, and a missing or non-numeric key throws and is
            // logged.
            int sdkType = dataJson.getInt("sdkType");
            if (sdkType == SDKTypeEnum.TurboAgentType.getIndex()) {
                InitConfig config = new InitConfig("245289", "ShenMo");
                config.setUriConfig(0);
                // Routes AppLog's own log output, with its throwable, to Log.e under the tag
                // AppLog_Unity.
                config.setLogger((msg, throwable) -> Log.e("AppLog_Unity", msg, throwable));
                config.setEnablePlay(true);
                config.setAbEnable(true); //开启abtest
                config.setAutoStart(true);
                AppLog.init(this, config);
                // Set after init returns, so an exception from AppLog.init leaves the pause and
                // resume calls disabled.
                isOpenJLSDK = true;
                Log.e("AppLog_Unity","初始化巨量完成");
            }
        } catch (JSONException e) {
            Log.e("Unity", ">>>> SDKInitInfo dataJson error.");
        }
    }
    /**
     * 发送角色信息
     *
     * @param dataStr
     */
    public void SDKSendRoleInfo(String dataStr) {
    }

    /**
     * 用户创建角色
     * dataStr
     */
    public void TurboAgentCreateRole(String dataStr) {
    }

    /**
     * 用户开始充值
     *
     * @param dataStr
     */
    public void SDKRecharge(String dataStr) {
        JSONObject dataJson = DataAnalysis(dataStr);
        try {
            // If dataStr does not parse, dataJson is null and getInt throws a
            // NullPointerException, which the catch of Exception logs.
            int sdkType = dataJson.getInt("sdkType");
        } catch (Exception e) {
            Log.e("YuYou_SDK", ">>>> SDKRecharge  error.   " + e.toString());
        }
    }

    /**
     * 用户退出
     *
     * @param dataStr
     */
    public void SDKQuit(String dataStr) {
        JSONObject dataJson = DataAnalysis(dataStr);
        try {
            if (dataJson == null) throw new JSONException(dataStr);
            int sdkType = dataJson.getInt("sdkType");
            if (sdkType == SDKTypeEnum.TurboAgentType.getIndex()) {
            }
        } catch (JSONException e) {
            Log.e("YuYou_SDK", ">>>> SDKInitInfo dataJson error.");
        }
    }

    /**
     * 用户同意
     *
     * @param dataStr
     */
    public void SDKSetOnUserAgreed(String dataStr) {
        Log.e("Unity", ">>>> SDKSetOnUserAgreed  Bast go .  ");
    }

    /**
     * 发送注册渠道
     *
     * @param dataStr
     */
    public void SDKSendSign(String dataStr) {
        // Reports a registration event whatever dataStr holds and whether or not SDKInit has run.
        GameReportHelper.onEventRegister("ShenMo",true);
        Log.e("JLiang_SDK","用户设置注册完成");
    }
    /**
     * 发送充值渠道
     *
     * @param dataStr
     */
    public void SDKSendRecharge(String dataStr){
        Log.e("JLiang_SDK","用户设置注册完成");

    }
    /**
     * 发送登录渠道
     *
     * @param dataStr
     */
    public void SDKSendLogin(String dataStr){
        try {
            // Expects JSON such as {"data":"u1"}, whose string becomes the AppLog user unique ID;
            // a failed parse or a missing key throws and is logged.
            AppLog.setUserUniqueID(DataAnalysis(dataStr).getString("data"));
        }catch (Exception e){
            Log.e("JLiang_SDK", ">>>> SDKSendRoleInfo  error.  " + e.toString());
        }
    }
    public void SDKSendOutGame(String dataStr){
        try { // 为空代表注销用户
            AppLog.setUserUniqueID(null);
        } catch (Exception e) {
            Log.e("YuYou_SDK", ">>>> SDKSendRoleInfo  error.  " + e.toString());
        }
    }

    /**
     * 自定义方法
     *
     * @param dataStr
     */
    public void SDKSendCommon(String dataStr) {
        JSONObject dataJson = DataAnalysis(dataStr);
        Log.e("JLiang_SDK",">>>>  " + dataStr);
         try {
             // The whole dataStr, funcName included, is passed on:
             // {"funcName":"ReturnSDKCommon","v":1} calls ReturnSDKCommon with that same JSON
             // text, which sends it straight back to Unity.
             String funcName = dataJson.getString("funcName");
             // getMethod finds only public methods, inherited ones too, taking one String; a
             // missing method, or an exception thrown by the invoked method and wrapped by invoke,
             // ends in the log below.
             Method m = this.getClass().getMethod(funcName,String.class);
             m.invoke(this,dataStr);
         }    catch (Exception e) {
             Log.e("JLiang_SDK", "SDKSendCommon Error>>>>  " + e.toString());
         }
    }

    public void ReturnSDKCommon(String dataStr){
        sendToUnity("ReturnSDKCommon",dataStr);
    }

    /**
     * Its single constant, TurboAgentType, carries index 1, the value compared with the sdkType
     * field.
     */
    public enum SDKTypeEnum {
        TurboAgentType(1);
        private int index;

        private SDKTypeEnum(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }
    //endregion

    public boolean isApplicationInBackground() {
        return pausingState;
    }

    public void onUiHandler(Message m) {

    }

    public void onThreadHandler(Message m) {

    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Unloading Unity moves the whole task to the back instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted() {
        // Quitting Unity ends this whole process, not only the activity.
        Process.killProcess(Process.myPid());
    }


    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return the newest intent before the player
        // receives it.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        pausingState = true;
        // Stops signal updates while paused by re-registering the listener with LISTEN_NONE.
        if (isOpenListener)
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        if(isOpenJLSDK) AppLog.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        pausingState = false;
        if (isOpenListener)
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        if(isOpenJLSDK) AppLog.onResume(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is forwarded; every other trim level is left to the
        // default handling.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to Unity; other keys take the normal dispatch path
        // and reach onKeyDown or onKeyUp, which inject them too.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public void SetCardNumber(String Number) {
        // Calls Qsu.Log before Qsu.Initialize; the static SetCardNumber1 below calls Initialize
        // alone.
        Qsu.Log();
        Qsu.Initialize(Number);
        Log.e("Unity", ">> Number > ");
    }

    public static void SetCardNumber1(String Number) {
        Qsu.Initialize(Number);
        Log.e("Unity", ">> Number1 >    00000");
    }

    public int GetQsuSecurityPort(String ip, int port) {
        Log.e("Unity", ">> GetQsuSecurityPort Number >   ");
        // Returns whatever Qsu.CreateSisle returns for this ip and port; GetQsuSecurityBackPort
        // returns the same value as a decimal string, so 8080 becomes "8080".
        int localPort = Qsu.CreateSisle(ip, port);
        Log.e("Unity", ">> GetQsuSecurityPort Number >    " + Integer.toString(localPort));
        Log.e("Unity", ">> GetQsuSecurityPort Number >   ");
        return localPort;
    }

    public String GetQsuSecurityBackPort(String ip, int port) {
        int localPort = Qsu.CreateSisle(ip, port);
        Log.e("Unity", ">> GetQsuSecurityPort Number >    " + Integer.toString(localPort));
        Log.e("Unity", ">> GetQsuSecurityPort Number >   ");
        return Integer.toString(localPort);
    }

    public void copyText(String text){
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Stores the text under the label "HY"; "success" reaches Unity only if setting the
            // clip throws nothing.
            ClipData clip = ClipData.newPlainText("HY", text);
            clipboard.setPrimaryClip(clip);
            sendToUnity("CopyTextCallback","success");
        } catch (Exception e) {
            Log.e("Unity",">> copyText exception > "+ e.toString());
        }
    }

    public void getCopyText(String tag){
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData copyText =clipboard.getPrimaryClip();
            // The reply is built by hand: tag "a" and clipboard text "hi" give {tag="a";
            // text="hi";}. An empty clipboard throws here and the catch sends the same shape with
            // empty text.
            sendToUnity("GetCopyTextCallback","{tag=\"" + tag +"\"; text=\"" +copyText.getItemAt(0).getText().toString()+"\";}");
        } catch (Exception e) {
            Log.e("Unity",">> getCopyText exception > "+ e.toString());
            sendToUnity("GetCopyTextCallback","{tag=\"" + tag +"\"; text=\"\";}");
        }
    }

    /**
     * Returns true when the device reports no default light sensor.
     */
    public static Boolean notHasLightSensorManager(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == lightSensor) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isEmulator() {
        // A product of exactly "sdk", or one containing "_sdk" or "sdk_" such as "sdk_gphone_x86",
        // counts as an emulator. Otherwise a missing light or proximity sensor decides, so a real
        // device without either sensor also returns true.
        boolean bIsEmulator = Build.PRODUCT != null
                && (Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.contains("_sdk")
                || Build.PRODUCT.contains("sdk_"));
        if (!bIsEmulator) {
            SensorManager mSensorManager = (SensorManager)getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
//            判断是否有光线传感器，模拟器无
            bIsEmulator = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
            if (!bIsEmulator) {
//                不存在距离传感器
                bIsEmulator = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null;
            }
        }
        Log.d("Unity", "isEmulator : " + bIsEmulator);
        return bIsEmulator;
    }

    public void SavePng(String pathName) {
        View v = getWindow().getDecorView();
        // Captures the decor view's drawing cache, that is the current window contents, as the
        // bitmap to save.
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap myBitmap = v.getDrawingCache();
        // The file name is fixed and appended to getDCIM(), so each call overwrites the same file;
        // when getDCIM returns "" the path is the bare file name.
        String picPath = getDCIM() + "账号密码.jpg";

        try {
            File file = new File(picPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Writes JPEG at quality 100; any failure, including a missing bitmap, is only
                // printed.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDCIM() {
//相机下面的存储照片的文件夹

        String sdRootPath = "";

        // Prefers an existing lowercase "dcim" folder, then falls back to "DCIM" and creates it if
        // needed. It returns "" when storage is not mounted or the folder cannot be made; the
        // trailing slash lets callers append a file name.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            sdRootPath = Environment.getExternalStorageDirectory().getPath() + "/dcim/";
            boolean flag = new File(sdRootPath).exists();
            if (flag) {
                return sdRootPath;
            }

            sdRootPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
            File folder = new File(sdRootPath);
            flag = folder.exists();
            if (!flag) {
                flag = folder.mkdirs();
                if (!flag) {
                    return "";
                }
            }
            return sdRootPath;
        }
        return sdRootPath;


    }

    public void StartSignOrBattery(String NULL) {

        listener = new MyPhoneStateListener();
        // Registering a null receiver for the sticky battery broadcast returns its current intent,
        // a snapshot taken once, so later battery levels come from this moment.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        listener.SetPower(intent, this);
        telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // Starts signal updates before isOpenListener is set, and from then on onPause and
        // onResume manage the registration.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        isOpenListener = true;

    }

    //region 权限 请求
    private void GetRecordAudio()
    {
        // Only RECORD_AUDIO is checked. If it is granted nothing is asked; otherwise all three
        // permissions are requested with code 1, and the result is only passed to super.
        String[] permissions = {Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_PRECISE_PHONE_STATE};//添加要申请的权限
        int permission = ActivityCompat.checkSelfPermission(DDWXEntryActivity.this,
                Manifest.permission.RECORD_AUDIO);
        if(permission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(DDWXEntryActivity.this,
                    permissions,
                    1);
        }
    }
    //endregion


    //region 应用管理
    public void CheckAppPackage(String userPackageName) throws SecurityException {

        String TAG = "CheckAppPackage";
        Log.e(TAG,userPackageName+"  userPackageName" );
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // The loop stops at the first process whose name equals userPackageName or merely contains
        // it, and any match sends "1" to CheckAppPackageBack. For "com.a", a process named
        // "com.a:remote" matches. If nothing matches, no reply is sent.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        for (RunningAppProcessInfo appProcess : runningAppProcesses) {
            Log.e(TAG,appProcess.processName + "  SysTemPackageName" );

            //进程名
            if (appProcess.processName.equals(userPackageName))
            {
                // Both importance branches send the same "1"; only the log text differs.
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_CACHED)
                {
                    Log.e("BaMen0000", appProcess.processName+"    this Package Is Running ");
                    sendToUnity("CheckAppPackageBack", "1" );
                }
                else
                {
                    Log.e("BaMen0000",  appProcess.processName+"   this Package Is Running Backstage");
                    sendToUnity("CheckAppPackageBack", "1" );
                }
                break;
            }
            else  if (appProcess.processName.indexOf(userPackageName) != -1)
            {
                {
                    Log.e("BaMen0000",  appProcess.processName +"   this Package Is Contain string ");
                    sendToUnity("CheckAppPackageBack", "1" );
                }
                break;
            }
        }
    }

    //endregion

    //region 通用

    public long getSystemTime(){
        return System.currentTimeMillis();
    }

    private void sendToUnity(String methodName, String msg) {
        // Every reply targets the CustomManager object, with methodName naming the receiving
        // method and msg as its single string argument.
        UnityPlayer.UnitySendMessage("CustomManager", methodName,msg);
    }

    //endregion
}
