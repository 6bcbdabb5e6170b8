/*
 * Stand-in for the SDK's server (SdkConfig.BASE_URL), which can't be had here. It listens on 127.0.0.1 on a free
 * port with an RSA key pair of its own, reads SecureCodec's requests for real (RSA key and iv, AES payload, gzip),
 * keeps each request and each log line of "sdk.shell.log", answers that API as SecureCodec reads it, forbids the
 * actions it is given, and answers any other API with 404. Point the SDK at it with
 * SdkConfig.BASE_URL = getUrl() and RsaKeyHolder.getInstance().loadPublicKey(getKeyInfo()).
 */
package cn.alletia.nga.shell.stub;

import cn.alletia.nga.shell.http.SecureCodec;
import cn.alletia.nga.shell.util.IoUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServerStub implements HttpHandler {

    /** One request as the server decrypted it. */
    public static class Received {
        public final String api;
        public final JSONObject data;
        public final JSONObject client;

        Received(String api, JSONObject data, JSONObject client) {
            this.api = api;
            this.data = data;
            this.client = client;
        }
    }

    private final HttpServer server;
    private final KeyPair keyPair;
    private final Set<String> forbiddenActions;
    private final List<Received> requests = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();

    public SdkServerStub(String... forbiddenActions) throws Exception {
        this.forbiddenActions = new HashSet<>(Arrays.asList(forbiddenActions));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/";
    }

    /** The public key in RsaKeyHolder's form "version|Base64 X.509 key". */
    public String getKeyInfo() {
        return "1|" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public List<Received> getRequests() {
        return requests;
    }

    public List<String> getLogs() {
        return logs;
    }

    /** Waits up to timeoutMillis for a log line that contains every part; returns it, or null. */
    public String awaitLog(long timeoutMillis, String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String log : logs) {
                boolean all = true;
                for (String part : parts) {
                    all &= log.contains(part);
                }
                if (all) {
                    return log;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String api = path.substring(path.lastIndexOf('/') + 1);
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] key = rsa.doFinal(Base64.getDecoder().decode(request.getString("key")));
            byte[] iv = rsa.doFinal(Base64.getDecoder().decode(request.getString("iv")));
            byte[] payload = aes(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(request.getString("payload")));
            JSONObject body = new JSONObject(new String(SecureCodec.gunzip(payload), "UTF-8"));
            JSONObject data = body.optJSONObject("data");
            requests.add(new Received(api, data, body.optJSONObject("client")));
            if (!"sdk.shell.log".equals(api)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            JSONArray forbidden = new JSONArray();
            JSONArray lines = data == null ? null : data.optJSONArray("logs");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                String line = lines.getString(i);
                logs.add(line);
                for (String field : line.split("`")) {
                    if (field.startsWith("action=") && forbiddenActions.contains(field.substring(7))) {
                        forbidden.put(field.substring(7));
                    }
                }
            }
            JSONObject answer = new JSONObject();
            if (forbidden.length() > 0) {
                answer.put("state", new JSONObject().put("code", 50000012).put("msg", "forbidden actions"));
                answer.put("data", new JSONObject().put("forbiddenActions", forbidden));
            } else {
                answer.put("state", new JSONObject().put("code", 2000000).put("msg", "success"));
            }
            byte[] encrypted = aes(Cipher.ENCRYPT_MODE, key, iv, SecureCodec.gzip(answer.toString().getBytes("UTF-8")));
            JSONObject response = new JSONObject().put("code", 200)
                    .put("body", Base64.getEncoder().encodeToString(encrypted));
            byte[] bytes = response.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(content);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IoUtils.copy(input, output);
        return output.toByteArray();
    }
}
