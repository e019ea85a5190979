/*
 * Carries an SQL query string plus the detected database kind and calling function, and sends them
 * together as one extra-data array after the query.
 */
package com.obvator.iast.boot.sensor.events;

import com.obvator.iast.boot.sensor.context.IMessagePacker;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.util.ArrayList;
import java.util.List;

public class SQLEvent extends StringEvent {
	private String database;
	private String function;

	public SQLEvent(final SourceLocation srcLocation, final String prodName, final String sql) {
		super(srcLocation, "Sql_Query", sql);
		// A failure here, such as a null product name or a null location, leaves database or
		// function null; the event is still built and the send step omits the missing entries.
		try {
			final Database db = Database.fromString(prodName);
			if (db == Database.DB_OTHER) {
				this.database = "database=" + prodName;
			} else {
				this.database = "database=" + db.toString();
			}
			this.function = getFunction();
		} catch (final Exception e) {
			ObvatorLogger.debug("Failed to detect database: %s", e.getMessage());
		}
	}

	@Override
	public void sendtoScanner(IMessagePacker packer) {
		packer.addEventLabel(eventLabel);
		packer.addStringData(string);
		// Unlike the base send, an array is sent every time, even when empty, and no end
		// identifier is written.
		final List<String> additionalData = new ArrayList<String>();
		if (database != null) {
			additionalData.add(database);
		}
		if (function != null) {
			additionalData.add(function);
		}
		// Stack file and line entries, if any, follow the database and function entries.
		final List<String> stackData = packer.addFileNameAndLineNumber(srcLocation, stack);
		if (stackData != null) {
			additionalData.addAll(stackData);
		}
		packer.addArrayData(additionalData);
	}
}
