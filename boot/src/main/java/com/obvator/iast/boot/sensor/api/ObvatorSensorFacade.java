/*
 * Gives instrumentation code one entry point for reporting sensor events. Each sendXxx method
 * wraps its text and source location in an event of the matching type and passes it to
 * ObvatorSensor.send, so all of them are dropped while sending is disabled. Reflection events also
 * use a per-thread nesting counter, kept per event type in a shared map. Each reported reflection
 * event leaves the counter raised until markReflectionEventComplete is called on the same thread,
 * and further reflection on that thread is not reported meanwhile.
 */
package com.obvator.iast.boot.sensor.api;

import com.obvator.iast.boot.sensor.enums.SimpleStringEventType;
import com.obvator.iast.boot.sensor.events.Event;
import com.obvator.iast.boot.sensor.events.SQLEvent;
import com.obvator.iast.boot.sensor.events.SimpleStringEvent;
import com.obvator.iast.boot.sensor.events.StringEvent;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.boot.sensor.util.ObvatorCoreSensorUtil;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facade pattern for reducing the complexity of the internal system. Used to
 * provide simpler high-level interface to the internal detection engine system
 * classes.
 */
public class ObvatorSensorFacade implements SensorFacade {

	/**
	 * Maps each event type to a ThreadLocal depth counter, and a thread counts as inside that
	 * advice while its value is above zero; sendReflectionEvent writes the REFLECTION entry.
	 */
	private static Map<SimpleStringEventType, ThreadLocal<Integer>> adviceStackMonitor = new ConcurrentHashMap<>();
	/**
	 * Guards creation and update of map entries so two threads cannot each install their own
	 * ThreadLocal for the same type, which would discard one thread's count.
	 */
	private static final Object lockObject = new Object();

	@Override
	public void enableSensorTx() {
		ObvatorSensor.enableSensorTx();
	}

	@Override
	public void disableSensorTx() {
		ObvatorSensor.disableSensorTx();
	}

	@Override
	public boolean isSensorTxEnabled() {
		return ObvatorSensor.isSensorTxEnabled();
	}

	@Override
	public boolean send(Event event) {
		return ObvatorSensor.send(event);
	}

	public void sendTemplateRenderingEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.TEMPLATE_RENDER, message, source);
	}

	public void sendXmlParseEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.XML_PARSE, message, source);
	}

	public void sendDeserializationEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.DESERIALIZATION, message, source);
	}

	public void sendFileOpenEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.FILE_OPEN, message, source);
	}

	public void sendLDAPEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.LDAP_QUERY, message, source);
	}

	public void sendHibernateQueryEvent(String sql, SourceLocation source) {
		sendEvent(SimpleStringEventType.HIBERNATE_QUERY, sql, source);
	}

	public void sendExecCmdEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.EXEC_CMD, message, source);
	}

	public void sendUrlOpenEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.URL_OPEN, message, source);
	}

	public void sendXPathQueryEvent(String message, SourceLocation source) {
		sendEvent(SimpleStringEventType.XPATH_QUERY, message, source);
	}

	public void sendExpressionEvent(String expression, SourceLocation source) {
		sendEvent(SimpleStringEventType.EXPRESSION_LANG_EVAL, expression, source);
	}

	private void sendEvent(SimpleStringEventType eventType, String message, SourceLocation source) {
		sendEvent(eventType, message, source, true /* inline */, true /* enter */);
	}

	/**
	 * Builds a SimpleStringEvent from type, source and message and sends it; the send result is
	 * discarded.
	 */
	private void sendEvent(SimpleStringEventType eventType, String message, SourceLocation source, boolean inline, boolean enter) {
		StringEvent evt = SimpleStringEvent.buildEvent(eventType, source, message);
		this.send(evt);
	}

	public void sendSQLEvent(String sql, String database, SourceLocation source) {
		// SQL events carry the database name as well as the statement and bypass the string-event
		// builder.
		this.send(new SQLEvent(source, database, sql));
	}

	public void sendTemplateRenderForReturnValueEvent(String injectedContent, SourceLocation source) {
		sendEvent(SimpleStringEventType.TEMPLATE_RENDER, injectedContent, source, true /* inline */, false /* enter */);
	}

	public void sendReflectionEvent(String className, SourceLocation source) {
		// The enable flag and the nesting counter are checked first, so disabled or nested calls
		// return without inspecting the class name.
		if (isSensorTxEnabled() && !isNestedInvocation(SimpleStringEventType.REFLECTION)) {
			if (ObvatorCoreSensorUtil.isReflectionExecutionInjected(className)) {

				synchronized (lockObject) {
					// The counter is raised before the event is sent, so any later call to this
					// method on the same thread before markReflectionEventComplete is treated as
					// nested and skipped.
					markAdviceEntry(SimpleStringEventType.REFLECTION);
				}

				sendEvent(SimpleStringEventType.REFLECTION, className, source);
			}
		}
	}

	public void markReflectionEventComplete() {
		synchronized (lockObject) {
			// Pairs with the markAdviceEntry call in sendReflectionEvent; without it the calling
			// thread's counter stays above zero and its later reflection events are dropped.
			markAdviceExit(SimpleStringEventType.REFLECTION);
		}
	}

	/**
	 * Returns true only when this thread's counter for the type exists and is above zero; a
	 * missing map entry or an unset ThreadLocal both count as not nested, and the read runs
	 * without the lock, relying on the ConcurrentHashMap.
	 */
	private boolean isNestedInvocation(SimpleStringEventType event) {
		final long id = Thread.currentThread().getId();

		if (!adviceStackMonitor.containsKey(event)) {
			ObvatorLogger.trace("NOT NESTED1! %s", String.valueOf(id));
			return false;
		}

		final ThreadLocal<Integer> stackNest = adviceStackMonitor.get(event);
		if (stackNest == null) {
			ObvatorLogger.trace("NOT NESTED2! %s", String.valueOf(id));
			return false;
		}

		final Integer value = stackNest.get();
		final boolean result = value != null && value.compareTo(0) > 0;
		if (result) {
			ObvatorLogger.trace("IS NESTED! %s", String.valueOf(id));
		} else {
			ObvatorLogger.trace("NOT NESTED3! %s", String.valueOf(id));
		}

		return result;
	}

	private void markAdviceEntry(SimpleStringEventType event) {
		// Reuses the existing ThreadLocal for the type so other threads' counts survive, and the
		// put below stores a newly created one. Example: the first entry on a thread sets 1 and a
		// nested second entry sets 2.
		ThreadLocal<Integer> stackNest = !adviceStackMonitor.containsKey(event) ? new ThreadLocal<>() : adviceStackMonitor.get(event);
		Integer value = stackNest.get();
		if (value == null) {
			stackNest.set(1);
		} else {
			stackNest.set(value + 1);
		}
		adviceStackMonitor.put(event, stackNest);
	}

	private void markAdviceExit(SimpleStringEventType event) {
		ThreadLocal<Integer> stackNest = adviceStackMonitor.get(event);
		if (stackNest != null) {
			Integer value = stackNest.get();
			// Example: a depth of 2 drops to 1, while a depth of 1 or an unset value removes the
			// thread's value, so isNestedInvocation then sees null and reports not nested.
			if (value != null && value > 1) {
				stackNest.set(value - 1);
			} else {
				stackNest.remove();
				ObvatorLogger.trace("BYE LEAVNIG NOW! %s", String.valueOf(Thread.currentThread().getId()));
			}
		}
	}

}
