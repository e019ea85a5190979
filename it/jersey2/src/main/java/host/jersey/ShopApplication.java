/*
 * Registers only ItemResource; ReviewResource is reached through that class's locator, not
 * registered itself.
 */
package host.jersey;

import java.util.Collections;
import java.util.Set;

import javax.ws.rs.core.Application;

public class ShopApplication extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return Collections.singleton(ItemResource.class);
    }
}
