/*
 * Shows the details of one event: it reads the server address, event id and a return-home flag
 * from the launching intent, then chains network requests. The event-type list is fetched first
 * and turned into a table of names and localized names. Only after that succeeds does its callback
 * request the event record and its snapshot image. The record and image callbacks run off the UI
 * thread, fill the shared fields and post view updates back to the UI thread. Pressing back
 * finishes the page and, when the flag was set, returns to the home screen.
 */
package com.dratavia.home.events;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dratavia.helper.ApiHelper;
import com.dratavia.home.isurveillance.HomePageActivity;
import com.dratavia.isurveillance.R;
import com.dratavia.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventPage extends Activity
{
    private static final String TAG = "Event";
    @BindView(R.id.event_type) TextView mTypeView;
    @BindView(R.id.server_name) TextView mServNameView;
    @BindView(R.id.device_name) TextView mDevNameView;
    @BindView(R.id.event_time) TextView mEventTimeView;
    @BindView(R.id.toptextView) TextView mEventTitle;
    @BindView(R.id.ptzBtn) ImageView mPtzBtn;
    @BindView(R.id.playback) ImageView mPlaybackBtn;
    @BindView(R.id.edit) ImageView mEditBtn;
    @BindView(R.id.snapshot) ImageView mSnapshot;
    /**
     * Set from the "tohome" extra; when true, back navigation reopens the home screen before this
     * page finishes.
     */
    private boolean mToHome = false;

    /**
     * One object per event type with "Name" and "LocalizedName"; the type callback fills it and
     * the event callback reads it, which works only because the event request is sent after it is
     * filled.
     */
    JSONArray mServiceTypeJArray;
    private String mServerUrl;
    private String mId;
    private String mSid;
    private String mServName;
    private String mTime;
    private String mType;
    private String mDevName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_page);
        // Views must be bound before initView touches them; loadData only starts requests, whose
        // results arrive later on other threads.
        ButterKnife.bind(this);
        loadData();
        initView();
    }

    @Override
    public void onBackPressed()
    {
        if (mToHome) {
            Intent it = new Intent();
            it.setClass(this, HomePageActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing home screen
            // instance in the task instead of stacking a new one.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        }
        finish();
    }

    private void loadData()
    {
        Bundle bundle = getIntent().getExtras();
        // Extras are read without a null check; a key not supplied gives a null string, or false
        // for "tohome".
        mServerUrl = bundle.getString("serverip");
        mId = bundle.getString("eventid");
        mToHome = bundle.getBoolean("tohome");
        // Start of the request chain: the type list comes first so that the event title can be
        // localized when the event arrives.
        ApiHelper.getEventType(mServerUrl, Util.getLanguageType(this), getEventTypeCallBack());
    }

    private void initView()
    {
        // The three toolbar buttons have no role on this page; GONE hides them and also frees
        // their space.
        mPtzBtn.setVisibility(View.GONE);
        mPlaybackBtn.setVisibility(View.GONE);
        mEditBtn.setVisibility(View.GONE);
        mEventTitle.setText(R.string.event_eventpage_title);
    }

    private void updateImage(final Bitmap bitmap)
    {
        // OkHttp callbacks run on a worker thread and views may only be changed on the UI thread,
        // so the change is posted there.
        runOnUiThread(new Runnable() {
            public void run()
            {
                mSnapshot.setImageBitmap(bitmap);
            }
        });
    }

    private void updateEvent()
    {
        // Copies the four fields set by the event callback into the views.
        runOnUiThread(new Runnable() {
            public void run()
            {
                mTypeView.setText(mType);
                mServNameView.setText(mServName);
                mDevNameView.setText(mDevName);
                mEventTimeView.setText(mTime);
            }
        });
    }

    private Callback getImgCallBack()
    {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // Only a 200 reply is decoded, and other codes leave the snapshot as it was;
                // decodeStream returns null for data it cannot decode, which clears the image.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    try {
                        InputStream is = response.body().byteStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        updateImage(bitmap);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached on every path through the method, so the connection is released even
                // when decoding fails.
                response.close();
            }
        };
    }

    private Callback getEventCallBack()
    {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String body = response.body().string();
                    try {
                        Document doc = Util.parseXMLWithDom(body, null);
                        Element root = doc.getDocumentElement();
                        mServName = Util.getElementString(root, "ServerName");
                        mDevName = Util.getElementString(root, "DeviceName");
                        mTime = Util.getElementString(root, "OccurrenceTime");
                        mType = Util.getElementString(root, "Title");
                        // Translates the raw Title through the type table: the first entry whose
                        // Name matches it, ignoring case, supplies the text, e.g. Title "motion"
                        // against Name "Motion" shows that entry's LocalizedName; with no match
                        // the raw title stays.
                        int length = mServiceTypeJArray.length();
                        for (int i = 0; i < length; i++) {
                            if (mType.equalsIgnoreCase(mServiceTypeJArray.getJSONObject(i).getString("Name"))) {
                                mType = mServiceTypeJArray.getJSONObject(i).getString("LocalizedName");
                                break;
                            }
                        }
                        // Views are updated only after all four fields are set; a parse error
                        // skips the update and leaves the views unchanged.
                        updateEvent();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                response.close();
            }
        };
    }

    private Callback getEventTypeCallBack()
    {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.w(TAG, "onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String body = response.body().string();
                    // A fresh array replaces any earlier table, so a repeated response adds no
                    // duplicate entries.
                    mServiceTypeJArray = new JSONArray();
                    try {
                        Document doc = Util.parseXMLWithDom(body, null);
                        NodeList nList = doc.getElementsByTagName("EnumItem");
                        for (int i = 0; i < nList.getLength(); i++) {
                            Node nNode = nList.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                // Each EnumItem element becomes one table entry holding the values
                                // of its LocalizedName and Name children.
                                Element element = (Element)nNode;
                                JSONObject jobj = new JSONObject();
                                jobj.put("LocalizedName", Util.getElementString(element, "LocalizedName"));
                                jobj.put("Name", Util.getElementString(element, "Name"));
                                mServiceTypeJArray.put(jobj);
                            }
                        }
                        // Sent only after the table is complete; if parsing throws, neither
                        // request is sent and the page never shows the event.
                        ApiHelper.getSingleEvent(mServerUrl, mId, getEventCallBack());
                        ApiHelper.getEventImage(mServerUrl, mId, getImgCallBack());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Closed on every path, including non-200 replies, which end the chain with no
                // further requests.
                response.close();
            }
        };
    }
}
