/*
 * Sends GET requests for JSON through one Volley request queue shared by the whole app, and
 * reports each outcome to a single listener. The constructor takes the shared queue from
 * RequestQueueProvider. send or sendWithTimeout builds the request, applies an optional tag and a
 * retry policy, and enqueues it. Volley then calls handleResponse or handleError, which pass the
 * result to the listener.
 */
package app.sync;

import android.content.Context;

import app.util.StringUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class JsonRequester
{
    public interface RequestListener
    {
        void onSuccess(JsonRequester sender, JSONObject jso);
        void onFailure(JsonRequester sender, int errorCode);
    }

    private RequestListener listener;

    private RequestQueue requestQueue;

    /**
     * Only the application context is passed on, so the process-wide queue never keeps a reference
     * to a short-lived context such as an activity.
     */
    public JsonRequester(Context context, RequestListener listener)
    {
        context = context.getApplicationContext();

        this.listener = listener;

        requestQueue = RequestQueueProvider.getInstance(context).getRequestQueue();
    }

    /**
     * The queue is shared, so this cancels every pending request that carries the tag, including
     * requests sent by other instances.
     */
    public void cancel(String tag)
    {
        requestQueue.cancelAll(tag);
    }

    public void send(String url, String tag)
    {
        sendWithTimeout(url, tag, -1);
    }

    public void sendWithTimeout(String url, String tag, int timeout)
    {
        // Method 0 is a GET request
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        handleResponse(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        handleError(error);
                    }
                });

        if (!StringUtils.isEmpty(tag))
            request.setTag(tag);

        // Zero or a negative value selects the default, so send's -1 becomes 30000 ms.
        if (timeout <= 0)
            timeout = 30000; // 30s

        // One retry is allowed after a failed attempt, so a request can be sent twice before
        // handleError runs.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1.0f));

        requestQueue.add(request);
    }

    void handleError(VolleyError error)
    {
        // The error details are dropped: the listener always gets -1, and nothing is reported when
        // no listener was given.
        if (listener != null)
            listener.onFailure(this, -1);
    }

    void handleResponse(JSONObject json)
    {
        if (listener != null)
            listener.onSuccess(this, json);
    }
}
