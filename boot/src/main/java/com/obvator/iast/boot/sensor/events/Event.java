/*
 * Base of sensor events: it holds a label, a source location and an optional stack, and writes
 * them to an IMessagePacker in a fixed order of label, string payload, then either an end marker
 * or an extra-data list. Subclasses supply equality, hashing and the public send method.
 */
package com.obvator.iast.boot.sensor.events;

import com.obvator.iast.boot.sensor.context.IMessagePacker;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;

import java.util.List;

public abstract class Event {
	protected String eventLabel;
	protected SourceLocation srcLocation;
	protected StackTraceElement[] stack;

	protected Event(final SourceLocation srcLocation, final String label) {
		this.eventLabel = label;
		this.srcLocation = srcLocation;
	}

	protected Event() {

	}

	/**
	 * When the packer returns no file and line data, the record is closed with an end identifier
	 * instead of an array.
	 */
	protected void sendtoScanner(final IMessagePacker packer, final String msg) {
		packer.addEventLabel(eventLabel);
		packer.addStringData(msg);
		final List<String> additionalData = packer.addFileNameAndLineNumber(srcLocation, stack);
		if (additionalData == null) {
			packer.addEndIdentifier();
		} else {
			packer.addArrayData(additionalData);
		}
	}

	public abstract void sendtoScanner(IMessagePacker packer);

	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object obj);

	/**
	 * Drops the first word when it comes before the parameter list, e.g. void run(int) gives
	 * run(int); with no space before the bracket the whole signature is returned. A null
	 * srcLocation throws.
	 */
	protected String getFunction() {
		final String signature = srcLocation.getSignature();
		final int first_space_index = signature.indexOf(' ');
		final int open_bracket_index = signature.indexOf('(');
		if (first_space_index < open_bracket_index) {
			return signature.substring(first_space_index + 1);
		}
		return signature;
	}

}
