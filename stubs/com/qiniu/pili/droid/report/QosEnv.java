// Stand-in for the Qiniu PLDroid QoS report SDK (not served by any registry): keeps the
// environment strings the player sets.
package com.qiniu.pili.droid.report;

/**
 * Environment of the QoS reports: the components' versions and the base method ("play").
 */
public class QosEnv {
	private static volatile String componentsVersion;
	private static volatile String baseMethod;

	public static void setComponentsVersion(String version) {
		componentsVersion = version;
	}

	public static void setBaseMethod(String method) {
		baseMethod = method;
	}
}
