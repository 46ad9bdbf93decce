/*
 * Relays WebRTC signalling between browser clients over the /call WebSocket endpoint and groups
 * them into named rooms. Each connection gets a random UUID in onOpen and is stored in a static
 * map shared by all connections. onMessage passes each text frame to resolver, which either joins
 * a room or forwards an offer, answer or ICE candidate to the peer named in the message. onClose
 * removes the connection from both static maps and tells the room's remaining members that it
 * left.
 */
package ink.yer.call.core;

import ink.yer.core.util.StrUtil;
import ink.yer.json.JSONObject;
import ink.yer.json.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

@ServerEndpoint("/call")
@Component
public class WebSocketServer {

    public WebSocketServer() {
        System.out.println("'创建新连接'");
    }

    /**
     * Count of open connections, changed only through the synchronized static methods below, so
     * every read and write holds the class lock.
     */
    private static int onlineCount = 0;

    /**
     * Every open connection by its generated id. The relay cases look up their target here, so a
     * peer can be reached from onOpen until onClose, whether or not it has joined a room.
     */
    private static ConcurrentHashMap<String, WebSocketServer> sockets = new ConcurrentHashMap<>();

    /**
     * Room name to the connections that joined it; an entry is created on first join and removed
     * when its last member closes.
     */
    private static ConcurrentHashMap<String, CopyOnWriteArraySet<WebSocketServer>> rooms = new ConcurrentHashMap<>();

    /**
     * Set in onOpen and sent to other peers as socketId, so they can address their replies to this
     * connection.
     */
    private String id;

    /**
     * Stays null until a __join is handled; onClose relies on null to skip room cleanup.
     */
    private String room;

    private Session session;

