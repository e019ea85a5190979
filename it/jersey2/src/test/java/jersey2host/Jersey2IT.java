package jersey2host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.SensedHost.setOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import support.SensedHost;

/**
 * The routes of a Jersey 2 application on embedded Tomcat 9, and on the WebLogic stand-in: the
 * same host with the system property a WebLogic server sets.
 */
class Jersey2IT {

    private static final Set<String> JERSEY_ROUTES = setOf("GET /jersey/api/items", "POST /jersey/api/items",
            "GET /jersey/api/items/{id}", "GET /jersey/api/items/{id}/reviews", "DELETE /jersey/api/items/{id}/reviews/{rid}");

    // the query comes on a resource URL, which Jersey's servlet serves through its own service
    private static Set<String> routes(List<String> jvmOptions) throws Exception {
        return SensedHost.routes(jvmOptions, "example.ExampleHost", "/jersey", "jersey2", "/jersey/api/items");
    }

    @Test
    void routesOfTheApplicationUnderItsServletMapping() throws Exception {
        assertEquals(JERSEY_ROUTES, routes(Collections.emptyList()));
    }

    @Test
    void onWeblogicTheServletRoutesComeToo() throws Exception {
        Set<String> expected = setOf("GET /jersey/hello");
        expected.addAll(JERSEY_ROUTES);
        assertEquals(expected, routes(Arrays.asList("-Dweblogic.Name=AdminServer")));
    }
}
