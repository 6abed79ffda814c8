// Stand-in for the Qiniu PLDroid QoS report SDK (not served by any registry): answers the
// reporter's sampling interval for playback.
package com.qiniu.pili.droid.report.core;

/**
 * QoS reporter settings: how often, in seconds, a playback sample is taken.
 */
public class QosReporter {
	private static final int SAMPLE_INTERVAL_PLAY = 10;

	public static int getSampleIntervalPlay() {
		return SAMPLE_INTERVAL_PLAY;
	}
}
