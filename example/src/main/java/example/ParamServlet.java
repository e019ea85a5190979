/*
 * Greets the name parameter for GET, and answers POST the same way, so form bodies are read like
 * the query string.
 */
package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Greets the "name" parameter, from the query string or a form post.
 */
public class ParamServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // When there is no name parameter this is null, and the reply reads "Hello null".
        String name = request.getParameter("name");
        response.setContentType("text/plain");
        response.getWriter().println("Hello " + name);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
