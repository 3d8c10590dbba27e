// Stand-in for the fingerprinting library, which no registry reachable here serves: called members only.
package com.fingerprintjs.android.fingerprint;

public class Configuration {
    final int version;

    public Configuration(int version) {
        this.version = version;
    }
}
