/*
 * Gathers an application's routes by merging those the Jersey inspector finds with those a new
 * servlet handler finds, and reports the merged set as Jersey.
 */
package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class WeblogicJerseyRouteHandler extends AbstractRouteHandler {

	@Override
	public Collection<Route> getRoutes(ContextObjectWrapper context) {
		Collection<Route> jerseyRoutes = JerseyRouteInspector.getInstance().getRoutes(context);
		
		RouteHandler servletRouteHandler = new ServletRouteHandler();
		Collection<Route> servletRoutes = servletRouteHandler.getRoutes(context);
		
		// A HashSet merges both lists, so a route that both sources report appears once, as
		// Route's equality decides, and the order of the results is not kept.
		Set<Route> unionRoutes = new HashSet<>();
		unionRoutes.addAll(jerseyRoutes);
		unionRoutes.addAll(servletRoutes);
		
		return unionRoutes;
		
	}

	@Override
	public FrameworkType getFrameworkType() {
		return FrameworkType.JERSEY;
	}

}
