package com.obvator.iast.sensor.events;

import com.obvator.iast.sensor.enums.HttpMethod;
import com.obvator.iast.sensor.util.AcuSensorUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One path of the application with one HTTP method. Routes are compared by method and path.
 */
public class Route {

    private final HttpMethod method;
    private String path;

    public Route(final HttpMethod method, final String path) {
        this.method = method;
        this.path = path;
    }

    public static Set<Route> from(final Set<HttpMethod> methods, final String path) {
        return from(methods, Collections.singleton(path));
    }

    public static Set<Route> from(final HttpMethod method, final Collection<String> paths) {
        return from(Collections.singleton(method), paths);
    }

    public static Set<Route> from(final Set<HttpMethod> methods, final Collection<String> paths) {
        final Set<Route> routes = new HashSet<Route>();
        for (final String path : paths) {
            for (final HttpMethod method : methods) {
                routes.add(new Route(method, path));
            }
        }
        return routes;
    }

    public String getPath() {
        return path;
    }

    /**
     * Puts the prefix in front of the path. With keepPrefixed set, a path that already starts with
     * the prefix keeps it once: prefix /app turns /users into /app/users and leaves /app/users.
     */
    public void addRoutePrefix(final String prefix, final boolean keepPrefixed) {
        if (prefix == null || prefix.isEmpty()
                || keepPrefixed && (path.equals(prefix) || path.startsWith(prefix + "/"))) {
            return;
        }
        path = AcuSensorUtils.getRouteFromComponents(prefix, path);
    }

    /**
     * The route under each of the mappings, as new routes. With stripWildcard set, a trailing
     * wildcard leaves the mapping, so the route /hello under /api/* becomes /api/hello.
     */
    public Collection<Route> addMappings(final Set<String> mappings, final boolean stripWildcard) {
        final Set<Route> routes = new HashSet<Route>();
        for (final String mapping : mappings) {
            final String base = stripWildcard ? mapping.replaceAll("/?\\*$", "") : mapping;
            routes.add(new Route(method, AcuSensorUtils.getRouteFromComponents(base, path)));
        }
        return routes;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Route)) {
            return false;
        }
        final Route other = (Route) obj;
        return method == other.method && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, path);
    }

    /**
     * The form a route takes in the routes message, e.g. "GET /app/users".
     */
    @Override
    public String toString() {
        return method + " " + path;
    }
}
