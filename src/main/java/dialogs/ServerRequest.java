/*
 * Builds a request URL from a root and URL-encoded parameters and sends it through JsonRequester
 * under a fixed tag. While it waits, a cancelable progress dialog is shown, and cancelling it
 * cancels the request. The reply arrives in onSuccess or onFailure, which close the dialog and
 * pass the outcome to one of three handlers chosen by the configured reply keys. Parameters and
 * keys have to be set before sendRequest for the request to use them.
 */
package dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import app.sync.JsonRequester;

import app.util.StringUtils;

public class ServerRequest implements JsonRequester.RequestListener
{
    public interface ResultHandler
    {
        public void onResponse(JSONObject o, String msg);
    }

    /**
     * Created on the first send and set back to null whenever the progress dialog is dismissed, so
     * each later send builds a new requester.
     */
    JsonRequester request;
    ResultHandler resultHandler;
    ResultHandler errorHandler;
    ResultHandler successHandler;
    ProgressDialog progressDialog;
    /**
     * The same tag goes to send and cancel, so a cancel targets requests sent by this object.
     */
    String tag;
    JSONObject response;
    HashMap<String, String> params;
    String urlRoot;
    String errorKey;
    String successKey;
    String messageKey;

    /**
     * An empty root throws, so every built URL starts with a non-empty root.
     */
    public ServerRequest(String url)
    {
        progressDialog = null;
        tag = "checkWebService";
        response = null;
        params = new HashMap<>();
        if(StringUtils.isEmpty(url))
        {
            throw new IllegalArgumentException("No urlRoot provided");
        } else
        {
            urlRoot = url;
            return;
        }
    }

    private String buildQueryString(HashMap<String, String> params)
    {
        // Pairs are joined as key=value with &, in HashMap order; values are URL-encoded and an
        // empty or null value becomes empty. Example: a=1 and b=null give "a=1&b=" (order may vary).
        String queryString = "";
        String value;
        for(String key : params.keySet())
            try
            {
                value = params.get(key);
                if(StringUtils.isEmpty(value))
                    value = "";
                queryString = (new StringBuilder()).append(queryString).append(queryString.length() <= 0 ? "" : "&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).toString();
            }
            catch(Exception exception) { }
        return queryString;
    }

    private void dismissProgress()
    {
        // Clearing the requester here means it is never reused after a reply, failure or cancel.
        request = null;
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void notifySuccess(String s)
    {
        if(successHandler != null)
            successHandler.onResponse(null, s);
    }

    private void notifyError(String s)
    {
        if(errorHandler != null)
            errorHandler.onResponse(null, s);
    }

    private void notifyResult(JSONObject o, String s)
    {
        if(resultHandler != null)
            resultHandler.onResponse(o, s);
    }

    private void cancelRequest()
    {
        // The cancel call needs both a requester and a non-empty tag, but the dialog is dismissed
        // in every case.
        if(request != null && !StringUtils.isEmpty(tag))
            request.cancel(tag);
        dismissProgress();
    }

    public void sendRequest(ResultHandler resultHandler, ResultHandler errorHandler, ResultHandler successHandler, Context context)
    {
        // Passes -1 as the time limit.
        sendRequestTimeout(resultHandler, errorHandler, successHandler, context, -1);
    }

    public void sendRequestTimeout(ResultHandler resultHandler, ResultHandler errorHandler, ResultHandler successHandler, Context context, int msec)
    {
        this.resultHandler = resultHandler;
        this.errorHandler = errorHandler;
        this.successHandler = successHandler;
        if(context == null)
            throw new IllegalArgumentException("A context must be provided");
        if(request == null)
            request = new JsonRequester(context, this);
        // The dialog is cancelable, so back or an outside touch reaches the cancel listener, which
        // cancels the request and clears the state.
        progressDialog = ProgressDialog.show(context, null, "Contacting server", false, true, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                cancelRequest();
            }
        });
        progressDialog.show();
        // The "?" is always added, so root r with param a=1 gives "r?a=1", and with no params it
        // gives "r?".
        String url = (new StringBuilder()).append(urlRoot).append("?").append(buildQueryString(params)).toString();
        request.send(url, tag);
    }

    public void addParam(String key, String value)
    {
        if(StringUtils.isEmpty(key))
            throw new IllegalArgumentException("No key for param provided");
        // A repeated key replaces the earlier value, and a null value is sent as an empty string.
        params.put(key, value);
    }

    public void setSuccessKey(String key) {
        successKey = key;
    }

    public void setErrorKey(String key) {
        errorKey = key;
    }

    public void setMessageKey(String key) {
        messageKey = key;
    }


    @Override
    public void onFailure(JsonRequester requester, int status)
    {
        dismissProgress();
        // The status is not looked at, and every failure gives the error handler the same fixed
        // text.
        notifyError("There was an error contacting the server.");
    }

    @Override
    public void onSuccess(JsonRequester requester, JSONObject reply)
    {
        dismissProgress();
        String msg = null;
        if(reply == null)
        {
            notifyError("There was no result from the server.");
            return;
        }
        // Keys are checked in a fixed order: error, then success, then message. The first one that
        // is configured and has a non-empty value in the reply decides the handler. Example: with
        // errorKey "err" and successKey "ok", the reply {"err":"","ok":"done"} skips the empty
        // error and sends "done" to the success handler.
        if(!StringUtils.isEmpty(errorKey))
        {
            msg = JsonAssetLoader.optStringOrNull(reply, errorKey);
            if(!StringUtils.isEmpty(msg))
            {
                notifyError((new StringBuilder()).append("Error from the server.\n\n").append(msg).toString());
                return;
            }
        }
        if(!StringUtils.isEmpty(successKey))
        {
            msg = JsonAssetLoader.optStringOrNull(reply, successKey);
            if(!StringUtils.isEmpty(msg))
            {
                notifySuccess(msg);
                return;
            }
        }
        if(!StringUtils.isEmpty(messageKey))
        {
            msg = JsonAssetLoader.optStringOrNull(reply, messageKey);
            if(!StringUtils.isEmpty(msg))
            {
                // Only the result handler receives the reply object; the error and success
                // handlers always get null with their text.
                notifyResult(reply, (new StringBuilder()).append("Server message.\n\n").append(msg).toString());
                return;
            }
        }
        // No key matched, so the result handler gets the full reply with a null message.
        notifyResult(reply, null);
    }
}
