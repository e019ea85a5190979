/*
 * Opens an IMAP store on localhost using the port given in the request, opens INBOX read-only,
 * writes its message count, and then closes the folder and the store.
 */
package host;

import java.io.IOException;
import java.util.Properties;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;
import jakarta.mail.Session;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Counts bob's mail on the IMAP server at localhost and the port of the request.
 */
public class InboxServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            Store store = Session.getInstance(new Properties()).getStore("imap");
            // The port comes from Integer.parseInt on the request parameter, so a missing or
            // non-numeric value throws before any connection is made.
            store.connect("localhost", Integer.parseInt(request.getParameter("port")), "bob", "secret");
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            response.getWriter().println(inbox.getMessageCount() + " messages");
            // Passing false closes the folder without expunging deleted messages.
            inbox.close(false);
            store.close();
        } catch (MessagingException e) {
            // doGet may only throw IOException, so mail errors are wrapped.
            throw new IOException(e);
        }
    }
}
