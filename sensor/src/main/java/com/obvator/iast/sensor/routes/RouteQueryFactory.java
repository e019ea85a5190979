package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.events.RouteQueryEvent;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

public class RouteQueryFactory {

    private static RouteHandler routeHandler = RouteHandlerFactory.createRouteHandler();

    /**
     * Creates a {@link RouteQueryEvent} based on the provided
     * context and scan identifier, or null when the framework has no route handler.
     */
    public static RouteQueryEvent getRouteQuery(ContextObjectWrapper context, String scanId) {
        // The static initializer may leave this null; creation is then retried on every call until
        // a handler is obtained.
        if (routeHandler == null) {
            routeHandler = RouteHandlerFactory.createRouteHandler();
        }

        return routeHandler != null ? routeHandler.getRouteQuery(context, scanId) : null;
    }

}
