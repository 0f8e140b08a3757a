/*
 * Stands for the app's backend: the server behind the path_* string resources
 * (http://127.0.0.1:8631/...). A small working replacement that keeps its data in memory and
 * answers every request of shared/gaps/API.md. This file is the HTTP side (start/stop, body
 * parsing, routing); the records and rules are in BackendStore.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int DEFAULT_PORT = 8631;

    static final Charset UTF8 = Charset.forName("UTF-8");

    private static HttpServer server;
    private static ExecutorService executor;
    private static BackendStore store;

    public static synchronized void start() {
        start(DEFAULT_PORT);
    }

    /** Starts with empty data. Does nothing if it is already running. */
    public static synchronized void start(int port) {
        if (server != null)
            return;
        try {
            store = new BackendStore("http://127.0.0.1:" + port + "/");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            executor = Executors.newFixedThreadPool(4);
            server.setExecutor(executor);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
        } catch (IOException e) {
            server = null;
            throw new IllegalStateException("backend cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /** Stops the server and drops its data. */
    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
        store = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Backend listening on http://127.0.0.1:" + port + "/");
    }

    // ---------------------------------------------------------------- request and reply

    /** One request: method, path segments, form fields (query, urlencoded or multipart), token. */
    static final class Req {
        String method;
        String[] path;
        final Map<String, String> p = new LinkedHashMap<>();
        byte[] file;
        String fileName;
        String token;
        String clientGuid;

        String s(String key, String def) {
            String v = p.get(key);
            return v == null ? def : v;
        }

        boolean has(String key) {
            return p.containsKey(key);
        }

        /** The form fields as a JSONObject of strings, read the same way as a JSON item of a sync. */
        JSONObject fields() {
            return new JSONObject(p);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** {"code":status,"data":data} */
        static Reply json(int status, JSONObject data) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("code", status);
            o.put("data", data);
            return new Reply(status, "application/json; charset=UTF-8", o.toString().getBytes(UTF8));
        }

        static Reply json(int status, String key, Object value) throws JSONException {
            JSONObject data = new JSONObject();
            data.put(key, value);
            return json(status, data);
        }

        static Reply ok(int status) throws JSONException {
            return json(status, new JSONObject());
        }

        /** {"code":status,"data":{"code":detail}} */
        static Reply fail(int status, int detail) throws JSONException {
            return json(status, "code", detail);
        }

        static Reply error(int status) throws JSONException {
            return fail(status, status);
        }

        static Reply page(int status, String title, String text) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
            return new Reply(status, "text/html; charset=UTF-8", html.getBytes(UTF8));
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            BackendStore s = store;
            if (s == null)
                throw new IllegalStateException("stopped");
            synchronized (s) {
                reply = route(s, r);
            }
        } catch (JSONException e) {
            // A JSON field of the request that does not parse.
            System.out.println("BAD REQUEST " + ex.getRequestURI() + ": " + e.getMessage());
            reply = plain(400);
        } catch (Exception e) {
            e.printStackTrace();
            reply = plain(500);
        }
        // Exactly one Content-Type header: the file adapters compare its whole value.
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply.body);
        os.close();
    }

    private static Reply plain(int status) {
        return new Reply(status, "application/json; charset=UTF-8",
                ("{\"code\":" + status + ",\"data\":{\"code\":" + status + "}}").getBytes(UTF8));
    }

    // ---------------------------------------------------------------- routing

    private static Reply route(BackendStore s, Req r) throws JSONException {
        String m = r.method;
        String[] p = r.path;
        String head = p.length > 0 ? p[0] : "";
        String arg = p.length > 1 ? p[p.length - 1] : null;

        if ("GET".equals(m)) {
            if ("download".equals(head) && p.length == 2)
                return s.download(arg);
            if ("activate".equals(head))
                return s.activate(r.s("token", ""));
            if ("forgot".equals(head))
                return Reply.page(200, "Password recovery",
                        "Password recovery by e-mail is not available on this server. Register a new account or log in with your password.");
            if ("privacy".equals(head))
                return Reply.page(200, "Privacy policy",
                        "This server keeps your account, tasks, contacts, files and messages in memory only, to run the app. It shares nothing and forgets everything when it stops.");
        }
        if ("POST".equals(m) && "login".equals(head))
            return s.login(r);
        if ("POST".equals(m) && "register".equals(head))
            return s.register(r);

        JSONObject session = s.session(r.token);
        if (session == null)
            return Reply.error(401);
        int uid = session.getInt("user_id");

        String key = m + " " + head + (p.length > 1 ? "/*" : "");
        if (p.length == 3 && "emails".equals(head) && "resend".equals(p[1]))
            key = m + " emails/resend/*";
        switch (key) {
            case "DELETE logout":
                return s.logout(r.token);
            case "PUT users/*":
                return s.changeName(uid, arg, r);
            case "POST password":
                return s.changePassword(uid, r);
            case "POST pushes":
                return s.pushToken(session, r);
            case "POST account":
                return s.account(uid, r);
            case "POST emails":
                return s.addEmail(uid, r);
            case "POST emails/resend/*":
                return s.resendEmail(uid, arg);
            case "PUT emails/*":
                return s.editEmail(uid, arg, r);
            case "DELETE emails/*":
                return s.deleteEmail(uid, arg);
            case "GET history/*":
                return s.history(uid, arg);
            case "POST history":
                return s.addHistory(uid, r);
            case "GET comments/*":
                return s.comments(uid, arg);
            case "POST comments":
                return s.addComment(uid, r);
            case "GET messages":
                return s.messages(uid, r);
            case "POST messages":
                return s.sendMessage(uid, r);
            case "PUT messages":
                return s.markRead(uid, r);
            case "POST sync":
                return s.sync(uid, r);
            case "POST todos":
                return s.writeTodo(uid, null, r.fields());
            case "PUT todos/*":
                return s.writeTodo(uid, arg, r.fields());
            case "DELETE todos/*":
                return s.deleteTodo(uid, arg);
            case "POST boss_todos":
                return s.bossTodo(uid, r.fields());
            case "POST persons":
                return s.writeSimple(s.persons, uid, null, r.fields());
            case "PUT persons/*":
                return s.writeSimple(s.persons, uid, arg, r.fields());
            case "DELETE persons/*":
                return s.deleteSimple(s.persons, uid, arg);
            case "POST projects":
                return s.writeSimple(s.projects, uid, null, r.fields());
            case "PUT projects/*":
                return s.writeSimple(s.projects, uid, arg, r.fields());
            case "DELETE projects/*":
                return s.deleteSimple(s.projects, uid, arg);
            case "PUT bosses/*":
                return s.editBoss(uid, arg, r.fields());
            case "DELETE bosses/*":
                return s.deleteBoss(uid, arg);
            case "POST files":
                return s.uploadFile(uid, r);
            case "DELETE files/*":
                return s.deleteFile(uid, arg);
            default:
                return Reply.error(404);
        }
    }

    // ---------------------------------------------------------------- parsing

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        List<String> segments = new ArrayList<>();
        for (String seg : uri.getRawPath().split("/"))
            if (seg.length() > 0)
                segments.add(URLDecoder.decode(seg, "UTF-8"));
        r.path = segments.toArray(new String[0]);
        if (uri.getRawQuery() != null)
            parseForm(uri.getRawQuery(), r.p);

        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
            parseMultipart(body, boundary(type), r);
        else if (body.length > 0)
            parseForm(new String(body, UTF8), r.p);

        r.token = ex.getRequestHeaders().getFirst("X-Auth-token");
        r.clientGuid = ex.getRequestHeaders().getFirst("ClientGuid");
        return r;
    }

    /** Urlencoded pairs; for a duplicate key (lang twice) the first value is kept. */
    private static void parseForm(String text, Map<String, String> into) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(k))
                into.put(k, v);
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private static String boundary(String type) {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        return m.find() ? m.group(1) : "";
    }

    /** multipart/form-data as loopj's SimpleMultipartEntity writes it; the part named "file" holds the bytes. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        byte[] headEnd = "\r\n\r\n".getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0)
                break;
            int hdr = indexOf(body, headEnd, start);
            if (hdr >= 0 && hdr < next) {
                String headers = new String(body, start, hdr - start, UTF8);
                byte[] data = Arrays.copyOfRange(body, hdr + 4, Math.max(hdr + 4, next - 2));
                Matcher name = NAME.matcher(headers);
                Matcher fileName = FILENAME.matcher(headers);
                if (name.find()) {
                    if (fileName.find()) {
                        if ("file".equals(name.group(1)) || r.file == null) {
                            r.file = data;
                            r.fileName = fileName.group(1);
                        }
                    } else if (!r.p.containsKey(name.group(1))) {
                        r.p.put(name.group(1), new String(data, UTF8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
