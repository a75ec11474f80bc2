/*
 * Unregisters this device from a server's event notifications and forgets the stored record for
 * that server. deRegistration logs in to obtain a session id, then gcmDeregistration reads the
 * JSON record kept in the default shared preferences under the server IP and sends its values back
 * with the delete status. The key constants name that record's fields.
 */
package com.dratavia.home.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dratavia.helper.ApiHelper;
import com.dratavia.home.vo.ServerListVO;
import com.dratavia.isurveillance.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class EventUtil
{
    public static final String TAG = "Events";
    public static final String EVENT_AUTH_ID = "AuthId";
    public static final String EVENT_PK_TOKEN = "PK_TokenInfo";
    public static final String EVENT_ISPUBLISH = "IsPublish";
    public static final String EVENT_AUTH_NAME = "AuthName";
    public static final String EVENT_STATUS = "Status";
    /**
     * Status value sent when unregistering, in place of the stored status.
     */
    public static final int EVENT_STATUS_DELETE = 2;

    public static void deRegistration(final Context ctx, final ServerListVO server)
    {
        final String account = server.getServerAccount();
        final String password = server.getServerPassword();
        final String ip = server.getServerIP();
        // A failed login does nothing: no delete request is sent and the stored record is kept.
        ApiHelper.memberLogin(account, password, ip, new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The response body, without the quotes around it (as Groups does), is used as the
                // session id, whatever the status code.
                String sid = response.body().string().replace("\"", "").trim();
                gcmDeregistration(ctx, server.getProfileName(), ip, sid);
            }
        });
    }

    private static void gcmDeregistration(Context ctx, String name, final String ip, final String sid)
    {
        final String key = ip;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String data = sp.getString(key, "-1");
        // The "-1" default means no record is stored for this server; then nothing is sent or
        // removed.
        if (!"-1".equalsIgnoreCase(data)) {
            String pk_token = null;
            String auth_id = null;
            String auth_name = null;
            boolean is_publish = false;
            try {
                // If parsing fails, values read before the failure are kept and the rest stay null
                // or false, and the request is still sent with them.
                JSONObject json = new JSONObject(data);
                pk_token = json.getString(EventUtil.EVENT_PK_TOKEN);
                auth_id = json.getString(EventUtil.EVENT_AUTH_ID);
                is_publish = json.getBoolean(EventUtil.EVENT_ISPUBLISH);
                auth_name = json.getString(EVENT_AUTH_NAME);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            String gcm_token = sp.getString(ctx.getResources().getString(R.string.gcm_token), null);
            ApiHelper.updateGCMStatus(ip, sid, auth_id, auth_name, gcm_token, EventUtil.EVENT_STATUS_DELETE, pk_token, is_publish, getDefaultCallback());
            // Both entries are removed right after the request is issued, without waiting for its
            // reply, so the local record is gone even if the server rejects the delete.
            sp.edit().remove(key)
                    .remove(auth_id).apply();
        }
    }

    /**
     * Ignores the outcome and only closes the response to release the connection.
     */
    private static Callback getDefaultCallback()
    {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                response.close();
            }
        };
    }
}
