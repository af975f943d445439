/*
 * Supplies three OkHttp interceptors. loggingInterceptor, in debug mode only, logs the request
 * line, headers and body, with multipart bodies condensed to JSON, then the elapsed time and the
 * response headers and body, without consuming the body. bodyInterceptor rebuilds non-GET form or
 * multipart bodies so each carries a fixed set of app, SDK, device and user fields.
 * redirectInterceptor retries the first call on socket timeouts and can follow 3xx responses
 * itself. While doing so it detects loops and strips headers and body on a change of origin. It
 * then retries whatever unsuccessful response remains.
 */
package com.welvolor.android.utils;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import com.welvolor.android.core.SdkConfig;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HttpInterceptors {


    public static Interceptor loggingInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Outside debug mode the request passes through untouched and nothing is logged.
                if (!SdkConfig.isDebug()) {
                    return chain.proceed(chain.request());
                }

                final Request request = chain.request();
                final RequestBody requestBody = request.body();

                BRLogger.d("=> %s: %s", request.method(), request.url());

                for (String headerName : request.headers().names()) {
                    BRLogger.d("=> %s: %s", headerName, request.header(headerName));
                }

                String requestTxt = null;

                if (BRUtils.isNotEmpty(requestBody)) {
                    final Buffer buffer = new Buffer();
                    // writeTo copies the body into a scratch buffer just for logging; the body is
                    // written again when the request is actually sent.
                    requestBody.writeTo(buffer);

                    // UTF-8 is used unless the body's content type names a charset.
                    Charset charset = Charset.forName("UTF-8");
                    final MediaType contentType = requestBody.contentType();

                    if (BRUtils.isNotEmpty(contentType)) {
                        charset = contentType.charset(Charset.forName("UTF-8"));
                    }

                    if (BRUtils.isEmpty(charset)) {
                        charset = Charset.forName("UTF-8");
                    }

                    // Only multipart text is condensed; any other body text is logged as read.
                    requestTxt = multipartToJson(buffer.readString(charset));
                }

                BRLogger.d("=> %s", BRUtils.fmtNull(requestTxt));

                // The timing covers only the downstream chain call, not the logging around it.
                final long startNs = System.nanoTime();
                final Response response = chain.proceed(request);
                final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
                final ResponseBody responseBody = response.body();

                final BufferedSource source = responseBody.source();
                // request(Long.MAX_VALUE) buffers the whole response body; reading a clone below
                // leaves the original buffer intact, so the caller still gets the full body.
                source.request(Long.MAX_VALUE);

                final Buffer buffer = source.getBuffer();

                Charset charset = Charset.forName("UTF-8");
                final MediaType contentType = responseBody.contentType();

                if (BRUtils.isNotEmpty(contentType)) {
                    try {
                        // An unknown charset name in the response's content type falls back to
                        // UTF-8 instead of failing the call.
                        charset = contentType.charset(Charset.forName("UTF-8"));
                    } catch (UnsupportedCharsetException err) {
                        charset = Charset.forName("UTF-8");
                    }
                }

                if (BRUtils.isEmpty(charset)) {
                    charset = Charset.forName("UTF-8");
                }

                String responseTxt = buffer.clone().readString(charset);

                BRLogger.d("=> %dms <=", tookMs);

                for (String headerName : response.headers().names()) {
                    BRLogger.d("<= %s: %s", headerName, response.header(headerName));
                }

                BRLogger.d("<= %s", responseTxt);

                return response;
            }
        };
    }

    private static String multipartToJson(String content) {
        // Matches a boundary line, a header line with name="...", one more header line, a blank
        // line, then the first value line; for example "--b\r\nContent-Disposition: form-data;
        // name=\"a\"\r\nContent-Length: 1\r\n\r\n1" gives {"a":"1"}.
        final Pattern pattern = Pattern.compile("--.*\r\n.* name=\"([^\"]+)\"\r\n.*\r\n[ ]*\r\n([^\r\n]*)");
        final Matcher matcher = pattern.matcher(content);

        try {
            final JSONObject body = new JSONObject();

            while (matcher.find()) {
                // Only the first line of each value is captured, and a repeated name overwrites
                // the earlier one in the JSON object.
                body.put(matcher.group(1), matcher.group(2));
            }

            // When nothing matched, such as for a URL-encoded form, the original text is returned
            // unchanged.
            content = body.length() > 0 ? body.toString() : content;
        } catch (Throwable throwable) {
            BRLogger.e(throwable, "Conversion failed");
        }

        return content;
    }

    public static Interceptor bodyInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request request = chain.request();
                final RequestBody requestBody = request.body();
                RequestBody nxtReqBody = null;

                // GET requests keep a null body; only other methods get common fields.
                if (!request.method().toUpperCase().equals("GET")) {
                    if (BRUtils.isEmpty(requestBody)) {
                        // A missing body becomes a form carrying only the common fields.
                        nxtReqBody = addCommonFields(new FormBody.Builder().build());
                    } else if (requestBody instanceof FormBody) {
                        nxtReqBody = addCommonFields((FormBody) requestBody);
                    } else if (requestBody instanceof MultipartBody) {
                        nxtReqBody = addCommonParts((MultipartBody) requestBody);
                    } else {
                        // Bodies of any other type, such as JSON, are forwarded unchanged.
                        nxtReqBody = requestBody;
                    }
                }

                return chain.proceed(request.newBuilder().url(request.url()).method(request.method(), nxtReqBody).build());
            }
        };
    }


    private static MultipartBody addCommonParts(MultipartBody requestBody) {
        // The copy always uses the FORM type and keeps the caller's parts in order; the common
        // parts are appended after them, so a name the caller already used is sent twice.
        final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (int i = 0, ii = requestBody.size(); i < ii; i++) {
            bodyBuilder.addPart(requestBody.part(i));
        }

        bodyBuilder
                .addFormDataPart("appId", BRUtils.fmtNull(SdkConfig.getAppId()))
                .addFormDataPart("appKey", BRUtils.fmtNull(SdkConfig.getAppKey()))
                .addFormDataPart("gamePlatform", "android")
                .addFormDataPart("sdkPlatform", BRUtils.fmtNull(SdkConfig.getSdkPlatform()))
                .addFormDataPart("sdkVersion", "9.4.4")
                .addFormDataPart("sdkVersionCode", "944")
                .addFormDataPart("runRomSystem", "android")
                .addFormDataPart("channelCode", BRUtils.fmtNull(SdkConfig.getChannelCode()))
                .addFormDataPart("network", BRUtils.fmtNull(BRUtils.getNetworkType()))
                .addFormDataPart("phoneModel", BRUtils.fmtNull(BRUtils.getPhoneModel()))
                .addFormDataPart("deviceId", BRUtils.fmtNull(BRUtils.getDeviceId()))
                .addFormDataPart("mac", BRUtils.fmtNull(BRUtils.getMacAddress()))
                .addFormDataPart("adid", BRUtils.fmtNull(BRUtils.getAdid()))
                .addFormDataPart("imei", BRUtils.fmtNull(BRUtils.getImei()))
                .addFormDataPart("oaid", BRUtils.fmtNull(SdkConfig.getOaid()))
                .addFormDataPart("simulator", BRUtils.isEmulator() ? "1" : "0")
                .addFormDataPart("gVerCode", BRUtils.getVersionCode() + "")
                .addFormDataPart("gVerName", BRUtils.fmtNull(BRUtils.getVersionName()))
                .addFormDataPart("userToken", BRUtils.fmtNull(SdkConfig.getUserToken()))
                .addFormDataPart("language", SdkConfig.getLanguage())
                .addFormDataPart("trumpetToken", BRUtils.fmtNull(SdkConfig.getTrumpetToken()));

        return bodyBuilder.build();
    }


    private static FormBody addCommonFields(FormBody requestBody) {
        final FormBody.Builder bodyBuilder = new FormBody.Builder();

        for (int i = 0, ii = requestBody.size(); i < ii; i++) {
            // addEncoded takes the already-encoded name and value, so the copies are not encoded a
            // second time.
            bodyBuilder.addEncoded(requestBody.encodedName(i), requestBody.encodedValue(i));
        }

        bodyBuilder
                .add("appId", BRUtils.fmtNull(SdkConfig.getAppId()))
                .add("appKey", BRUtils.fmtNull(SdkConfig.getAppKey()))
                .add("gamePlatform", "android")
                .add("sdkPlatform", BRUtils.fmtNull(SdkConfig.getSdkPlatform()))
                .add("sdkVersion", "9.4.4")
                .add("sdkVersionCode", "944")
                .add("runRomSystem", "android")
                .add("channelCode", BRUtils.fmtNull(SdkConfig.getChannelCode()))
                .add("network", BRUtils.fmtNull(BRUtils.getNetworkType()))
                .add("phoneModel", BRUtils.fmtNull(BRUtils.getPhoneModel()))
                .add("deviceId", BRUtils.fmtNull(BRUtils.getDeviceId()))
                .add("mac", BRUtils.fmtNull(BRUtils.getMacAddress()))
                .add("adid", BRUtils.fmtNull(BRUtils.getAdid()))
                .add("imei", BRUtils.fmtNull(BRUtils.getImei()))
                .add("oaid", BRUtils.fmtNull(SdkConfig.getOaid()))
                .add("simulator", BRUtils.isEmulator() ? "1" : "0")
                .add("gVerCode", BRUtils.getVersionCode() + "")
                .add("gVerName", BRUtils.fmtNull(BRUtils.getVersionName()))
                .add("userToken", BRUtils.fmtNull(SdkConfig.getUserToken()))
                .add("language", SdkConfig.getLanguage())
                .add("trumpetToken", BRUtils.fmtNull(SdkConfig.getTrumpetToken()));

        return bodyBuilder.build();
    }

    public static Interceptor redirectInterceptor(final int maxRetries, final boolean followRedirects) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Only the first call goes through the timeout retry; redirect hops and the final
                // retries call the chain directly.
                final Request request = chain.request().newBuilder().build();
                Response response = proceedWithRetry(chain, request, maxRetries);
                Request current = request;

                if (followRedirects) {
                    final Set<String> visited = new HashSet<>();
                    // Seeded with the starting URL so that a redirect back to it also ends the
                    // loop.
                    visited.add(request.url().toString());

                    while (isRedirect(response.code())) {
                        final String loc = response.headers().get("Location");
                        BRLogger.d("=> %d: %s", response.code(), loc);

                        if (BRUtils.isNotEmpty(loc)) {
                            // Location is resolved against the current hop's URL, which lets
                            // relative targets work across several hops.
                            final String url = BRUtils.fmtUrl(current.url().toString(), loc);
                            // Built from the original request, so each hop keeps its method, body
                            // and headers, and Referer always names the starting URL.
                            Request redirect = request.newBuilder()
                                    .headers(request.headers())
                                    .header("Referer", request.url().toString())
                                    .url(url)
                                    .build();

                            // add returns false for a URL already seen: A to B to A stops at the
                            // second A and keeps the 3xx response.
                            if (!visited.add(redirect.url().toString())) {
                                // Target already visited
                                break;
                            }

                            if (!isSameOrigin(request, redirect)) {
                                // Another origin only receives a plain request
                                redirect = new Request.Builder().url(redirect.url()).build();
                            }

                            // The previous response is closed before the next call so its
                            // connection is released.
                            response.close();
                            current = redirect;
                            response = chain.proceed(current);
                        } else {
                            // No target to follow
                            break;
                        }
                    }
                }

                // With maxRetries 2 and a server that keeps failing, the log shows "1." then "0."
                // and two extra calls are made; a negative value is treated as 0.
                int retries = Math.max(maxRetries, 0);

                // Any non-2xx response is retried against the last hop, including a 3xx left over
                // from redirect handling.
                while (!response.isSuccessful() && (retries-- > 0)) {
                    BRLogger.d("=> %d. %s", retries, current.url());
                    response.close();
                    response = chain.proceed(current);
                }

                return response;
            }
        };
    }

    /**
     * Only SocketTimeoutException is retried, recursively; with retries 2 there are at most three
     * attempts before the last timeout is rethrown, and other IOExceptions propagate at once.
     */
    private static Response proceedWithRetry(Interceptor.Chain chain, Request request, int retries) throws IOException {
        try {
            return chain.proceed(request);
        } catch (SocketTimeoutException err) {
            BRLogger.e(err, "Connection timed out");
            if (retries <= 0) {
                throw err;
            }
            return proceedWithRetry(chain, request, retries - 1);
        }
    }

    private static boolean isRedirect(int code) {
        // Covers 300 to 399 inclusive, so 304 also enters the redirect loop.
        return code >= 300 && code < 400;
    }

    private static boolean isSameOrigin(Request a, Request b) {
        return a.url().scheme().equals(b.url().scheme())
                && a.url().host().equalsIgnoreCase(b.url().host())
                && a.url().port() == b.url().port();
    }
}
