/*
 * Static checks for injected markers in strings. One looks for the start tag alone, ignoring case
 * and returning false for null; the other needs both tags, with case matched, in any order.
 */
package com.obvator.iast.boot.sensor.util;

import static com.obvator.iast.boot.sensor.util.SensorConstants.INJECTED_END_TAG;
import static com.obvator.iast.boot.sensor.util.SensorConstants.INJECTED_START_TAG;

public class ObvatorCoreSensorUtil{
	

	private ObvatorCoreSensorUtil() {

	}

	public static boolean isReflectionExecutionInjected(String content) {
		return content != null && content.toLowerCase().contains(INJECTED_START_TAG.toLowerCase());
	}

	public static boolean isContentInjected(String content) {
		return  content.contains(INJECTED_START_TAG) && content.contains(INJECTED_END_TAG);
	}

}
