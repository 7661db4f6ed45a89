/*
 * Unit checks of the SDK utilities: digests, OAuth request signing, URL parameter parsing, the
 * callback registry, the debug-log switch sent over the JNI bridge, and the JSON forms of push
 * payloads and text data entries. The class extends the fixture for the Robolectric environment
 * and the freshly reset JNI records, but starts no activity.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ralnevan.android.host.ShadowJNIProxy;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuthCredentials;
import com.ralnevan.android.utils.OAuthSigner;
import com.ralnevan.android.utils.UrlParams;

import java.net.URLEncoder;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

public class UtilsTest extends SdkFixture {

    @Test
    public void cryptGivesKnownDigests() {
        // sha1Hex gives lowercase hex, while hmacSha1 gives an encoded string; both are compared
        // with fixed expected values.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypt.sha1Hex("abc"));
        assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=", Crypt.hmacSha1("key", "The quick brown fox jumps over the lazy dog"));
    }

    @Test
    public void oauthSignsTheSortedEncodedParameters() throws Exception {
        OAuthCredentials credentials = new OAuthCredentials();
        credentials.setConsumerKey("ck");
        credentials.setConsumerSecret("cs");
        credentials.setToken("tk");
        credentials.setTokenSecret("ts");
        OAuthSigner signer = new OAuthSigner();
        signer.setCredentials(credentials);
        TreeMap<String, String> earlier = new TreeMap<String, String>();
        earlier.put("a", "0");
        // An earlier request is signed first, so the check below shows that buildParameterString
        // reflects only the last sign() call, with no "a=0".
        signer.sign("GET", "http://127.0.0.1/old", earlier);
        TreeMap<String, String> post = new TreeMap<String, String>();
        post.put("z", "1");
        post.put("b c", "1&2 *~");
        signer.sign("POST", "http://127.0.0.1/api", post);
        String params = signer.buildParameterString();
        // Keys sort with the oauth_ ones, and encoding turns space into %20, & into %262's %26 and
        // * into %2A, while ~ is left as is.
        assertTrue(params, params.startsWith("b%20c=1%262%20%2A~&oauth_consumer_key=ck&oauth_nonce="));
        // Picks out the signature value, which is always followed by a further parameter, so the
        // regex's trailing & matches.
        String signature = params.replaceAll(".*&oauth_signature=([^&]*)&.*", "$1");
        String unsigned = params.replace("&oauth_signature=" + signature, "");
        // Rebuilds the signature base as method, encoded URL and encoded unsigned parameters
        // joined by &, and signs it with "consumer secret & token secret".
        String base = "POST&" + URLEncoder.encode("http://127.0.0.1/api", "UTF-8") + "&" + URLEncoder.encode(unsigned, "UTF-8");
        assertEquals(URLEncoder.encode(Crypt.hmacSha1("cs&ts", base), "UTF-8"), signature);
        assertTrue(unsigned.endsWith("&oauth_token=tk&oauth_version=1.0&z=1"));
    }

    @Test
    public void urlParamsReadQueryFragmentAndTheSdkScheme() {
        Bundle params = UrlParams.parseUrl("http://h/p?a=1&b=x%20y&c#a=9");
        // The fragment's a=9 overrides the query's a=1; c with no = reads as "".
        assertEquals("9", params.getString("a"));
        assertEquals("x y", params.getString("b"));
        assertEquals("", params.getString("c"));
        assertEquals("5", UrlParams.parseUrl("ngcore:///login?user_id=5").getString("user_id"));
        // A URL without parameters, or one with a broken escape such as "100%", yields an empty
        // bundle rather than partial results.
        assertTrue(UrlParams.parseUrl("nothing://at all").isEmpty());
        assertTrue(UrlParams.parseUrl("http://h/p?a=100%").isEmpty());
    }

    @Test
    public void callbackRegistryKeysArePoppedOnce() {
        // The registry is a shared singleton, so keys are checked relative to each other rather
        // than as absolute numbers.
        CallbackRegistry registry = CallbackRegistry.getInstance();
        int first = registry.push("a");
        int second = registry.push("b");
        assertEquals(first + 1, second);
        assertEquals("a", registry.get(Integer.toString(first)));
        // get leaves the entry in place; pop removes it, so a second pop returns null.
        assertEquals("a", registry.pop(Integer.toString(first)));
        assertNull(registry.pop(Integer.toString(first)));
    }

    @Test
    public void debugLoggingIsSwitchedOnTheNativeSideToo() throws Exception {
        MLog.setDebugLogEnabled(false);
        // Switching logging sends a JSON message whose method is the enum ordinal of
        // SET_DEBUG_LOG_ENABLED.
        JSONObject sent = ShadowJNIProxy.sent.get(ShadowJNIProxy.sent.size() - 1);
        assertEquals(JNIProxy.NativeFunctions.SET_DEBUG_LOG_ENABLED.ordinal(), sent.getInt("method"));
        assertFalse(ShadowJNIProxy.debugLogEnabled);
        // Switches logging back on so later tests run with the default.
        MLog.setDebugLogEnabled(true);
    }

    @Test
    public void payloadAndTextdataJson() throws Exception {
        RemoteNotificationPayload payload = new RemoteNotificationPayload("hi");
        payload.setIconUrl("http://127.0.0.1/i.png");
        payload.setSound("bell");
        // org.json escapes "/" as "\/", and style "normal" appears although it was never set.
        assertEquals("{\"message\":\"hi\",\"iconUrl\":\"http:\\/\\/127.0.0.1\\/i.png\",\"sound\":\"bell\",\"style\":\"normal\"}",
                payload.toJsonObject().toString());
        Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
        entry.setEntryId("3");
        entry.setData("d");
        entry.setStatus(2);
        JSONObject json = entry.toJsonObject();
        assertEquals("3", json.getString("id"));
        // Round trip: parsing the entry's JSON and serialising it again gives the same string.
        assertEquals(json.toString(), Textdata.TextdataEntry.createFromJson(json).toJsonObject().toString());
    }
}
