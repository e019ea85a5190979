package com.obvator.iast.sensor.routes;

import com.obvator.iast.sensor.configs.ServletDescriptorConfigHandler;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A {@link RouteHandler} specifically designed for handling routes in Servlet-based web applications.
 * <p>
 * This class is a subclass of {@link AbstractRouteHandler} and specializes in retrieving routes for Servlet applications.
 * </p>
 */
class ServletRouteHandler extends AbstractRouteHandler {

    @Override
    public Collection<Route> getRoutes(final ContextObjectWrapper context) {
        Collection<Route> servletRoutes = ServletDescriptorConfigHandler.getInstance().getWebApplicationRoutes(context);

        // Wildcard routes are collected first and removed afterwards, since removing inside the
        // for-each would throw ConcurrentModificationException.
        Set<Route> wildCardRoutes = new HashSet<>();
        if (servletRoutes != null && !servletRoutes.isEmpty()) {
            // This Pattern starts with any non-whitespace character(s), then contains *., and ends with
            // one or more ASCII letters.
            // It is used to detect urls with wild cards e.g. *.aspx
            Pattern wildcardWithExtensionPattern = Pattern.compile("\\S*\\*\\.[A-Za-z]+$");
            for (Route route : servletRoutes) {
                String routePath = route.getPath();
                // filter any uri's that also contain wild cards like /test/* or *.xy
                if (routePath.endsWith("*") || wildcardWithExtensionPattern.matcher(routePath).matches()) {
                    wildCardRoutes.add(route);
                }
            }
            // This mutates the collection returned by the descriptor handler, so that collection must
            // support removal; the same instance is returned.
            servletRoutes.removeAll(wildCardRoutes); // remove all wildcard routes
        }

        return servletRoutes;
    }

    @Override
    public FrameworkType getFrameworkType() {
        return FrameworkType.SERVLET;
    }
}
