/*
 * Finds the routes and HTTP methods served by a web application's registered servlets, and looks
 * up filter init parameters. It works on either a javax or a jakarta servlet context held in a
 * ContextObjectWrapper. Every public method checks the javax context first, so the jakarta one is
 * used only when the javax one is null. Each servlet registration contributes its URL mappings.
 * The methods for those mappings come from reflecting over the servlet class and walking up its
 * hierarchy: a declared service method means all methods, and otherwise each declared doXxx
 * handler adds its verb. A class that cannot be loaded, or whose inspection throws, falls back to
 * HttpMethod.ALL.
 */
package com.obvator.iast.sensor.servlet;

import com.obvator.iast.boot.sensor.util.SensorConstants;
import com.obvator.iast.sensor.enums.HttpMethod;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.util.ReflectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ContextObjectUtils {

    /**
     * Servlet class names whose registrations produce no routes at all. The set is filled once in
     * the static block and is read-only afterwards.
     */
    private static final Set<String> EXCLUDED_CLASSES;
    /**
     * The seven concrete verbs that have doXxx handlers. A collected set that already contains all
     * of them counts as full support, so the per-verb checks are skipped.
     */
    private static final Set<HttpMethod> ALL_METHODS = new HashSet<HttpMethod>(Arrays.asList(
            HttpMethod.GET, HttpMethod.POST, HttpMethod.HEAD,
            HttpMethod.OPTIONS, HttpMethod.PUT, HttpMethod.TRACE, HttpMethod.DELETE));

    static {
        Set<String> tempExcludedClasses =
                new HashSet<String>(Arrays.asList("org.glassfish.jersey.servlet.ServletContainer"));
        // The container's standard servlets join the Jersey container class to form the exclusion
        // list.
        tempExcludedClasses.addAll(SensorConstants.CONTAINERS_STANDARD_SERVLETS);

        EXCLUDED_CLASSES = Collections.unmodifiableSet(tempExcludedClasses);
    }

    /**
     * Returns the init parameters of the first filter registration whose class name equals
     * className exactly. Which one is first follows the registration map's iteration order.
     * Returns an empty map when no filter matches or the wrapper holds neither context.
     */
    public static Map<String, String> getInitParamsFromRegistrationByClass(ContextObjectWrapper ctx, String className) {
        if (ctx.oldCtx != null) {
            Map<String, ? extends javax.servlet.FilterRegistration> javaxFilterRegistrations = ctx.oldCtx.getFilterRegistrations();
            for (javax.servlet.Registration javaxRegistration : javaxFilterRegistrations.values()) {
                if (javaxRegistration.getClassName().equals(className)) {
                    return javaxRegistration.getInitParameters();
                }
            }
        } else if (ctx.newCtx != null) {
            Map<String, ? extends jakarta.servlet.FilterRegistration> jakartaFilterRegistrations = ctx.newCtx.getFilterRegistrations();
            for (jakarta.servlet.Registration jakartaRegistration : jakartaFilterRegistrations.values()) {
                if (jakartaRegistration.getClassName().equals(className)) {
                    return jakartaRegistration.getInitParameters();
                }
            }
        }

        return Collections.emptyMap();
    }

    /**
     * A wrapper with neither context set yields an empty immutable set.
     */
    public static Set<Route> getServletRoutes(ContextObjectWrapper ctx) {
        if (ctx.oldCtx != null) {
            return getServletRoutesFromJakartaEE8Context(ctx.oldCtx);
        } else if (ctx.newCtx != null) {
            return getServletRoutesFromJakartaEE9Context(ctx.newCtx);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * For each registration not in EXCLUDED_CLASSES, every URL mapping gets the methods that the
     * servlet class supports. A class that does not extend the jakarta HttpServlet, or that cannot
     * be found, gets HttpMethod.ALL for its mappings.
     */
    private static Set<Route> getServletRoutesFromJakartaEE9Context(final jakarta.servlet.ServletContext context) {
        Set<Route> routes = new HashSet<Route>();
        Map<String, ? extends jakarta.servlet.ServletRegistration> servletRegistrations = context.getServletRegistrations();
        for (jakarta.servlet.ServletRegistration servletRegistration : servletRegistrations.values()) {
            Collection<String> mappings = servletRegistration.getMappings();

            // When no class name is recorded, the registration name is used as the class name for
            // both the exclusion check and the class lookup.
            String className = servletRegistration.getClassName() != null ?
                    servletRegistration.getClassName() : servletRegistration.getName();
            if (!EXCLUDED_CLASSES.contains(className)) {
                try {
                    final ClassLoader webApplicationClassLoader = Thread.currentThread().getContextClassLoader();
                    // The second argument false loads the class without initializing it, so the
                    // servlet's static initializers do not run during route discovery.
                    final Class<?> classType = Class.forName(className, false, webApplicationClassLoader);
                    if (jakarta.servlet.http.HttpServlet.class.isAssignableFrom(classType)) {
                        Set<HttpMethod> supportedMethods =
                                getMethodsFromJakartaEE9ServletClass(classType.asSubclass(jakarta.servlet.http.HttpServlet.class));
                        routes.addAll(Route.from(supportedMethods, mappings));
                    } else {
                        // add all methods if class does not extend jakarta.servlet.http.HttpServlet
                        routes.addAll(Route.from(HttpMethod.ALL, mappings));
                    }
                } catch (ClassNotFoundException e) {
                    // Add all methods if servlet class cannot be determined
                    routes.addAll(Route.from(HttpMethod.ALL, mappings));
                }
            }
        }

        return routes;
    }

    /**
     * Supplies the jakarta request and response types, so the shared reflection matches jakarta
     * service and doXxx signatures.
     */
    private static Set<HttpMethod> getMethodsFromJakartaEE9ServletClass(final Class<?> jakartaServletClass) {
        Class<?>[] httpServletMethodParams = new Class<?>[] { jakarta.servlet.http.HttpServletRequest.class,
                jakarta.servlet.http.HttpServletResponse.class };
        Class<?>[] servletMethodParams = new Class<?>[] { jakarta.servlet.ServletRequest.class, jakarta.servlet.ServletResponse.class };

        return getMethodsFromServletClass(jakartaServletClass, jakarta.servlet.http.HttpServlet.class,
                httpServletMethodParams, servletMethodParams);
    }

    /**
     * Same steps as the jakarta variant, using javax types; the two APIs' classes are unrelated,
     * so each needs its own path.
     */
    private static Set<Route> getServletRoutesFromJakartaEE8Context(final javax.servlet.ServletContext context) {
        Set<Route> routes = new HashSet<Route>();

        Map<String, ? extends javax.servlet.ServletRegistration> servletRegistrations = context.getServletRegistrations();
        for (javax.servlet.ServletRegistration servletRegistration : servletRegistrations.values()) {
            Collection<String> mappings = servletRegistration.getMappings();

            String className = servletRegistration.getClassName() != null ?
                    servletRegistration.getClassName() : servletRegistration.getName();
            if (!EXCLUDED_CLASSES.contains(className)) {
                try {
                    final ClassLoader webApplicationClassLoader = Thread.currentThread().getContextClassLoader();
                    final Class<?> classType = Class.forName(className, false, webApplicationClassLoader);
                    if (javax.servlet.http.HttpServlet.class.isAssignableFrom(classType)) {
                        Set<HttpMethod> supportedMethods =
                                getMethodsFromJakartaEE8ServletClass(classType.asSubclass(javax.servlet.http.HttpServlet.class));
                        routes.addAll(Route.from(supportedMethods, mappings));
                    } else {
                        // add all methods if class does not extend javax.servlet.http.HttpServlet
                        routes.addAll(Route.from(HttpMethod.ALL, mappings));
                    }
                } catch (ClassNotFoundException e) {
                    // Add all methods if servlet class cannot be determined
                    routes.addAll(Route.from(HttpMethod.ALL, mappings));
                }
            }
        }
        return routes;
    }

    /**
     * Supplies the javax request and response types, so the shared reflection matches javax
     * service and doXxx signatures.
     */
    private static Set<HttpMethod> getMethodsFromJakartaEE8ServletClass(final Class<?> javaxServletClass) {
        Class<?>[] httpServletMethodParams = new Class<?>[] { javax.servlet.http.HttpServletRequest.class,
                javax.servlet.http.HttpServletResponse.class };
        Class<?>[] servletMethodParams = new Class<?>[] { javax.servlet.ServletRequest.class, javax.servlet.ServletResponse.class };

        return getMethodsFromServletClass(javaxServletClass, javax.servlet.http.HttpServlet.class,
                httpServletMethodParams, servletMethodParams);
    }

    /**
     * Gets the set of supported HTTP methods for a given Servlet class.
     * <p>
     * This method determines the set of supported HTTP methods for a given class that extends
     * the given HTTP servlet class, taking into account the class's method signatures.
     * </p>
     *
     * @param servletClass         the class that extends the HTTP servlet class
     * @param httpServletClass     the HTTP typed servlet class
     * @param httpServletMethodParams the types of parameters to be used by HTTP methods
     * @param servletMethodParams  the types of parameters to be used by non HTTP methods
     * @return a set of {@link HttpMethod} values representing the supported HTTP methods
     */
    private static Set<HttpMethod> getMethodsFromServletClass(final Class<?> servletClass, Class<?> httpServletClass,
            Class<?>[] httpServletMethodParams, Class<?>[] servletMethodParams) {
        try {
            // A service method found on this class, with either the generic or the HTTP signature,
            // takes over dispatch, so every method is reported and no verb checks run.
            if ((ReflectionUtils.getDeclaredMethod(servletClass, "service", servletMethodParams) != null) ||
                    (ReflectionUtils.getDeclaredMethod(servletClass, "service", httpServletMethodParams) != null)) {
                // All HTTP methods are supported
                return HttpMethod.getAllMethods();
            } else {
                Set<HttpMethod> supportedHttpMethods = new HashSet<HttpMethod>();
                // Recursion stops when the superclass is the HTTP servlet base or null. Example: B
                // extends A extends HttpServlet, A declares doGet and B declares doPost. The call
                // on B recurses once into A, which yields {GET}. B then adds POST, giving {GET,
                // POST}.
                if (servletClass.getSuperclass() != null && !servletClass.getSuperclass().equals(httpServletClass)) {
                    // recursively call if super class is not the HTTP servlet class
                    Collection<HttpMethod> superClassHttpMethods = getMethodsFromServletClass(servletClass.getSuperclass(),
                            httpServletClass, httpServletMethodParams, servletMethodParams);
                    supportedHttpMethods.addAll(superClassHttpMethods);
                }

                // Verify support for each HTTP verb but only if superclass support check didn't
                // determine that all are supported
                if (!(supportedHttpMethods.containsAll(ALL_METHODS) || supportedHttpMethods.contains(HttpMethod.ALL))) {
                    processServletForHttpMethodSupport(servletClass, supportedHttpMethods, "doGet",
                            HttpMethod.GET, httpServletMethodParams);
                    processServletForHttpMethodSupport(servletClass, supportedHttpMethods, "doPost",
                            HttpMethod.POST, httpServletMethodParams);
                    processServletForHttpMethodSupport(servletClass, supportedHttpMethods, "doHead",
                            HttpMethod.HEAD, httpServletMethodParams);
                    processServletForHttpMethodSupport(servletClass, supportedHttpMethods, "doOptions",
                            HttpMethod.OPTIONS, httpServletMethodParams);
                    processServletForHttpMethodSupport(servletClass, supportedHttpMethods, "doPut",
                            HttpMethod.PUT, httpServletMethodParams);
                    processServletForHttpMethodSupport(servletClass, supportedHttpMethods, "doTrace",
                            HttpMethod.TRACE, httpServletMethodParams);
                    processServletForHttpMethodSupport(servletClass, supportedHttpMethods, "doDelete",
                            HttpMethod.DELETE, httpServletMethodParams);
                }

                // Can be empty when no class below the base declares any handler.
                return supportedHttpMethods;
            }
        } catch (Exception ex) {
            // Accept all HTTP methods if there is any error
            return Collections.singleton(HttpMethod.ALL);
        }
    }

    /**
     * Adds the verb only when ReflectionUtils.getDeclaredMethod finds a method with this name and
     * the HTTP request/response parameters on this class. Inherited handlers are collected by the
     * recursion instead.
     */
    private static void processServletForHttpMethodSupport(final Class<?> servletClass, Set<HttpMethod> servletMethods,
            String methodName, HttpMethod httpMethod, Class<?>[] httpServletMethodParams) {
        if (ReflectionUtils.getDeclaredMethod(servletClass, methodName, httpServletMethodParams) != null) {
            servletMethods.add(httpMethod);
        }
    }
}
