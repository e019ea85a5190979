package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.SpringHandlerFactory;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.util.AcuSensorUtils;
import com.obvator.iast.sensor.util.FrameworkDetector;

public class RouteHandlerFactory {

	public static RouteHandler createRouteHandler(){
		FrameworkType routingFamework = FrameworkDetector.detectRoutingFramework();
		return createRouteHandler(routingFamework);
	}
	
	private static RouteHandler createRouteHandler(FrameworkType routingFamework){
		switch (routingFamework) {
			case SPRING5:
			case SPRING6:
				return SpringHandlerFactory.getSpringRouteHandler(routingFamework);
			case STRUTS2:
				return new Struts2RouteHandler();
			case JERSEY:
				if(AcuSensorUtils.isServerWeblogic()){
					//on weblogic we have to support both servlets + jersey
					return new WeblogicJerseyRouteHandler();
				}else
					return new JerseyRouteHandler();
			case SERVLET:
				return new ServletRouteHandler();
			default:
				return null;	
		}
	}
}
