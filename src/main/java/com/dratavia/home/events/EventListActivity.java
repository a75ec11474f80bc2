/*
 * Shows a paged list of events fetched from a server for one device key, with a separate screen
 * for filtering by time range and type. On create it reads the key, server URL and session id from
 * the intent, then asks the server for the event types. That reply keeps the types in memory and
 * in shared preferences under "eventtype-" plus the key, and then requests page 1. Each event-list
 * reply is parsed off the UI thread into a fresh EventList, which updateEventInfo hands to the
 * adapter and page label on the UI thread, while mTaskFinishFlag blocks prev/next taps during a
 * pending page request.
 */
package com.dratavia.home.events;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavia.helper.ApiHelper;
import com.dratavia.isurveillance.R;
import com.dratavia.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventListActivity  extends Activity implements View.OnClickListener {
    private static final String TAG = "Event";

    /**
     * Used both as the request code for the filter screen and, by that screen, as its result code;
     * onActivityResult checks only the request code.
     */
    public static final int REQUEST_CODE = 193;
    /**
     * Prefix for the shared-preferences key holding the event types as JSON text; the filter
     * screen receives the same prefixed key, so it reads what getEventTypeCallBack wrote.
     */
    private static final String TYPE_KEY_PREFIX = "eventtype-";

    private String mKey;
    private String mServerUrl;
    private String mSID;

    private RecyclerView mEventRecycleView;
    private Button mBtnPrevious;
    private Button mBtnNext;
    private TextView mListInfo;

    /**
     * Event types from the server, each a JSON object with Index, LocalizedName and Name; while it
     * is still null, getLocalizedName yields empty strings.
     */
    JSONArray mServiceTypeJArray;

    private EventAdapter mEventAdapter = new EventAdapter();
    /**
     * Page currently shown; it starts as page 1 of size 20 with no items, so neither paging button
     * does anything before the first reply.
     */
    private EventList mEventList = new EventList();

    /**
     * Filter sent with every list request; empty strings mean no filter, and they are reset to
     * empty whenever the filter screen returns without both dates.
     */
    private String mBegin = "";
    private String mEnd = "";
    private String mEventType = "";

    /**
     * True when no prev/next request is pending; cleared when one is sent, and set again on
     * failure, after a 200 reply and on resume.
     */
    private boolean mTaskFinishFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadData();
        initView();

        // The first page is requested from this call's reply, so a failed or non-200 type reply
        // means no list is loaded.
        ApiHelper.getEventType(mServerUrl, Util.getLanguageType(this), getEventTypeCallBack(mKey));
    }

    @Override
    public void onResume() {
        super.onResume();
        mTaskFinishFlag = true;
    }

    private void loadData() {
        Bundle bundle = getIntent().getExtras();
        mKey = bundle.getString("key");
        mServerUrl = bundle.getString("serverUrl");
        mSID = bundle.getString("sid");
    }

    private void initView() {
        setContentView(R.layout.event_list);
        mEventRecycleView = (RecyclerView) findViewById(R.id.event_list_view);
        mEventRecycleView.setHasFixedSize(true);
        mEventRecycleView.setLayoutManager(new LinearLayoutManager(this));
        mEventRecycleView.setAdapter(mEventAdapter);

        ImageView ptzImage = (ImageView)findViewById(R.id.ptzBtn);
        ptzImage.setVisibility(View.INVISIBLE);
        ImageView playbackImage = (ImageView)findViewById(R.id.playback);
        playbackImage.setVisibility(View.INVISIBLE);
        ImageView editImage = (ImageView)findViewById(R.id.edit);
        editImage.setVisibility(View.VISIBLE);
        editImage.setOnClickListener(this);

        TextView topText = (TextView)findViewById(R.id.toptextView);
        topText.setText(R.string.setting_eventlist);

        mListInfo = (TextView) findViewById(R.id.list_total_info);
        mBtnPrevious = (Button) findViewById(R.id.list_previous);
        mBtnNext = (Button) findViewById(R.id.list_next);
        mBtnPrevious.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.list_previous:
                if (mEventList.mCurrentPage > 1 && mTaskFinishFlag) {
                    mTaskFinishFlag = false;
                    ApiHelper.getEventList(mServerUrl, mSID, mEventType, mBegin, mEnd, mEventList.mCurrentPage - 1, getEventListCallBack());
                }
                break;
            case R.id.list_next:
                Log.i("RRRLOG", "next");
                // Next is allowed while the pages up to this one hold fewer items than the total:
                // with size 20 and 45 items, page 2 gives 40 < 45, so page 3 is fetched, and page
                // 3 gives 60, which stops further paging.
                if (mEventList.mCurrentPage * mEventList.mPageSize < mEventList.mItemCount && mTaskFinishFlag) {
                    Log.i("RRRLOG", "next in");
                    mTaskFinishFlag = false;
                    ApiHelper.getEventList(mServerUrl, mSID, mEventType, mBegin, mEnd, mEventList.mCurrentPage + 1, getEventListCallBack());
                }
                break;
            case R.id.edit:
                Intent it = new Intent();
                it.setClass(this, EventListSettingActivity.class);
                // Passes the same prefixed key that getEventTypeCallBack stores under, so the
                // filter screen can list the types.
                it.putExtra("key", TYPE_KEY_PREFIX + mKey);
                startActivityForResult(it, REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // Exit and back on the filter screen return empty dates, which land in the else branch
            // and clear the filter without a new query; a real query always restarts at page 1.
            Bundle bundle = data.getExtras();
            String begin = bundle.getString("from");
            String end = bundle.getString("to");
            String type = bundle.getString("type");
            if (!TextUtils.isEmpty(begin) && !TextUtils.isEmpty(end) && type != null) {
                mBegin = begin;
                mEnd = end;
                mEventType = type;
                ApiHelper.getEventList(mServerUrl, mSID, mEventType, mBegin,
                        mEnd, 1, getEventListCallBack());
            } else {
                mBegin = "";
                mEnd = "";
                mEventType = "";
            }
        }
    }


    /**
     * Maps the tapped row to its adapter position and opens the detail page for that event's ID on
     * the same server.
     */
    public void onItemClick(View view) {
        int position = mEventRecycleView.getChildAdapterPosition(view);
        Event event = mEventList.mEvents.get(position);
        Intent it = new Intent();
        it.setClass(this, EventPage.class);
        it.putExtra("serverip", mServerUrl);
        it.putExtra("eventid", event.mID);
        startActivity(it);

    }

    private Callback getEventTypeCallBack(final String key) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    // A fresh array replaces the old one before parsing, so types from an earlier
                    // reply are not kept.
                    mServiceTypeJArray = new JSONArray();
                    String s = response.body().string();
                    try {
                        Document doc = Util.parseXMLWithDom(s, null);
                        NodeList nList = doc.getElementsByTagName("EnumItem");
                        // Each EnumItem element becomes one JSON object; non-element nodes are
                        // skipped.
                        for (int i = 0; i < nList.getLength(); i++) {
                            Node nNode = nList.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element e = (Element) nNode;
                                JSONObject jobj = new JSONObject();
                                jobj.put("Index", Util.getElementString(e, "Index"));
                                jobj.put("LocalizedName", Util.getElementString(e, "LocalizedName"));
                                jobj.put("Name", Util.getElementString(e, "Name"));
                                mServiceTypeJArray.put(jobj);
                            }
                        }
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EventListActivity.this);
                        // Saved as JSON text so the filter screen, which gets only the key, can
                        // rebuild the type list.
                        sp.edit().putString(TYPE_KEY_PREFIX + key, mServiceTypeJArray.toString()).apply();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even when parsing failed, so the list still loads, localized with
                    // whatever types were parsed.
                    ApiHelper.getEventList(mServerUrl, mSID, mEventType, mBegin, mEnd, 1, getEventListCallBack());
                }
                response.close();
            }
        };
    }

    private void updateEventInfo(final EventList el) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEventList = el;
                mEventAdapter.updateEventList(mEventList);
                String s;
                if ( mEventList.mItemCount != 0) {
                    // The label shows this page's 1-based range: page 3, size 20 and 5 events give
                    // startCount 40 and "41~45".
                    int startCount = (mEventList.mCurrentPage - 1) * mEventList.mPageSize;
                     s = (startCount + 1) + "~" + (startCount + mEventList.mEvents.size());
                } else {
                    // A total of zero from the server shows "0 ~ 0" and a toast instead of a
                    // range.
                    s = "0 ~ 0";
                    Toast.makeText(EventListActivity.this, R.string.event_no_data, Toast.LENGTH_SHORT).show();
                }
                String countFormat = getResources().getString(R.string.event_current_count);
                // The format string takes the range text and the total item count.
                String countInfo = String.format(countFormat, s, mEventList.mItemCount);

                mListInfo.setText(countInfo);
            }
        });
    }

    private Callback getEventListCallBack() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "onFailure: " + e);
                // Re-enables paging after a network failure so a later tap can retry.
                mTaskFinishFlag = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String s = response.body().string();
                    try {
                        Document doc = Util.parseXMLWithDom(s, null);
                        final EventList el = new EventList();
                        // Paging numbers come from the root element; if one is missing or not
                        // numeric, Integer.valueOf throws, the catch below swallows it and the
                        // shown page stays unchanged.
                        el.mCurrentPage = Integer.valueOf(Util.getElementString(doc.getDocumentElement(), "CurrentPage"));
                        el.mItemCount = Integer.valueOf(Util.getElementString(doc.getDocumentElement(), "ItemCount"));
                        el.mPageSize = Integer.valueOf(Util.getElementString(doc.getDocumentElement(), "PageSize"));

                        // Each reply fills a list of its own, holding one page, so pages never
                        // pile up and the shown list is never refilled while the adapter reads it.
                        NodeList nList = doc.getElementsByTagName("a:SystemEvent");
                        for (int i = 0; i < nList.getLength(); i++) {
                            Node nNode = nList.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element e = (Element) nNode;
                                Event event = new Event(e);
                                el.mEvents.add(event);
                            }
                        }
                        // Parsing runs on the network callback thread, while the shown list, the
                        // adapter and labels are touched only inside runOnUiThread.
                        updateEventInfo(el);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set after parsing whether or not it succeeded, so a bad page does not lock
                    // the paging buttons.
                    mTaskFinishFlag = true;
                }
                response.close();
            }
        };
    }

    /**
     * One event, holding as strings the text that Util.getElementString reads from each named
     * child of an a:SystemEvent element.
     */
    class Event {
        String mCategory,mDeviceId,mDeviceName,mDuration,
                mID,mIsAlarm,mLevel,mOccurrTime,mServId,mServName,mSource,mStatus,mTitle;

        public Event(Element e) {
            this.mCategory = Util.getElementString(e, "a:Category");
            this.mDeviceId = Util.getElementString(e, "a:DeviceID");
            this.mDeviceName = Util.getElementString(e, "a:DeviceName");
            this.mDuration = Util.getElementString(e, "a:Duration");
            this.mID = Util.getElementString(e, "a:ID");
            this.mIsAlarm = Util.getElementString(e, "a:IsAlarm");
            this.mLevel = Util.getElementString(e, "a:Level");
            this.mOccurrTime = Util.getElementString(e, "a:OccurrenceTime");
            this.mServId = Util.getElementString(e, "a:ServerID");
            this.mServName = Util.getElementString(e, "a:ServerName");
            this.mSource = Util.getElementString(e, "a:Source");
            this.mStatus = Util.getElementString(e, "a:StatusCode");
            this.mTitle = Util.getElementString(e, "a:Title");
        }
    }


    /**
     * One page of events with the server's paging numbers; the defaults describe an empty first
     * page of size 20.
     */
    class EventList {
        ArrayList<Event> mEvents = new ArrayList<>();
        int mCurrentPage;
        int mItemCount;
        int mPageSize;

        public EventList() {
            mCurrentPage = 1;
            mItemCount = 0;
            mPageSize = 20;
        }
    }

    class EventViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView mEventInfo;
        TextView mEventTime;

        EventViewHolder(View v) {
            super(v);
            mView = v;
            mEventInfo = (TextView) mView.findViewById(R.id.event_info);
            mEventTime = (TextView) mView.findViewById(R.id.event_time);
        }

        void onBindEventView(Event e) {
            // The title is shown through its localized type name, so it is blank when no type's
            // Name matches it case-insensitively.
            mEventInfo.setText(getLocalizedName(e.mTitle));
            mEventTime.setText(e.mOccurrTime);
        }
    }

    class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {

        /**
         * Null until the first page arrives; getItemCount returns 0 until then.
         */
        private EventList mEventList;

        public EventAdapter() {

        }

        /**
         * Keeps the given list by reference and redraws every row; updateEventInfo calls it on the
         * UI thread.
         */
        void updateEventList(EventList el) {
            mEventList = el;
            notifyDataSetChanged();
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_view, parent, false);
            return new EventViewHolder(v);
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            holder.onBindEventView(mEventList.mEvents.get(position));
        }

        @Override
        public int getItemCount() {
            return mEventList == null ? 0 : mEventList.mEvents.size();
        }
    }

    /**
     * Linear search for a type whose Name matches case-insensitively, returning its LocalizedName,
     * or an empty string when nothing matches or any lookup throws, including while the type array
     * is null.
     */
    private String getLocalizedName(String title) {
        String ret = "";
        try {
            int size = mServiceTypeJArray.length();
            for (int i = 0; i < size; i++) {
                if (title.equalsIgnoreCase(mServiceTypeJArray.getJSONObject(i).getString("Name"))) {
                    ret = mServiceTypeJArray.getJSONObject(i).getString("LocalizedName");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
