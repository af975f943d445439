/*
 * Tests BRUtils' shared OkHttp client and its httpPost and httpGet helpers against a local
 * MockWebServer. POST forms and multipart bodies gain the SDK's common fields, while GET requests
 * and JSON bodies go out unchanged. Redirects keep the Referer only on the same origin, and
 * unsuccessful or failed calls are retried up to twice. The listener queues each outcome as "code
 * body" or "failure desc", and answer() takes them in order.
 */
package com.welvolor.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvolor.android.SdkTestBase;
import com.welvolor.android.event.BRHttpListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HttpTest extends SdkTestBase {
    private final MockWebServer web = new MockWebServer();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * The same listener serves the helpers and direct client calls; onSuccess reads the body, so
     * it is consumed there.
     */
    private final BRHttpListener listener = new BRHttpListener() {
        @Override
        protected void onSuccess(Response response) throws Throwable {
            answers.add(response.code() + " " + response.body().string());
        }

        @Override
        protected void onFailure(Throwable e, String desc) {
            answers.add("failure " + desc);
        }
    };

    @Before
    public void startWeb() throws Exception {
        web.start();
    }

    @After
    public void stopWeb() throws Exception {
        web.shutdown();
    }

    /**
     * Returns null if no outcome arrives within ten seconds, which then fails the comparison it
     * feeds.
     */
    private String answer() throws InterruptedException {
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postCarriesTheCommonFieldsAndGetGoesUnchanged() throws Exception {
        web.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        web.enqueue(new MockResponse().setBody("plain"));
        ShadowLog.clear();

        // The caller's k=v comes first, followed by the common fields. userToken is sent empty
        // because no login happened.
        BRUtils.httpPost(web.url("/post").toString(), new BRHashMap("k", "v"), listener);
        assertEquals("200 {\"ok\":1}", answer());
        final String form = web.takeRequest().getBody().readUtf8();
        assertTrue(form, form.startsWith("k=v&appId=wv10001&appKey=demo-app-key&gamePlatform=android")
                && form.contains("&sdkVersion=9.4.4&") && form.contains("&userToken=&"));

        // GET keeps only the caller's query and sends no body, so no common fields are added.
        BRUtils.httpGet(web.url("/get").toString(), new BRHashMap("q", "1"), listener);
        assertEquals("200 plain", answer());
        final RecordedRequest get = web.takeRequest();
        assertEquals("GET /get?q=1", get.getMethod() + " " + get.getPath());
        assertEquals(0, get.getBodySize());

        //debug is on in the shipped settings: request and answer are logged
        final StringBuilder log = new StringBuilder();
        // Every log message of the SDK tag is joined so one contains check can find both the
        // request line and the answer line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BRLogger.TAG)) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("=> POST: " + web.url("/post"))
                && log.toString().contains("<= {\"ok\":1}"));
    }

    @Test
    public void multipartBodyGetsTheCommonPartsAndJsonIsSentAsItIs() throws Exception {
        web.enqueue(new MockResponse());
        web.enqueue(new MockResponse());
        // These calls go through the client directly, so the common parts are added by the client
        // itself rather than by the helpers. Content-Length 7 is the length of wv10001.
        BRUtils.client.newCall(new Request.Builder().url(web.url("/upload"))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "data").build())
                .build()).execute().close();
        BRUtils.client.newCall(new Request.Builder().url(web.url("/json"))
                .post(RequestBody.create(MediaType.get("application/json"), "{\"a\":1}")).build()).execute().close();

        final String body = web.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("name=\"file\"") && body.contains("name=\"appId\"\r\nContent-Length: 7\r\n\r\nwv10001"));
        assertEquals("{\"a\":1}", web.takeRequest().getBody().readUtf8());
    }

    @Test
    public void redirectsKeepHeadersOnTheSameOriginOnly() throws Exception {
        final MockWebServer other = new MockWebServer();
        other.enqueue(new MockResponse().setBody("other"));
        other.start();
        // The first POST's same-origin 302 is followed as a POST, keeping its body and getting a
        // Referer. The second POST uses the third queued answer, whose cross-origin redirect
        // becomes a GET without a Referer.
        web.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/target"));
        web.enqueue(new MockResponse().setBody("same"));
        web.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", other.url("/away")));

        BRUtils.httpPost(web.url("/from").toString(), new BRHashMap("k", "v"), listener);
        assertEquals("200 same", answer());
        // The first recorded request is the original POST that got the 302.
        web.takeRequest();
        final RecordedRequest same = web.takeRequest();
        assertEquals("POST /target " + web.url("/from"), same.getMethod() + " " + same.getPath() + " " + same.getHeader("Referer"));
        assertTrue(same.getBody().readUtf8().startsWith("k=v&appId="));

        BRUtils.httpPost(web.url("/from").toString(), new BRHashMap("k", "v"), listener);
        assertEquals("200 other", answer());
        final RecordedRequest away = other.takeRequest();
        assertEquals("GET /away", away.getMethod() + " " + away.getPath());
        assertNull(away.getHeader("Referer"));
        other.shutdown();
    }

    @Test
    public void aRedirectLoopStopsAndFailuresAreRetried() throws Exception {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(302)
                        .setHeader("Location", request.getPath().equals("/a") ? "/b" : "/a");
            }
        });
        // The loop does not end in onFailure: the last 302 reaches onSuccess with an empty body.
        BRUtils.httpGet(web.url("/a").toString(), null, listener);
        assertEquals("302 ", answer());
        //a, b, then the two retries of b
        assertEquals(4, web.getRequestCount());
    }

    @Test
    public void unsuccessfulAnswersAndTimeoutsAreRetriedTwice() throws Exception {
        // The 500 and the 503 are retried and the third attempt succeeds, three requests in all.
        web.enqueue(new MockResponse().setResponseCode(500));
        web.enqueue(new MockResponse().setResponseCode(503));
        web.enqueue(new MockResponse().setBody("third"));

        BRUtils.httpGet(web.url("/flaky").toString(), null, listener);
        assertEquals("200 third", answer());
        assertEquals(3, web.getRequestCount());

        // A copy made with newBuilder keeps the retry behaviour. With a 200 ms read timeout and no
        // answers, it makes three more attempts (total six) before onFailure.
        for (int i = 0; i < 3; i++) {
            web.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        }
        BRUtils.client.newBuilder().readTimeout(200, TimeUnit.MILLISECONDS).build()
                .newCall(new Request.Builder().url(web.url("/silent")).build()).enqueue(listener);
        final String timedOut = answer();
        assertTrue(timedOut, String.valueOf(timedOut).startsWith("failure "));
        assertEquals(6, web.getRequestCount());
    }

    @Test
    public void checkSuccessGivesTheDataOrTheServersMessage() throws Exception {
        // checkSuccess returns the envelope whose data is read when code is 0. A nonzero code
        // becomes a failure whose description is the server's msg; null params are accepted by
        // httpPost.
        web.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"data\":{\"n\":7}}"));
        web.enqueue(new MockResponse().setBody("{\"code\":1,\"msg\":\"余额不足\",\"data\":{}}"));
        final BRHttpListener envelope = new BRHttpListener() {
            @Override
            protected void onSuccess(Response response) throws Throwable {
                answers.add("data " + checkSuccess(response).getData().getInt("n"));
            }

            @Override
            protected void onFailure(Throwable e, String desc) {
                answers.add("failure " + desc);
            }
        };

        BRUtils.httpPost(web.url("/ok").toString(), null, envelope);
        assertEquals("data 7", answer());
        BRUtils.httpPost(web.url("/refused").toString(), null, envelope);
        assertEquals("failure 余额不足", answer());
    }
}
