/*
 * Base for events whose payload is a single string, giving them a readable form and value equality
 * over payload, label and source location.
 */
package com.obvator.iast.boot.sensor.events;

import com.obvator.iast.boot.sensor.context.IMessagePacker;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;

import java.util.Objects;

public abstract class StringEvent extends Event {
	
	protected String string;
	
	public StringEvent(final SourceLocation srcLocation, final String label, final String string) {
		super(srcLocation, label);
		this.string = string;
	}

	
	/**
	 * Uses the base path: label, string, then file and line data or an end marker.
	 */
	@Override
	public void sendtoScanner(final IMessagePacker packer) {
		sendtoScanner(packer, this.string);
	}
	
	/**
	 * Throws NullPointerException when srcLocation is null, unlike hashCode and equals, which
	 * allow it.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(eventLabel).append(" [").append(string).append("]")
				.append(srcLocation.toString()).toString();
	}

	/**
	 * Hashes only the file name and line rather than the whole location, so locations that are
	 * equal must share those two fields for hash codes to match.
	 */
	@Override
	public int hashCode() {
		if (srcLocation == null) {
			return Objects.hash(string, eventLabel);
		}
		return Objects.hash(string, eventLabel, srcLocation.getFileName(), srcLocation.getLine());
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Any StringEvent subtype can equal another, e.g. an SQLEvent and a SimpleStringEvent with
		// the same label, string and location; the SQL database and function fields are not
		// compared.
		if (!(obj instanceof StringEvent)) {
			return false;
		}
		final StringEvent other = (StringEvent) obj;
		boolean equality = true;

		if (string == null) {
			equality &= other.string == null;
		} else {
			equality &= Objects.equals(string, other.string);
		}

		if (srcLocation == null) {
			equality &= other.srcLocation == null;
		} else {
			equality &= Objects.equals(srcLocation, other.srcLocation);
		}

		equality &= Objects.equals(eventLabel, other.eventLabel);

		return equality;
	}
}
