/*
 * Serves HelloServlet's greeting, with a security annotation limiting only POST to the admin role.
 */
package host;

import javax.servlet.annotation.HttpMethodConstraint;
import javax.servlet.annotation.ServletSecurity;

@ServletSecurity(httpMethodConstraints = @HttpMethodConstraint(value = "POST", rolesAllowed = "admin"))
public class SecureServlet extends HelloServlet {
}
