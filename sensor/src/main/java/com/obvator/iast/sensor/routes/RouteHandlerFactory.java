/*
 * Picks a route handler for the routing framework that FrameworkDetector reports. Spring versions
 * go through SpringHandlerFactory, Struts2, Jersey and plain servlets get their own handlers, and
 * Jersey on WebLogic gets a dedicated one.
 */
package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.SpringHandlerFactory;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.util.AcuSensorUtils;
import com.obvator.iast.sensor.util.FrameworkDetector;

public class RouteHandlerFactory {

    public static RouteHandler createRouteHandler() {
        final FrameworkType routingFramework = FrameworkDetector.detectRoutingFramework();

        switch (routingFramework) {
            case SPRING5 :
            case SPRING6 :
                return SpringHandlerFactory.getSpringRouteHandler(routingFramework);
            case STRUTS2 :
                return new Struts2RouteHandler();
            case JERSEY :
                if (AcuSensorUtils.isServerWeblogic()) {
                    //on weblogic we have to support both servlets + jersey
                    return new WeblogicJerseyRouteHandler();
                }
                return new JerseyRouteHandler();
            case SERVLET:
                return new ServletRouteHandler();
            // Any other detected framework yields null, so callers must check for null before use.
            default:
                return null;
        }
    }
}
