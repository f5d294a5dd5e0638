/*
 * Stand-in for the app's own servers (api.wealth.example, server.example, redpacket.example),
 * which can't be had here: one small working server on the JDK's com.sun.net.httpserver.
 * It keeps users, sessions (the cookiekey the app sends back as its Cookie header), the SMS
 * codes and new passwords it "sends" (written to its log, as the SMS text would be: no SMS
 * service exists here), WeChat sign-up and binding, and the red packet rooms of redpacket.txt.
 * The app's URLs stay as they are: point the JVM's proxy at this server
 * (http.proxyHost=localhost, http.proxyPort=PORT); it answers by path and s= route.
 * Start from the project root: java stubs/server/AppServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Answers each request from in-memory state. handle serves files under /img/ as PNG. For anything
 * else it merges the query and form-body parameters and finds the session by the raw Cookie
 * header. Then, holding the server's lock, it routes /index.php to account by the s= route and
 * /appapi/ pages to red; a null answer becomes a 404. Users, sessions, codes and grabs live only
 * in these fields and are gone when the process ends. Each packet from redpacket.txt opens its
 * given number of seconds after the server starts. Every reply is JSON built by obj.
 */
public class AppServer {
    private static final String DIR = "stubs/server/";
    private static final String PICTURES = "http://redpacket.example:8080/img/";
    private static final String AD = "http://api.wealth.example/index.php?s=/Home/Index/ad";

    private final HttpServer http;
    private final long started = System.currentTimeMillis();
    private final Random random = new Random();
    private final StringBuilder log = new StringBuilder();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<String[]> groups = new ArrayList<>();
    private final List<Packet> packets = new ArrayList<>();

    private static class User {
        String id, phone, password, weixin;

        String name() {
            return phone != null ? phone.substring(0, 3) + "****" + phone.substring(7) : "微信用户" + id;
        }
    }

    private static class Packet {
        String id, gid, name, desc;
        long releaseAt;
        int left, shares; // 剩余金额（分）、份数
        final List<Grab> grabs = new ArrayList<>();
    }

    private static class Grab {
        User user;
        long time;
        int fen;
    }

    /** A value written into the reply as it is: a nested object or an array. */
    private static class Json {
        final String text;

        Json(String text) {
            this.text = text;
        }
    }

