/*
 * Base of one test class per servlet API: a single host, shared through the per-class lifecycle,
 * serves the app, clean and bare webapps, and tests send query or handshake headers and check what
 * the bridge records. Subclasses supply only the main class; records are cleared before each test
 * so each assertion sees only its own requests.
 */
package support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.SensedHost.data;
import static support.SensedHost.queries;
import static support.SensedHost.setOf;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The servlet jobs, on the web applications of it/webapps served by a host of one servlet API: the
 * misconfigured /app, the clean /clean and /bare without web.xml.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ServletApplicationChecks {

    protected SensedHost host;

    /**
     * The host's main class; it serves each /context=folder argument.
     */
    protected abstract String hostMain();

    // with assertions on, as a host may run
    @BeforeAll
    void startHost() throws Exception {
        String webapps = System.getProperty("webapps");
        // Each argument maps a context path to a folder under the webapps property, e.g. /bare to
        // its bare folder.
        host = SensedHost.onClasspath(Collections.singletonList("-ea"), hostMain(),
                "/app=" + webapps + "/app", "/clean=" + webapps + "/clean", "/bare=" + webapps + "/bare");
    }

    @AfterAll
    void stopHost() {
        host.close();
    }

    @BeforeEach
    void forgetRecords() throws InterruptedException {
        host.forgetRecords();
    }

    @Test
    void queriesOfAnApplicationOnDisk() throws Exception {
        // Four queries separated by semicolons go in one request; each answer comes as its own
        // record, picked below by prefix.
        host.get("/app/hello", queries("filelist;packages;aspectalerts;routes"));

        assertEquals(setOf("/app/index.html", "/app/index.jsp", "/app/css/site.css"), data(host.awaitRecord("filelist\t")));
        assertEquals(setOf("greeting-1.0.jar"), data(host.awaitRecord("packages\t")));
        assertEquals(setOf("custom_error_page_not_configured", "verb_tampering_misconfigured_security_constraint",
                "long_session_timeout", "session_tracking_mode_url", "axis_enable_list_query", "axis_dev_mode"),
                data(host.awaitRecord("aspectalerts\t")));
        // The any servlet takes every method, so its route appears once for each of the eight
        // concrete methods.
        assertEquals(setOf("GET /app/hello", "GET /app/any", "POST /app/any", "PUT /app/any", "DELETE /app/any",
                "HEAD /app/any", "OPTIONS /app/any", "TRACE /app/any", "PATCH /app/any"),
                data(host.awaitRecord("routes\t")));
        // The scan id from the query headers comes back in a record of its own.
        assertEquals("scan-id\t[scan-7]\t:0\t-", host.awaitRecord("scan-id\t"));
    }

    @Test
    void aspectAlertsAndRoutesOfACleanApplicationAndAlertsOfOneWithoutDescriptor() throws Exception {
        host.get("/clean/hello", queries("aspectalerts"));
        assertEquals(Collections.emptySet(), data(host.awaitRecord("aspectalerts\t")));

        // Clearing keeps the earlier aspectalerts record from satisfying the next await.
        host.records.clear();
        host.get("/clean/secure", queries("aspectalerts;routes"));
        assertEquals(setOf("verb_tampering_misconfigured_security_constraint"), data(host.awaitRecord("aspectalerts\t")));
        assertEquals(setOf("GET /clean/hello", "GET /clean/secure"), data(host.awaitRecord("routes\t")));

        host.records.clear();
        host.get("/bare/index.html", queries("aspectalerts"));
        assertTrue(data(host.awaitRecord("aspectalerts\t")).contains("custom_error_page_not_configured"));
    }

    @Test
    void filtersAndJspPagesTakeTheHandshakeAndARequestIsAnsweredOnce() throws Exception {
        // A missing file under a filtered path and a JSP page still answer their queries;
        // assertEvents demands exactly one record of each.
        host.get("/app/filtered/missing.txt", queries("filelist"));
        host.get("/app/index.jsp", queries("packages"));
        host.assertEvents("filelist\t", "packages\t");
    }

    @Test
    void parameterReadsAfterTheHandshake() throws Exception {
        host.get("/clean/hello?name=x", SensedHost.HANDSHAKE);
        host.assertEvents("GET\tname\thost.HelloServlet.java:");
        host.records.clear();
        // Sent without headers, so reporting stays on from the handshake above; the event expected
        // for this DELETE is tagged POST.
        host.request("DELETE", "/app/any?name=y", null);
        host.assertEvents("POST\tname\thost.ServiceServlet.java:");
    }
}
