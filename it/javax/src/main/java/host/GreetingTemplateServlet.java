package host;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a template built with the "name" parameter in its text.
 */
public class GreetingTemplateServlet extends HttpServlet {

    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String text = "Hello " + request.getParameter("name") + "!";
        try {
            new Template("greeting", new StringReader(text), configuration).process(Collections.emptyMap(), response.getWriter());
        } catch (TemplateException e) {
            throw new IOException(e);
        }
    }
}
