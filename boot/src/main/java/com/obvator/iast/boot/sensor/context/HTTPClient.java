/*
 * Runs on a pool worker to send one batch of events. Each event writes itself into a fresh
 * MessagePacker, and the packer's Base64 payload is POSTed to the bridge URL. Anything other than
 * an HTTP 200 reply, including any exception, switches off event transmission.
 */
package com.obvator.iast.boot.sensor.context;

import com.obvator.iast.boot.sensor.api.ObvatorSensorFacade;
import com.obvator.iast.boot.sensor.events.Event;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.boot.sensor.util.SensorConstants;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * HTTPClient handling.
 */
class HTTPClient implements Runnable {

	/**
	 * The facade has no instance fields, so this one only serves to reach the static switch in
	 * ObvatorSensor.
	 */
	private final ObvatorSensorFacade sensorFacade = new ObvatorSensorFacade();
	private final Collection<Event> events;
	private final MessagePacker packer;
	/**
	 * Read once when the class is initialized; if the property is unset the value is null, every
	 * request then fails in the CustomHTTPS constructor, and transmission is disabled.
	 */
	private static final String BRIDGE_URL = System.getProperty(SensorConstants.SENSOR_PROP_AGENTURL);

	public HTTPClient(Collection<Event> events) {

		for (Event event : events) {
			ObvatorLogger.debug("Intializing with %s", event.toString());
		}

		// Copying lets the caller clear or reuse its collection after construction; the copy does
		// not keep the caller's iteration order.
		this.events = new HashSet<>(events);
		this.packer = new MessagePacker();
    	}

	public HTTPClient(Event event) {
		this.events = Collections.singleton(event);
		packer = new MessagePacker();
	}

	/**
	 * Sending message to bridge
	 */

	public void run() {

		try {

			for (Event event : events) {
				ObvatorLogger.debug("Consume %s", event.toString());
				// Each event appends its own records to the shared packer, so all events of the
				// batch end up in one payload.
				event.sendtoScanner(packer);
			}

			// popEncodedData adds the version and scan-id records and resets the packer; it
			// returns null when no Base64 encoder could be loaded, which makes makePOSTRequest
			// throw and disables transmission.
			final String payload = packer.popEncodedData();
			CustomHTTPS https = new CustomHTTPS(BRIDGE_URL);
			int serverCode = https.makePOSTRequest(payload);

			ObvatorLogger.debug("CustomHTTPS.makePOSTRequest() SC=%d", serverCode);

			// Check server code
			if (serverCode == HttpURLConnection.HTTP_OK) {
				return;
			}

			// Not 200
			ObvatorLogger.debug(String.format("Bridge returned code %d", serverCode));

		} catch (Exception e) {

			ObvatorLogger.debug(String.format(
					"HttpClient.send - Exception %s Exception Message: %s",
					e.getClass().getName(), e.getMessage()));

		}

		// turn off hooks
		ObvatorLogger.debug("Communication with bridge failed : Disabling hooks");
		// Any non-200 status or exception disables transmission process-wide, since the flag is
		// static in ObvatorSensor.
		sensorFacade.disableSensorTx();

	}
}
