/*
 * OkHttp callback base that funnels both network errors and any exception thrown by onSuccess into
 * one onFailure(Throwable, String), so subclasses handle errors in a single place. checkSuccess
 * unwraps the server's JSON envelope.
 */
package com.welvolor.android.event;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className: BRHttpListener
 * @description: 网络请求回调; onSuccess 抛出的异常交由 onFailure
 */
public abstract class BRHttpListener implements Callback {

    protected abstract void onSuccess(Response response) throws Throwable;

    protected abstract void onFailure(Throwable e, String desc);

    @Override
    public void onResponse(Call call, Response response) {
        try {
            onSuccess(response);
        } catch (Throwable err) {
            onFailure(err, err.getMessage());
        } finally {
            // The response is closed here after onSuccess, so subclasses must read the body within
            // onSuccess.
            response.close();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onFailure(e, e.getMessage());
    }

    /**
     * 服务端应答: {"code":0,"msg":"","data":{}}, code 为 0 时成功, 否则以 msg 抛出
     */
    protected Envelope checkSuccess(Response response) throws Throwable {
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }

        // string() reads the whole body, so the body can be read only once per response.
        Envelope envelope = new Envelope(response.body().string());

        // A missing code counts as -1 and so fails.
        if (envelope.optInt("code", -1) != 0) {
            throw new IOException(envelope.optString("msg"));
        }
        return envelope;
    }

    public static class Envelope extends JSONObject {
        Envelope(String json) throws JSONException {
            super(json);
        }

        //应答数据
        public JSONObject getData() {
            return optJSONObject("data");
        }
    }
}
