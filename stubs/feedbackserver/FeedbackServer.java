// Replacement for the crash reporter SDK's feedback server, which can't be had: a JDK HttpServer on
// 127.0.0.1 that opens sessions, stores the messages it gets per app token, returns them and marks
// them read. reply() is the developer's side.
package feedbackserver;

import com.bugsee.library.serverapi.data.CreateSessionResponse;
import com.bugsee.library.serverapi.data.EmptyResponse;
import com.bugsee.library.serverapi.data.Error;
import com.bugsee.library.serverapi.data.feedback.AddMessageRequest;
import com.bugsee.library.serverapi.data.feedback.AddMessageResponse;
import com.bugsee.library.serverapi.data.feedback.GetMessagesResponse;
import com.bugsee.library.serverapi.data.feedback.MarkMessageAsReadRequest;
import com.bugsee.library.serverapi.data.feedback.MessageType;
import com.bugsee.library.serverapi.data.feedback.ReceivedMessage;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FeedbackServer {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<ReceivedMessage>> messages = new HashMap<>();
    private long lastTime;

    /** The greeting sent to a user with no messages yet; null leaves the app's own. */
    public volatile String greeting;

    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized ReceivedMessage reply(String appToken, String text) {
        return store(appToken, MessageType.Developer, text, ReceivedMessage.Status.Unread);
    }

    public synchronized List<ReceivedMessage> messages(String appToken) {
        return new ArrayList<>(list(appToken));
    }

    private List<ReceivedMessage> list(String appToken) {
        return messages.computeIfAbsent(appToken, key -> new ArrayList<>());
    }

    private ReceivedMessage store(String appToken, MessageType type, String text, ReceivedMessage.Status status) {
        ReceivedMessage message = new ReceivedMessage();
        message._id = UUID.randomUUID().toString();
        message.type = type;
        message.text = text;
        message.status = status;
        // Times only grow, so "newer than" never skips a message stored in the same millisecond.
        message.received_on = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        list(appToken).add(message);
        return message;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String appToken = exchange.getRequestHeaders().getFirst("X-Api-Key");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        Object answer;

        if (path.equals("/sessions")) {
            CreateSessionResponse session = new CreateSessionResponse();
            session.result = new CreateSessionResponse.Result();
            session.result.access_token = UUID.randomUUID().toString();
            sessions.put(session.result.access_token, appToken);
            answer = session;
        } else if (appToken == null || !appToken.equals(sessions.get(exchange.getRequestHeaders().getFirst("Authorization")))) {
            EmptyResponse failure = new EmptyResponse();
            failure.error = new Error();
            failure.error.code = 14002;
            failure.error.message = "Session not found";
            answer = failure;
        } else if (path.equals("/feedback/messages") && exchange.getRequestMethod().equals("POST")) {
            AddMessageRequest request = gson.fromJson(body, AddMessageRequest.class);
            AddMessageResponse added = new AddMessageResponse();
            added.result = store(appToken, MessageType.User, request.message.text, ReceivedMessage.Status.Read);
            added.result.created_by = request.user;
            added.result.environment = request.environment;
            added.ok = true;
            answer = added;
        } else if (path.equals("/feedback/messages") || path.equals("/feedback/messages/previous")) {
            boolean newer = path.equals("/feedback/messages");
            long time = Instant.parse(query.get(newer ? "since" : "before")).toEpochMilli();
            List<ReceivedMessage> found = new ArrayList<>();
            for (ReceivedMessage message : list(appToken)) {
                if (newer ? message.received_on > time : message.received_on < time) {
                    found.add(message);
                }
            }
            int count = Math.min(Integer.parseInt(query.get("count")), found.size());
            GetMessagesResponse page = new GetMessagesResponse();
            page.result = new GetMessagesResponse.Data();
            // Newer messages are the oldest count after since; a previous page the last count before.
            page.result.messages.addAll(newer ? found.subList(0, count) : found.subList(found.size() - count, found.size()));
            page.result.greeting = Boolean.parseBoolean(query.get("greeting")) ? greeting : null;
            page.ok = true;
            answer = page;
        } else if (path.equals("/feedback/messages/read")) {
            MarkMessageAsReadRequest request = gson.fromJson(body, MarkMessageAsReadRequest.class);
            for (ReceivedMessage message : list(appToken)) {
                if (request.ids.contains(message._id)) {
                    message.status = ReceivedMessage.Status.Read;
                }
            }
            EmptyResponse done = new EmptyResponse();
            done.ok = true;
            answer = done;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
