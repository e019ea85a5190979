package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.events.RouteQueryEvent;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

public class RouteQueryFactory {

	private static RouteHandler routeHandler = null;
	
	public static RouteQueryEvent getRouteQuery(ContextObjectWrapper context, String scanId){
		if(routeHandler == null){
			routeHandler = RouteHandlerFactory.createRouteHandler();
		}
		
		return routeHandler.getRouteQuery(context, scanId);
	}
}
