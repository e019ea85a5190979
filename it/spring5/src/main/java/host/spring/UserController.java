/*
 * A REST controller under /users with typed path variables, a POST create and an /any mapping
 * naming no method, so it takes any HTTP method.
 */
package host.spring;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
public class UserController {

    /**
     * byKind's path segment is converted to a constant by name, e.g. SELLER.
     */
    public enum Kind { BUYER, SELLER }

    @GetMapping("/{id}")
    public String get(@PathVariable("id") Long id) {
        return "user " + id;
    }

    @GetMapping("/kinds/{kind}")
    public String byKind(@PathVariable("kind") Kind kind) {
        return "users " + kind;
    }

    @PostMapping
    public String create() {
        return "created";
    }

    @RequestMapping("/any")
    public String any() {
        return "any";
    }
}
