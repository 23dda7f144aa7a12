// Stand-in for the reading assistant's chat service (an OpenAI-style chat completions API that
// can't be reached from here) and for the file host of the books' texts: a JDK HTTP server on this
// machine. Its replies are made from what it is sent.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadingAssistantServer {

    /** Serves POST /v1/chat/completions, and GET /books/NAME from booksDir; port 0 takes a free port. */
    public static HttpServer start(int port, File booksDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray messages = request.getAsJsonArray("messages");
            String system = messages.get(0).getAsJsonObject().get("content").getAsString();
            String last = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
            Matcher title = Pattern.compile("《([^》]*)》").matcher(system);
            String book = title.find() ? title.group(1) : "";
            String reply = system.contains("生成两个读者可能的简短提问") ? questions(book, last) : answer(book, last);
            // As with the real service, a reply stops at max_tokens, counted here as characters.
            reply = reply.substring(0, Math.min(reply.length(), request.get("max_tokens").getAsInt()));

            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", reply);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject response = new JsonObject();
            response.addProperty("object", "chat.completion");
            response.addProperty("model", request.get("model").getAsString());
            response.add("choices", choices);
            send(exchange, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/books/", exchange -> {
            File file = new File(booksDir, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            }
        });
        server.start();
        return server;
    }

    /** Names the book and repeats the question, without the length rule the app appends. */
    static String answer(String book, String question) {
        String asked = question.replaceFirst("[。？！]*。你的回答不应超过250个字。$", "");
        return "关于《" + book + "》，你问的是：" + asked + "。这是阅读助手对这个问题的回答。";
    }

    /** Two numbered reader questions about the start of the reply they follow. */
    static String questions(String book, String reply) {
        String topic = reply.split("[，。？！]")[0];
        return "1. 能再讲讲“" + topic + "”这部分吗？\n2. 《" + book + "》里还有哪些与此相关的内容？";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
