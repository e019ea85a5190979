/*
 * Base of one test class per Spring version: a single shared host serves the spring webapp, with
 * settings, at /spring and spring-clean at /plain, and tests check the answers to routes and
 * aspectalerts queries.
 */
package support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The Spring jobs, on it/webapps/spring (with settings) and spring-clean (without) served by a
 * host of one Spring version.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class SpringApplicationChecks {

    private SensedHost host;

    protected abstract String hostMain();

    @BeforeAll
    void startHost() throws Exception {
        String webapps = System.getProperty("webapps");
        host = SensedHost.onClasspath(Collections.emptyList(), hostMain(),
                "/spring=" + webapps + "/spring", "/plain=" + webapps + "/spring-clean");
    }

    @AfterAll
    void stopHost() {
        host.close();
    }

    @Test
    void routesOfTheControllersUnderTheContextPathOnce() throws Exception {
        // The query rides on a controller URL; the expected set holds /spring routes only, each
        // listed once.
        host.get("/spring/users/1", SensedHost.queries("routes"));
        // Routes carry the context path, and typed path variables show their Java type, the nested
        // enum with $ in its name.
        assertEquals(SensedHost.setOf("GET /spring/users/{id:java.lang.Long}", "POST /spring/users",
                "ALL /spring/users/any", "GET /spring/users/kinds/{kind:host.spring.UserController$Kind}"), SensedHost.data(host.awaitRecord("routes\t")));
    }

    @Test
    void aspectAlertsOfTheSpringSettingsAndNoneWithoutThem() throws Exception {
        host.get("/spring/users/1", SensedHost.queries("aspectalerts"));
        host.get("/plain/users/1", SensedHost.queries("aspectalerts"));
        // Two requests give two records: five alerts for the context with settings, and an empty
        // array for the one without.
        host.assertEvents("aspectalerts\t[spring_boot_actuator_all_endpoints_exposed, "
                + "spring_datasource_creds_stored_in_properties_file, spring_h2_console_enabled, "
                + "spring_long_session_timeout, spring_mongodb_creds_stored_in_properties_file]", "aspectalerts\t[]");
    }
}
