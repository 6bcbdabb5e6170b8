/*
 * Robolectric tests of the API layer. One test sends a full encrypted request to a local server
 * and back. The others check the rules by which ApiResponse.parseResponse reads a status and body,
 * AES round trips, and how DeviceInfo reads a GSM cell location. Only the first test starts a
 * server; the rest use shadows and static calls.
 */
package cn.alletia.nga.shell.api;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cn.alletia.nga.shell.TestSdk;
import cn.alletia.nga.shell.crypto.AesCipher;
import cn.alletia.nga.shell.crypto.RsaKeyHolder;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.stub.SdkServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void requestSyncRoundTripCarriesDataAndClient() throws Exception {
        // Starting the server also loads its public key and points the base URL at it, so
        // requestSync encrypts with a key the server can decrypt.
        SdkServerStub server = TestSdk.startServer();
        try {
            assertTrue(RsaKeyHolder.getInstance().isKeyParsed());
            JSONObject params = new JSONObject().put("logs", new JSONArray().put("`action=api_call`"));
            // sdk.shell.log is the only API the server answers with a body; it answers any other
            // name with 404.
            ApiResponse response = (ApiResponse) ApiManager.getInstance().requestSync("sdk.shell.log", params);

            assertTrue(response.isSuccess());
            // 2000000 is the code the server puts in the state of an answer that forbids nothing.
            assertEquals(2000000, response.getState().getCode());
            List<SdkServerStub.Received> requests = server.getRequests();
            // The server appends requests in arrival order, so the newest entry is the one
            // checked.
            SdkServerStub.Received received = requests.get(requests.size() - 1);
            assertEquals("sdk.shell.log", received.api);
            assertEquals("`action=api_call`", received.data.getJSONArray("logs").getString(0));
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), received.client.getString("pkgName"));
            assertEquals("Android", received.client.getString("os"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void parseResponseRules() {
        // Any status other than 200, here 500 with no body, is expected to fail with a connection
        // error state.
        ApiResponse notOk = ApiResponse.parseResponse(500, null);
        assertFalse(notOk.isSuccess());
        assertTrue(notOk.getState().toString().contains("connection error"));

        // A 200 body without a state object still counts as success, and the whole object is
        // expected back as data.
        ApiResponse noState = ApiResponse.parseResponse(200, "{\"a\":1}".getBytes());
        assertTrue(noState.isSuccess());
        assertEquals(1, noState.getData().optInt("a"));

        // A state code other than the success code, here 50000012, makes the response fail while
        // keeping that code readable.
        ApiResponse refused = ApiResponse.parseResponse(200,
                "{\"state\":{\"code\":50000012,\"msg\":\"no\"},\"data\":{}}".getBytes());
        assertFalse(refused.isSuccess());
        assertEquals(50000012, refused.getState().getCode());

        // A body that isn't JSON is expected to fail with a wrong data format state rather than
        // throw.
        ApiResponse bad = ApiResponse.parseResponse(200, "not json".getBytes());
        assertFalse(bad.isSuccess());
        assertTrue(bad.getState().toString().contains("wrong data format"));
    }

    @Test
    public void aesRoundTripAndWrongKeyLength() {
        AesCipher aes = AesCipher.getInstance();
        AesCipher.KeyIv keyIv = aes.generateKeyIv();
        byte[] plain = "payload".getBytes();
        byte[] encrypted = aes.encrypt(plain, keyIv.getKey(), keyIv.getIv());
        assertArrayEquals(plain, aes.decrypt(encrypted, keyIv.getKey(), keyIv.getIv()));
        // The overloads without an explicit iv must also round trip with the same key.
        assertArrayEquals(plain, aes.decrypt(aes.encrypt(plain, keyIv.getKey()), keyIv.getKey()));
        // A 10-byte key is not a valid AES length, so encrypt is expected to return null rather
        // than throw.
        assertNull(aes.encrypt(plain, Arrays.copyOf(keyIv.getKey(), 10), keyIv.getIv()));
    }

    @Test
    public void cellInfoIsReadWithLocationPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted first because the test expects cell data to be
        // read only with them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46000");
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(12, 34);
        shadowOf(tm).setCellLocation(location);

        // getCellInfo is expected to return the LAC and cell id as strings under the keys lac and
        // cellid.
        Map<String, String> cell = new DeviceInfo(app).getCellInfo();
        assertEquals("12", cell.get("lac"));
        assertEquals("34", cell.get("cellid"));
    }
}
