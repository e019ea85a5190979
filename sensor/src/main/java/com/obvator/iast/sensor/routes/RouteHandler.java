/*
 * Contract for a framework-specific route source: list the routes for a servlet context, wrap them
 * in a scan-tagged RouteQueryEvent, and name the framework they belong to.
 */
package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.events.RouteQueryEvent;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.util.Collection;

public interface RouteHandler {
    public Collection<Route> getRoutes(final ContextObjectWrapper context);
    public RouteQueryEvent getRouteQuery(ContextObjectWrapper contextObject, String scanId);
    public FrameworkType getFrameworkType();
}
