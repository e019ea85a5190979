/*
 * A JAX-RS root resource at items: list and create on the collection, get by id, and a
 * sub-resource locator giving {id}/reviews to a new ReviewResource.
 */
package host.jersey;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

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
