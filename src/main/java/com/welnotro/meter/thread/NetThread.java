/*
 * Runs HTTP GET requests on a background thread that has its own message loop. Once started, run()
 * creates a Handler bound to this thread. Callers take it from getHandler() and send Messages: the
 * Bundle strings "msg" and "url" form the request, what and arg1 are echoed back, and obj is the
 * Handler that receives the reply. GetHttp fetches the body through one shared client and cookie
 * store, so cookies carry over between requests. It then posts the text under "response" to the
 * reply Handler.
 */
package com.welnotro.meter.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;

public class NetThread extends Thread {


    /**
     * Stays null until run() has executed on the started thread, so getHandler returns null if
     * called too early.
     */
    private Handler handler = null;

    /**
     * Overwritten by every GetHttp call; they hold only the most recent response.
     */
    HttpResponse httpResponse = null;
    HttpEntity httpEntity = null;
    DefaultHttpClient mHttpClient = new DefaultHttpClient();
    BasicHttpContext mHttpContext = new BasicHttpContext();
    /**
     * Attached to the context in the constructor, so cookies set by one response are sent with
     * later requests.
     */
    CookieStore mCookieStore = new BasicCookieStore();

    public NetThread() {
        super();

        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
        // Both timeouts are 5000 ms, one for connecting and one for socket inactivity; when either
        // expires, execute throws and the catch block sets the result.
        mHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
    }

    public void run() {
        // Must run before the Handler is created so that the Handler binds to this thread's
        // looper.
        Looper.prepare();

        handler = new Handler() {
            public void handleMessage(Message msg) {
                GetHttp(msg.what,
                        msg.getData().getString("msg"),
                        msg.getData().getString("url"),
                        msg.arg1,
                        (Handler) msg.obj
                );
            }
        };
        // Blocks and handles messages one at a time, so requests run one after another in arrival
        // order.
        Looper.loop();
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void GetHttp(int cmd, String query, String url, int tag, Handler uihandler) {
        InputStream inputStream = null;
        // Stays "" when the status is not 200, while an exception yields the string "null", so
        // callers can tell the two cases apart.
        String result = "";

        // The query is joined by plain concatenation, so url must already end where query begins.
        String m_url = String.format("%s%s", url, query);
        System.out.printf("net thread murl=[%s]\n", m_url);

        try {
            HttpGet httpGet = new HttpGet(m_url);
            httpResponse = mHttpClient.execute(httpGet);
            // Only a 200 status reads the body; any other status returns the empty result.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String str = "";
                // readLine drops line terminators, so lines are joined with nothing between them;
                // for example a body "a\nb" becomes "ab".
                while ((str = reader.readLine()) != null) {
                    result += str;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("gethttp time out");
            result = "null";
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Message msg = new Message();
        Bundle bundle = new Bundle();
        // cmd and tag come back unchanged so the receiver can match the reply to its request.
        msg.what = cmd;
        msg.arg1 = tag;
        bundle.putString("response", result);
        msg.setData(bundle);

        // With a null reply handler the result is silently dropped.
        if (uihandler != null)
            uihandler.sendMessage(msg);
    }
}
