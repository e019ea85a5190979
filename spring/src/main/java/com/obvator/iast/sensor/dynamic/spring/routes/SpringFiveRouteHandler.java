/*
 * Gathers the application's HTTP routes by walking every Spring web application context, reading
 * each RequestMappingHandlerMapping bean's table of request mappings to handler methods, and
 * turning each URL pattern into Route objects. Before a route is built, path variables in the
 * pattern are tagged with the Java type of the parameter they bind to, and the servlet context
 * path is put in front. Each route is then split per allowed HTTP method unless the mapping
 * accepts every method. An exception while reading one context is logged and only that context is
 * cut short, so other contexts still add their routes.
 */
package com.obvator.iast.sensor.dynamic.spring.routes;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.dynamic.spring.util.ObvatorSpringFiveUtils;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.enums.HttpMethod;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.routes.AbstractRouteHandler;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.util.FrameworkDetector;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Implementation of {@link AbstractRouteHandler}
 * This class is looking for routes registered in the application
 */
public class SpringFiveRouteHandler extends AbstractRouteHandler {

    /**
     * Set once at class load; when FrameworkDetector reports no Spring it is empty, and since
     * containsAll of an empty set is true, getRoutesWithMethods then reports every mapping as a
     * single ALL route.
     */
    private static Set<RequestMethod> ALL_HTTP_METHODS;

    private static final ObvatorSpringFiveUtils OBVATOR_SPRING_UTILS = new ObvatorSpringFiveUtils();

    static {
        if (FrameworkDetector.isSpring()) {
            // Holds every RequestMethod constant, so a mapping that lists all of them is reported
            // the same way as one that lists none.
            ALL_HTTP_METHODS = Collections.unmodifiableSet(new HashSet<RequestMethod>(Arrays.asList(RequestMethod.values())));
        } else {
            ALL_HTTP_METHODS = Collections.unmodifiableSet(Collections.<RequestMethod>emptySet());
        }
    }

