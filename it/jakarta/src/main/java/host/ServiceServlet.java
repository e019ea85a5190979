package host;

import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Takes every method itself, and reads the name parameter.
 */
public class ServiceServlet extends HttpServlet {

    /**
     * Overriding service bypasses HttpServlet's dispatch to doGet and doPost, so every HTTP method
     * gets this same reply.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.getWriter().println(request.getMethod() + " " + request.getParameter("name"));
    }
}
