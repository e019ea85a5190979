/*
 * Writes "Filtered" to the response before passing the request along the chain, so this line
 * precedes anything the servlet writes.
 */
package host;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class GreetFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        response.getWriter().println("Filtered");
        // Without this call the request would stop at this filter.
        chain.doFilter(request, response);
    }
}
