/*
 * Writes "Filtered" to the response before passing the request along the chain, so this line
 * precedes anything the servlet writes.
 */
package host;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

public class GreetFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        response.getWriter().println("Filtered");
        // Without this call the request would stop at this filter.
        chain.doFilter(request, response);
    }
}
