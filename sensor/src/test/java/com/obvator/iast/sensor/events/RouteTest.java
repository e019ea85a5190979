/*
 * Checks how Route adds a context-path prefix and expands mappings, and how AcuSensorUtils joins
 * route components.
 */
package com.obvator.iast.sensor.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvator.iast.sensor.enums.HttpMethod;
import com.obvator.iast.sensor.util.AcuSensorUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RouteTest {

    private static String prefixed(String path, String prefix) {
        Route route = new Route(HttpMethod.GET, path);
        route.addRoutePrefix(prefix, true);
        return route.getPath();
    }

    @Test
    void contextPathIsAddedOnceAndOnlyAtAPathBoundary() {
        // The prefix is skipped when the path already starts with it at a slash or ends there;
        // /application only shares letters with /app, so it still gets the prefix, and an empty
        // prefix changes nothing.
        assertEquals("/app/users", prefixed("/users", "/app"));
        assertEquals("/app/users", prefixed("/app/users", "/app"));
        assertEquals("/app", prefixed("/app", "/app"));
        assertEquals("/app/application", prefixed("/application", "/app"));
        assertEquals("/users", prefixed("/users", ""));
    }

    @Test
    void mappingsWithWildcardsBecomeThePathAboveTheRoute() {
        Set<String> mappings = new HashSet<>(java.util.Arrays.asList("/api/*", "/rest"));
        Set<Route> expected = new HashSet<>(java.util.Arrays.asList(
                new Route(HttpMethod.POST, "/api/hello"), new Route(HttpMethod.POST, "/rest/hello")));
        assertEquals(expected, new Route(HttpMethod.POST, "hello").addMappings(mappings, true));
        assertEquals(Collections.singleton(new Route(HttpMethod.POST, "/hello")),
                new Route(HttpMethod.POST, "/hello").addMappings(Collections.singleton("/*"), true));
    }

    @Test
    void componentsAreJoinedWithOneSlash() {
        // Slashes at the join merge into one, a leading slash is added, and two empty parts give
        // /.
        assertEquals("/api/users/{id}", AcuSensorUtils.getRouteFromComponents("/api/", "users/{id}"));
        assertEquals("/users", AcuSensorUtils.getRouteFromComponents("users", ""));
        assertEquals("/", AcuSensorUtils.getRouteFromComponents("", ""));
    }
}
