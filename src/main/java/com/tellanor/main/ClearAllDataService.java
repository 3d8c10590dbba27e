/*
 * Empties an installed package's data directory on each start command, logging any failure instead
 * of throwing it, then stops itself.
 */
package com.tellanor.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * Started by UnityPlugin.ClearAllData in a process of its own, so it outlives the game's process:
 * deletes everything under the data directory of the package named by "PackageName", then stops.
 */
public class ClearAllDataService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try {
            String packageName = intent.getStringExtra("PackageName");
            clear(new File(getPackageManager().getApplicationInfo(packageName, 0).dataDir));
        } catch (Exception e) {
            Log.e("ClearAllDataService", "clear failed", e);
        }
        // Reached after a failure too, so the service never stays running.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static void clear(File dir)
    {
        // listFiles gives null for a plain file, which ends the recursion; children are deleted
        // before their parent, and the top directory itself is kept.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
                child.delete();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
