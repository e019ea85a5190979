package example;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * An example host to attach the sensor to: embedded Tomcat 9 on the port of the system property
 * "port" (8080 by default) serving ParamServlet at /params. Arguments of the form /context=folder
 * serve those web applications from their folders instead.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(Integer.getInteger("port", 8080));
        tomcat.getConnector();
        if (args.length == 0) {
            Context context = tomcat.addContext("", null);
            Tomcat.addServlet(context, "params", new ParamServlet());
            context.addServletMappingDecoded("/params", "params");
        }
        for (String webapp : args) {
            String[] pathAndFolder = webapp.split("=", 2);
            tomcat.addWebapp(pathAndFolder[0], new File(pathAndFolder[1]).getAbsolutePath());
        }
        tomcat.start();
        tomcat.getServer().await();
    }
}
