/*
 * main passes the call list into Robolectric's sandbox through a system property and has JUnit run
 * only the run method. run builds the launcher activity, fixes the ANDROID_ID and initialises
 * UnityPlugin with a printing callback. For each call it snapshots the live threads, makes the
 * call, waits in settle, then prints through report. gameActivity and settle are shared with
 * UnityPluginTest.
 */
package com.tellanor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: it does the Unity game's part under Robolectric, the Android host here. It is not a test.
 * Each command-line argument is one call, "Name:arg1,arg2" (a String[] argument's items joined by '|'),
 * made by name on UnityPlugin as Unity does; "MediaMounted:path" and "MediaUnmounted:path" play the
 * device's removable storage. After each call it prints what the call made the device do.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // the run happens in Robolectric's sandbox, whose classes see the calls through a property
        System.setProperty("example.calls", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(UnityExample.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 1 only when run itself fails; a call that throws is printed and the run
        // goes on.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The game's Activity, which the game's manifest would make the app's launcher activity. */
    static Activity gameActivity() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName name = activity.getComponentName();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the component with a MAIN/LAUNCHER filter makes package-manager lookups of
        // the app's launcher activity resolve to this one.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(name, launcher);
        return activity;
    }

    @Test
    public void run() throws Exception
    {
        Activity activity = gameActivity();
        // A fixed ANDROID_ID makes the printed device id and fingerprint the same on every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36");
        UnityPlugin plugin = new UnityPlugin();
        plugin.PluginsInit(activity);
        plugin.RegistUnityPluginCallback(new UnityPluginCallback() {
            public void OnUDiskChange(boolean isIn, String path) { System.out.println("  OnUDiskChange(" + isIn + ", " + path + ")"); }
            public void OnDeviceId(String deviceId) { System.out.println("  OnDeviceId(" + deviceId + ")"); }
            public void OnFingerPrint(String fingerPrint) { System.out.println("  OnFingerPrint(" + fingerPrint + ")"); }
        });
        for (String call : System.getProperty("example.calls").split("\n")) {
            System.out.println(call);
            String name = call.split(":", 2)[0];
            // Example: "ToastMsg:Saved,1,1" gives name ToastMsg and args [Saved, 1, 1]; limit 2
            // keeps later colons in the arguments, and limit -1 keeps trailing empty ones, so
            // "SetIsOpenBicon:" passes one empty string while a call without ':' passes none.
            String[] args = call.contains(":") ? call.split(":", 2)[1].split(",", -1) : new String[0];
            // settle waits only for threads missing from this snapshot.
            Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                // Any name starting with Media is a broadcast, not a plugin call: MediaMounted
                // sends ACTION_MEDIA_MOUNTED and every other such name sends
                // ACTION_MEDIA_UNMOUNTED.
                if (name.startsWith("Media")) {
                    Uri path = Uri.fromFile(new File(args[0]));
                    activity.sendBroadcast(new Intent(name.equals("MediaMounted") ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED, path));
                } else {
                    Method method = find(name, args.length);
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        // int parameters are parsed, and a bad number lands in the generic catch;
                        // String[] ones are split on the escaped '|'; all others get the raw
                        // string, so "RequestPermissions:a|b" passes a two-item array.
                        values[i] = type == int.class ? Integer.valueOf(args[i]) : type == String[].class ? args[i].split("\\|") : args[i];
                    }
                    System.out.println("  returns " + method.invoke(plugin, values));
                }
            } catch (InvocationTargetException e) {
                System.out.println("  error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            // Waiting before reporting lets asynchronous results and main-looper work finish, so
            // report sees their effects.
            settle(threads);
            report(activity);
        }
    }

    private static Method find(String name, int count) throws NoSuchMethodException
    {
        // Only the name and parameter count are matched; between overloads with equal counts,
        // whichever getMethods lists first wins, in an unspecified order.
        for (Method method : UnityPlugin.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == count) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + count + " arguments");
    }

    /** Lets the threads that a call started end (asynchronous results among them), for 5 s at most. */
    static void settle(Set<Thread> before) throws InterruptedException
    {
        // Every 20 ms the main looper is drained and the live threads compared with the snapshot;
        // it returns once all threads the call started have ended, or silently after 5 s.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
            if (started.isEmpty()) {
                return;
            }
        }
    }

    /**
     * These remember what report has already printed, since the shadows keep counts and flags that
     * would otherwise be printed again after every later call.
     */
    private static int toasts;
    private static String stopped;
    private static boolean finishing;

    private static void report(Activity activity)
    {
        ShadowApplication device = shadowOf(activity.getApplication());
        for (Intent intent; (intent = device.getNextStartedActivity()) != null; ) {
            System.out.println("  started activity " + intent.toUri(0));
        }
        for (Intent intent; (intent = device.getNextStartedService()) != null; ) {
            System.out.println("  started service " + intent.toUri(0));
            try {
                // Robolectric only records started services, so each one is built from its
                // component's class name and given one start command, which lets ClearAllData
                // really empty the data.
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("  error: " + e);
            }
        }
        for (Intent intent : device.getBroadcastIntents()) {
            System.out.println("  broadcast " + intent.toUri(0));
        }
        device.clearBroadcastIntents();
        // Only the latest toast's text is printed, so two toasts in one call give one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast shown: " + ShadowToast.getTextOfLatestToast());
        }
        String background = shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).getBackgroundPackage();
        // The shadow keeps the last package passed to killBackgroundProcesses; it is printed only
        // when it changes, so killing the same package twice in a row shows once.
        if (background != null && !background.equals(stopped)) {
            System.out.println("  background processes killed: " + (stopped = background));
        }
        if (activity.isFinishing() && !finishing) {
            System.out.println("  game activity finishing");
            finishing = true;
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("  process killed");
            ShadowProcess.clearKilledProcesses();
        }
    }
}
