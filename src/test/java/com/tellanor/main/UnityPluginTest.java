/*
 * Checks each UnityPlugin entry point against the Android state that Robolectric's shadows record,
 * starting every test from the same launcher activity as UnityExample. Asynchronous results reach
 * a callback that queues them as strings, and tests poll these with a timeout. Calls that start
 * threads go through callAndSettle, so the assertions wait for those threads. The plugin's
 * callback is a static field shared by all instances, which is why setup clears it.
 */
package com.tellanor.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
    private Activity activity;
    private UnityPlugin plugin;
    private ShadowApplication device;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final UnityPluginCallback callback = new UnityPluginCallback() {
        // Formats: "true /mnt/usb_storage" for a disk change, "id " plus the device id, and "fp "
        // plus the fingerprint; fingerprintFor relies on "fp" sorting before "id".
        public void OnUDiskChange(boolean isIn, String path) { results.add(isIn + " " + path); }
        public void OnDeviceId(String deviceId) { results.add("id " + deviceId); }
        public void OnFingerPrint(String fingerPrint) { results.add("fp " + fingerPrint); }
    };

    @Before
    public void startAsTheGame() throws Exception
    {
        // Without the reset, a callback registered in an earlier test would still be set, and the
        // first assertion in callbackRegisteredOnOneInstanceServesAll expects none.
        UnityPlugin.unityPluginCallback = null;
        activity = UnityExample.gameActivity();
        plugin = new UnityPlugin();
        plugin.PluginsInit(activity);
        device = shadowOf(activity.getApplication());
    }

    private static void callAndSettle(Runnable call) throws InterruptedException
    {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        call.run();
        UnityExample.settle(before);
    }

    @Test
    public void pluginsInitNeedsAnActivity()
    {
        // Assets are reachable after PluginsInit on the Activity; an Application makes PluginsInit
        // throw ClassCastException, so the context is cast to Activity.
        assertTrue(plugin.IsAssetExists("hello.txt"));
        assertThrows(ClassCastException.class, () -> new UnityPlugin().PluginsInit(activity.getApplication()));
    }

    @Test
    public void callbackRegisteredOnOneInstanceServesAll() throws Exception
    {
        callAndSettle(plugin::GetFingerPrint);
        // With no callback registered, the fingerprint result and the device id result each leave
        // one log entry under tag "unity".
        assertEquals(2, ShadowLog.getLogsForTag("unity").size());
        // Registering on a new instance makes the first instance deliver both results to the
        // callback, one poll each.
        new UnityPlugin().RegistUnityPluginCallback(callback);
        plugin.GetFingerPrint();
        assertNotNull(results.poll(5, TimeUnit.SECONDS));
        assertNotNull(results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void pseudoIdIsStableAndFollowsTheBuildFields()
    {
        String id = plugin.GetUniquePsuedoID();
        assertEquals(id, plugin.GetUniquePsuedoID());
        ShadowBuild.setBrand("samsung");
        // A changed Build field changes the id, so it is derived from the build fields, not stored
        // after the first call.
        assertNotEquals(id, plugin.GetUniquePsuedoID());
    }

    @Test
    public void assetsAreReadAndTheByteOrderMarkSkipped()
    {
        // 23 bytes against a 20-character string: GetAssetBytes keeps the 3-byte UTF-8 byte order
        // mark that GetAssetString drops.
        assertEquals(23, plugin.GetAssetBytes("hello.txt").length);
        assertEquals("Hello from the game\n", plugin.GetAssetString("hello.txt"));
        // A missing asset gives false, null and an empty string rather than an exception.
        assertFalse(plugin.IsAssetExists("missing.txt"));
        assertNull(plugin.GetAssetBytes("missing.txt"));
        assertEquals("", plugin.GetAssetString("missing.txt"));
    }

    @Test
    public void shellCommandRunsThroughSu() throws Exception
    {
        File marker = File.createTempFile("shell", ".marker");
        // Deleting the fresh temp file leaves a unique path that does not exist, so its existence
        // afterwards proves the command ran.
        marker.delete();
        assertTrue(plugin.ExecShellCmd("touch " + marker));
        assertTrue(marker.exists());
        marker.delete();
        // a wait cut short is a failure, not a success
        Thread.currentThread().interrupt();
        // The command itself would succeed; the false comes from the interrupt flag already set on
        // the calling thread.
        assertFalse(plugin.ExecShellCmd("true"));
    }

    @Test
    public void installApkStartsTheInstallerThroughTheFileProvider()
    {
        String apk = new File(Environment.getExternalStorageDirectory(), "game.apk").getPath();
        // An unknown package gives false and starts nothing; with the game's own package the URI
        // uses the authority com.tellanor.main.fileprovider and the root "external" for external
        // storage.
        assertFalse(plugin.InstallApk(apk, "com.unknown.shop"));
        assertNull(device.getNextStartedActivity());
        assertTrue(plugin.InstallApk(apk, "com.tellanor.main"));
        Intent intent = device.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.tellanor.main.fileprovider/external/game.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The flags are compared exactly, so the intent carries the read grant and no other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void restartRelaunchesFinishesAndKills() throws Exception
    {
        callAndSettle(plugin::RestartApplication);
        Intent intent = device.getNextStartedActivity();
        assertEquals(activity.getComponentName(), intent.getComponent());
        // The relaunch targets the activity that gameActivity registered as launcher, with
        // CLEAR_TOP set so activities above it are closed.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void clearAllDataStartsTheServiceThatClearsTheData() throws Exception
    {
        // One item of each kind of app data: a file, a cache file, shared preferences and a
        // database.
        File file = new File(activity.getFilesDir(), "save.dat");
        assertTrue(file.createNewFile());
        File cache = new File(activity.getCacheDir(), "cached.tmp");
        assertTrue(cache.createNewFile());
        assertTrue(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("level", 3).commit());
        activity.openOrCreateDatabase("game.db", Context.MODE_PRIVATE, null).close();
        File prefs = new File(activity.getDataDir(), "shared_prefs/prefs.xml");
        assertTrue(prefs.exists());

        callAndSettle(plugin::ClearAllData);
        assertTrue(activity.isFinishing());
        // ClearAllData finishes the activity and kills the process itself; the clearing is left to
        // the service it starts.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent intent = device.getNextStartedService();
        assertEquals("com.tellanor.main", intent.getStringExtra("PackageName"));
        // Robolectric does not run started services, so the service is built from the recorded
        // intent and given startId 1, the latest start, which lets stopSelf(1) stop it.
        ClearAllDataService service = Robolectric.buildService(ClearAllDataService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Every item is gone, though the service keeps the data directory itself.
        for (File gone : new File[] {file, cache, prefs, activity.getDatabasePath("game.db")}) {
            assertFalse(gone.toString(), gone.exists());
        }
    }

    @Test
    public void thirdAppStartsAsFromTheLauncher()
    {
        // The app is started as the launcher would start it: ACTION_MAIN, CATEGORY_LAUNCHER and an
        // explicit component whose class is the second argument.
        plugin.RK3288CallThridApp("com.other.app", "com.other.app.Main");
        Intent intent = device.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.other.app.Main", intent.getComponent().getClassName());
    }

    @Test
    public void processDaemonIsBroadcast()
    {
        plugin.AddPorcessDaemon("com.other.app", "com.other.app.Main");
        Intent intent = device.getBroadcastIntents().get(0);
        assertEquals("ACTION_ZTL_APPINFO", intent.getAction());
        assertEquals("com.other.app", intent.getStringExtra("packagename"));
        assertEquals("com.other.app.Main", intent.getStringExtra("classname"));
    }

    @Test
    public void barIconSwitchIsBroadcast()
    {
        plugin.SetIsOpenBicon("1");
        Intent intent = device.getBroadcastIntents().get(0);
        assertEquals("ACTION_ZTL_ISOPEN", intent.getAction());
        assertEquals("1", intent.getStringExtra("isopen"));
    }

    @Test
    public void forceStopKillsTheBackgroundProcesses()
    {
        // The shadow records the last package that killBackgroundProcesses was asked for.
        plugin.ForceStopPackage("com.other.app");
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.other.app", shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void quitKillsTheProcess()
    {
        plugin.AppQuit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sdDirectoryIsTheExternalStorage()
    {
        assertEquals(Environment.getExternalStorageDirectory().getPath(), plugin.GetSdDirectory());
    }

    @Test
    public void permissionsAreCheckedAskedForAllAndTheirPageOpened()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(plugin.CheckSelfPermission(Manifest.permission.CAMERA));
        assertFalse(plugin.CheckSelfPermission(Manifest.permission.RECORD_AUDIO));
        assertTrue(plugin.RequestPermissions(new String[] {Manifest.permission.CAMERA}));
        // When every permission is already granted, RequestPermissions still returns true but asks
        // for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertTrue(plugin.RequestPermissions(both));
        // With one missing, the whole list is requested, the granted CAMERA included.
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        device.clearNextStartedActivities();
        plugin.OpenSelfPermissionPage();
        Intent intent = device.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.tellanor.main", intent.getDataString());
    }

    @Test
    public void toastIsShownOnlyWhenAsked()
    {
        // The third argument switches the toast: 0 shows nothing, 1 shows it with the given
        // duration.
        plugin.ToastMsg("hidden", Toast.LENGTH_SHORT, 0);
        assertEquals(0, ShadowToast.shownToastCount());
        plugin.ToastMsg("Saved", Toast.LENGTH_LONG, 1);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void googleVersionIsTheServicesVersionCode()
    {
        // The result is -1 while com.google.android.gms is not installed; once it is, its
        // versionCode is returned as is.
        assertEquals(-1, plugin.GetGoogleVersion());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.versionCode = 244337000;
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertEquals(244337000, plugin.GetGoogleVersion());
    }

    @Test
    public void userInfoHasTheBuildFieldsAndTheBaseband() throws Exception
    {
        JSONObject info = new JSONObject(plugin.GetUserInfo());
        assertEquals(Build.MODEL, info.getString("MODEL"));
        assertEquals(Build.MANUFACTURER, info.getString("MANUFACTURER"));
        assertEquals("no message", info.getString("BASEBAND"));
    }

    @Test
    public void fingerprintAndDeviceIdFollowTheAndroidId() throws Exception
    {
        plugin.RegistUnityPluginCallback(callback);
        // Two ANDROID_IDs must give two fingerprints, so the ANDROID_ID is part of what is hashed.
        assertNotEquals(fingerprintFor("1111aaaa2222bbbb"), fingerprintFor("3333cccc4444dddd"));
    }

    private String fingerprintFor(String androidId) throws InterruptedException
    {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        plugin.GetFingerPrint();
        // The two results come from separate threads in either order; sorting puts "fp …" before
        // "id …" because 'f' < 'i', so both[0] is the fingerprint.
        String[] both = {results.poll(5, TimeUnit.SECONDS), results.poll(5, TimeUnit.SECONDS)};
        Arrays.sort(both);
        assertEquals("id " + androidId, both[1]);
        // 64 lowercase hex digits are the 32 bytes of a SHA-256 digest.
        assertTrue(both[0], both[0].matches("fp [0-9a-f]{64}"));
        return both[0];
    }

    @Test
    public void removableStorageChangesReachTheCallback()
    {
        plugin.RegistUnityPluginCallback(callback);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.parse("file:///mnt/usb_storage")));
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.parse("file:///mnt/usb_storage")));
        // Receivers run when the main looper is idled, in the order sent, so a plain poll without
        // a timeout suffices.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true /mnt/usb_storage", results.poll());
        assertEquals("false /mnt/usb_storage", results.poll());
    }
}
