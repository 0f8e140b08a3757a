/*
 * Wraps one HTTP request with the loopj AsyncHttpClient. The constructor keeps the URL, params and
 * handler; each verb method adds a field to params and sends through a new client from makeClient.
 * Every client carries client type, language, app version and device id headers, plus the user's
 * token when authorized. The verb methods modify the shared params object, so calling one twice
 * adds the field twice.
 */
package other;

import android.content.Context;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import data.User;

import java.util.Locale;

public class RequestClient {
    private Context context;
    private RequestParams params;
    private String url;
    private boolean authorized;
    private AsyncHttpResponseHandler responseHandler;

    public RequestClient(boolean authorized, String url, RequestParams params, AsyncHttpResponseHandler responseHandler, Context context){
        this.authorized = authorized;
        this.params = params;
        this.responseHandler = responseHandler;
        this.url = url;
        this.context = context;
    }

    public void post(){
        // Here Content-Type is added as a form field in params, not as an HTTP header, and no lang
        // field is added for POST.
        params.add("Content-Type", "application/x-www-form-urlencoded");
        makeClient().post(context, url, params, responseHandler);
    }

    public void put(){
        params.add("lang", Locale.getDefault().getLanguage());
        makeClient().put(context, url, params, responseHandler);
    }

    public void get(){
        params.add("lang", Locale.getDefault().getLanguage());
        makeClient().get(context, url, params, responseHandler);
    }

    public void delete(){
        params.add("lang", Locale.getDefault().getLanguage());
        // The null argument is the extra header array; the params still go with the request.
        makeClient().delete(context, url, null, params, responseHandler);
    }

    private AsyncHttpClient makeClient(){
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is read from User when the request is sent, not when the object is created.
        if (authorized) {
            client.addHeader("X-Auth-token", User.getInstance(context).getToken());
        }
        client.addHeader("ClientType", "android");
        client.addHeader("Language", Locale.getDefault().getLanguage());
        // If the package info cannot be found, the version header is left out and the request is
        // still sent.
        try {
            client.addHeader("ClientVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        try {
            client.addHeader("ClientGuid", Functions.getDeviceId(context));
        } catch (Exception e){
            e.printStackTrace();
        }
        // Connection and response timeout of 5000 ms for this client.
        client.setTimeout(5000);
        return client;
    }
}
