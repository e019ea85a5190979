/*
 * The same items resource as the Jersey 2 one, on jakarta.ws.rs annotations: list, create, get by
 * id, and a locator to ReviewResource for {id}/reviews.
 */
package host.jersey;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

@Path("items")
public class ItemResource {

    @GET
    public String list() {
        return "items";
    }

    @GET
    @Path("{id}")
    public String get(@PathParam("id") String id) {
        return "item " + id;
    }

    @POST
    public String create() {
        return "created";
    }

    @Path("{id}/reviews")
    public ReviewResource reviews() {
        return new ReviewResource();
    }
}
