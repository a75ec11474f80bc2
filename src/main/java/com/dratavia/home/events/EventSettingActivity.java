/*
 * Lets the user turn event publishing for one server on or off. loadData reads the server URL,
 * session id and a storage key from the intent, then loads the JSON record stored under that key
 * in the default shared preferences, along with the saved GCM token. initView must run after that,
 * because it sets the switch from the loaded publish flag. Each tap sends the requested state to
 * the server. The reply callback stores the record only when the server accepts it, and on every
 * reply or failure resets the switch to the last accepted flag on the UI thread.
 */
package com.dratavia.home.events;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratavia.helper.ApiHelper;
import com.dratavia.isurveillance.R;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class EventSettingActivity extends AppCompatActivity
{
    private static final String TAG = "Events";
    private String mServerUrl;
    private String mSID;
    private String mKey;
    private String mAuthId;
    private String mAuthName;
    private String mPKToken;
    private String mGCMToken;
    /**
     * Copied from the stored record and passed back unchanged on every toggle.
     */
    private int mStatus;
    /**
     * Last publish state the server accepted; the switch is reset to it after each reply.
     */
    private boolean mIsPublish;
    private SwitchCompat mSwitch;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadData();
        initView();
    }

    private void initView()
    {
        setContentView(R.layout.event_setting);
        ImageView iv;
        iv = (ImageView) findViewById(R.id.ptzBtn);
        iv.setVisibility(View.INVISIBLE);
        iv = (ImageView) findViewById(R.id.playback);
        iv.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.toptextView)).setText(R.string.setting);
        mSwitch = (SwitchCompat) findViewById(R.id.broadcast_toggle);
        mSwitch.setChecked(mIsPublish);
        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The switch has already flipped when the click arrives, so isChecked is the
                // requested state; it is sent and also captured by the callback, so a reply
                // commits the state its request carried.
                ApiHelper.updateGCMStatus(mServerUrl, mSID, mAuthId, mAuthName, mGCMToken,
                        mStatus, mPKToken, mSwitch.isChecked(), getRegisterCallBack(mKey, mSwitch.isChecked()));
            }
        });
    }

    private void loadData()
    {
        Bundle bundle = getIntent().getExtras();
        mKey = bundle.getString("key");
        mServerUrl = bundle.getString("serverUrl");
        mSID = bundle.getString("sid");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // With no record, the "-1" default is not a JSON object, so parsing throws and every field
        // keeps its default of null, false or 0; a missing key likewise leaves that field and the
        // ones read after it unset.
        String key_data = sp.getString(mKey, "-1");
        try {
            JSONObject jobj = new JSONObject(key_data);
            mAuthId = jobj.getString(EventUtil.EVENT_AUTH_ID);
            mPKToken = jobj.getString(EventUtil.EVENT_PK_TOKEN);
            mIsPublish = jobj.getBoolean(EventUtil.EVENT_ISPUBLISH);
            mStatus = jobj.getInt(EventUtil.EVENT_STATUS);
            mAuthName = jobj.getString(EventUtil.EVENT_AUTH_NAME);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no token was saved; it is passed on as is.
        mGCMToken = sp.getString(getResources().getString(R.string.gcm_token), null);
    }

    private Callback getRegisterCallBack(final String key, final boolean publish)
    {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "onFailure: " + e);
                // A request that never completes also reverts the switch to the last accepted
                // state.
                updateSwitch();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String body = response.body().string();
                    try {
                        JSONObject jobj = new JSONObject(body);
                        boolean is_ok = jobj.getBoolean("IsOk");
                        if (is_ok) {
                            // Only an IsOk reply commits the state it was sent for and rewrites
                            // the whole stored record.
                            mIsPublish = publish;
                            // The four other fields are written back exactly as loadData read
                            // them; only the publish flag changes.
                            JSONObject json_save = new JSONObject();
                            json_save.put(EventUtil.EVENT_AUTH_ID, mAuthId);
                            json_save.put(EventUtil.EVENT_PK_TOKEN, mPKToken);
                            json_save.put(EventUtil.EVENT_ISPUBLISH, mIsPublish);
                            json_save.put(EventUtil.EVENT_STATUS, mStatus);
                            json_save.put(EventUtil.EVENT_AUTH_NAME, mAuthName);
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EventSettingActivity.this);
                            sp.edit().putString(key, json_save.toString()).apply();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Runs on success, on an IsOk of false and on a parse error, so a rejected
                        // change flips the switch back.
                        updateSwitch();
                    }
                }
                else {
                    // Any other status, like a failure to send, also reverts the switch.
                    updateSwitch();
                    response.close();
                }
            }
        };
    }

    /**
     * Posts to the UI thread because it is called from network callbacks.
     */
    private void updateSwitch()
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                mSwitch.setChecked(mIsPublish);
            }
        });
    }
}
