/*
 * Stand-in for the campaign and resource server that the SDK (net.ixvatro.sqmk.android.lib) talks
 * to, which cannot be had. JDK only:
 *
 *   java stubs/server/CampaignServer.java <port, 0 = any free one> <key> <data file> [maintenance|error]
 *
 * One port serves http and https (a first byte 0x16 starts TLS, with localhost.p12 beside the data
 * file). Campaigns, passcodes and resource groups come from the data file; the passcodes handed out
 * and used live while it runs. Signed requests are checked as ApiBase.makeOth builds them and
 * answered as ApiBase.checkOth checks them, with the key ("-" removed) split in halves. Bodies are
 * URL-encoded JSON, as ApiBase decodes them. "maintenance" makes every API answer result 6, "error"
 * result -1 (a server error).
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class CampaignServer {
    static final SimpleDateFormat LIST_DATE = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    final String key;
    /** "maintenance", "error" or "" (normal answers). */
    final String mode;
    final File dataDir;
    final Map<String, String[]> campaigns = new LinkedHashMap<>();
    final Map<String, List<String>> passcodes = new HashMap<>();
    final Map<String, String[]> groups = new LinkedHashMap<>();
    final Map<String, List<String[]>> files = new HashMap<>();
    final Set<String> handedOut = new HashSet<>();
    final Set<String> used = new HashSet<>();
    final Map<String, Integer> perDevice = new HashMap<>();
    int port;

    CampaignServer(String key, File data, String mode) throws IOException {
        this.key = key.replace("-", "");
        this.mode = mode;
        this.dataDir = data.getAbsoluteFile().getParentFile();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "campaign": campaigns.put(f[1], f); break;
                case "passcode": passcodes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]); break;
                case "group": groups.put(f[1], f); break;
                case "file": files.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f); break;
                default: throw new IOException("unknown record: " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args[2]);
        CampaignServer server = new CampaignServer(args[1], data, args.length > 3 ? args[3] : "");
        server.serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()),
                new File(data.getAbsoluteFile().getParentFile(), "localhost.p12"));
    }

    void serve(ServerSocket listener, File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLSocketFactory sslFactory = tls.getSocketFactory();
        port = listener.getLocalPort();
        System.out.println("CampaignServer listening on localhost:" + port + (mode.isEmpty() ? "" : " (" + mode + ")"));
        System.out.flush();
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> {
                try (Socket s = socket) {
                    BufferedInputStream in = new BufferedInputStream(s.getInputStream());
                    in.mark(1);
                    boolean secure = in.read() == 0x16;
                    in.reset();
                    if (secure) {
                        Socket ssl = sslFactory.createSocket(s, in, true);
                        handle(new BufferedInputStream(ssl.getInputStream()), ssl.getOutputStream(), "https");
                    } else {
                        handle(in, s.getOutputStream(), "http");
                    }
                } catch (Exception e) {
                    System.err.println("CampaignServer: " + e);
                }
            }).start();
        }
    }

    /** Reads one HTTP/1.1 request and writes its answer. */
    void handle(InputStream in, OutputStream out, String scheme) throws Exception {
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        URI uri = new URI(request[1]);
        String post = new String(body, StandardCharsets.UTF_8);
        Map<String, String> params = parse(uri.getRawQuery());
        params.putAll(parse(post));
        String path = uri.getPath();
        System.out.println(request[0] + " " + scheme + " " + path + " " + params);

        if (path.startsWith("/res/file/")) {
            sendFile(out, path.substring("/res/file/".length()));
            return;
        }
        boolean signed = path.startsWith("/app/campdistcd/") || path.startsWith("/app/campaign/") || path.startsWith("/app/getdate/");
        Map<String, Object> answer = new LinkedHashMap<>();
        if ("maintenance".equals(mode)) {
            answer.put("result", 6);
            answer.put("rmes", "Server maintenance in progress");
        } else if ("error".equals(mode)) {
            answer.put("result", -1);
        } else if (signed && !sha256(path + "|" + uri.getQuery() + "|" + reencode(post) + "|"
                + key.substring(0, key.length() / 2)).equals(headers.get("x-sqsm-reqoth"))) {
            answer.put("result", 9);
            answer.put("rmes", "bad signature");
        } else {
            answer.put("result", 0);
            answer.putAll(api(path, params));
        }
        String json = toJson(answer);
        String resOth = null;
        if (signed) {
            resOth = sha256(params.get("onetimekey") + "|" + json + "|" + key.substring(key.length() / 2));
        }
        send(out, 200, "text/plain; charset=UTF-8", URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8), resOth);
    }

    /** The answer of each API, computed from the request and the state. */
    synchronized Map<String, Object> api(String path, Map<String, String> p) throws IOException {
        Map<String, Object> a = new LinkedHashMap<>();
        Date now = new Date();
        if (path.startsWith("/app/campinfo/")) {
            int type = Integer.parseInt(p.getOrDefault("list_type", "0"));
            List<Object> list = new ArrayList<>();
            for (String[] c : campaigns.values()) {
                int when = when(c, now);
                if (type == 3 || (type == 0 && when == 0) || (type == 1 && when > 0) || (type == 2 && when < 0)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("campaignid", c[1]);
                    m.put("campaign_name", c[2]);
                    m.put("status", when == 0 ? 1 : 4);
                    m.put("member_type", 0);
                    m.put("campaign_type", Integer.parseInt(c[5]));
                    m.put("start_date", c[3]);
                    m.put("end_date", c[4]);
                    m.put("msg_1", c[10]);
                    list.add(m);
                }
            }
            a.put("camp_list", list);
        } else if (path.startsWith("/app/campdistcd/")) {
            String id = p.get("campaign_id");
            String xc = p.get("xc");
            String[] c = campaigns.get(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("campaignid", id);
            m.put("dist_campaign_id", id);
            String code = null;
            int count = perDevice.getOrDefault(id + "|" + xc, 0);
            Integer closed = closed(c, now);
            if (closed != null) {
                m.put("status", closed);
            } else if (count >= Integer.parseInt(c[9])) {
                m.put("status", 22);
            } else {
                for (String pc : passcodes.getOrDefault(id, List.of())) {
                    if (!handedOut.contains(pc)) {
                        code = pc;
                        break;
                    }
                }
                m.put("status", code == null ? 9 : 1);
            }
            if (code != null) {
                handedOut.add(code);
                perDevice.put(id + "|" + xc, count + 1);
                m.put("return_code", code);
            }
            a.put("camp_list", List.of(m));
        } else if (path.startsWith("/app/campaign/")) {
            String id = p.get("campaign_id");
            String code = p.get("passcode");
            String[] c = campaigns.get(id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("campaignid", id);
            m.put("passcode", code);
            Integer closed = closed(c, now);
            if (closed != null) {
                m.put("status", closed);
            } else if (!passcodes.getOrDefault(id, List.of()).contains(code)) {
                m.put("status", 2);
            } else if (used.contains(code)) {
                m.put("status", 3);
            } else {
                used.add(code);
                m.put("status", 1);
                m.put("res_type", Integer.parseInt(c[6]));
                m.put("return_grp", c[7]);
                m.put("return_code", c[8]);
                m.put("return_info1", c[2]);
            }
            a.put("camp_list", List.of(m));
        } else if (path.startsWith("/app/getdate/")) {
            a.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        } else if (path.startsWith("/res/list/")) {
            String[] g = groups.get(p.get("rgrp"));
            if (g == null) {
                a.put("result", 9);
                a.put("errcode", 2503);
                a.put("rmes", "unknown resource group");
                return a;
            }
            String base = "http://localhost:" + port + "/res/file/" + g[1] + "/";
            List<Object> list = new ArrayList<>();
            for (String[] f : files.getOrDefault(g[1], List.of())) {
                list.add(Map.of("res_url", base + URLEncoder.encode(f[2], "UTF-8"), "filename", f[2]));
            }
            a.put("url", base);
            a.put("version", g[2]);
            a.put("reskey", g[3]);
            a.put("reslist", list);
        } else {
            a.put("result", 9);
            a.put("rmes", "unknown API " + path);
        }
        return a;
    }

    /** The status of a campaign that cannot be used now: 5 unknown, 4 outside its period; else null. */
    static Integer closed(String[] c, Date now) {
        return c == null ? Integer.valueOf(5) : when(c, now) != 0 ? Integer.valueOf(4) : null;
    }

    /** -1 over, 0 current, 1 future. */
    static int when(String[] c, Date now) {
        try {
            synchronized (LIST_DATE) {
                return now.before(LIST_DATE.parse(c[3])) ? 1 : now.after(LIST_DATE.parse(c[4])) ? -1 : 0;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad date in " + String.join("|", c), e);
        }
    }

    /** A listed file, encoded with the first key: 8-byte little-endian length, then each byte XOR the key. */
    void sendFile(OutputStream out, String rest) throws Exception {
        int slash = rest.indexOf('/');
        String group = rest.substring(0, slash);
        String name = URLDecoder.decode(rest.substring(slash + 1), "UTF-8");
        for (String[] f : files.getOrDefault(group, List.of())) {
            if (f[2].equals(name)) {
                byte[] plain = Files.readAllBytes(new File(dataDir, f[3]).toPath());
                byte[] k = firstKey();
                boolean zero = true;
                for (byte b : k) {
                    zero &= b == 0;
                }
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                if (zero) {
                    encoded.write(plain);
                } else {
                    for (int i = 0; i < 8; i++) {
                        encoded.write((int) ((long) plain.length >> (8 * i)) & 0xff);
                    }
                    for (int i = 0; i < plain.length; i++) {
                        encoded.write(plain[i] ^ k[i % k.length]);
                    }
                }
                send(out, 200, "application/octet-stream", encoded.toByteArray(), null);
                return;
            }
        }
        send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
    }

    /** The key as the client turns it into bytes: left-padded with "0" to 32 hex digits, 16 bytes. */
    byte[] firstKey() {
        String hex = "0".repeat(Math.max(0, 32 - key.length())) + key;
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) {
            k[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return k;
    }

    static void send(OutputStream out, int status, String type, byte[] body, String resOth) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n");
        h.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n");
        h.append("Set-Cookie: sqsm_seen=").append(System.currentTimeMillis()).append("; path=/\r\n");
        if (resOth != null) {
            h.append("X-SQSM-RESOTH: ").append(resOth).append("\r\n");
        }
        out.write(h.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    /** A form body as the client's URLEncoder writes it, in the order it came. */
    static String reencode(String body) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : parse(body).entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String toJson(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(toJson(item));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Number) {
            return o.toString();
        }
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
