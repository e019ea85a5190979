/*
 * Starts a host with the struts webapp and checks that the routes query reports both configured
 * actions, list and save, for GET and for POST.
 */
package strutshost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.SensedHost.routes;
import static support.SensedHost.setOf;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The routes of a Struts 2 application on embedded Tomcat 9.
 */
class Struts2IT {

    @Test
    void routesOfTheConfiguredActionsForGetAndPost() throws Exception {
        // The query goes to list.action, yet the routes carry no extension.
        assertEquals(setOf("GET /struts/shop/list", "POST /struts/shop/list", "GET /struts/shop/save",
                "POST /struts/shop/save"),
                routes(Collections.emptyList(), "example.ExampleHost", "/struts", "struts", "/struts/shop/list.action"));
    }
}