    /**
     * 解析信息
     */
    private void resolver(String msg) {
        System.out.println(msg);
        JSONObject jsonObject = JSONUtil.parseObj(msg);
        String eventName = (String) jsonObject.get("eventName");
        // Messages with a blank eventName, or data that is missing or not an object, are dropped with
        // no reply.
        if (StrUtil.isBlank(eventName) || !(jsonObject.get("data") instanceof JSONObject)) {
            return;
        }
        JSONObject data = (JSONObject) jsonObject.get("data");
        // One reply envelope of eventName and data is built per message. The cases fill dataObject
        // in place, and because event holds it by reference, those later puts appear in the
        // serialized text.
        JSONObject event = new JSONObject();
        JSONObject dataObject = new JSONObject();
        event.put("data", dataObject);
        try {
            switch (eventName) {
                case "__join":
                    System.out.println(sockets.size());
                    ArrayList<String> ids = new ArrayList<>();
                    // A missing or blank room falls back to the shared room __default, so all
                    // clients that send no room meet there.
                    String room = (String) data.get("room");
                    if (StrUtil.isBlank(room)) {
                        room = "__default";
                    }
                    // computeIfAbsent creates the room atomically when two clients join the same
                    // new room at once.
                    CopyOnWriteArraySet<WebSocketServer> curRoom = rooms.computeIfAbsent(room, k -> new CopyOnWriteArraySet<>());
                    // Existing members are notified before this connection is added, so the
                    // newcomer is not in its own ids list and gets no _new_peer about itself.
                    // Example: with A and B in the room, C joining sends _new_peer{socketId:C} to
                    // A and B, then C receives _peers{connections:[A,B], you:C}.
                    for (WebSocketServer socket : curRoom) {
                        if (socket.id == id) {
                            continue;
                        }
                        ids.add(socket.id);
                        event.put("eventName", "_new_peer");
                        dataObject.put("socketId", id);
                        socket.sendMessage(event.toString());
                    }
                    // 添加到房间数据结构中
                    curRoom.add(this);
                    this.room = room;
                    event.put("eventName", "_peers");
                    dataObject.put("connections", ids);
                    dataObject.put("you", id);
                    sendMessage(event.toString());
                    System.out.println("新用户" + id + "加入房间" + this.room);
                    break;
                case "__ice_candidate":
                    // The client names the target in socketId, and the forwarded message replaces
                    // it with the sender's id so the receiver knows whom to answer. The target is
                    // looked up among all connections, not only this room; an unknown or closed id
                    // is ignored with no reply.
                    String socketId = (String) data.get("socketId");
                    WebSocketServer socket = sockets.get(socketId);
                    if (socket != null) {
                        event.put("eventName", "_ice_candidate");
                        dataObject.put("sdpMid", data.get("sdpMid"));
                        dataObject.put("sdpMLineIndex", data.get("sdpMLineIndex"));
                        dataObject.put("socketId", id);
                        dataObject.put("label", data.get("label"));
                        dataObject.put("candidate", data.get("candidate"));
                        socket.sendMessage(event.toString());
                        System.out.println("接收到来自" + id + "的ICE Candidate");
                    }
                    break;
                case "__offer":
                    // Same relay, carrying the session description: A sending __offer{socketId:B,
                    // sdp:x} makes B receive _offer{sdp:x, socketId:A}.
                    socketId = (String) data.get("socketId");
                    socket = sockets.get(socketId);
                    if (socket != null) {
                        event.put("eventName", "_offer");
                        dataObject.put("sdp", data.get("sdp"));
                        dataObject.put("socketId", id);
                        socket.sendMessage(event.toString());
                        System.out.println("接收到来自" + id + "的Offer");
                    }
                    break;
                case "__answer":
                    // Mirrors __offer for the reply description, delivered as _answer.
                    socketId = (String) data.get("socketId");
                    socket = sockets.get(socketId);
                    if (socket != null) {
                        event.put("eventName", "_answer");
                        dataObject.put("sdp", data.get("sdp"));
                        dataObject.put("socketId", id);
                        socket.sendMessage(event.toString());
                        System.out.println("接收到来自" + id + "的Answer");
                    }
                    break;
                // Unknown event names are dropped with no reply.
                default:
                    break;
            }
        } catch (Exception e) {
            // A field of the wrong type, such as a non-string room or socketId, throws a
            // ClassCastException that ends up here; it is printed and the message is dropped
            // instead of reaching the container.
            e.printStackTrace();
        }
    }

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
        // A random UUID is the peer's address, and registering it here lets relays reach this
        // connection at once.
        id = UUID.randomUUID().toString();
        sockets.put(id, this);
        addOnlineCount();
    }

    // 连接关闭调用的方法
    @OnClose
    public void onClose() {
        // The id is removed first, so relays stop targeting this connection before its room is
        // told.
        sockets.remove(id);
        subOnlineCount();
        if (room != null) {
            JSONObject event = new JSONObject();
            JSONObject dataObject = new JSONObject();
            event.put("data", dataObject);
            event.put("eventName", "_remove_peer");
            dataObject.put("socketId", id);
            Set<WebSocketServer> set = rooms.get(room);
            set.remove(this);
            // An empty room's entry is deleted so the map keeps no names without members;
            // otherwise each remaining member receives _remove_peer with this id.
            if (set.isEmpty()) {
                rooms.remove(room);
            } else {
                for (WebSocketServer socket : set) {
                    socket.sendMessage(event.toString());
                }
            }
        }
        System.out.println(id + "用户离开");
    }

    // 收到客户端消息时有个参数session，它对用的是当前客户端。
    @OnMessage
    public void onMessage(String message, Session session) {
        // All handling happens in resolver; the session argument goes unused because this instance
        // already holds its own session.
        resolver(message);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        // Only logs the error; this method does not remove the connection from sockets or rooms.
        System.out.println("发生错误");
        error.printStackTrace();
    }

    /**
     * 发送消息
     */
    public synchronized void sendMessage(String message) {
        try {
            // Blocking send, one at a time per connection; an IOException or an already closed session
            // is printed, not rethrown, so one failed peer does not stop the loops over a room.
            this.session.getBasicRemote().sendText(message);
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static synchronized int getOnlineCount() {
        return onlineCount;
    }

    public static synchronized void addOnlineCount() {
        WebSocketServer.onlineCount++;
    }

    public static synchronized void subOnlineCount() {
        WebSocketServer.onlineCount--;
    }

}
