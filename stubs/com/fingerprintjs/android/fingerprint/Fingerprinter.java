// Stand-in for the fingerprinting library, which no registry reachable here serves: called members only.
// The device ID is the ANDROID_ID; the fingerprint is a SHA-256 of the build fields, the ANDROID_ID and
// the configuration's version. Each result is computed and handed on in a thread of its own.
package com.fingerprintjs.android.fingerprint;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Fingerprinter {
    private final Context context;
    private final Configuration configuration;

    Fingerprinter(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void getFingerprint(final Function1<FingerprintResult, Unit> listener) {
        new Thread(() -> listener.invoke(new FingerprintResult(fingerprint()))).start();
    }

    public void getDeviceId(final Function1<DeviceIdResult, Unit> listener) {
        new Thread(() -> listener.invoke(new DeviceIdResult(androidId()))).start();
    }

    private String androidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String fingerprint() {
        String signals = String.join("\n", Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE,
                Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.FINGERPRINT, Build.VERSION.RELEASE,
                String.valueOf(Build.VERSION.SDK_INT), androidId(), String.valueOf(configuration.version));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signals.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
