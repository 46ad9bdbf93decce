/*
 * Starts the Spring Boot application that hosts the /ok check and the WebSocket signalling
 * endpoint.
 */
package ink.yer.call;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CallApplication {

    public static void main(String[] args) {
        SpringApplication.run(CallApplication.class, args);
    }

}
