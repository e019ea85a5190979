/*
 * Starts one host for the class, serving the mail and template webapps, and clears records before
 * each test. The template test expects one Template_Render event at the servlet's source for a
 * marked name, both without and with wrapper=default.
 */
package javaxhost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.ImapChecks;
import support.SensedHost;

/**
 * IMAP commands of javax mail and FreeMarker templates, on embedded Tomcat 9.
 */
class MailAndTemplateIT {

    private static SensedHost host;

    @BeforeAll
    static void startHost() throws Exception {
        String webapps = System.getProperty("webapps");
        host = SensedHost.onClasspath(Collections.emptyList(), "example.ExampleHost",
                "/mail=" + webapps + "/mail", "/template=" + webapps + "/template");
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @BeforeEach
    void forgetRecords() throws InterruptedException {
        host.forgetRecords();
    }

    @Test
    void imapCommands() throws Exception {
        ImapChecks.commandsAreReportedWithTheirArgumentsWhileSendingIsOn(host);
    }

    @Test
    void aTemplateHoldingInjectedContentMakesOneTemplateEvent() throws Exception {
        host.get("/template/greet?name=plain", SensedHost.HANDSHAKE);
        // No headers here: the handshake request just before has already turned reporting on.
        host.get("/template/greet?name=AcuStartprobeAcuEnd");
        host.awaitRecord("Template_Render\tAcuStartprobeAcuEnd\thost.GreetingTemplateServlet.java:");
        // The pause lets any later sending arrive, so a duplicate render event would raise the
        // count above one.
        Thread.sleep(1500);
        assertEquals(1, host.events().stream().filter(event -> event.startsWith("Template_Render")).count());

        // Clearing first means the next await can only match the render of the wrapper=default
        // request.
        host.forgetRecords();
        host.get("/template/greet?wrapper=default&name=AcuStartprobeAcuEnd");
        host.awaitRecord("Template_Render\tAcuStartprobeAcuEnd\thost.GreetingTemplateServlet.java:");
    }
}
