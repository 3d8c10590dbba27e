/*
 * Connects a Unity activity to Android services: asset reading with a shared existence cache,
 * device identifiers, permissions, APK install, restart, process control and broadcasts.
 * PluginsInit must run first, because it stores the activity, the application context and the
 * static asset manager that most other methods read. Later events are pushed through the static
 * UnityPluginCallback that RegistUnityPluginCallback sets. These are removable storage changes and
 * the asynchronous fingerprint and device id results. Asset lookups and reads share one static
 * table, so once either method has answered for a name, IsAssetExists answers from the table.
 */
package com.tellanor.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fingerprintjs.android.fingerprint.Configuration;
import com.fingerprintjs.android.fingerprint.DeviceIdResult;
import com.fingerprintjs.android.fingerprint.FingerprintResult;
import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlugin
{
    private String TAG = "log";



    /**
     * Set only by PluginsInit; before that it is null, and methods that start activities or query
     * the package manager cannot work.
     */
    private Activity unityActivity;
    private Vibrator mVibrator;
    private Context appContext;

    /**
     * Static, so one callback is shared by every instance; the storage receiver and the
     * fingerprint callbacks read it when they fire and drop their event while it is null.
     */
    public static UnityPluginCallback unityPluginCallback = null;

    /**
     * The context must be an Activity, or the cast throws. Each call registers one more receiver,
     * so calling it twice reports every storage change twice.
     */
    public void PluginsInit(Context mContext)
    {
        unityActivity = (Activity)mContext;
        appContext = unityActivity.getApplicationContext();
        assetManager = unityActivity.getAssets();

        // Removable storage mounted or removed is told to the callback with its mount point.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI of the mount point, and a filter without a data scheme
        // matches only intents with no data, so without this line none of them would arrive.
        filter.addDataScheme("file");
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isIn = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
                String path = intent.getData().getPath();
                Log.i("unity", "UDisk: " + isIn + " = " + path);
                if (unityPluginCallback != null) {
                    unityPluginCallback.OnUDiskChange(isIn, path);
                }
            }
        }, filter);
    }

    public void RegistUnityPluginCallback(UnityPluginCallback unityPluginCallback)
    {
        // Writes the static field, so the latest registration replaces any earlier one for all
        // instances.
        this.unityPluginCallback = unityPluginCallback;

    }

    /**
     * Builds a repeatable id from "35" plus seven digits, each the length modulo 10 of a Build
     * string (a 12-character BOARD gives 2). The hash of that string becomes the most significant
     * half of the UUID and the serial's hash the least significant half, so the same inputs always
     * give the same id.
     */
    public String GetUniquePsuedoID() {

        String m_szDevIDShort = "35"
                + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10);

        String serial = "serial";

        // If reading SERIAL by reflection throws, the fixed string "serial" is hashed instead, so
        // such devices differ only in the first half.
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }


    private static AssetManager assetManager = null;
    /**
     * Caches, per asset name, whether the asset opened; it is shared with GetAssetBytes and never
     * cleared, so the answer for a name is fixed after its first lookup.
     */
    private static Hashtable<String, Boolean> mFileTable = new Hashtable<String, Boolean>();

    public boolean IsAssetExists(String name){
        // A cached answer, true or false, is returned without touching the asset manager.
        if(mFileTable.containsKey(name) ){

            return mFileTable.get(name).booleanValue();
        }

        boolean bSuc = true;
        if(assetManager != null){

            InputStream inputStream ;
            try{
                inputStream = assetManager.open(name);
            }catch(Exception e){
                bSuc = false;
                mFileTable.put(name, bSuc);
                return bSuc;

            }

            try{
                mFileTable.put(name, bSuc);
                inputStream.close();
                return bSuc;
            }catch(Exception e){
                // the asset could be opened, so it is still reported and cached as present
                mFileTable.put(name, bSuc);
                return bSuc;
            }

        }else{
            // Without an asset manager, false is returned but not cached, so a call after
            // PluginsInit still checks the asset.
            bSuc = false;
        }

        return bSuc;

    }

    /**
     * Returns the whole asset, or null if it is missing or the asset manager is not set.
     */
    public byte[] GetAssetBytes(String name){
        byte[] buffer = null;
        if(assetManager != null){

            InputStream inputStream = null;
            try{
                inputStream = assetManager.open(name);

                // The buffer is sized by available() and filled by a single read call.
                int length = inputStream.available();

                buffer = new byte[length];
                inputStream.read(buffer);
                inputStream.close();

                // Entries are added only when absent, so an answer cached earlier is kept.
                if(!mFileTable.containsKey(name) ){
                    mFileTable.put(name, true);
                }
                return buffer;
            }catch(Exception e){
                if(!mFileTable.containsKey(name) ){
                    mFileTable.put(name, false);
                }
            }
        }
        return buffer;

    }

    /**
     * Decodes the asset as UTF-8 after dropping a leading byte order mark: bytes EF BB BF 41 42
     * give "AB". A missing asset or a decoding error gives the empty string.
     */
    public String GetAssetString(String name){
        String result = "";

        byte[] buffer = GetAssetBytes(name);
        if(buffer != null){
            try{
                // skip the UTF-8 byte order mark
                if (buffer.length >= 3 && buffer[0] == (byte)0xef && buffer[1] == (byte)0xbb && buffer[2] ==(byte)0xbf){

                    byte[] decodedBytes = new byte[buffer.length-3];
                    System.arraycopy(buffer, 3, decodedBytes,0, buffer.length-3);
                    result = new String(decodedBytes,"utf-8");
                }else{
                    result = new String(buffer,"utf-8");
                }
            }catch(Exception e){

            }
        }

        return result;
    }



    /**
     * 执行shell命令
     */
    public boolean ExecShellCmd(String cmd){
        DataOutputStream dos = null;
        Process p = null;

        try {
            // Starts a root shell and writes the command and then exit to its standard input. True
            // means only that the shell started and waitFor returned, because the exit status is
            // not checked. If su cannot be run, exec throws and false is returned.
            p = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(p.getOutputStream());

            dos.writeBytes(cmd + "\n");
            dos.writeBytes("exit\n");
            dos.flush();
            p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            // Cleanup failures, including destroy on a process that never started, are swallowed
            // so the result already chosen stands.
            try {
                if (dos != null) {
                    dos.close();
                }
                p.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Opens the system installer for the APK at downloadPath; true means the installer activity
     * was started, not that installation succeeded.
     */
    public boolean InstallApk(String downloadPath,String shopPort) {

        Log.i("FileProvider", "Android下载地址： = "+downloadPath);
        try {
            File file = new File(downloadPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // From Android N on, a file URI handed to another app is rejected, so a content URI
            // with a read grant is used. The authority is shopPort plus ".fileprovider", e.g.
            // "com.example.shop" becomes "com.example.shop.fileprovider". An authority or path
            // that FileProvider does not know makes getUriForFile throw, giving false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {


                // setFlags replaces all flags, so this branch carries only the read grant and the
                // other branch only FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(appContext, shopPort+".fileprovider", file);
                Log.i("FileProvider", "apkUri = "+apkUri.toString());
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }


            unityActivity.startActivity(intent);

            return true;
        } catch (Exception e) {
            Log.i("FileProvider", "Android 安装失败");
        }
        return false;
    }

    /**
     * A separate thread starts the launch intent and then kills this process, while the calling
     * thread finishes the current activity.
     */
    public void RestartApplication()
    {

        new Thread()
        {
            public void run()
            {

                Intent intent = unityActivity.getPackageManager().getLaunchIntentForPackage(unityActivity.getPackageName());


                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                unityActivity.startActivity(intent);

                android.os.Process.killProcess(android.os.Process.myPid());

            }
        }.start();

        unityActivity.finish();
    }

    /**
     * Starts ClearAllDataService with this app's package name under the extra "PackageName", then
     * kills this process on the same thread while the activity finishes.
     */
    public void ClearAllData()
    {
        new Thread() {

            public void run()
            {

                Intent mIntent = new Intent(appContext, ClearAllDataService.class);
                mIntent.putExtra("PackageName", appContext.getPackageName());
                appContext.startService(mIntent);

                android.os.Process.killProcess(android.os.Process.myPid());

            }

        }.start();

        unityActivity.finish();
    }


    /**
     * Launches an explicit component by package and class name; startActivity throws
     * ActivityNotFoundException if no such activity exists.
     */
    public void RK3288CallThridApp(String packagename,String activityName)
    {

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.setComponent(new ComponentName(packagename,activityName));


        unityActivity.startActivity(intent);
    }

    /**
     * Broadcasts the package and class names as extras of the custom action ACTION_ZTL_APPINFO;
     * with a null permission, any receiver registered for that action gets it.
     */
    public void AddPorcessDaemon(String packagename,String activityName)
    {
        final Intent intent = new Intent();
        intent.setAction("ACTION_ZTL_APPINFO");
        intent.putExtra("packagename",packagename);
        intent.putExtra("classname",activityName);
        appContext.sendBroadcast(intent,null);
    }

	/**
	 * Uses the same broadcast pattern with action ACTION_ZTL_ISOPEN; the flag travels as a string,
	 * not a boolean.
	 */
	public void SetIsOpenBicon(String isOpen)
	{
		final Intent intent = new Intent();
        intent.setAction("ACTION_ZTL_ISOPEN");
        intent.putExtra("isopen",isOpen);
        appContext.sendBroadcast(intent,null);
	}

    /**
     * Calls killBackgroundProcesses, which ends only the package's background processes.
     */
    public void ForceStopPackage(String pkgName)
    {

        ActivityManager mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        mActivityManager.killBackgroundProcesses(pkgName);
    }



    /**
     * Kills this process at once, without finishing the activity or running further lifecycle
     * callbacks.
     */
    public void AppQuit()
    {
        android.os.Process.killProcess(android.os.Process.myPid());

    }


    //获取sd卡目录
    public String GetSdDirectory()
    {
        return   Environment.getExternalStorageDirectory().getPath();
    }

    /// <summary>
    /// Determines whether the specified permission is available for the current activity.
    /// </summary>
    /// <param name='permission'>
    /// Identify the permission by its full name (e.g. "android.permission.WRITE_EXTERNAL_STORAGE");
    /// the corresponding constant defined in the Manifest.permission class should be used.
    /// </param>
    /// <returns>
    /// true if the permission is granted, false otherwise
    /// </returns>
    public boolean CheckSelfPermission(String permission) {
        if (ActivityCompat.checkSelfPermission(this.unityActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /// <summary>
    /// Ask permissions to the user.
    /// </summary>
    ///
    public boolean RequestPermissions(String[] permissions) {
        // True means the check ran without an exception and, if any permission was missing, the
        // dialog was requested with request code 1. The user's answer reaches the activity's
        // result callback, not this return value. An empty array requests nothing and returns
        // true.
        Boolean requestNeeded = false;

        try {
            for (String permission : permissions) {
                if (!CheckSelfPermission(permission)) {
                    requestNeeded = true;
                    break;
                }
            }
            if (requestNeeded) {
                ActivityCompat.requestPermissions(
                        this.unityActivity,
                        permissions,
                        1);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /// <summary>
    /// Open self permission page.
    /// </summary>

    public void OpenSelfPermissionPage() {
        // Opens this app's details page in system settings, where the user can grant permissions
        // refused earlier.
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.parse("package:" + this.unityActivity.getPackageName()));
        this.unityActivity.startActivity(localIntent);
    }



    public void ToastMsg(String strMsg, int nDuration, int isShow) {
        // nDuration goes straight to Toast.makeText, so it is Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG; isShow 0 builds the toast but never shows it.
        Toast mToast = Toast.makeText(this.unityActivity.getApplicationContext(), strMsg, nDuration);

        if (isShow != 0) {
            mToast.show();
        }
    }

    /**
     * Returns the version code of the installed package com.google.android.gms, or -1 when it is
     * not installed or the lookup fails.
     */
    public int GetGoogleVersion() {
        int nVersion = -1;

        try {
            PackageManager pm = unityActivity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
            nVersion = pi.versionCode;

        } catch (Exception e) {
            nVersion = -1;
        }

        return nVersion;

    }


    /**
     * Serializes Build fields and the baseband version into a single JSON object string keyed by
     * the field names.
     */
    public String GetUserInfo() throws JSONException {
        JSONObject mobileInfo = new JSONObject();
        mobileInfo.put("MODEL", Build.MODEL);
        mobileInfo.put("CPU_ABI",Build.CPU_ABI);
        mobileInfo.put("HARDWARE",Build.HARDWARE);
        mobileInfo.put("BOARD",Build.BOARD);
        mobileInfo.put("BRAND",Build.BRAND);
        mobileInfo.put("ID",Build.ID);
        mobileInfo.put("PRODUCT",Build.PRODUCT);
        mobileInfo.put("USER",Build.USER);
        mobileInfo.put("DEVICE",Build.DEVICE);
        mobileInfo.put("MANUFACTURER",Build.MANUFACTURER);
        mobileInfo.put("SERIAL",Build.SERIAL);
        mobileInfo.put("BASEBAND", getBaseband_Ver());
        return mobileInfo.toString();
    }


    public String getBaseband_Ver() {
        String Version = "";
        try {
            // SystemProperties is reached by reflection and its static get needs no instance; any
            // failure leaves the empty string, and an unset property yields "no message".
            Class cl = Class.forName("android.os.SystemProperties");
            Method m = cl.getMethod("get", new Class[] {
                    String.class, String.class });
            Object result = m.invoke(null, new Object[] {
                    "gsm.version.baseband", "no message" });
            Version = (String) result;
        } catch (Exception e) {
        }
        return Version;
    }


    public void GetFingerPrint()
    {
        // The fingerprint and device id are requested independently and arrive through separate
        // callbacks; each is forwarded to the registered callback only if one is set when it
        // fires.
        final Fingerprinter fingerprinter = FingerprinterFactory.getInstance( appContext, new Configuration(
                /* version of fingerprinting algorithm */
                3
        ));


        // Then you can just get fingerprint and/or device id

        fingerprinter.getFingerprint(new Function1<FingerprintResult, Unit>() {
            @Override
            public Unit invoke(FingerprintResult result) {

                String fingerprint = result.getFingerprint();
                Log.i("unity", "fingerprint："+" = " + fingerprint);

                if (unityPluginCallback != null) {
                    unityPluginCallback.OnFingerPrint(fingerprint);
                }
                return null;
            }
        });

        fingerprinter.getDeviceId(new Function1<DeviceIdResult, Unit>() {
            @Override
            public Unit invoke(DeviceIdResult result) {

                String deviceId = result.getDeviceId();
                Log.i("unity", "deviceId："+" = " + deviceId);
                if (unityPluginCallback != null) {
                    unityPluginCallback.OnDeviceId(deviceId);
                }
                return null;
            }
        });
    }


}
