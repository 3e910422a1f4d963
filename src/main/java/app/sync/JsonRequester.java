package app.sync;

import android.content.Context;

import app.util.StringUtils;

import m1.e_2;
import m1.n;
import m1.o_2;
import m1.p_2;
import m1.u_2;

import n1.i_2;

import org.json.JSONObject;

public class JsonRequester
{
    public interface RequestListener
    {
        void onSuccess(JsonRequester sender, JSONObject jso);
        void onFailure(JsonRequester sender, int errorCode);
    }

    private RequestListener listener;

    private o_2 requestQueue;

    public JsonRequester(Context context, RequestListener listener)
    {
        context = context.getApplicationContext();

        this.listener = listener;

        requestQueue = RequestQueueProvider.getInstance(context).getRequestQueue();
    }

    public void cancel(String tag)
    {
        requestQueue.c(tag);
    }

    public void send(String url, String tag)
    {
        sendWithTimeout(url, tag, -1);
    }

    public void sendWithTimeout(String url, String tag, int timeout)
    {
        // Method 0 is a GET request
        n<JSONObject> request = new i_2(0, url, null,
                new p_2.b_2<JSONObject>()
                {
                    @Override
                    public void a(JSONObject response)
                    {
                        handleResponse(response);
                    }
                },
                new p_2.a_2()
                {
                    @Override
                    public void a(u_2 error)
                    {
                        handleError(error);
                    }
                });

        if (!StringUtils.isEmpty(tag))
            request.b0(tag);

        if (timeout <= 0)
            timeout = 30000; // 30s

        request.Z(new e_2(timeout, 1, 1.0f));

        requestQueue.a(request);
    }

    void handleError(u_2 error)
    {
        if (listener != null)
            listener.onFailure(this, -1);
    }

    void handleResponse(JSONObject json)
    {
        if (listener != null)
            listener.onSuccess(this, json);
    }
}
