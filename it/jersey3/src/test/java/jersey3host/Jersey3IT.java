package jersey3host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.SensedHost.routes;
import static support.SensedHost.setOf;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The routes of a Jersey 3 application on embedded Tomcat 10, its resources found by package.
 */
class Jersey3IT {

    @Test
    void routesOfThePackagesResourcesUnderTheServletMapping() throws Exception {
        // the query comes on a resource URL, which Jersey's servlet serves through its own service
        assertEquals(setOf("GET /jersey/api/items", "POST /jersey/api/items", "GET /jersey/api/items/{id}",
                "GET /jersey/api/items/{id}/reviews", "DELETE /jersey/api/items/{id}/reviews/{rid}"),
                routes(Collections.emptyList(), "host.JakartaHost", "/jersey", "jersey3", "/jersey/api/items"));
    }
}
