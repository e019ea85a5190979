package host.jersey;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * A sub-resource, reached through ItemResource's locator and through its own.
 */
public class ReviewResource {

    @GET
    public String list() {
        return "reviews";
    }

    @DELETE
    @Path("{rid}")
    public String delete() {
        return "deleted";
    }

    @Path("replies")
    public ReviewResource replies() {
        return this;
    }
}
