/*
 * Wraps request payloads in an encrypted JSON envelope and unwraps the matching replies. encrypt
 * gzips the plaintext and encrypts it with an AES key and IV created on first use. It sends that
 * key and IV, RSA-encrypted, beside the Base64 payload. decrypt reverses this for a JSON reply
 * holding code and body, using the same key and IV, so encrypt must run on an instance before
 * decrypt can return anything. The reply's code is kept for getStatusCode.
 */
package cn.alletia.nga.shell.http;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import cn.alletia.nga.shell.crypto.AesCipher;
import cn.alletia.nga.shell.crypto.ByteUtil;
import cn.alletia.nga.shell.crypto.RsaKeyHolder;
import cn.alletia.nga.shell.logging.ShellLogger;

/**
 * @hide
 */
public class SecureCodec implements PayloadCipher {

    /**
     * Created lazily by the first encrypt and kept for the life of the instance; while it is null,
     * decrypt returns null.
     */
    private AesCipher.KeyIv keySpec;
    /**
     * Stays -1 until decrypt parses a reply.
     */
    private int statusCode = -1;

    @Override
    public synchronized byte[] encrypt(byte[] content) throws Exception {

        // Every later call reuses this key and IV, so one instance can decrypt the replies to any
        // of its requests.
        if (keySpec == null) {
            keySpec = AesCipher.getInstance().generateKeyIv();
        }
        // Compressed before encrypting; decrypt gunzips after decrypting, so the two orders must
        // stay mirrored.
        content = gzip(content);
        final RequestJson reqJson = buildRequest(keySpec);
        reqJson.payload = Base64.encodeToString(AesCipher.getInstance().encrypt(content, keySpec.getKey(), keySpec.getIv()), Base64.NO_WRAP);

        String jsonStr = reqJson.toJson().toString();
        // getBytes without a charset uses the platform default encoding.
        return jsonStr.getBytes();
    }

    /**
     *
     * @param content response JSON bytes
     * @return gunziped plaintext
     * @throws Exception
     */
    @Override
    public byte[] decrypt(byte[] content) throws Exception {
        byte[] result = null;

        if( keySpec != null && content != null ) {

            // A reply missing code or body yields 0 and an empty string through optInt and
            // optString; content that is not JSON makes JSONException reach the caller.
            ResponseJson respJson = ResponseJson.fromJson(new JSONObject(new String(content)));
            byte encryptBytes[] = new byte[0];
            if (respJson != null) {
                statusCode = respJson.code;
                encryptBytes = ByteUtil.decodeBase64(respJson.body);
            }

            // The body must be Base64 of gzip data encrypted with the key and IV from this
            // instance's encrypt.
            byte[] decrypt = AesCipher.getInstance().decrypt(encryptBytes, keySpec.getKey(), keySpec.getIv());
            result = gunzip(decrypt);
        }

        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    protected RequestJson buildRequest(AesCipher.KeyIv keySpec) throws Exception {
        final RequestJson reqJson = new RequestJson();
        reqJson.version = RsaKeyHolder.getInstance().getKeyVersion();
        // Logs the RSA key version and the Base64 public key bytes at debug level.
        ShellLogger.debug("", RsaKeyHolder.getInstance().keyVersion, ByteUtil.encodeBase64(RsaKeyHolder.getInstance().publicKeyBytes));
        // Key and IV are each encrypted through RsaKeyHolder and stored as Base64 text.
        reqJson.key = RsaKeyHolder.getInstance().encryptToBase64(keySpec.getKey());
        reqJson.iv = RsaKeyHolder.getInstance().encryptToBase64(keySpec.getIv());

        return reqJson;
    }

    protected static class RequestJson  {
        public int version;

        public String key;

        public String iv;

        public String payload;

        public RequestJson() {

        }

        /**
         * A JSONException is printed, and the partly filled object is still returned.
         */
        public JSONObject toJson() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("version", version);
                jsonObject.put("key", key);
                jsonObject.put("iv", iv);
                jsonObject.put("payload", payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

    }

    /**
     * Compresses the content with gzip.
     *
     * @throws IOException
     */
    public static byte[] gzip(final byte[] originContent) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutput = null;
        try {
            gzipOutput = new GZIPOutputStream(out);
            gzipOutput.write(originContent);
            // The gzip stream must be closed before toByteArray so its trailer reaches out;
            // reading any earlier would give truncated data.
            gzipOutput.close();
            out.close();
            return out.toByteArray();

        } finally {
            // The repeated closes here have no effect after a normal return, and they release the
            // streams when write throws.
            if (gzipOutput != null) {
                gzipOutput.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

    /**
     *
     * @param content
     *            gzip encode content
     * @return gzip decode content
     * @throws IOException
     */
    public static byte[] gunzip(final byte[] content) throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(content);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPInputStream gunzipIn = null;

        try {
            gunzipIn = new GZIPInputStream(in);
            final byte[] buf = new byte[8192];
            int len;
            // Reads 8 KB chunks until read returns -1, and zero-length reads write nothing. Input
            // that is not gzip makes the constructor or read throw IOException.
            while ((len = gunzipIn.read(buf)) >= 0) {
                if (len > 0) {
                    out.write(buf, 0, len);
                }
            }
            return out.toByteArray();
        } finally {
            if (gunzipIn != null) {
                gunzipIn.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    private static class ResponseJson {

        int code = -1;

        String body = "";

        public static ResponseJson fromJson(JSONObject jsonObject) {
            final ResponseJson respJson = new ResponseJson();
            if (jsonObject != null) {
                respJson.code = jsonObject.optInt("code");
                respJson.body = jsonObject.optString("body");
            }
            return respJson;
        }

        public JSONObject toJson() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", code);
                jsonObject.put("body", body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
