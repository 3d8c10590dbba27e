// Stand-in for the fingerprinting library, which no registry reachable here serves: called members only.
package com.fingerprintjs.android.fingerprint;

public class FingerprintResult {
    private final String fingerprint;

    FingerprintResult(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getFingerprint() {
        return fingerprint;
    }
}
