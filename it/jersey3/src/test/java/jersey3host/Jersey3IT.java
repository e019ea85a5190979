package jersey3host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.SensedHost.data;
import static support.SensedHost.queries;
import static support.SensedHost.setOf;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import support.SensedHost;

/**
 * The routes of a Jersey 3 application on embedded Tomcat 10, its resources found by package.
 */
class Jersey3IT {

    @Test
    void routesOfThePackagesResourcesUnderTheServletMapping() throws Exception {
        try (SensedHost host = SensedHost.onClasspath(Collections.emptyList(), "host.JakartaHost",
                "/jersey=" + System.getProperty("webapps") + "/jersey3")) {
            // Jersey's servlet serves its requests without HttpServlet.service, so the queries come
            // on a request that the context's default servlet takes
            host.get("/jersey/", queries("routes"));
            assertEquals(setOf("GET /jersey/api/items", "POST /jersey/api/items", "GET /jersey/api/items/{id}",
                    "GET /jersey/api/items/{id}/reviews", "DELETE /jersey/api/items/{id}/reviews/{rid}"),
                    data(host.awaitRecord("routes\t")));
        }
    }
}
