/*
 * Base for framework route handlers: a subclass supplies the routes and the framework type, and
 * getRouteQuery adds the servlet context path as a prefix to each route before packing the routes
 * and the scan id into a RouteQueryEvent.
 */
package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.events.RouteQueryEvent;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.util.Collection;

public abstract class AbstractRouteHandler implements RouteHandler {

    public abstract Collection<Route> getRoutes(ContextObjectWrapper contextObject);

    /**
     * Final, so every subclass gets the same context-path prefixing step.
     */
    public final RouteQueryEvent getRouteQuery(ContextObjectWrapper contextObject, String scanId) {
        final Collection<Route> routes = getRoutes(contextObject);
        final String contextPath =  contextObject.getContextPath();
        for (final Route route : routes) {
            route.addRoutePrefix(contextPath, true);
        }
        return new RouteQueryEvent(routes, scanId, getFrameworkType());
    }

    public abstract FrameworkType getFrameworkType();
}
