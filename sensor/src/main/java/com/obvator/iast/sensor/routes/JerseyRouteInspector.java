/*
 * Collects the JAX-RS Application objects passed to registerApplication, keeping jakarta and javax
 * ones apart, and turns them into routes on demand. getRoutes wraps each application that has
 * resource classes or singletons in a route builder. It then looks up the URL mappings under which
 * a servlet or filter registration serves that application and expands the builder's routes with
 * those mappings. The builders find routes by reflection, reading path and HTTP-method annotations
 * on resource classes and following sub-resource locators recursively. Failures are logged at
 * debug level and swallowed, so callers get whatever routes were collected before the error.
 */
package com.obvator.iast.sensor.routes;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.boot.sensor.util.SensorConstants;
import com.obvator.iast.sensor.enums.HttpMethod;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.servlet.RegistrationInfo;
import com.obvator.iast.sensor.util.AcuSensorUtils;
import com.obvator.iast.sensor.util.ReflectionUtils;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JerseyRouteInspector {

    /**
     * Class name of Jersey's generic servlet/filter container; a registration with this class does
     * not name the application itself, so its init parameters are inspected to see which
     * application it serves.
     */
    private static final String JERSEY_SERVLET_CONTAINER_CLASS = "org.glassfish.jersey.servlet.ServletContainer";
    /**
     * Name prefix marking Jersey's own classes, which are left out both when scanning resources
     * and when listing an application's classes for matching.
     */
    private static final String JERSEY_PACKAGE_IDENTIFIER = "org.glassfish.jersey";

    /**
     * Init parameter names that hold an application class name; both are tried for every container
     * registration, whichever API the application uses.
     */
    private static final String JERSEY2_APPLICATION_PARAMETER_IDENTIFIER = "javax.ws.rs.Application";
    private static final String JERSEY3_APPLICATION_PARAMETER_IDENTIFIER = "jakarta.ws.rs.Application";

    /**
     * Init parameter holding a comma-separated package list; whitespace is stripped before
     * splitting.
     */
    private static final String JERSEY_PACKAGE_SCANNING_IDENTIFIER = "jersey.config.server.provider.packages";
    /**
     * Filter init parameter used as the mapping when a Jersey filter has no URL mappings of its
     * own.
     */
    private static final String JERSEY_FILTER_CONTEXT_PATH_PARAM = "jersey.config.servlet.filter.contextPath";

    /**
     * Init parameter holding a comma-separated list of resource class names.
     */
    private static final String JERSEY_CLASS_LIST_IDENTIFIER = "jersey.config.server.provider.classnames";

    /**
     * Maps a registration name to the runtime class name of the application it stands for, so a
     * servlet registered under the Application type name can be matched to a
     * ResourceConfig$RuntimeConfig instance. The constructor fills it, so it must be declared
     * before INSTANCE: static fields initialize in order, and otherwise the map would still be
     * null when the constructor runs.
     */
    private static final Map<String, String> JERSEY_KEY_TO_APP = new HashMap<String, String>();

    private static final JerseyRouteInspector INSTANCE = new JerseyRouteInspector();

    /**
     * Registered applications keyed by hashCode, one map per API; two applications with the same
     * hash code share one slot and only the first is kept.
     */
    private Map<Integer, Application> jakartaJaxRsAppRegister;
    private Map<Integer, javax.ws.rs.core.Application> javaxJaxRsAppRegister;

    private JerseyRouteInspector() {
        jakartaJaxRsAppRegister = new HashMap<Integer, Application>();
        javaxJaxRsAppRegister = new HashMap<Integer, javax.ws.rs.core.Application>();

        JERSEY_KEY_TO_APP.put("jakarta.ws.rs.core.Application",
                "org.glassfish.jersey.server.ResourceConfig$RuntimeConfig");
        JERSEY_KEY_TO_APP.put("javax.ws.rs.core.Application",
                "org.glassfish.jersey.server.ResourceConfig$RuntimeConfig");
    }

    public static JerseyRouteInspector getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the application unless one with the same hash code is already present. Any Throwable,
     * including the NullPointerException from a null argument, is logged at debug level and the
     * call returns normally.
     */
    public void registerApplication(final Application jakartaApp) {
        try {
            if (!jakartaJaxRsAppRegister.containsKey(jakartaApp.hashCode())) {
                jakartaJaxRsAppRegister.put(jakartaApp.hashCode(), jakartaApp);
            }
        } catch (final Throwable t) {
            ObvatorLogger.debug("Failed registering application with %s", t.getMessage());
        }
    }

    /**
     * Javax counterpart of the method above, with the same first-wins rule and error handling.
     */
    public void registerApplication(final javax.ws.rs.core.Application javaxApp) {
        try {
            if (!javaxJaxRsAppRegister.containsKey(javaxApp.hashCode())) {
                javaxJaxRsAppRegister.put(javaxApp.hashCode(), javaxApp);
            }
        } catch (final Throwable t) {
            ObvatorLogger.debug("Failed registering application with %s", t.getMessage());
        }
    }

    /**
     * Called by JerseyRouteHandler. New builders are created on every call, so the result reflects
     * all applications registered so far.
     */
    protected Collection<Route> getRoutes(final ContextObjectWrapper context) {

        final Set<Route> routes = new HashSet<Route>();
        final Set<AbstractJerseyRouteBuilder<?>> routeBuilders = new HashSet<AbstractJerseyRouteBuilder<?>>();

        final Set<RegistrationInfo> servletRegistrations = context.getServletRegistrationInfo();
        final Set<RegistrationInfo> filterRegistrations = context.getFilterRegistrationInfo();
        try {

            // Applications with neither classes nor singletons are dropped here, since they give
            // no routes to scan.
            for (final Application app : jakartaJaxRsAppRegister.values()) {
                final JakartaJerseyRouteBuilder routeBuilder = new JakartaJerseyRouteBuilder(app);
                if (routeBuilder.hasResources()) {
                    routeBuilders.add(routeBuilder);
                }
            }

            for (final javax.ws.rs.core.Application app : javaxJaxRsAppRegister.values()) {
                final JavaxJerseyRouteBuilder routeBuilder = new JavaxJerseyRouteBuilder(app);
                if (routeBuilder.hasResources()) {
                    routeBuilders.add(routeBuilder);
                }
            }

            for (final AbstractJerseyRouteBuilder<?> routeBuilder : routeBuilders) {
                // Servlet and filter mappings are merged into one set, so a pattern found by both
                // appears once.
                final Set<String> mappings = new HashSet<String>();
                mappings.addAll(getMappingsForApplicationFromServlet(servletRegistrations,
                        routeBuilder.getApplicationClass(), routeBuilder.getClassesInApplication()));
                mappings.addAll(getMappingsForApplicationFromFilter(filterRegistrations,
                        routeBuilder.getApplicationClass(), routeBuilder.getClassesInApplication()));
                // An application that no registration points to contributes no routes, even when
                // its builder has resources.
                if (!mappings.isEmpty()) {
                    Collection<Route> appRoutes = routeBuilder.getRoutes();
                    for (final Route appRoute : appRoutes) {
                        // Each route of the application is combined with every one of its
                        // mappings, and the resulting routes are collected into the shared result
                        // set.
                        routes.addAll(appRoute.addMappings(mappings, true));
                    }
                }
            }
        } catch (final Throwable t) {
            // An error stops the remaining builders, but routes collected up to that point are
            // still returned.
            ObvatorLogger.debug("Retrieving Jersey Routes failed with error %s", t.getMessage());
        }
        return routes;
    }

    /**
     * Returns the mappings of the first registration that serves the application. The tests run in
     * this order: the registration's name or class name equals the application's class name,
     * ignoring case; the name is a key in JERSEY_KEY_TO_APP whose value equals that class name; or
     * it is a Jersey ServletContainer whose init parameters select the application. Example: a
     * servlet named jakarta.ws.rs.core.Application matches an application of class
     * org.glassfish.jersey.server.ResourceConfig$RuntimeConfig by the second test. Registrations
     * whose class is in CONTAINERS_STANDARD_SERVLETS are skipped. Returns an empty set when none
     * fits.
     */
    private Set<String> getMappingsForApplicationFromServlet(final Set<RegistrationInfo> servletRegistrations,
            final Class<?> app, final Set<String> classesInApp) {
        for (final RegistrationInfo info : servletRegistrations) {
            ObvatorLogger.debug(info.toString());
            if (!SensorConstants.CONTAINERS_STANDARD_SERVLETS.contains(info.getClassName())) {
                if (app.getName().equalsIgnoreCase(info.getName()) || app.getName().equalsIgnoreCase(info.getClassName())) {
                    return info.getMappings();
                } else if (JERSEY_KEY_TO_APP.get(info.getName()) != null &&
                        JERSEY_KEY_TO_APP.get(info.getName()).equalsIgnoreCase(app.getName())) {
                    return info.getMappings();
                } else if (info.getClassName().equalsIgnoreCase(JERSEY_SERVLET_CONTAINER_CLASS)) {
                    final Set<String> mappings = getMappingsForApplicationFromServletInitParams(info, app, classesInApp);
                    // A ServletContainer that serves another application does not end the search;
                    // later registrations are still tried.
                    if (!mappings.isEmpty()) {
                        return mappings;
                    }
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * Any one of four init-parameter tests is enough for the registration's mappings to be
     * returned; they run in order and stop at the first true one.
     */
    private Set<String> getMappingsForApplicationFromServletInitParams(final RegistrationInfo info,
            final Class<?> app, final Set<String> classesInApp) {
        if (isAppDefinedByJerseyAppParameter(info, app, JERSEY2_APPLICATION_PARAMETER_IDENTIFIER) ||
            isAppDefinedByJerseyAppParameter(info, app, JERSEY3_APPLICATION_PARAMETER_IDENTIFIER) ||
            isAppRepresentingClassList(info, classesInApp) ||
            isAppRepresentingPackageList(info, classesInApp)) {
            return info.getMappings();
        }
        return Collections.emptySet();
    }

    /**
     * Only Jersey ServletContainer filters are considered, using the same four tests as for
     * servlets. A matching filter gives its URL mappings, or, when it has none, its contextPath
     * init parameter; for example, a filter without mappings but with contextPath /rest gives
     * {/rest}. A matching filter that offers neither is passed over, and the search goes on.
     */
    private Set<String> getMappingsForApplicationFromFilter(final Set<RegistrationInfo> filterRegistrations,
            final Class<?> app, final Set<String> classesInApp) {
        for (RegistrationInfo info : filterRegistrations) {
            if (info.getClassName().equalsIgnoreCase(JERSEY_SERVLET_CONTAINER_CLASS)) {
                if (isAppDefinedByJerseyAppParameter(info, app, JERSEY2_APPLICATION_PARAMETER_IDENTIFIER) ||
                    isAppDefinedByJerseyAppParameter(info, app, JERSEY3_APPLICATION_PARAMETER_IDENTIFIER) ||
                    isAppRepresentingClassList(info, classesInApp) ||
                    isAppRepresentingPackageList(info, classesInApp)) {
                    if (!info.getMappings().isEmpty()) {
                        return info.getMappings();
                    } else if (info.hasInitializationParameter(JERSEY_FILTER_CONTEXT_PATH_PARAM)) {
                        return Collections.singleton(info.getInitializationParameter(JERSEY_FILTER_CONTEXT_PATH_PARAM));
                    }
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * True only when the parameter is present and equals the application's class name, ignoring
     * case.
     */
    private boolean isAppDefinedByJerseyAppParameter(final RegistrationInfo info, final Class<?> app,
            final String appParam) {
        return info.hasInitializationParameter(appParam) &&
                app.getName().equalsIgnoreCase(info.getInitializationParameter(appParam));
    }

    /**
     * Parses the class list and checks that it covers every class of the application; extra listed
     * classes do not matter. Example: "a.B, a.C" becomes {a.B, a.C}, which covers an application
     * {a.B} but not {a.B, a.D}. An application with no classes is covered by any list, since
     * containsAll of an empty set is true.
     */
    private boolean isAppRepresentingClassList(final RegistrationInfo info, final Set<String> classesInApplication) {
        if (info.hasInitializationParameter(JERSEY_CLASS_LIST_IDENTIFIER)) {
            final String classList = info.getInitializationParameter(JERSEY_CLASS_LIST_IDENTIFIER);
            final String[] separatedClassList = classList.replaceAll("\\s+", "").split(",");
            final Set<String> expectedAppClasses = new HashSet<String>(Arrays.asList(separatedClassList));
            return expectedAppClasses.containsAll(classesInApplication);
        } else {
            ObvatorLogger.debug("No class list identifier found");
            return false;
        }
    }

    /**
     * True when every application class name contains one of the listed package names as a
     * substring; for example, packages "com.x, com.y" cover a class com.y.Res. An application
     * without classes passes whenever the parameter is present; without the parameter the result
     * is false.
     */
    private boolean isAppRepresentingPackageList(final RegistrationInfo info, final Set<String> classesInApplication) {
        boolean allClassesInPackages;
        if (info.hasInitializationParameter(JERSEY_PACKAGE_SCANNING_IDENTIFIER)) {
            final String packageList = info.getInitializationParameter(JERSEY_PACKAGE_SCANNING_IDENTIFIER);
            final List<String> expectedPackages = Arrays.asList(packageList.replaceAll("\\s+", "").split(","));
            allClassesInPackages = true;
            for (final String classInApp : classesInApplication) {
                boolean classContainedInPackages = false;
                for (final String packageName : expectedPackages) {
                    classContainedInPackages = classContainedInPackages || classInApp.contains(packageName);
                }
                // Once a class falls outside all packages, the result stays false for the rest of
                // the loop.
                allClassesInPackages = allClassesInPackages && classContainedInPackages;
            }
            return allClassesInPackages;
        } else {
            return false;
        }
    }

    /**
     * Builds the routes of one application of type A; subclasses supply the HTTP-method and path
     * annotation types of their API and the way to read paths and resources. It is an inner class,
     * so each builder is tied to the inspector instance.
     */
    abstract class AbstractJerseyRouteBuilder<A> {

        /**
         * Annotation types that mark a resource method; their simple names are also turned into
         * HttpMethod values.
         */
        private final Set<Class<? extends Annotation>> httpMethodAnnotations;
        /**
         * Route cache, filled by processApplication through the resource scan methods.
         */
        private Set<Route> routes = new HashSet<Route>();
        // the sub-resource classes on the current locator path, so a recursive locator ends
        private final Set<Class<?>> subResourceClassesInScan = new HashSet<Class<?>>();
        private Class<? extends Annotation> pathAnnotation;
        private final String applicationPath;
        protected final A application;

        AbstractJerseyRouteBuilder(final A application,
                                          final Set<Class<? extends Annotation>> httpMethodAnnotations,
                                          final Class<? extends Annotation> pathAnnotation) {
            this.application = application;
            this.pathAnnotation = pathAnnotation;
            this.httpMethodAnnotations = httpMethodAnnotations;
            // application is assigned before this call because the subclass implementations read
            // the field, not only their argument.
            applicationPath = getApplicationPathValue(application);
        }

        protected abstract String getApplicationPathValue(final A app);

        protected abstract boolean hasResources();

        /**
         * Scans the application on first use and returns the cached set afterwards; if a scan
         * finds nothing, the set stays empty and the scan is repeated on the next call.
         */
        public Collection<Route> getRoutes() {
            if (routes.isEmpty() && hasResources()) {
                processApplication();
            }
            return routes;
        }

        public String getApplicationPath() {
            return applicationPath;
        }

        public Class<?> getApplicationClass() {
            return application.getClass();
        }

        public abstract Set<String> getClassesInApplication();

        protected abstract void processApplication();


        /**
         * Scans only the public methods declared on the class itself, not inherited ones. A method
         * with an HTTP-method annotation becomes routes at the class path joined with its own path
         * annotation, if it has one. A method with only a path annotation is a sub-resource
         * locator, and its return type is scanned under the joined path. Example: a class at
         * "users" with a GET method at "{id}" gives a GET route built from "users" and "{id}" by
         * getRouteFromComponents.
         */
        protected void processResourceClass(final Class<?> classType) {
            final String resourcePath = getPathForRootResource(classType);
                final Method[] allMethods = classType.getDeclaredMethods();
                for (final Method currentMethod : allMethods) {
                    if (!ReflectionUtils.isMethodPublic(currentMethod)) {
                        continue;
                    }
                    // A method carrying both an HTTP-method annotation and a path annotation is a
                    // resource method, so this test must come before the locator test.
                    if (ReflectionUtils.isMethodAnnotatedWithOneOf(currentMethod, httpMethodAnnotations)) {
                    	String subResourcePath = "";
                    	if (currentMethod.isAnnotationPresent(pathAnnotation)) {
                    		subResourcePath = getMethodPathValue(currentMethod);
                    	}
                        final Set<Route> methodSubResourceRoutes = Route.from(
                        		getHttpMethodForSubResource(currentMethod),
                                AcuSensorUtils.getRouteFromComponents(resourcePath, subResourcePath));
                        routes.addAll(methodSubResourceRoutes);
                    } else if (currentMethod.isAnnotationPresent(pathAnnotation)) {
                        final String subResourcePath = getMethodPathValue(currentMethod);
                        final Class<?> returnType = currentMethod.getReturnType();
                        processSubResourceClass(
                        		AcuSensorUtils.getRouteFromComponents(resourcePath, subResourcePath),
                        		returnType);
                    }
                }
        }

        protected abstract String getMethodPathValue(final Method method);

        /**
         * Finds the root path by checking the class, then each interface it directly implements,
         * then repeating both checks for each superclass; the first annotated type wins.
         * Interfaces of interfaces are not checked. Returns an empty path when nothing on the
         * chain is annotated.
         */
        private String getPathForRootResource(final Class<?> classType) {

        	Class<?> currentClassNode = classType;
        	do  {
	            if (currentClassNode.isAnnotationPresent(pathAnnotation)) {
	            	return getPath(currentClassNode);
	            }
	            for (final Class<?> classInterface : currentClassNode.getInterfaces()) {
	            	 if (classInterface.isAnnotationPresent(pathAnnotation)) {
	 	            	return getPath(classInterface);
	 	            }
				}
        	} while ((currentClassNode = currentClassNode.getSuperclass()) != null);
        	return "";
        }

        protected abstract String getPath(final Class<?> classType);

        /**
         * The listed return types are skipped, since their declared methods give no routes to
         * scan, and so is a class already being scanned on this locator path.
         */
        private void processSubResourceClass(final String subResourceClassPath, final Class<?> classType) {
            final List<String> virtualSubResourceClassTypes = Arrays.asList(
            		"org.glassfish.jersey.server.model.Resource",
                    "java.lang.Class",
                    "java.lang.Object");

            if (!virtualSubResourceClassTypes.contains(classType.getName()) && subResourceClassesInScan.add(classType)) {
                final Method[] allMethods = classType.getDeclaredMethods();
                for (final Method currentMethod : allMethods) {
                    if (!ReflectionUtils.isMethodPublic(currentMethod)) {
                        continue;
                    }
                    if (ReflectionUtils.isMethodAnnotatedWithOneOf(currentMethod, httpMethodAnnotations)) {
                    	String subResourceMethodPath = "";
                    	if (currentMethod.isAnnotationPresent(pathAnnotation)) {
                    		subResourceMethodPath = getMethodPathValue(currentMethod);
                    	}
                        final Set<Route> methodSubResourceRoutes = Route.from(
                        		getHttpMethodForSubResource(currentMethod),
                                AcuSensorUtils.getRouteFromComponents(subResourceClassPath, subResourceMethodPath));
                        routes.addAll(methodSubResourceRoutes);
                    } else if (currentMethod.isAnnotationPresent(pathAnnotation)) {
                        final String subResourcePath = getMethodPathValue(currentMethod);
                        final Class<?> returnType = currentMethod.getReturnType();
                        processSubResourceClass(
                        		AcuSensorUtils.getRouteFromComponents(subResourceClassPath, subResourcePath),
                        		returnType);
                    }
                }
                // Removing the class once its scan ends lets it be scanned again when a different
                // locator path reaches it, which gives routes under each such path.
                subResourceClassesInScan.remove(classType);
            }
        }

        /**
         * Derives the HTTP verbs from the simple names of the method's matching annotations; for
         * example, jakarta.ws.rs.GET gives "GET" and so HttpMethod.valueOf("GET"). valueOf throws
         * if HttpMethod has no constant of that name. If no matching annotation is found, ALL is
         * returned.
         */
        private Set<HttpMethod> getHttpMethodForSubResource(final Method method) {
            final Annotation[] methodAnnotations = method.getAnnotations();
            final Set<HttpMethod> supportedHttpMethods = new HashSet<HttpMethod>();
            for (final Annotation methodAnnotation : methodAnnotations) {
                if (httpMethodAnnotations.contains(methodAnnotation.annotationType())) {
                    final String annotationClassName = methodAnnotation.annotationType().getName();
                    final int lastSeparatorIndex = annotationClassName.lastIndexOf('.');
                    final String annotationName = annotationClassName.substring(lastSeparatorIndex + 1);
                    supportedHttpMethods.add(HttpMethod.valueOf(annotationName));
                }
            }
            if (supportedHttpMethods.isEmpty()) {
                return Collections.singleton(HttpMethod.ALL);
            } else {
                return supportedHttpMethods;
            }
        }
    }

    /**
     * Route builder for jakarta.ws.rs applications, using the seven jakarta HTTP-method
     * annotations and the jakarta Path annotation.
     */
    class JakartaJerseyRouteBuilder extends AbstractJerseyRouteBuilder<Application> {

        JakartaJerseyRouteBuilder(final Application application) {
            super(application, new HashSet<Class<? extends Annotation>>(Arrays.asList(
                    GET.class, DELETE.class, HEAD.class, OPTIONS.class, PATCH.class, PUT.class, POST.class)),
                    Path.class);
        }

        /**
         * A null from getClasses or getSingletons counts as empty.
         */
        public boolean hasResources() {
            return (application.getClasses() != null && !application.getClasses().isEmpty()) ||
               (application.getSingletons() != null && !application.getSingletons().isEmpty());
        }

        /**
         * Scans resource classes first, then the runtime class of each singleton, skipping classes
         * whose names start with the Jersey package prefix.
         */
        protected void processApplication() {

            if (application.getClasses() != null && !application.getClasses().isEmpty()) {
                for (final Class<?> classType : application.getClasses()) {
                    if (!classType.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        processResourceClass(classType);
                    }
                }
            }

            if (application.getSingletons() != null && !application.getSingletons().isEmpty()) {
                for (final Object singleton : application.getSingletons()) {
                    final Class<?> singletonClass = singleton.getClass();
                    if (!singletonClass.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        processResourceClass(singletonClass);
                    }
                }
            }
        }

        /**
         * Assumes the annotation is present; every caller checks isAnnotationPresent first, since
         * a missing annotation would make path null here.
         */
        protected String getMethodPathValue(final Method method) {
            final Path path = method.getAnnotation(Path.class);
            return path.value();
        }

        /**
         * Called only for a class or interface already found to carry the path annotation.
         */
        protected String getPath(final Class<?> classType) {
            final Path resourcePathAnnotation = classType.getAnnotation(Path.class);
            return resourcePathAnnotation.value();
        }

        /**
         * Returns the ApplicationPath value of the application's class, or an empty string when
         * the annotation is absent. The check reads the field and the lookup reads the argument;
         * these are the same object when called from the constructor.
         */
        protected String getApplicationPathValue(final Application app) {
            if (application.getClass().isAnnotationPresent(ApplicationPath.class)) {
                final ApplicationPath appPath = app.getClass().getAnnotation(ApplicationPath.class);
                return appPath.value();
            } else {
                return "";
            }
        }

        /**
         * Names the application's classes and singleton runtime classes, minus Jersey's own, as an
         * unmodifiable set for the class-list and package-list tests; null collections are treated
         * as empty.
         */
        public Set<String> getClassesInApplication() {
            final Set<String> result = new HashSet<String>();
            if (application.getClasses() != null) {
                for (final Class<?> appClass : application.getClasses()) {
                    if (!appClass.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        result.add(appClass.getName());
                    }
                }
            }
            if (application.getSingletons() != null) {
                for (final Object singleton : application.getSingletons()) {
                    final Class<?> singletonClass = singleton.getClass();
                    if (!singletonClass.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        result.add(singletonClass.getName());
                    }
                }
            }
            return Collections.unmodifiableSet(result);
        }
    }

    /**
     * Javax counterpart of the Jakarta builder, identical except that it uses the javax.ws.rs
     * annotation types.
     */
    class JavaxJerseyRouteBuilder extends AbstractJerseyRouteBuilder<javax.ws.rs.core.Application> {

        JavaxJerseyRouteBuilder(final javax.ws.rs.core.Application application) {
            super(application,
                    new HashSet<Class<? extends Annotation>>(Arrays.asList(
                            javax.ws.rs.GET.class, javax.ws.rs.DELETE.class,
                            javax.ws.rs.HEAD.class, javax.ws.rs.OPTIONS.class,
                            javax.ws.rs.PATCH.class, javax.ws.rs.PUT.class, javax.ws.rs.POST.class)),
                    javax.ws.rs.Path.class);
        }

        public boolean hasResources() {
            return (application.getClasses() != null && !application.getClasses().isEmpty()) ||
                    (application.getSingletons() != null && !application.getSingletons().isEmpty());
        }

        /**
         * Same order and filtering as the Jakarta version.
         */
        protected void processApplication() {
            if (application.getClasses() != null && !application.getClasses().isEmpty()) {
                for (final Class<?> javaxClassType : application.getClasses()) {
                    if (!javaxClassType.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        processResourceClass(javaxClassType);
                    }
                }
            }

            if (application.getSingletons() != null && !application.getSingletons().isEmpty()) {
                for (final Object javaxSingleton : application.getSingletons()) {
                    final Class<?> javaxSingletonClass = javaxSingleton.getClass();
                    if (!javaxSingletonClass.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        processResourceClass(javaxSingletonClass);
                    }
                }
            }
        }

        protected String getMethodPathValue(final Method method) {
            final javax.ws.rs.Path path = method.getAnnotation(javax.ws.rs.Path.class);
            return path.value();
        }

        protected String getPath(final Class<?> classType) {
            javax.ws.rs.Path resourcePathAnnotation = classType.getAnnotation(javax.ws.rs.Path.class);
            return resourcePathAnnotation.value();
        }

        /**
         * Same as the Jakarta version, using the javax ApplicationPath annotation.
         */
        protected String getApplicationPathValue(final javax.ws.rs.core.Application app) {
            if (application.getClass().isAnnotationPresent(javax.ws.rs.ApplicationPath.class)) {
                final javax.ws.rs.ApplicationPath appPath =
                        app.getClass().getAnnotation(javax.ws.rs.ApplicationPath.class);
                return appPath.value();
            } else {
                return "";
            }
        }

        /**
         * Same result as the Jakarta version, for javax applications.
         */
        public Set<String> getClassesInApplication() {
            final Set<String> result = new HashSet<String>();
            if (application.getClasses() != null) {
                for (final Class<?> javaxAppClass : application.getClasses()) {
                    if (!javaxAppClass.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        result.add(javaxAppClass.getName());
                    }
                }
            }
            if (application.getSingletons() != null) {
                for (final Object javaxSingleton : application.getSingletons()) {
                    final Class<?> javaxSingletonClass = javaxSingleton.getClass();
                    if (!javaxSingletonClass.getName().startsWith(JERSEY_PACKAGE_IDENTIFIER)) {
                        result.add(javaxSingletonClass.getName());
                    }
                }
            }
            return Collections.unmodifiableSet(result);
        }
    }
}
