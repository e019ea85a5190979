package javaxhost;

import support.ServletApplicationChecks;

/**
 * The servlet jobs on embedded Tomcat 9.
 */
class JavaxServletIT extends ServletApplicationChecks {

    @Override
    protected String hostMain() {
        return "example.ExampleHost";
    }
}
