/*
 * Starts host.JakartaHost through SensedHost, with the mail web application mounted at /mail from
 * the folder named by the "webapps" system property. The shared IMAP checks then run against it,
 * and try-with-resources closes the host afterwards.
 */
package jakartahost;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import support.ImapChecks;
import support.SensedHost;

/**
 * IMAP commands of Angus mail, on embedded Tomcat 10.
 */
class AngusMailIT {

    @Test
    void imapCommands() throws Exception {
        try (SensedHost host = SensedHost.onClasspath(Collections.emptyList(), "host.JakartaHost",
                "/mail=" + System.getProperty("webapps") + "/mail")) {
            ImapChecks.commandsAreReportedWithTheirArgumentsWhileSendingIsOn(host);
        }
    }
}
