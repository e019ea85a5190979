package host.spring;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
public class UserController {

    @GetMapping("/{id}")
    public String get(@PathVariable("id") Long id) {
        return "user " + id;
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
