/*
 * Runs the IMAP check: starts a GreenMail server on a free port with one user, then asks the
 * host's /mail/inbox for the count. A wrong-password request must give no events; a handshake
 * request must yield LOGIN, EXAMINE INBOX and LOGOUT command records.
 */
package support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The IMAP job: the host's /mail/inbox reads bob's mail from a GreenMail IMAP server.
 */
public final class ImapChecks {

    private ImapChecks() {
    }

    public static void commandsAreReportedWithTheirArgumentsWhileSendingIsOn(SensedHost host) throws Exception {
        // The port is dynamic, so it is read back below and passed as the port parameter.
        GreenMail imap = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
        imap.start();
        try {
            imap.setUser("bob@localhost", "bob", "secret");
            String inbox = "/mail/inbox?port=" + imap.getImap().getPort();
            // a wrong password turns sending off
            assertEquals("0 messages", host.get(inbox, SensedHost.WRONG_PASSWORD).trim());
            host.assertEvents();

            host.get(inbox, SensedHost.HANDSHAKE);
            host.awaitRecord("Imap_Command\tLOGIN bob secret\t");
            host.awaitRecord("Imap_Command\tEXAMINE INBOX\t");
            host.awaitRecord("Imap_Command\tLOGOUT\t");
        } finally {
            imap.stop();
        }
    }
}
