/*
 * Answers requests of any HTTP method on /ok with the plain text ok, usable as a liveness check.
 */
package ink.yer.call.action;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AppAction {

    @RequestMapping(value = "/ok")
    public String ok() {
        return "ok";
    }

}
