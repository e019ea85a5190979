package strutshost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.SensedHost.data;
import static support.SensedHost.queries;
import static support.SensedHost.setOf;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import support.SensedHost;

/**
 * The routes of a Struts 2 application on embedded Tomcat 9.
 */
class Struts2IT {

    @Test
    void routesOfTheConfiguredActionsForGetAndPost() throws Exception {
        try (SensedHost host = SensedHost.onClasspath(Collections.emptyList(), "example.ExampleHost",
                "/struts=" + System.getProperty("webapps") + "/struts")) {
            host.get("/struts/shop/list.action", queries("routes"));
            assertEquals(setOf("GET /struts/shop/list", "POST /struts/shop/list", "GET /struts/shop/save",
                    "POST /struts/shop/save"), data(host.awaitRecord("routes\t")));
        }
    }
}
