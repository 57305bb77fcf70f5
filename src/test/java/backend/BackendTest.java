package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Base64;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests made as HttpHelper makes them (OkHttp 2, its headers, bodies gzip-encoded and chunked). */
public class BackendTest {
    static final String API = "https://backend.example/api/tenant/v1/";
    static final OkHttpClient client = new OkHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        Backend.start();
        client.interceptors().add(chain -> {
            final RequestBody body = chain.request().body();
            if (body == null) return chain.proceed(chain.request());
            return chain.proceed(chain.request().newBuilder().header("Content-Encoding", "gzip").method(chain.request().method(), new RequestBody() {
                @Override public MediaType contentType() { return body.contentType(); }
                @Override public long contentLength() { return -1; }
                @Override public void writeTo(BufferedSink sink) throws java.io.IOException {
                    BufferedSink gzip = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzip);
                    gzip.close();
                }
            }).build());
        });
    }

    @AfterClass
    public static void stop() {
        Backend.stop();
    }

    static Headers.Builder base() {
        return new Headers.Builder().add("User-Agent", "gzip/okhttp/2.7.5").add("Content-Type", "application/json")
                .add("Accept-Charset", "UTF-8").add("Connection", "keep-alive").add("Accept", "application/json");
    }

    @Test
    public void tokenThenCardsQueryAndNoTokenIs401() throws Exception {
        Response issued = client.newCall(new Request.Builder().url(API + "auth/token")
                .headers(base().add("x-device-id", "device-1").add("x-device-ua", "Robolectric").build())
                .post(RequestBody.create(null, new byte[0])).build()).execute();
        assertEquals(200, issued.code());
        JsonObject tokens = JsonParser.parseString(issued.body().string()).getAsJsonObject();
        String authToken = tokens.get("authToken").getAsString();
        assertFalse(tokens.get("refreshToken").getAsString().isEmpty());
        String payload = authToken.split("\\.")[1];
        assertFalse(payload.contains("-") || payload.contains("_"));
        JsonObject claims = JsonParser.parseString(new String(Base64.getDecoder().decode(payload), "UTF-8")).getAsJsonObject();
        Long.parseLong(claims.get("personId").getAsString());
        assertTrue(claims.get("scopes").isJsonArray() && claims.get("tags").isJsonArray());

        String cards = API + "cards?locale=en_US&q=schedule%20and%20Cloud&limit=20";
        Response found = client.newCall(new Request.Builder().url(cards)
                .headers(base().add("X-Auth-Token", authToken).add("x-access-token", authToken).build()).get().build()).execute();
        assertEquals(200, found.code());
        JsonObject bucket = JsonParser.parseString(found.body().string()).getAsJsonObject().getAsJsonArray("buckets").get(0).getAsJsonObject();
        assertEquals("default", bucket.get("id").getAsString());
        assertEquals(1, bucket.getAsJsonArray("cards").size());
        JsonObject card = bucket.getAsJsonArray("cards").get(0).getAsJsonObject();
        assertTrue(card.get("categoryNames").toString().contains("\"Cloud\""));
        boolean activity = false;
        for (JsonElement block : card.getAsJsonArray("blocks")) activity |= block.getAsJsonObject().get("type").getAsString().equals("userActivity");
        assertTrue(activity);

        Response refused = client.newCall(new Request.Builder().url(cards).headers(base().build()).get().build()).execute();
        assertEquals(401, refused.code());
    }
}
