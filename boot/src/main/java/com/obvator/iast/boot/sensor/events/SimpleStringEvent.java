/*
 * Sends a labelled string event whose extra data ends with the calling function name; instances
 * come from buildEvent, which takes the label from a SimpleStringEventType.
 */
package com.obvator.iast.boot.sensor.events;

import com.obvator.iast.boot.sensor.context.IMessagePacker;
import com.obvator.iast.boot.sensor.enums.SimpleStringEventType;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;

import java.util.ArrayList;
import java.util.List;

public class SimpleStringEvent extends StringEvent {

	/**
	 * Protected, so callers outside the package or subclasses go through buildEvent.
	 */
	protected SimpleStringEvent(final SourceLocation srcLocation, final String label, final String string) {
        super(srcLocation, label, string);
    }
	

	@Override
    public void sendtoScanner(IMessagePacker packer) {
		packer.addEventLabel(eventLabel);
		packer.addStringData(string);
		// The function name is always added last, after any file and line entries; getFunction
		// throws if srcLocation is null.
		List<String> additionalData = packer.addFileNameAndLineNumber(srcLocation, stack);
		final String function = getFunction();
		if (null == additionalData) {
			additionalData = new ArrayList<>();
		}
		additionalData.add(function);
		packer.addArrayData(additionalData);
    }
	
	/**
	 * The label comes from the enum constant, e.g. XML_PARSE gives XML_Parse.
	 */
	public static SimpleStringEvent buildEvent(final SimpleStringEventType eventType, final SourceLocation srcLocation,
			final String value) {
		return new SimpleStringEvent(srcLocation, eventType.getLabel(), value);
	}

}
