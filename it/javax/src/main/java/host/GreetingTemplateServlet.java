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
 * Renders a template built with the "name" parameter in its text; with a "wrapper" parameter,
 * through the form of process that takes an object wrapper.
 */
public class GreetingTemplateServlet extends HttpServlet {

    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String text = "Hello " + request.getParameter("name") + "!";
        try {
            Template template = new Template("greeting", new StringReader(text), configuration);
            if (request.getParameter("wrapper") == null) {
                template.process(Collections.emptyMap(), response.getWriter());
            } else {
                template.process(Collections.emptyMap(), response.getWriter(), configuration.getObjectWrapper());
            }
        } catch (TemplateException e) {
            throw new IOException(e);
        }
    }
}
