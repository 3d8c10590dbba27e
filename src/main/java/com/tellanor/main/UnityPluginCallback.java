/*
 * Receives removable storage changes and the fingerprint and device id strings that UnityPlugin
 * reports.
 */
package com.tellanor.main;

public interface UnityPluginCallback {

	public void OnUDiskChange(final boolean isIn, final String path);



	public void OnDeviceId(final String deviceId);

	public void OnFingerPrint(final String fingerPrint);

}
