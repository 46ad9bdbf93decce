/*
 * Provides the one bean that makes standard javax.websocket endpoints, such as the /call
 * signalling server, live inside Spring Boot's embedded servlet container.
 */
package ink.yer.call.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfig {

    // 注入ServerEndpointExporter，这个bean会自动注册使用@ServerEndpoint注解变成的 websocket endpoint
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
