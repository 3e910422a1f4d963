/*
 * Lazily creates one Volley request queue for the whole process. getInstance returns the single
 * shared provider, and getRequestQueue builds the queue on first use.
 */
package app.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueProvider
{
    private RequestQueue requestQueue;
    private static RequestQueueProvider instance;
    private static Context appContext;

    private RequestQueueProvider(Context context)
    {
        // Only the first caller's context is stored, and later getInstance calls ignore theirs.
        appContext = context;
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueProvider getInstance(Context context)
    {
        if (instance == null)
            instance = new RequestQueueProvider(context);

        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());

        return requestQueue;
    }
}
