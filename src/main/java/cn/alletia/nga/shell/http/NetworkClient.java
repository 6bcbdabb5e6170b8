/*
 * Sends one HttpRequest through HttpURLConnection, taking the method, headers and timeouts from
 * the request. It encrypts a POST body with the PayloadCipher and decrypts the body of a 200
 * response. The status code and bytes then go to the ResponseFactory. On every path the input is
 * closed and the connection disconnected.
 */
package cn.alletia.nga.shell.http;

import cn.alletia.nga.shell.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 通过 HttpURLConnection 执行请求，请求体与响应体经 PayloadCipher 加解密
 */
public class NetworkClient {

    private final HttpResponse.ResponseFactory factory;
    private final PayloadCipher cipher;

    public NetworkClient(HttpResponse.ResponseFactory factory, PayloadCipher cipher) {
        this.factory = factory;
        this.cipher = cipher;
    }

    public HttpResponse performRequest(HttpRequest request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
        InputStream input = null;
        try {
            connection.setRequestMethod(request.getMethod().name());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only POST writes a body, so other methods never call encrypt.
            if (request.getMethod() == HttpRequest.HttpMethod.POST) {
                connection.setDoOutput(true);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(cipher.encrypt(request.getBody()));
                } finally {
                    // The output is closed in its own finally, so it is released even if
                    // encryption or writing throws.
                    IoUtils.closeQuietly(output);
                }
            }

            int code = connection.getResponseCode();
            byte[] data = null;
            // Any code but 200, even 204, leaves data null and the body unread.
            if (code == HttpURLConnection.HTTP_OK) {
                input = connection.getInputStream();
                // Gzip is unwrapped before decryption, so the cipher gets the decompressed bytes,
                // and the whole body is buffered in memory first.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    input = new GZIPInputStream(input);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                IoUtils.copy(input, body);
                data = cipher.decrypt(body.toByteArray());
            }
            return factory.create(code, data);
        } finally {
            // The input is still null for non-200 responses, and closeQuietly skips null.
            IoUtils.closeQuietly(input);
            connection.disconnect();
        }
    }
}
