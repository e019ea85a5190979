package jakartahost;

import support.ServletApplicationChecks;

/**
 * The servlet jobs on embedded Tomcat 10.
 */
class JakartaServletIT extends ServletApplicationChecks {

    @Override
    protected String hostMain() {
        return "host.JakartaHost";
    }
}
