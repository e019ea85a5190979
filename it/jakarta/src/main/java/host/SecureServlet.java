/*
 * Behaves as HelloServlet, while the annotation has the container limit POST to the admin role and
 * leaves other methods unconstrained.
 */
package host;

import jakarta.servlet.annotation.HttpMethodConstraint;
import jakarta.servlet.annotation.ServletSecurity;

@ServletSecurity(httpMethodConstraints = @HttpMethodConstraint(value = "POST", rolesAllowed = "admin"))
public class SecureServlet extends HelloServlet {
}
