package bridge;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the scanner's bridge, the HTTP endpoint that the sensor's HTTPClient POSTs its
 * events to. Each POST body is Base64 of MessagePacker's records; each record is printed on one
 * line as label, data, file:line and extra, separated by tabs, and the POST is answered 200.
 *
 * Usage: java -jar stubs/target/bridge.jar PORT
 */
public class Bridge {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out::println);
        System.out.println("bridge listening on port " + args[0]);
    }

    /**
     * Listens on localhost and hands each record line to the consumer.
     */
    public static HttpServer start(int port, Consumer<String> records) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim();
            new Records(Base64.getDecoder().decode(body)).readAll().forEach(records);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Reads a message: numbers are 8 hex digits, a string is its byte length then its bytes.
     */
    static class Records {
        private final byte[] message;
        private int position;

        Records(byte[] message) {
            this.message = message;
        }

        List<String> readAll() {
            List<String> lines = new ArrayList<>();
            while (position < message.length) {
                String label = string();
                String data = data();
                String file = string();
                int line = number();
                lines.add(label + "\t" + data + "\t" + file + ":" + line + "\t" + data());
            }
            return lines;
        }

        private int number() {
            int number = Integer.parseInt(new String(message, position, 8, StandardCharsets.US_ASCII), 16);
            position += 8;
            return number;
        }

        private String string() {
            int length = number();
            String text = new String(message, position, length, StandardCharsets.UTF_8);
            position += length;
            return text;
        }

        /**
         * s and a string, a and a count of strings, or n for nothing.
         */
        private String data() {
            char kind = (char) message[position++];
            if (kind == 's') {
                return string();
            }
            if (kind == 'a') {
                List<String> items = new ArrayList<>();
                for (int count = number(); count > 0; count--) {
                    items.add(string());
                }
                return items.toString();
            }
            return "-";
        }
    }
}
