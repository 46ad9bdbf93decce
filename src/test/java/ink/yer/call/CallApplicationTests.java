/*
 * Integration tests that start the server on a random port and check its HTTP /ok endpoint and its
 * /call WebSocket signalling: joining rooms, relaying offers, answers and ICE candidates to a
 * named socket, announcing departures, dropping malformed messages and counting connections. Each
 * test opens Client listeners, sends JSON envelopes holding eventName and data, and reads replies
 * in arrival order through next. The online count comes straight from WebSocketServer and changes
 * after a close completes, so that test polls instead of asserting at once.
 */
package ink.yer.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import ink.yer.call.core.WebSocketServer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * Drives the running application over HTTP and real WebSocket connections. The rooms are static,
 * so each test uses a room of its own; connections stay open until the JVM ends.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CallApplicationTests {

    /**
     * Shared by every Client both to write outgoing envelopes and to parse incoming ones.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    /**
     * A connection to /call that queues the messages it receives.
     */
    private class Client implements WebSocket.Listener {

        /**
         * Unbounded, so onText never blocks the socket's delivery thread; next and
         * assertNothingReceived take messages from it.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        /**
         * Collects the fragments of one text message until last is true; only onText touches it.
         */
        private final StringBuilder part = new StringBuilder();

        private final WebSocket socket;

        Client() {
            // join blocks until the handshake finishes, so the constructor returns an open socket
            // or throws.
            socket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/call"), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                received.add(part.toString());
                part.setLength(0);
            }
            // The default onOpen requests a single message, so asking for one more after each call
            // keeps messages flowing.
            webSocket.request(1);
            // Returning null lets the WebSocket reuse data at once, which is fine because it was
            // already copied into part.
            return null;
        }

        void sendText(String text) {
            // Waiting for each send to finish keeps at most one send outstanding on this socket,
            // as java.net.http requires.
            socket.sendText(text, true).join();
        }

        void send(String eventName, Object data) throws Exception {
            sendText(MAPPER.writeValueAsString(Map.of("eventName", eventName, "data", data)));
        }

        /**
         * The data of the next message, which must be the named event.
         */
        JsonNode next(String eventName) throws Exception {
            // Messages are read strictly in order, so a test must consume every earlier event
            // before checking a later one.
            String message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no " + eventName + " received");
            JsonNode event = MAPPER.readTree(message);
            assertEquals(eventName, event.get("eventName").asText(), message);
            return event.get("data");
        }

        void assertNothingReceived() throws InterruptedException {
            // Only shows that nothing arrived within 300 ms.
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        }

        /**
         * Joins the room and returns the data of the _peers answer.
         */
        JsonNode join(String room) throws Exception {
            send("__join", Map.of("room", room));
            return next("_peers");
        }
    }

    @Test
    void okAnswersGetAndPost() {
        assertEquals("ok", rest.getForObject("/ok", String.class));
        assertEquals("ok", rest.postForObject("/ok", null, String.class));
    }

    @Test
    void joinTellsMembersOfEachOther() throws Exception {
        Client a = new Client();
        JsonNode peers = a.join("join");
        // The first member of a fresh room gets an empty connections list.
        assertEquals(0, peers.get("connections").size());
        String aId = peers.get("you").asText();
        peers = new Client().join("join");
        // The second member sees just a's id, and a is told of the newcomer with that id as
        // socketId.
        assertEquals(MAPPER.valueToTree(List.of(aId)), peers.get("connections"));
        assertEquals(peers.get("you"), a.next("_new_peer").get("socketId"));

        // A blank room joins __default.
        String blankId = new Client().join(" ").get("you").asText();
        // The member who joined with a blank room name is the only id a fresh __default member
        // sees.
        assertEquals(MAPPER.valueToTree(List.of(blankId)), new Client().join("__default").get("connections"));
    }

    @Test
    void relaysReachThePeerNamedBySocketId() throws Exception {
        Client a = new Client();
        String aId = a.join("relay").get("you").asText();
        Client b = new Client();
        String bId = b.join("relay").get("you").asText();
        // Drains a's _new_peer so the next message a reads is the answer.
        a.next("_new_peer");
        Map<String, String> sdp = Map.of("type", "offer", "sdp", "v=0");

        // An unknown socketId gets nothing: b's next message is the real offer, a's the answer.
        a.send("__offer", Map.of("socketId", "nobody", "sdp", sdp));
        a.send("__offer", Map.of("socketId", bId, "sdp", sdp));
        // The relayed data carries the sender's id as socketId in place of the target's.
        assertEquals(MAPPER.valueToTree(Map.of("sdp", sdp, "socketId", aId)), b.next("_offer"));
        b.send("__answer", Map.of("socketId", aId, "sdp", sdp));
        assertEquals(MAPPER.valueToTree(Map.of("sdp", sdp, "socketId", bId)), a.next("_answer"));
        a.send("__ice_candidate", Map.of("socketId", bId, "sdpMid", "audio", "sdpMLineIndex", 0, "label", 0,
                "candidate", "candidate:1"));
        assertEquals(MAPPER.valueToTree(Map.of("socketId", aId, "sdpMid", "audio", "sdpMLineIndex", 0, "label", 0,
                "candidate", "candidate:1")), b.next("_ice_candidate"));

        // Offers sent to a from two connections at once all arrive.
        String offer = MAPPER.writeValueAsString(Map.of("eventName", "__offer",
                "data", Map.of("socketId", aId, "sdp", sdp)));
        Client c = new Client();
        // c sends 200 offers on its own thread while b sends 200 from this one; a must receive all
        // 400, although c never joined a room.
        Thread fromC = new Thread(() -> IntStream.range(0, 200).forEach(i -> c.sendText(offer)));
        fromC.start();
        IntStream.range(0, 200).forEach(i -> b.sendText(offer));
        fromC.join();
        for (int i = 0; i < 400; i++) {
            a.next("_offer");
        }
    }

    @Test
    void closingTellsTheRoomRemovePeer() throws Exception {
        Client a = new Client();
        a.join("close");
        Client b = new Client();
        String bId = b.join("close").get("you").asText();
        a.next("_new_peer");
        // Closing b's side should make the server send _remove_peer with b's id to the rest of the
        // room.
        b.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        assertEquals(bId, a.next("_remove_peer").get("socketId").asText());
    }

    @Test
    void badMessagesAreDroppedAndTheConnectionKept() throws Exception {
        Client a = new Client();
        a.join("bad");
        Client b = new Client();
        String bId = b.join("bad").get("you").asText();
        a.next("_new_peer");
        // A blank eventName, a missing data and a non-object data must each be dropped; the offer
        // after them proves the connection survived, and a must get nothing back.
        a.sendText("{\"eventName\":\" \",\"data\":{\"room\":\"bad\"}}");
        a.sendText("{\"eventName\":\"__join\"}");
        a.sendText("{\"eventName\":\"__join\",\"data\":\"x\"}");
        a.send("__offer", Map.of("socketId", bId, "sdp", "v=0"));
        b.next("_offer");
        a.assertNothingReceived();
    }

    @Test
    void onlineCountFollowsConnections() throws Exception {
        // Measured relative to the current count because connections from other tests stay open.
        int before = WebSocketServer.getOnlineCount();
        Client a = new Client();
        new Client();
        awaitOnlineCount(before + 2);
        a.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        awaitOnlineCount(before + 1);
    }

    private static void awaitOnlineCount(int count) throws InterruptedException {
        // Checks up to 50 times, 100 ms apart, about five seconds in all, before the final
        // assertion.
        for (int i = 0; i < 50 && WebSocketServer.getOnlineCount() != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, WebSocketServer.getOnlineCount());
    }
}
