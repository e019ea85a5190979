package spring6host;

import support.SpringApplicationChecks;

/**
 * The Spring jobs with Spring 6 on embedded Tomcat 10.
 */
class Spring6IT extends SpringApplicationChecks {

    @Override
    protected String hostMain() {
        return "host.JakartaHost";
    }
}
