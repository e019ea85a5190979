/*
 * Holds the process-wide switch for sending sensor events and hands events to the shared
 * EventConsumer queue. send lazily starts a single consumer thread, or restarts it after it dies.
 * It then offers the event for at most 75 ms when sending is enabled and returns true only when
 * the event was queued.
 */
package com.obvator.iast.boot.sensor.api;

import com.obvator.iast.boot.sensor.context.EventConsumer;
import com.obvator.iast.boot.sensor.events.Event;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Private class for http communication internals.
 */
class ObvatorSensor {

	private static Thread consumerThread = null;
	private static AtomicBoolean sensorTxEnabled = new AtomicBoolean(false);

	public static void enableSensorTx() {
		sensorTxEnabled.set(true);
	}

	public static void disableSensorTx() {
		sensorTxEnabled.set(false);
	}

	public static boolean isSensorTxEnabled() {
		return sensorTxEnabled != null && sensorTxEnabled.get();
	}

	public static boolean send(Event event) {

		EventConsumer consumer = EventConsumer.getInstance();

		// start consumers if it is dead or not started
		synchronized (ObvatorSensor.class) {
			// Checked under the class lock so concurrent callers start at most one consumer; a
			// consumer that returned after an interrupt is replaced on the next send, and the
			// thread is started even while sending is disabled.
			if ( (consumerThread == null) || (!consumerThread.isAlive()) ){
				ObvatorLogger.debug("send(): starting EventConsumer Thread");
				consumerThread = new Thread(consumer);
				consumerThread.start();
			}
		}

		boolean status = false;

		if (isSensorTxEnabled()) {

			try {

				if (!consumer.submit(event, 75, TimeUnit.MILLISECONDS)) {

					ObvatorLogger.debug("send(): Ignorning %s due to full blocking queue", event.toString());

				} else {
					status = true;
					ObvatorLogger.debug(" -> sent %s", event.toString());
				}

			}catch (Exception e){

				ObvatorLogger.debug("send(): Ignorning %s due to %s", event.toString(), e.getMessage());

				if (e instanceof InterruptedException) {
					// Restores the interrupt flag that the interrupted offer cleared, so callers
					// further up still see the interrupt.
					Thread.currentThread().interrupt();
				}

			}

		} else {

			ObvatorLogger.debug("send(): Ignorning %s due to hooks being disabled", event.toString());

		}

		return status;
	}

}