    private AppServer(int port) throws IOException {
        for (String line : Files.readAllLines(new File(DIR + "redpacket.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("g|")) {
                groups.add(f);
            } else if (line.startsWith("p|")) {
                Packet p = new Packet();
                p.id = f[1];
                p.gid = f[2];
                p.releaseAt = started + Long.parseLong(f[3]) * 1000;
                p.name = f[4];
                p.desc = f[5];
                p.left = Math.round(Float.parseFloat(f[6]) * 100);
                p.shares = Integer.parseInt(f[7]);
                packets.add(p);
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with no users on the port (0: any free one). */
    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String log() {
        return log.toString();
    }

    public static void main(String[] args) throws IOException {
        AppServer server = start(Integer.parseInt(args[0]));
        System.out.println("listening on localhost:" + server.port());
    }

    private synchronized void log(String line) {
        log.append(line).append('\n');
        System.out.println(line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/img/") && new File(DIR + path).isFile() && !path.contains("..")) {
            reply = Files.readAllBytes(new File(DIR + path).toPath());
            type = "image/png";
        } else {
            Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
            q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String answer;
            synchronized (this) {
                User me = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
                if (path.equals("/index.php")) {
                    answer = account(q.getOrDefault("s", ""), q, me);
                } else if (path.startsWith("/appapi/")) {
                    answer = red(path.substring(8), q, me);
                } else {
                    answer = null;
                }
            }
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer);
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            reply = answer.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }

    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /* s=/Appi/index/<route>/key/../vcode/..[/code/..] */
    private String account(String s, Map<String, String> q, User me) {
        String[] parts = s.split("/");
        if (parts.length < 4) {
            return null;
        }
        Map<String, String> pairs = new HashMap<>();
        for (int i = 4; i + 1 < parts.length; i += 2) {
            pairs.put(parts[i], parts[i + 1]);
        }
        String phone;
        User user;
        switch (parts[3]) {
            case "login":
                for (User u : users) {
                    String name = q.get("username"), password = q.get("password");
                    if (name != null && (name.equals(u.phone) && password.equals(u.password)
                            || name.equals(u.weixin) && u.id.equals(password))) {
                        return loggedIn(u, "登录成功");
                    }
                }
                return obj("code", "0", "msg", "用户名或密码错误");
            case "getSmsVcode":
            case "getSmsVcode1":
                phone = q.getOrDefault("mob", "");
                boolean known = byPhone(phone) != null;
                if (known != parts[3].equals("getSmsVcode1")) {
                    return obj("code", "0", "msg", known ? "该手机号已注册" : "该手机号未注册");
                }
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(phone, code);
                log("SMS to " + phone + ": 您的验证码是" + code);
                return obj("code", "1", "msg", "验证码已发送");
            case "register":
                phone = q.getOrDefault("username", "");
                if (byPhone(phone) != null) {
                    return obj("code", "0", "msg", "该手机号已注册");
                }
                if (!useCode(phone, q.get("vcode"))) {
                    return obj("code", "0", "msg", "短信验证码错误");
                }
                user = newUser();
                user.phone = phone;
                user.password = q.get("password");
                return loggedIn(user, "注册成功");
            case "resetPassword":
                phone = q.getOrDefault("tel", "");
                user = byPhone(phone);
                if (user == null || !useCode(phone, q.get("vcode"))) {
                    return obj("code", "0", "msg", "短信验证码错误");
                }
                user.password = String.format("%06d", random.nextInt(1000000));
                log("SMS to " + phone + ": 您的新密码是" + user.password);
                return obj("code", "1", "msg", "新密码已通过短信发送");
            case "wxreg":
                // no WeChat server to exchange the auth code with: the code stands for the WeChat user
                String weixin = "wx_" + pairs.get("code");
                user = byWeixin(weixin);
                if (user == null) {
                    user = newUser();
                    user.weixin = weixin;
                }
                return loggedIn(user, "登录成功");
            case "bdwx":
                if (me == null) {
                    return obj("code", "0", "msg", "请先登录");
                }
                user = byWeixin("wx_" + pairs.get("code"));
                if (user != null && user != me) {
                    return obj("code", "0", "msg", "该微信已绑定其他账号");
                }
                me.weixin = "wx_" + pairs.get("code");
                return obj("code", "1", "msg", "绑定成功");
            default:
                return null;
        }
    }

    private User newUser() {
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        users.add(user);
        return user;
    }

    private User byPhone(String phone) {
        for (User u : users) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private User byWeixin(String weixin) {
        for (User u : users) {
            if (weixin.equals(u.weixin)) {
                return u;
            }
        }
        return null;
    }

    private boolean useCode(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    private String loggedIn(User user, String msg) {
        String cookie = "PHPSESSID=" + Long.toHexString(random.nextLong());
        sessions.put(cookie, user);
        return obj("code", "1", "msg", msg, "cookiekey", cookie,
                "uinfo", new Json(obj("id", user.id, "weixin", user.weixin == null ? "" : user.weixin)));
    }

    private String red(String page, Map<String, String> q, User me) {
        long now = System.currentTimeMillis();
        List<String> v = new ArrayList<>();
        Packet packet = null;
        for (Packet p : packets) {
            if (p.id.equals(q.get("rid")) && p.releaseAt <= now) {
                packet = p;
            }
        }
        switch (page) {
            case "red_group.php":
                for (String[] g : groups) {
                    v.add(obj("id", g[1], "n", g[2], "d", g[3], "i", PICTURES + g[4]));
                }
                return obj("s", "1", "img", PICTURES + "ad.png", "url", AD, "v", v);
            case "red_enter.php":
                if (me == null) {
                    return obj("s", "0", "v", "请先登录");
                }
                for (String[] g : groups) {
                    if (g[1].equals(q.get("gid"))) {
                        return obj("s", "1", "v", g[2]);
                    }
                }
                return obj("s", "0", "v", "该群不存在");
            case "red_chat.php":
                long next = Long.MAX_VALUE;
                for (Packet p : packets) {
                    if (!p.gid.equals(q.get("gid"))) {
                        continue;
                    }
                    if (p.releaseAt > now) {
                        next = Math.min(next, p.releaseAt);
                        continue;
                    }
                    Grab fast = p.grabs.isEmpty() ? null : p.grabs.get(0), best = fast;
                    for (Grab g : p.grabs) {
                        best = g.fen > best.fen ? g : best;
                    }
                    // 幸运星：抢到最后一份的人
                    Grab lucky = p.left == 0 ? p.grabs.get(p.grabs.size() - 1) : null;
                    v.add(obj("t", time(p.releaseAt), "d", p.desc, "n", p.name, "id", p.id,
                            "cn1", name(fast), "cm1", money(fast), "cn2", name(best), "cm2", money(best),
                            "cn3", name(lucky), "cm3", money(lucky)));
                }
                if (next != Long.MAX_VALUE) {
                    // n为空的一项：t为下一个红包的秒数
                    v.add(obj("t", String.valueOf((next - now + 999) / 1000), "d", "", "n", "", "id", "",
                            "cn1", "", "cm1", "", "cn2", "", "cm2", "", "cn3", "", "cm3", ""));
                }
                return obj("s", "1", "img", PICTURES + "ad.png", "url", AD, "v", v);
            case "red_chatget.php":
                if (me == null || packet == null) {
                    return obj("s", "0", "v", me == null ? "请先登录" : "红包不存在");
                }
                for (Grab g : packet.grabs) {
                    if (g.user == me) {
                        return obj("s", "0", "v", money(g));
                    }
                }
                if (packet.left == 0) {
                    return obj("s", "0", "v", "红包已抢完");
                }
                if (!"1".equals(q.get("act"))) {
                    return obj("s", "1", "v", "");
                }
                // 抢：剩余金额的随机一份（不超过平均值的两倍），最后一人拿走剩余
                int sharesLeft = packet.shares - packet.grabs.size();
                Grab grab = new Grab();
                grab.user = me;
                grab.time = now;
                grab.fen = sharesLeft == 1 ? packet.left
                        : Math.min(1 + random.nextInt(Math.max(1, packet.left * 2 / sharesLeft - 1)), packet.left - sharesLeft + 1);
                packet.left -= grab.fen;
                packet.grabs.add(grab);
                return obj("s", "1", "v", money(grab));
            case "red_list.php":
                if (packet == null) {
                    return obj("s", "0", "v", "红包不存在");
                }
                for (Grab g : packet.grabs) {
                    v.add(obj("n", g.user.name(), "t", time(g.time), "f", PICTURES + "avatar.png", "m", money(g), "id", g.user.id));
                }
                return obj("s", "1", "v", v);
            default:
                return null;
        }
    }

    private static String time(long millis) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(millis));
    }

    private static String name(Grab grab) {
        return grab == null ? "" : grab.user.name();
    }

    private static String money(Grab grab) {
        return grab == null ? "" : String.format("%d.%02d", grab.fen / 100, grab.fen % 100);
    }

    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':');
            Object value = kv[i + 1];
            if (value instanceof List) {
                List<?> items = (List<?>) value;
                sb.append('[');
                for (int j = 0; j < items.size(); j++) {
                    sb.append(j == 0 ? "" : ",").append(items.get(j));
                }
                sb.append(']');
            } else {
                sb.append(value instanceof Json ? ((Json) value).text : quote(String.valueOf(value)));
            }
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
