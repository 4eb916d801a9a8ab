// Stand-in for the task server and its upload and QR-code web service, which cannot be had
// here. It speaks SockThread's protocol (GBK JSON lines ending in \r\n) on one port and HTTP on
// another, keeping its data (read from stubs/taskserver.json) in memory. Tests and the start
// example start and stop it in-process.
package com.example.stubs;

import android.content.Context;

import com.example.pinglundi.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskServer {

    private final JSONArray users;
    private final JSONArray tasks;
    private final Map<Integer, JSONObject> wixiTasks = new HashMap<>();
    private final JSONArray accounts;
    private final Map<Integer, Map<Integer, String>> applicants = new HashMap<>(); // task -> user -> account
    private final Set<String> votes = new HashSet<>();                             // "task:account"
    private final Map<String, Set<String>> uploads = new HashMap<>();              // "user:task" -> names
    private final List<Client> clients = new ArrayList<>();
    private final int sockPort;
    private final int httpPort;
    private ServerSocket serverSocket;
    private Thread acceptor;
    /** Heartbeats received. */
    public volatile int beats = 0;
    private HttpServer httpServer;

    /** The server on the ports of the app's settings, with the data of stubs/taskserver.json. */
    public TaskServer(Context app) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/taskserver.json")), StandardCharsets.UTF_8));
        users = data.getJSONArray("users");
        tasks = data.getJSONArray("tasks");
        accounts = data.getJSONArray("accounts");
        JSONArray list = data.getJSONArray("wixitasks");
        for (int i = 0; i < list.length(); i++) {
            wixiTasks.put(list.getJSONObject(i).getInt("taskid"), list.getJSONObject(i));
        }
        sockPort = app.getResources().getInteger(R.integer.server_port);
        httpPort = URI.create(app.getString(R.string.upload_url)).getPort();
    }

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(sockPort, 50, loopback);
        // accept wakes up now and then: a blocked accept can keep the port open after close()
        serverSocket.setSoTimeout(200);
        acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Client client = new Client(serverSocket.accept());
                    synchronized (this) {
                        clients.add(client);
                    }
                    client.start();
                } catch (Exception e) {
                    // closed, or no client within the timeout
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/upload", this::upload);
        httpServer.createContext("/qr/code/", this::qrCode);
        httpServer.start();
    }

    public void stop() throws Exception {
        serverSocket.close();
        acceptor.join();
        httpServer.stop(0);
        dropClients();
    }

    /** Closes every client connection, as a server restart or a network cut would. */
    public synchronized void dropClients() throws Exception {
        for (Client client : clients) {
            client.socket.close();
        }
        clients.clear();
    }

    /** Changes a field of a WeChat task as its creator would, and pushes the change. */
    public synchronized void changeWixi(int taskId, String key, Object value) throws Exception {
        JSONObject task = wixiTasks.get(taskId);
        task.put(key, value);
        pushWixi(task);
    }

    /** Changes a field of a comment task and pushes the change: 5, or 6 when its size reached 0. */
    public synchronized void changeTask(int taskId, String key, Object value) throws Exception {
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.getInt("taskid") == taskId) {
                task.put(key, value);
                for (Client client : clients) {
                    client.send(reply(task.getInt("size") > 0 ? 5 : 6, 0, 1, task));
                }
            }
        }
    }

    private synchronized void pushWixi(JSONObject task) throws Exception {
        int cmd = task.getInt("size") > 0 ? 43 : 44;
        for (Client client : clients) {
            client.send(reply(cmd, 0, 1, task));
        }
    }

    private JSONObject reply(int cmd, int seq, int rst, Object val) throws Exception {
        return new JSONObject().put("cmd", cmd).put("seq", seq).put("rst", rst).put("val", val);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private JSONObject account(int userId, String acco) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getInt("userid") == userId && account.getString("wixiacco").equals(acco)) {
                return account;
            }
        }
        return null;
    }

    private class Client extends Thread {
        final Socket socket;
        final Writer out;
        int userId = 0;

        Client(Socket socket) throws Exception {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), "GBK");
            setDaemon(true);
        }

        void send(JSONObject cmd) {
            try {
                synchronized (out) {
                    out.write(cmd.toString() + "\r\n");
                    out.flush();
                }
            } catch (Exception e) {
                // the client is gone
            }
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "GBK"));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    JSONObject req = new JSONObject(line);
                    JSONObject answer;
                    synchronized (TaskServer.this) {
                        answer = handle(this, req.getInt("cmd"), req.getInt("seq"), req.optJSONObject("val"));
                    }
                    if (answer != null) {
                        send(answer);
                    }
                }
            } catch (Exception e) {
                // connection closed
            }
            synchronized (TaskServer.this) {
                clients.remove(this);
            }
        }
    }

    private JSONObject handle(Client client, int cmd, int seq, JSONObject val) throws Exception {
        switch (cmd) {
        case 1:
            beats++;
            return reply(cmd, seq, 1, new JSONObject());
        case 2:
            return login(client, seq, val);
        case 4:
            return reply(cmd, seq, 1, tasks);
        case 33:
            return register(seq, val);
        case 38: {
            JSONArray list = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getInt("userid") == client.userId) {
                    list.put(accounts.getJSONObject(i));
                }
            }
            return reply(cmd, seq, 1, list);
        }
        case 42: {
            JSONArray list = new JSONArray();
            for (JSONObject task : wixiTasks.values()) {
                if (task.getInt("size") > 0) {
                    list.put(task);
                }
            }
            return reply(cmd, seq, 1, list);
        }
        case 45:
            return saveVote(client, seq, val);
        case 56:
            return apply(client, seq, val);
        case 59:
            return reply(cmd, seq, 1, new JSONArray());
        default:
            return null; // no reply: the client's timeout answers
        }
    }

    private JSONObject login(Client client, int seq, JSONObject val) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("acco").equals(val.getString("acco"))) {
                if (!md5(user.getString("pswd")).equals(val.getString("pswd"))) {
                    return reply(2, seq, 3, new JSONObject()).put("ver", 42);
                }
                client.userId = user.getInt("userid");
                JSONObject info = new JSONObject(user.toString());
                info.remove("pswd");
                return reply(2, seq, 1, info).put("ver", 42).put("url", "")
                        .put("wxn", new JSONObject().put("able", user.getInt("able")));
            }
        }
        return reply(2, seq, 2, new JSONObject()).put("ver", 42);
    }

    private JSONObject register(int seq, JSONObject val) throws Exception {
        String acco = val.getString("regacco");
        int maxId = 0;
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("acco").equals(acco)) {
                return reply(33, seq, 2, new JSONObject().put("regacco", acco));
            }
            maxId = Math.max(maxId, users.getJSONObject(i).getInt("userid"));
        }
        users.put(new JSONObject().put("acco", acco).put("pswd", val.getString("regpswd"))
                .put("userid", maxId + 1).put("nick", val.optString("regnick")).put("useprice", 4.0)
                .put("votemax", 8).put("able", 0));
        return reply(33, seq, 1, new JSONObject().put("regacco", acco).put("userid", maxId + 1));
    }

    private JSONObject apply(Client client, int seq, JSONObject val) throws Exception {
        int taskId = val.getInt("taskid");
        String acco = val.getString("wixiacco");
        JSONObject task = wixiTasks.get(taskId);
        Map<Integer, String> places = applicants.computeIfAbsent(taskId, k -> new HashMap<>());
        if (val.getInt("apply") == 0) {
            if (task != null && places.remove(client.userId) != null) {
                task.put("apply", task.getInt("apply") - 1);
                pushWixi(task);
            }
            return reply(56, seq, 1, val);
        }
        JSONObject account = account(client.userId, acco);
        int rst;
        if (task == null || task.getInt("size") <= 0) {
            rst = 4;
        } else if (account == null || account.getInt("verify") != 1) {
            rst = 6;
        } else if (places.containsKey(client.userId)) {
            rst = 2;
        } else if (votes.contains(taskId + ":" + acco)) {
            rst = 3;
        } else if (task.getInt("apply") >= task.getInt("size")) {
            rst = 5;
        } else {
            places.put(client.userId, acco);
            task.put("apply", task.getInt("apply") + 1);
            pushWixi(task);
            rst = 1;
        }
        return reply(56, seq, rst, val);
    }

    private JSONObject saveVote(Client client, int seq, JSONObject val) throws Exception {
        int taskId = val.getInt("taskid");
        String acco = val.getString("wixiacco");
        JSONObject task = wixiTasks.get(taskId);
        Map<Integer, String> places = applicants.computeIfAbsent(taskId, k -> new HashMap<>());
        JSONArray names = val.optJSONArray("names");
        Set<String> uploaded = uploads.getOrDefault(client.userId + ":" + taskId, new HashSet<>());
        int rst = 1;
        if (task == null || task.getInt("size") <= 0) {
            rst = 4;
        } else if (!acco.equals(places.get(client.userId))) {
            rst = 2;
        } else if (votes.contains(taskId + ":" + acco)) {
            rst = 3;
        } else if (names == null || names.length() == 0) {
            rst = 6;
        } else {
            for (int i = 0; i < names.length(); i++) {
                if (!uploaded.contains(names.getString(i))) {
                    rst = 5;
                }
            }
        }
        if (rst == 1) {
            votes.add(taskId + ":" + acco);
            places.remove(client.userId);
            task.put("apply", task.getInt("apply") - 1);
            task.put("size", task.getInt("size") - 1);
            pushWixi(task);
        }
        return reply(45, seq, rst, new JSONObject(val.toString()).put("userid", client.userId));
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void upload(HttpExchange exchange) {
        try {
            Map<String, String> params = query(exchange);
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = 400;
            if ("POST".equals(exchange.getRequestMethod()) && body.length > 0 && params.containsKey("name")) {
                synchronized (this) {
                    uploads.computeIfAbsent(params.get("uid") + ":" + params.get("taskid"), k -> new HashSet<>())
                            .add(params.get("name"));
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void qrCode(HttpExchange exchange) {
        try {
            String name = query(exchange).get("username");
            if (name == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            BitMatrix matrix = new QRCodeWriter().encode(name, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }
}
