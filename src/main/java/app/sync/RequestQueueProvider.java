package app.sync;

import android.content.Context;

import m1.o_2;

import n1.m_2;

public class RequestQueueProvider
{
    private o_2 requestQueue;
    private static RequestQueueProvider instance;
    private static Context appContext;

    private RequestQueueProvider(Context context)
    {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueProvider getInstance(Context context)
    {
        if (instance == null)
            instance = new RequestQueueProvider(context);

        return instance;
    }

    public o_2 getRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = m_2.a(appContext.getApplicationContext());

        return requestQueue;
    }
}
