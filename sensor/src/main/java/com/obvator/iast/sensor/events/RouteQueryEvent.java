package com.obvator.iast.sensor.events;

import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.servlet.WebAppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The answer to the routes query: one line per route, e.g. "GET /app/users".
 */
public class RouteQueryEvent extends QueryEvent {

    private final FrameworkType framework;

    public RouteQueryEvent(final Collection<Route> routes, final String scanId, final FrameworkType framework) {
        super(WebAppContext.ACUNETIX_ASPECT_ROUTES, toLines(routes), scanId);
        this.framework = framework;
    }

    /**
     * The routes may have had their paths changed since they were put in a set, so they are
     * collected again: routes that became equal are sent once.
     */
    private static List<String> toLines(final Collection<Route> routes) {
        final List<String> lines = new ArrayList<String>();
        for (final Route route : new HashSet<Route>(routes)) {
            lines.add(route.toString());
        }
        return lines;
    }

    public boolean hasRoutes() {
        return !data.isEmpty();
    }

    public FrameworkType getFramework() {
        return framework;
    }
}
