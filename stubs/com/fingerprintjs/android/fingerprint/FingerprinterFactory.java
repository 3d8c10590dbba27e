// Stand-in for the fingerprinting library, which no registry reachable here serves: called members only.
package com.fingerprintjs.android.fingerprint;

import android.content.Context;

public class FingerprinterFactory {
    public static Fingerprinter getInstance(Context context, Configuration configuration) {
        return new Fingerprinter(context.getApplicationContext(), configuration);
    }
}
