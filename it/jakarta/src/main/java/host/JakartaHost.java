package host;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat 10 on the port of the system property "port", serving each /context=folder
 * argument's web application from its folder.
 */
public class JakartaHost {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(Integer.getInteger("port", 8080));
        tomcat.getConnector();
        for (String webapp : args) {
            String[] pathAndFolder = webapp.split("=", 2);
            tomcat.addWebapp(pathAndFolder[0], new File(pathAndFolder[1]).getAbsolutePath());
        }
        tomcat.start();
        tomcat.getServer().await();
    }
}
