/*
 * Wraps the recorder server's HTTP endpoints. Each method builds a URL from a host string plus a
 * fixed path and query, then sends it through one shared OkHttpClient. The blocking methods call
 * execute() and return the response body as a string, or null when anything throws inside their
 * try block. The asynchronous methods call enqueue() and deliver the result either to the caller's
 * Callback or to an inline callback that logs failures and closes the response. Login and the
 * namespace list send no cookie, and login is the only call that sends Basic credentials. Most
 * other calls send a caller-supplied SID cookie, and several take IDs (namespace, server, record,
 * file) that the caller gets from earlier responses.
 */
package com.dratavia.helper;

import android.text.TextUtils;
import android.util.Log;

import com.dratavia.home.vo.GetAllServersVO;
import com.dratavia.util.PasswordUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiHelper {
    public final static String videofilelist = "http://192.168.8.116/svc-bin/relay/file/list.do?server=12a9e608-0025-4af1-9003-9ec7f49343f8&recordId=f84af580-b98f-49d7-8200-7c162a1306af&begin=2015-08-27+00%3A00%3A00&end=2015-08-27+23%3A59%3A59";
    public final static String videolist = "http://192.168.8.116/svc-bin/relay/record/list.do?server=12a9e608-0025-4af1-9003-9ec7f49343f8";
    public final static String xml = "http://192.168.8.116/svc-bin/file/vtree/config.do?kind=6";
    /**
     * Log tag used by the inline failure callbacks in doPTZCtrl and deleteGCMRegistration.
     */
    private static String TAG = "API";

    /**
     * One client is shared by every method, so all requests use the same connection pool and
     * dispatcher. It is built with default timeouts by the static block below, before any method
     * can run.
     */
    static OkHttpClient client;

    static {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        client = b.build();
    }

    private List<GetAllServersVO> ServerIDList;

    public ApiHelper() {
    }

    /**
     * Fetches the vtree config, sending both a Basic credential and the SID cookie. CookieSID must
     * not be null: the quote stripping runs outside the try, so a null throws out of the method
     * instead of returning null. For example, "\"abc\" " becomes abc.
     */
    public static String XML(String ACC, String PWD, String CookieSID, String IP) {
        String Request_xml = "http://" + IP + "/svc-bin/file/vtree/config.do?kind=6", CookieSIDs = CookieSID.replace("\"", "").trim(), Body = null;

        try {
            String pwdString = PasswordUtil.encode(ACC + ":" + PWD, "UTF-8");

            Request req = new Request.Builder()
                    .addHeader("Authorization", "Basic " + pwdString)
                    .addHeader("Cookie", "SID=" + CookieSIDs)
                    .url(Request_xml)
                    .build();
            Response response = client.newCall(req).execute();
            // The body is read whatever the status code, so an error page comes back as if it were
            // data. string() consumes and closes the body.
            Body = response.body().string();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return Body;
    }

    /**
     * Blocking login with Basic credentials built from ACC:PWD by PasswordUtil. It returns the
     * body only on HTTP 200. Any other status, or any exception, gives null, so callers cannot
     * tell a rejected login from a network failure.
     */
    public static String memberLogin(String ACC, String PWD, String IP) {
        String Request_Login = null, Body = null;
        try {

            Request_Login = "http://" + IP + "/svc-bin/portal/login.do";
            Log.e("QQQQQQQ", "QQQQQQ" + Request_Login);
            String pwdString = PasswordUtil.encode(ACC + ":" + PWD, "UTF-8");

            Request request = new Request.Builder()
                    .addHeader("Authorization", "Basic " + pwdString)
                    .addHeader("Content-Type", "application/json")
                    .url(Request_Login)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.code() == HttpURLConnection.HTTP_OK)
                Body = response.body().string();
            // This close is needed because the non-200 path never reads the body, and so never
            // releases the connection.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Body;
    }

    /**
     * Asynchronous login that sends the same request as the blocking overload. The result reaches
     * only cb, and the return value is always null. If building the request throws, the exception
     * is printed and cb is never called.
     */
    public static String memberLogin(final String ACC, final String PWD, String IP, Callback cb) {
        String Request_Login = null;
        try {
            Request_Login = "http://" + IP + "/svc-bin/portal/login.do";
            String pwdString = PasswordUtil.encode(ACC + ":" + PWD, "UTF-8");
            Request req = new Request.Builder()
                    .addHeader("Authorization", "Basic " + pwdString)
                    .addHeader("Content-Type", "application/json")
                    .url(Request_Login)
                    .build();
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists namespaces without any cookie or credential. Callers pass an ID from this result as
     * NamespaceID to GetAllServers.
     */
    public static String GetNamespace(String IP) {

        String Request_NS = null, Body = null;
        try {
            Request_NS = "http://" + IP + "/svc-bin/setting/namespace/list.do";
            Request req = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url(Request_NS)
                    .build();
            Response response = client.newCall(req).execute();
            Body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Body;
    }

    /**
     * NamespaceID is appended to the query as given, with no encoding. A null CookieSID throws
     * before the try, as in XML.
     */
    public static String GetAllServers(String IP, String NamespaceID, String CookieSID) {
        String GetAllServers_URL_BODY = null, CookieSIDs = CookieSID.replace("\"", "").trim(), Body = null;
        GetAllServers_URL_BODY = "http://" + IP + "/svc-bin/setting/server/listall.do?ns=" + NamespaceID;
        try {
            Request req = new Request.Builder()
                    .addHeader("Cookie", "SID=" + CookieSIDs)
                    .addHeader("Content-Type", "application/json")
                    .url(GetAllServers_URL_BODY)
                    .build();
            Response response = client.newCall(req).execute();

            Body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Body;
    }


    /**
     * Takes the server ID from server.getID(). A null server or a null CookieSID throws before the
     * try instead of returning null.
     */
    public static String StreamList(String IP, GetAllServersVO server, String CookieSID) {
        String STREAMLIST,
                CookieSIDs = CookieSID.replace("\"", "").trim(),
                Body = null;

        STREAMLIST = "http://" + IP + "/svc-bin/relay/streamer/list.do?server=" + server.getID();

        try {
            Request req = new Request.Builder()
                    .addHeader("Cookie", "SID=" + CookieSIDs)
                    .addHeader("Content-Type", "application/json")
                    .url(STREAMLIST)
                    .build();
            Response response = client.newCall(req).execute();

            Body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Body;
    }

    /**
     * Lists recordings for one server. serverID is the same ID that StreamList reads from the
     * server object.
     */
    public static String VideoList(String IP, String serverID, String CookieSID) {
        String Request_videolist = null,
                CookieSIDs = CookieSID.replace("\"", "").trim(),
                Body = null;

        Request_videolist = "http://" + IP + "/svc-bin/relay/record/list.do?server=" + serverID;
        try {
            Request req = new Request.Builder()
                    .addHeader("Cookie", "SID=" + CookieSIDs)
                    .addHeader("Content-Type", "application/json")
                    .url(Request_videolist)
                    .build();
            Response response = client.newCall(req).execute();

            Body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Body;
    }

    /**
     * The query is concatenated without encoding, so begin and end must already be URL-encoded.
     * The videofilelist constant shows that form, with spaces as + and colons as %3A.
     */
    public static String VideoFileList(String IP, String serverID, String recordId, String begin, String end, String CookieSID) {
        String Request_videofilelist = null, CookieSIDs = CookieSID.replace("\"", "").trim(), Body = null;
        Request_videofilelist = "http://" + IP + "/svc-bin/relay/file/list.do?server=" +
                serverID + "&" + "recordId=" +
                recordId + "&" + "begin=" +
                begin + "&end=" +
                end;
        // Logs the full request URL at error level on every call.
        Log.e("url", "url" + Request_videofilelist);
        try {
            Request req = new Request.Builder()
                    .addHeader("Cookie", "SID=" + CookieSIDs)
                    .addHeader("Content-Type", "application/json")
                    .url(Request_videofilelist)
                    .build();
            Response response = client.newCall(req).execute();

            Body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Body;
    }

    /**
     * Returns the server's getplaybackfile response body. The playback address must come from that
     * body; it is not built here.
     */
    public static String GetVideoUrl(String IP, String serverID, String ID, String CookieSID) {
        String VIDEOURL = null, CookieSIDs = CookieSID.replace("\"", "").trim(), Body = null;

        VIDEOURL = "http://" + IP + "/svc-bin/relay/file/getplaybackfile.do?server=" + serverID + "&" + "id=" + ID;

        try {
            Request req = new Request.Builder()
                    .addHeader("Cookie", "SID=" + CookieSIDs)
                    .addHeader("Content-Type", "application/json")
                    .url(VIDEOURL)
                    .build();
            Response response = client.newCall(req).execute();

            Body = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Body;
    }

    /**
     * Sends a PTZ command with the action as a path segment on port 80, posting an empty form. The
     * call is fire-and-forget: success and failure never reach the caller. Unlike the blocking
     * methods, cookie_sid is used as given, without stripping quotes.
     */
    public static void doPTZCtrl(String action, String server_url, String server_id, String device_id, int index, String cookie_sid) {
        String request_url = "http://" + server_url + ":80/svc-bin/DeviceControl/" + action + "?serverId=" + server_id + "&deviceId=" + device_id + "&channel=" + index;
        FormBody.Builder formBuilder = new FormBody.Builder();
        RequestBody formBody = formBuilder.build();
        Request req = new Request.Builder()
                .addHeader("Cookie", "SID=" + cookie_sid)
                .url(request_url)
                .post(formBody)
                .build();
        try {
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "onFailure: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing the unread response hands its connection back to the pool.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers a push token with a PUT of a JSON body. Status and Type are fixed at 1, IsPublish
     * is false, and no PK_TokenInfo is sent. If building the JSON throws, the method returns early
     * and cb is never invoked.
     */
    public static void registerGCMToken(String server_ip, String cookie_sid, String auth_id, String auth_name, String token, Callback cb) {
        String url = "http://" + server_ip + "/svc-bin/notify/mobile/TokenInfo";
        JSONObject jbody = new JSONObject();
        try {
            jbody.put("AuthId", auth_id);
            jbody.put("AuthName", auth_name);
            jbody.put("Status", 1);
            jbody.put("Token", token);
            jbody.put("Type", 1);
            jbody.put("IsPublish", false);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The charset in the media type makes OkHttp encode the JSON text as UTF-8.
        RequestBody body = RequestBody.create(JSON, jbody.toString());
        Request req = new Request.Builder()
                .url(url)
                .put(body)
                .addHeader("Cookie", "SID=" + cookie_sid)
                .addHeader("content-type", "application/json")
                .build();
        try {
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a token record by its key in the path. No cookie is sent, and delete(null) sends a
     * DELETE with no body. The outcome is only logged on failure.
     */
    public static void deleteGCMRegistration(String server_ip, String PK_TokenInfo) {
        String url = "http://" + server_ip + "/svc-bin/notify/mobile/TokenInfo/" + PK_TokenInfo;
        Request req = new Request.Builder()
                .url(url)
                .delete(null)
                .build();
        try {
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "onFailure: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same endpoint and PUT as registerGCMToken, but the caller chooses Status and IsPublish. It
     * also adds PK_TokenInfo so the body names an existing token record. Early return on JSON
     * failure leaves cb uncalled here too.
     */
    public static void updateGCMStatus(String server_ip, String cookie_sid, String auth_id, String auth_name,
                                       String token, int status, String pk_token, boolean publish, Callback cb) {
        String url = "http://" + server_ip + "/svc-bin/notify/mobile/TokenInfo";
        JSONObject jbody = new JSONObject();
        try {
            jbody.put("AuthId", auth_id);
            jbody.put("AuthName", auth_name);
            jbody.put("Status", status);
            jbody.put("Token", token);
            jbody.put("Type", 1);
            jbody.put("IsPublish", publish);
            jbody.put("PK_TokenInfo", pk_token);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, jbody.toString());
        Request req = new Request.Builder()
                .url(url)
                .put(body)
                .addHeader("Cookie", "SID=" + cookie_sid)
                .addHeader("content-type", "application/json")
                .build();
        try {
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the event title list without a cookie. The response goes to cb.
     */
    public static void getEventType(String server_ip, Callback cb) {
        String url = "http://" + server_ip + "/svc-bin/enum/eventtitle/list.do";
        Request req = new Request.Builder()
                .url(url)
                .get()
                .build();
        try {
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to the overload above except for the Response-Language header. Its value is local
     * as given.
     */
    public static void getEventType(String server_ip, String local, Callback cb) {
        String url = "http://" + server_ip + "/svc-bin/enum/eventtitle/list.do";
        Request req = new Request.Builder()
                .url(url)
                .addHeader("Response-Language", local)
                .get()
                .build();
        try {
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages through events newest first, 20 per page. The title filter is added only when
     * non-empty. For page 2 with an empty title, the query is
     * page=2&pageSize=20&sort=desc&begin=…&end=…. Values are appended unencoded. The lowercase
     * "cookie" header name still works because HTTP header names are case-insensitive.
     */
    public static void getEventList(String server_ip, String cookie_sid, String title, String begin, String end, int page, Callback cb) {
        String url = "http://" + server_ip + "/svc-bin/history/event/eventPageQueryWithTitle.do?";
        url += "page=" + page + "&pageSize=20" + "&sort=desc";
        if (!TextUtils.isEmpty(title))
            url += "&title=" + title;
        url += "&begin=" + begin + "&end=" + end;
        Request req = new Request.Builder()
                .url(url)
                .get()
                .addHeader("cookie", "SID=" + cookie_sid)
                .build();
        try {
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The device_id argument is sent as the eventId query value. No cookie is attached.
     */
    public static void getSingleEvent(String server_ip, String device_id, Callback cb) {
        String url = "http://" + server_ip + "/svc-bin/history/event/eventQueryWithId.do?eventId=" + device_id;
        Request req = new Request.Builder()
                .url(url)
                .get()
                .build();
        try {
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The device_id argument is sent as the image id, without a cookie. cb receives the raw
     * response, which the caller reads as image data.
     */
    public static void getEventImage(String server_ip, String device_id, Callback cb) {
        String url = "http://" + server_ip + "/svc-bin/media/image/edit.do?id=" + device_id;
        Request req = new Request.Builder()
                .url(url)
                .get()
                .build();
        try {
            client.newCall(req).enqueue(cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether PTZ is supported, blocking until the answer arrives. Boolean.valueOf yields
     * true only when the body is exactly "true", ignoring case. A JSON body, an error page or any
     * exception all yield false, so callers cannot tell "no PTZ" from a failed request. CookieSID
     * is used unstripped.
     */
    public static boolean ptzIsOpen(String server_ip, String serverId, String deviceId, String CookieSID) {
        String Request_supportPTZ = "http://" + server_ip + "/svc-bin/DeviceControl/SupportPTZ/get.do?serverId=" + serverId + "&deviceId=" + deviceId;
        Request req = new Request.Builder()
                .url(Request_supportPTZ)
                .addHeader("Cookie", "SID=" + CookieSID)
                .addHeader("Content-Type", "application/json")
                .build();
        boolean PtzIsOpen=false;
        try {
            Response response = client.newCall(req).execute();

            PtzIsOpen =Boolean.valueOf(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
           }
        return   PtzIsOpen;
    }


}
