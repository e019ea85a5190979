package spring5host;

import support.SpringApplicationChecks;

/**
 * The Spring jobs with Spring 5 on embedded Tomcat 9.
 */
class Spring5IT extends SpringApplicationChecks {

    @Override
    protected String hostMain() {
        return "example.ExampleHost";
    }
}
