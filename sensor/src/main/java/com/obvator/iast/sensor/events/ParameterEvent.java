package com.obvator.iast.sensor.events;

import com.obvator.iast.boot.sensor.events.StringEvent;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;

/**
 * A read of a request parameter: the HTTP method the parameter came with is the label, the
 * parameter's name the data, the code that read it the location.
 */
public class ParameterEvent extends StringEvent {

    public ParameterEvent(final SourceLocation srcLocation, final String httpMethod, final String name) {
        super(srcLocation, httpMethod, name);
    }

    @Override
    public String toString() {
        return eventLabel + " [" + string + "]" + srcLocation;
    }
}