    @Override
    public Collection<Route> getRoutes(ContextObjectWrapper context) {
        // Routes from all contexts and handler mappings collect here; the set is returned even
        // when nothing was found.
        Set<Route> routes = new HashSet<Route>();

        // try to collect information about the endpoints of application
        Set<WebApplicationContext> allSpringContexts = OBVATOR_SPRING_UTILS.getAllSpringWebApplicationContexts(context);

        // With no context found, nothing is scanned and the empty set is returned after logging.
        if (allSpringContexts != null && !allSpringContexts.isEmpty()) {
            for (WebApplicationContext springContext : allSpringContexts) {
                // The try wraps a whole context, so one failing mapping skips the rest of that
                // context but not the later contexts.
                try {
                    Map<String, RequestMappingHandlerMapping> requestToHandlerMappings =
                            springContext.getBeansOfType(RequestMappingHandlerMapping.class);
                    // every handler mapping knows how to handle requests with the URLs associated with it
                    for (RequestMappingHandlerMapping rmhm : requestToHandlerMappings.values()) {
                        Map<RequestMappingInfo, HandlerMethod> handlerMethods = rmhm.getHandlerMethods();
                        // One map is reused for every handler method of this mapping bean, which
                        // is why it is cleared at the start of each one; otherwise names from an
                        // earlier handler would rewrite the next handler's patterns.
                        Map<String, String> nameToTypeMap = new HashMap<String, String>();
                        // every method handler can be associated with one or more endpoints
                        for (RequestMappingInfo reqMapInfo : handlerMethods.keySet()) {
                            HandlerMethod handlerMethod = handlerMethods.get(reqMapInfo);
                            nameToTypeMap.clear();

                            // here we try to collect information about path variables and
                            // match them to their types
                            for (MethodParameter param : handlerMethod.getMethodParameters()) {
                                for (Annotation ann : param.getParameterAnnotations()) {
                                    if (ann instanceof PathVariable) {
                                        Class<?> pathVarType = param.getParameterType();
                                        // A Map-typed @PathVariable receives all path variables at
                                        // once, so it has no single name and type to record.
                                        if (Map.class.isAssignableFrom(pathVarType)) {
                                            continue;
                                        }
                                        String pathVarTypeName = pathVarType.getName();
                                        String pathVarName = ((PathVariable) ann).name();
                                        // An empty name in the annotation means the variable takes
                                        // the method parameter's own name, which needs a
                                        // discoverer to be read.
                                        if (pathVarName.isEmpty()) {
                                            // named by the parameter itself, as Spring binds it
                                            param.initParameterNameDiscovery(new DefaultParameterNameDiscoverer());
                                            pathVarName = param.getParameterName();
                                        }

                                        // If two parameters give the same name, the later one
                                        // overwrites the earlier type.
                                        nameToTypeMap.put(pathVarName, pathVarTypeName);
                                    }
                                }
                            }

                            // Stays empty when neither condition supplies patterns, and the
                            // handler then yields no routes.
                            Set<String> patterns = new HashSet<String>();
                            // patterns come either from the patterns condition or from the path patterns condition
                            if (reqMapInfo.getPatternsCondition() != null) {
                                patterns = reqMapInfo.getPatternsCondition().getPatterns();
                            } else if (canUseGetActivePatternsCondition()){
                                // The path patterns condition is read only when the reflection
                                // probe confirms getActivePatternsCondition exists.
                                if (reqMapInfo.getPathPatternsCondition() != null) {
                                    patterns = reqMapInfo.getPathPatternsCondition().getPatternValues();
                                }
                            }

                            // Prefixed to every pattern, so context path "/app" and pattern
                            // "/users" give "/app/users".
                            String url = context.getContextPath();

                            for (String endpoint : patterns) {
                                 try {
                                    // Empty patterns produce no route.
                                    if (!endpoint.isEmpty()) {
                                        // matching path variable names to their types is not enough, we also need
                                        // to change the endpoint's path and add information about the path variable types
                                        for (String param : nameToTypeMap.keySet()) {
                                            // For "/users/{id}" with id bound to Long this gives
                                            // "/users/{id:java.lang.Long}". The name is used as a
                                            // regex, so special characters in it can throw; the
                                            // type name, such as a nested a.B$C, is taken literally.
                                            endpoint = endpoint.replaceFirst("\\{" + param + "\\}",
                                                    Matcher.quoteReplacement("{" + param + ":" + nameToTypeMap.get(param) + "}"));
                                        }
                                        // The methods condition of the same mapping decides which
                                        // HTTP methods the finished path is listed under.
                                        routes.addAll(getRoutesWithMethods(reqMapInfo.getMethodsCondition(), url + endpoint));
                                    }
                                } catch (PatternSyntaxException e) {
                                    // The pattern is still reported on a regex failure, with any
                                    // substitutions made before the failing name already applied.
                                    routes.addAll(getRoutesWithMethods(reqMapInfo.getMethodsCondition(), url + endpoint));
                                }
                            }
                        }
                    }

                    // Logged once per context, after all its handler mappings were read.
                    ObvatorLogger.debug("Spring endpoints successfully retrieved during inspection");
                } catch (Exception e) {
                    // A null exception message is logged as an empty string.
                    ObvatorLogger.debug("Failed to retrieve spring endpoints during inspection with error %s", e.getMessage() != null ?  e.getMessage() : "");
                }
            }

        } else {
            ObvatorLogger.debug("Failed to get Spring Web Application Context");
        }

        return routes;
    }

    /**
     * Checks by reflection whether RequestMappingInfo declares getActivePatternsCondition; any
     * exception, including NoSuchMethodException, makes it return false. The probe runs again for
     * each mapping that has no patterns condition.
     */
    private static boolean canUseGetActivePatternsCondition() {
        try {
            RequestMappingInfo.class.getMethod("getActivePatternsCondition");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Given methods {GET, POST} and "/app/users", this returns two routes, GET and POST on that
     * path; a null or empty method set, or one containing every entry of ALL_HTTP_METHODS, gives
     * one ALL route. Each method is mapped to HttpMethod by its constant name.
     */
    private static Collection<Route> getRoutesWithMethods(RequestMethodsRequestCondition allowedMethods, String route) {
        Set<RequestMethod> methods = allowedMethods.getMethods();
        if (methods == null || methods.isEmpty() || methods.containsAll(ALL_HTTP_METHODS)) {
            return Collections.singleton(new Route(HttpMethod.ALL, route));
        }
        Set<Route> resultingRoutes = new HashSet<Route>();
        for (RequestMethod method : methods) {
            resultingRoutes.add(new Route(HttpMethod.valueOf(method.name()), route));
        }

        return resultingRoutes;
    }

    @Override
    public FrameworkType getFrameworkType() {
        return FrameworkType.SPRING5;
    }
}
