/*
 * Jersey route handler that hands route discovery to the shared JerseyRouteInspector singleton and
 * reports JERSEY as its framework, so the base class prefixes and packages those routes.
 */
package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.util.Collection;

class JerseyRouteHandler extends AbstractRouteHandler {

    public Collection<Route> getRoutes(final ContextObjectWrapper context) {
        return JerseyRouteInspector.getInstance().getRoutes(context);
    }

    public FrameworkType getFrameworkType() {
        return FrameworkType.JERSEY;
    }
}
