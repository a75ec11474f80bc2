/*
 * Logs into a surveillance server using credentials passed in the starting Intent, loads its
 * namespaces, servers, stream lists and an XML description of views, and shows each view as an
 * expandable group of camera panels. onCreate applies the saved language and inflates the layout.
 * It then finds the widgets, copies the Intent extras into fields, attaches list listeners and, if
 * a network is available, starts LoadGroupsTask. The task fills viewsVOList from the XML and
 * copies stream data onto matching panels. It keeps only views with matches in resultList, which
 * onPostExecute hands to showData and which the child-click listener later reads. Push-token
 * registration during loading reveals the setting icon, whose popup opens event screens with the
 * static session cookie and the server URL.
 */
package com.dratavia.home.isurveillance;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratavia.adapter.GroupExpandableAdapter;
import com.dratavia.adapter.ServerListAdapter;
import com.dratavia.helper.ApiHelper;
import com.dratavia.home.events.EventListActivity;
import com.dratavia.home.events.EventSettingActivity;
import com.dratavia.home.fragment.GroupsFragmentTop;
import com.dratavia.home.vo.GetAllServersVO;
import com.dratavia.home.vo.NameSpaceVO;
import com.dratavia.home.vo.ServerListVO;
import com.dratavia.home.vo.StreamListVO;
import com.dratavia.home.vo.UpdateViewVO;
import com.dratavia.home.vo.VideopanelVO;
import com.dratavia.home.vo.ViewsVO;
import com.dratavia.isurveillance.R;
import com.dratavia.util.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang.SerializationUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Groups extends FragmentActivity {

    /**
     * Static, so every instance of this activity shares it; readData sets it from the Intent, the
     * background login overwrites it, and the registration call and popup menu intents read it.
     */
    private static String CookieSID;
    private DrawerLayout drawerLayout;
    private ServerListAdapter adapter;
    private GroupExpandableAdapter viewAdapter;
    private FragmentManager fm;
    private GroupsFragmentTop groupslistfragmenttop;
    private TextView setting ,profile_management;
    private TextView toptextView;
    private SurfaceView video;
    private ImageView playback;
    private ListView ServerListView;
    /**
     * Replaced by parseXML on the background thread; each entry's result list is then rewritten by
     * the merge step in doInBackground.
     */
    private List<ViewsVO> viewsVOList = new ArrayList<>();
    private ProgressDialog PDialog = null;
    /**
     * Holds only views whose merged panel list is non-empty; doInBackground replaces it with a new
     * list, and showData and the child-click listener read it on the UI thread.
     */
    private ArrayList<ViewsVO> resultList = new ArrayList<>();
    private List<ServerListVO> list = new ArrayList<ServerListVO>();
    private String serverUrl = null;
    private String serverAccount = null;
    private String serverPassword = null;
    private String serverName = null;
    private static final int resultNum = 1;
    private static final int resultNum2 = 1;
    private static final int resultNum3 = 1;
    private static final int acrivitycode =1;
    /**
     * Plain reference to this activity, used wherever a Context or the activity itself is needed,
     * including from inner classes.
     */
    private FragmentActivity activity = Groups.this;
    private ExpandableListView expandableListView;
    protected LoadGroupsTask task;
    /**
     * Scratch fields written only by LoadGroupsTask; streamListVO accumulates the streams of every
     * server in every namespace.
     */
    private List<NameSpaceVO> nameSpaceVOList;
    private List<GetAllServersVO> ServerIDList;
    private ArrayList<String> returnStreamList;
    private List<StreamListVO> streamListVO;
    private ImageView mSettingIcon;
    private SharedPreferences settings;

    /**
     * Reads the saved language index; 0 is returned when nothing is stored, which switchLanguage
     * treats as following the system locale.
     */
    private int getLanguage() {
        settings = getSharedPreferences("language_Sequence", MODE_PRIVATE);
        return settings.getInt("language_Sequence",0); //讀取紀錄的上次儲存語系
    }

    // 語言的切換
    protected void switchLanguage(int i) { //設定語系的function

        // Mapping of the index: 0 keeps the system locale, 1 and 2 pick the two Chinese locales,
        // and any other value, including negatives or 3, falls through to English. The
        // Configuration is changed in place and only takes effect through updateConfiguration
        // below.
        Resources resources = getResources();

        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        Log.e("which","KKKKKKKK"+ i);

        if(i == 0){
            config.locale = Locale.getDefault(); //跟隨系統語言

        } else if(i == 1){
            config.locale = Locale.TRADITIONAL_CHINESE; //繁體中文

        } else if(i == 2){
            config.locale = Locale.SIMPLIFIED_CHINESE; //簡體中文
        } else{
            config.locale = Locale.ENGLISH; //英文
        }

        resources.updateConfiguration(config, dm); //執行更新
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The locale is switched before the layout is inflated so the strings in it resolve in the
        // chosen language.
        switchLanguage(getLanguage());

        setContentView(R.layout.groups);
        // Order matters: init must find expandableListView before setOnClickAction attaches
        // listeners to it, and readData must fill the server fields before runAction passes them
        // to the task.
        init();
        readData();
        setOnClickAction();
        runAction();


    }

    /**
     * When offline, only the alert is shown; the task is not started and nothing retries it, so
     * the list stays empty.
     */
    private void runAction() {
        if(!NetworkUtil.getConnectivityStatus(activity)){
            showNetworkDialog();
        }else {
            task = new LoadGroupsTask();
            // Argument order is account, password, URL, name; doInBackground reads the first three
            // by position.
            task.execute(serverAccount, serverPassword, serverUrl, serverName);
        }
    }

    private void init(){
        fm = getSupportFragmentManager();
        // Looked up by id from the inflated layout, so setContentView must already have run.
        groupslistfragmenttop = (GroupsFragmentTop) fm.findFragmentById(R.id.groupslistTop);
        // The fragment's activity is this activity, so these ids are found in the same window as
        // the list.
        toptextView  = (TextView)groupslistfragmenttop.getActivity().findViewById(R.id.toptextView);
        toptextView .setText(getString(R.string.top_name2));
        playback = (ImageView)groupslistfragmenttop.getActivity().findViewById(R.id.playback);
        expandableListView = (ExpandableListView)findViewById(R.id.expandableListView);
        playback.setVisibility(View.INVISIBLE);
        // The setting icon keeps its layout visibility until showSettingIcon makes it visible
        // after push registration.
        mSettingIcon = (ImageView)groupslistfragmenttop.getActivity().findViewById(R.id.setting);
    }

    private void showNetworkDialog(){
        // The OK handler is empty; the button only dismisses the dialog.
        AlertDialog.Builder altdlgbldr = new AlertDialog.Builder(activity);
        altdlgbldr.setTitle(getResources().getString(R.string.alert));
        altdlgbldr.setMessage(getResources().getString(R.string.open_network));
        altdlgbldr.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        altdlgbldr.show();
    }

    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status 1 or 2 keeps the screen on; every other status shows the network alert and
            // lets the screen turn off.
            int networkState = NetworkUtil.getConnectionStatus(context);
            switch (networkState) {
                case 1:
                case 2:
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                default:
                    showNetworkDialog();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    break;
            }
        }
    };

    private void setOnClickAction(){
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the default expand and collapse behaviour in place.
                return false;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child 0 of each group acts as the whole-group row; any other child opens a
                // single camera.
                ArrayList<VideopanelVO> vidoepanelList = new ArrayList<>();
                ArrayList<ViewsVO> tempresultList = new ArrayList<>();
                if(!NetworkUtil.getConnectivityStatus(activity)){
                    showNetworkDialog();
                }else{
                    if (childPosition == 0) {
                        // Each view is deep-copied through serialization, so the padding below
                        // changes only the copy and resultList keeps its merged panels.
                        for(ViewsVO obj :resultList){
                            tempresultList.add((ViewsVO)SerializationUtils.clone(obj));
                        }
                        // Builds one slot per channel position 0 to Allchannel-1, with blank
                        // panels for positions without a camera. Example: Allchannel 3 and panels
                        // indexed 0 and 2. At i=0 the first panel matches and is added. At i=1
                        // nothing matches, so the first miss adds a blank. At i=2 the first miss
                        // adds a blank, then the match removes that blank and adds the panel,
                        // giving [panel0, blank, panel2].
                        for (int i = 0; i < tempresultList.get(groupPosition).getAllchannel(); i++) {
                            Log.e("Allchannel","Allchannel:"+tempresultList.get(groupPosition).getAllchannel());

                            // flag 1 means nothing has been added for this position yet; a miss
                            // then adds a blank, and a later match replaces that last entry.
                            int flag = 1;
                            for (int j = 0; j < tempresultList.get(groupPosition).getResult().size(); j++) {
                                if (tempresultList.get(groupPosition).getResult().get(j).getIndex() == i) {
                                    if (flag == 0) {
                                        vidoepanelList.remove(vidoepanelList.size() - 1);
                                    }
                                    vidoepanelList.add(tempresultList.get(groupPosition).getResult().get(j));
                                    Log.e("A", "A");
                                    flag = 0;
                                }else if (flag == 1) {
                                    VideopanelVO object = new VideopanelVO();
                                    vidoepanelList.add(object);
                                    flag = 0;
                                    Log.e("B", "B");
                                }
                                Log.e("tempresultList","tempresultList:"+ tempresultList.get(groupPosition).getResult().size());
                            }

                        }
                        Bundle bundle = new Bundle();
                        Log.e("vidoepanelList.size()","vidoepanelList.size():"+vidoepanelList.size());
                        // Only the cloned view gets the padded list; the group screen receives it
                        // together with the view's title.
                        tempresultList.get(groupPosition).setResult(vidoepanelList);
                        Intent it = new Intent();
                        bundle.putSerializable("tempresultList", (Serializable) tempresultList.get(groupPosition).getResult());
                        bundle.putString("title",tempresultList.get(groupPosition).getTitle());
                        it.putExtras(bundle);
                        it.setClass(Groups.this, CCTVGroupActivity.class);
                        startActivity(it);
                    } else {
                        Intent it = new Intent();
                        Bundle bundle = new Bundle();
                        // childPosition indexes the merged list directly, whose first entry is the
                        // blank panel inserted during merging, so real cameras start at position
                        // 1.
                        vidoepanelList.add(resultList.get(groupPosition).getResult().get(childPosition));
                        if(vidoepanelList.get(0).getStreamerurl()!=null){
                            // A URL starting with rtmp shows the camera-stopped toast instead of
                            // opening the player; a null URL still opens it.
                            if(vidoepanelList.get(0).getStreamerurl().startsWith("rtmp")){
                                Toast.makeText(activity, getResources().getString(R.string.camerastop),Toast.LENGTH_SHORT).show();
                            }else{
                                bundle.putSerializable("vidoepanelList", vidoepanelList);
                                it.putExtras(bundle);
                                it.setClass(Groups.this, SingleCCTVActivity.class);
                                startActivity(it);
                            }
                        }else{
                            bundle.putSerializable("vidoepanelList", vidoepanelList);
                            it.putExtras(bundle);
                            it.setClass(Groups.this, SingleCCTVActivity.class);
                            startActivity(it);
                        }
                    }
                }
                return false;
            }
        });
    }


    private void readData(){
        // getExtras returns null if the Intent has no extras, and the next line would then throw;
        // missing keys just leave the fields null.
        Bundle bundle = getIntent().getExtras();
        serverAccount = bundle.getString("serverAccount");
        serverPassword = bundle.getString("serverPassword");
        serverUrl = bundle.getString("serverUrl");
        serverName = bundle.getString("serverName");
        // This cookie is only a starting value; the background login replaces it before any
        // request uses it.
        CookieSID = bundle.getString("CookieSID");
    }


    private void showData() {
        Log.e("resultList","resultList:"+resultList);
        // The adapter shares resultList itself, so the list must not be replaced again while the
        // adapter shows it.
        viewAdapter = new GroupExpandableAdapter(activity,resultList);
        expandableListView.setAdapter(viewAdapter);

        viewAdapter.notifyDataSetChanged();
        // Every group is expanded so all panels are visible without tapping; the group indicator
        // is hidden below.
        for(int i=0; i < resultList.size(); i++){
            expandableListView.expandGroup(i);
        }
        expandableListView.setDividerHeight(0);
        expandableListView.setGroupIndicator(null);
        // An empty result still gets an adapter and an empty list, plus a no_data toast.
        if(resultList==null||resultList.size()==0){
            Toast.makeText(activity,getResources().getString(R.string.no_data),Toast.LENGTH_SHORT).show();
        }
    }

    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super.
        finish();
    }

    /**
     * Runs the whole load off the UI thread, writing the outer fields CookieSID, viewsVOList,
     * resultList and the scratch lists, then shows the result on the UI thread.
     */
    private class LoadGroupsTask extends AsyncTask<String, String, Boolean> {

        public boolean userlogin;
        /**
         * Shadows the activity's PDialog field; the dialog created in onPreExecute is stored here,
         * and this one is the one dismissed.
         */
        ProgressDialog PDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable by touch, so only the key listener below can close
            // it early.
            PDialog = ProgressDialog.show(Groups.this, getResources().getString(R.string.please_wait),getResources().getString(R.string.loading), true);
            PDialog.setCancelable(false);
            PDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
                    // Back dismisses the dialog and finishes the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (PDialog != null && PDialog.isShowing()) {
                            PDialog.dismiss();
                        }
                        finish();
                    }
                    return false;
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... variable) {
            try {
                String serverAccount = variable[0];
                String serverPassword = variable[1];
                String serverUrl = variable[2];
                // The login result is the session cookie, or null when it fails.
                CookieSID = ApiHelper.memberLogin(serverAccount, serverPassword, serverUrl);
                Log.e("CookieSID","CookieSID:"+CookieSID);
                // On failed login the toast and dismissal are posted to the UI thread, the
                // activity finishes, and false makes onPostExecute skip showData.
                if(CookieSID == null){
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, getResources().getString(R.string.ip_password_filter), Toast.LENGTH_SHORT).show();
                            PDialog.dismiss();
                        }
                    });
                    activity.finish();
                    return false;
                }
                // Strips quote characters and surrounding spaces, so a returned value of "\"abc\"
                // " becomes abc.
                CookieSID = CookieSID.replace("\"","").trim();
                // Registration needs the cleaned cookie, so it must follow the line above.
                updateGCMRegistration(serverUrl);
                String returnGetNamespace = ApiHelper.GetNamespace(serverUrl);
                Gson gson = new Gson();
                // A TypeToken is needed because the generic element type of List is erased at
                // runtime and Gson could not otherwise build NameSpaceVO objects.
                Type namespace = new TypeToken<List<NameSpaceVO>>() {
                }.getType();
                nameSpaceVOList = gson.fromJson(returnGetNamespace, namespace);
                Log.e("nameSpaceVOList","nameSpaceVOList:"+nameSpaceVOList);
                streamListVO = new ArrayList<>();
                // For each namespace, its servers are fetched and each server's stream list is
                // added to streamListVO.
                for(NameSpaceVO vo:nameSpaceVOList){
                    String  returnGetAllServers = ApiHelper.GetAllServers(serverUrl,vo.getID() ,CookieSID);
                    Log.e("returnGetAllServers", "returnGetAllServers:" + returnGetAllServers);
                    Type getallservers = new TypeToken<List<GetAllServersVO>>() {
                    }.getType();
                    ServerIDList = gson.fromJson(returnGetAllServers, getallservers);
                    Log.e("ServerIDList","ServerIDList:"+ServerIDList);
                    // A null server list for a namespace is skipped so the loop below does not
                    // dereference it.
                    if(ServerIDList == null)
                        continue;
                    // Rebuilt per namespace, so its index i lines up with ServerIDList index i
                    // when read back below.
                    returnStreamList = new ArrayList<>();
                    Log.e("ServerIDList.size()","ServerIDList.size():"+ServerIDList.size());
                    for (int i = 0; i < ServerIDList.size(); i++) {
                        returnStreamList.add(ApiHelper.StreamList(serverUrl, ServerIDList.get(i), CookieSID));
                        Log.e("returnStreamList.get(0)","returnStreamList.get(0):"+returnStreamList.get(0));
                        Type getAllStreamList = new TypeToken<List<StreamListVO>>() {
                        }.getType();
                        List<StreamListVO> tempArrayList;
                        tempArrayList = gson.fromJson(returnStreamList.get(i), getAllStreamList);
                        // Servers with no parsed streams add nothing.
                        if(tempArrayList == null||tempArrayList.size()==0)
                            continue;
                        for (StreamListVO temp : tempArrayList) {
                            streamListVO.add(temp);
                        }
                    }
                }
                // The view layout XML is fetched with the session cookie; parseXML replaces
                // viewsVOList from it.
                String XML = ApiHelper.XML(serverAccount, serverPassword, CookieSID, serverUrl);
                parseXML(XML);

                // Flattens every stream into an UpdateViewVO that also carries the session cookie
                // and server URL, so matched panels can carry them to the player screens.
                List<UpdateViewVO> streamListVOArray = new ArrayList<>();
                for(StreamListVO streamlistVO : streamListVO){
                        UpdateViewVO updateViewVO = new UpdateViewVO();
                        updateViewVO.setRelayId(streamlistVO.getID());
                        updateViewVO.setJobID(streamlistVO.getJobID());
                        updateViewVO.setServerId(streamlistVO.getServerID());
                        updateViewVO.setStreamerurl(streamlistVO.getStreamerUrl());
                        updateViewVO.setSubtitle(streamlistVO.getTitle());
                        updateViewVO.setDeviceID(streamlistVO.getDeviceID());
                        updateViewVO.setCookieSID(CookieSID);
                        updateViewVO.setSeverUrl(serverUrl);
                        streamListVOArray.add(updateViewVO);
                }

                for(ViewsVO viewsVO : viewsVOList) {
                    List<UpdateViewVO> XMLArray = new ArrayList<>();
                    // Collects the lookup keys of each panel; only keys that are non-null are
                    // copied.
                    for(VideopanelVO videoPanelVO:viewsVO.getResult()){
                        UpdateViewVO updateViewVO = new UpdateViewVO();
                        if (videoPanelVO.getRelayid() != null) {
                            updateViewVO.setRelayId(videoPanelVO.getRelayid());
                        }
                        if (videoPanelVO.getJobID() != null) {
                            updateViewVO.setJobID(videoPanelVO.getJobID());
                        }
                        if (videoPanelVO.getServerid() != null) {
                            updateViewVO.setServerId(videoPanelVO.getServerid());
                        }
                        XMLArray.add(updateViewVO);
                    }
                    // The first match in a view inserts one blank panel at the head of the list,
                    // which becomes the whole-group row at child position 0.
                    int flag = 1;
                    List<VideopanelVO> vidoePanelList = new ArrayList<>();
                    for(int i = 0; i < XMLArray.size(); i++){
                        for (int j = 0; j < streamListVOArray.size(); j++) {
                            // A panel with a job id is matched on job id and server id; otherwise
                            // it is matched on relay id and server id. parseXML keeps only panels
                            // with a relay id, so the relay id compared below is set.
                            if (XMLArray.get(i).getJobID() != null) {
                                if ((XMLArray.get(i).getJobID().equals(streamListVOArray.get(j).getJobID()))) {
                                    if ((streamListVOArray.get(j).getServerId().equals(XMLArray.get(i).getServerId()))) {
                                        if (flag == 1) {
                                            VideopanelVO object = new VideopanelVO();
                                            vidoePanelList.add(object);
                                            flag = 0;
                                        }
                                        // The stream's URL, subtitle, device, cookie and server
                                        // URL are written onto the panel itself, which is then
                                        // appended once per matching stream. Example: panels A
                                        // (job 5, server 1) and B (relay 9, server 2), with
                                        // streams matching each, give [blank, A, B].
                                        viewsVO.getResult().get(i).setStreamerurl(streamListVOArray.get(j).getStreamerurl());
                                        viewsVO.getResult().get(i).setSubtitle(streamListVOArray.get(j).getSubtitle());
                                        viewsVO.getResult().get(i).setDeviceID(streamListVOArray.get(j).getDeviceID());
                                        viewsVO.getResult().get(i).setCookieSID(streamListVOArray.get(j).getCookieSID());
                                        viewsVO.getResult().get(i).setSeverUrl(streamListVOArray.get(j).getSeverUrl());
                                        vidoePanelList.add(viewsVO.getResult().get(i));
                                    }
                                }
                            } else if ((XMLArray.get(i).getRelayId().equals(streamListVOArray.get(j).getRelayId()))) {
                                if ((streamListVOArray.get(j).getServerId().equals(XMLArray.get(i).getServerId()))) {
                                    if (flag == 1) {
                                        VideopanelVO object = new VideopanelVO();
                                        vidoePanelList.add(object);
                                        flag = 0;
                                    }
                                    viewsVO.getResult().get(i).setStreamerurl(streamListVOArray.get(j).getStreamerurl());
                                    viewsVO.getResult().get(i).setSubtitle(streamListVOArray.get(j).getSubtitle());
                                    viewsVO.getResult().get(i).setDeviceID(streamListVOArray.get(j).getDeviceID());
                                    viewsVO.getResult().get(i).setCookieSID(streamListVOArray.get(j).getCookieSID());
                                    viewsVO.getResult().get(i).setSeverUrl(streamListVOArray.get(j).getSeverUrl());
                                    vidoePanelList.add(viewsVO.getResult().get(i));
                                }
                            }
                        }
                    }
                    // Panels with no matching stream are dropped; a view with no matches ends with
                    // an empty list.
                    viewsVO.setResult(vidoePanelList);
                }
                resultList = new ArrayList<>();
                for(ViewsVO viewsVO : viewsVOList){
                    // Views with no matched panels are left out, so they never appear as groups.
                    if(viewsVO.getResult()== null ||viewsVO.getResult().size()==0){

                    }else{
                        resultList.add(viewsVO);
                    }
                }
            }catch (Exception e) {
                // Any exception here is logged and true is still returned, so showData displays
                // whatever resultList held at that point.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean set) {
            super.onPostExecute(userlogin);
            // Only a successful run dismisses the dialog and fills the list; on a false result the
            // activity is already finishing.
            if (set) {
                if (PDialog != null) {
                    PDialog.dismiss();
                }
                showData();
            }
        }

        /**
         * Each view element yields a ViewsVO with id and title attributes. Each child node of the
         * view is one channel slot, and its relayid, serverid and jobid children fill a panel. A
         * slot's position becomes the panel index used for padding in the click handler.
         */
        private void parseXML(String XML) {
            try {
                Document doc = parseXMLWithDom(XML,null);
                NodeList nList = doc.getElementsByTagName("view");
                // Replaced before the loop, so a parse failure after this point leaves only the
                // views parsed so far.
                viewsVOList = new ArrayList<ViewsVO>();
                for (int rootData = 0; rootData < nList.getLength(); rootData++) {
                    ViewsVO viewsVO = new ViewsVO();
                    List<VideopanelVO> videopanelVOList = new ArrayList<>();
                    Node nNode = nList.item(rootData);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;
                        viewsVO.setId(eElement.getAttribute("id"));
                        viewsVO.setTitle(eElement.getAttribute("title"));
                        Log.e("view id ", "view id : " + eElement.getAttribute("id"));
                        Log.e("title :", "title " + eElement.getAttribute("title"));
                    }
                    NodeList nl= nNode.getChildNodes();
                    for(int a=0;a<nl.getLength();a++){
                        VideopanelVO videoPanelvo = new VideopanelVO();
                        NodeList nl2 = nl.item(a).getChildNodes();
                        // Child names are trimmed and matched exactly; other names and blank text
                        // are ignored.
                        for(int b=0;b<nl2.getLength();b++){
                            if(nl2.item(b)==null){
                                /*do nothing*/
                            }else{
                                String key = nl2.item(b).getNodeName().trim();
                                String val = nl2.item(b).getTextContent().trim();
                                if("".equals(val)){
                                    /*do nothing*/
                                }else{
                                    if("relayid".equals(key)){
                                        videoPanelvo.setRelayid(val);
                                    }else if("serverid".equals(key)){
                                        videoPanelvo.setServerid(val);
                                    }else if("jobid".equals(key)){
                                        videoPanelvo.setJobID(val);
                                    }
                                }
                            }
                        }
                        // Slots without a relay id are not kept, but they still count toward
                        // Allchannel and shift later indexes.
                        if(videoPanelvo.getRelayid() == null || "".equals(videoPanelvo.getRelayid())){
                            /*do nothing*/
                        }else{
                            videoPanelvo.setIndex(a);
                            Log.e("videoPanelvo.getIndex()","videoPanelvo.getIndex():"+videoPanelvo.getIndex());
                            videopanelVOList.add(videoPanelvo);
                        }
                    }
                    // Counts every child node of the view, so text nodes between elements are
                    // counted as slots too when present.
                    viewsVO.setAllchannel(nl.getLength());
                    Log.e("Allchannel","Allchannel:"+viewsVO.getAllchannel());
                    viewsVO.setResult(videopanelVOList);
                    viewsVOList.add(viewsVO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null for null or empty input; otherwise the trimmed text is encoded, UTF-8 by
         * default, and parsed.
         */
        private Document parseXMLWithDom(String xml, String encode) throws Exception{
            Document document = null;
            if(xml == null || xml.length() == 0){

            }else{
                xml = xml.trim();
                if(encode == null || encode.length() == 0){ encode="utf-8";}
                DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
                // Coalescing folds CDATA sections into adjacent text nodes, so getTextContent
                // returns one string per field.
                dbfac.setCoalescing(true);
                DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
                document = docBuilder.parse(new ByteArrayInputStream(xml.getBytes(encode)));
            }
            return document;
        }

        /**
         * For each element with the given tag, maps each child node name to its trimmed text; a
         * repeated name overwrites the earlier value. A null document gives null instead of an
         * empty list.
         */
        private List parseSource(Document source, String tag) throws Exception {
            List re = null;
            if(source == null){

            }else{
                re = new Vector();
                NodeList nl0=source.getElementsByTagName(tag);
                for(int i=0;i<nl0.getLength();i++){
                    Map aRow = new HashMap();
                    NodeList nl= nl0.item(i).getChildNodes();
                    for(int a=0;a<nl.getLength();a++){
                        String key = nl.item(a).getNodeName().trim();
                        String val = nl.item(a).getTextContent().trim();
                        if(key.length() > 0 ){
                            aRow.put(key, val);
                        }
                    }
                    re.add(aRow);
                }
            }
            return re;
        }
    }

    /**
     * The key is the server URL; if preferences already hold an entry for it, registration is
     * skipped and the icon is shown at once. Without a stored push token nothing is sent and the
     * icon stays hidden.
     */
    private void updateGCMRegistration(final String key){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Groups.this);
        if (!sp.contains(key)) {
            String token = sp.getString(getResources().getString(R.string.gcm_token), null);
            if (token != null) {
                // A random UUID with its dashes removed leaves 32 hex characters.
                String uuid = UUID.randomUUID().toString().replaceAll("-","");
                ApiHelper.registerGCMToken(serverUrl, CookieSID, uuid, serverName, token,getRegisterCallBack(key,sp));
            }

        }else{
            showSettingIcon(key);
        }
    }

    private Callback getRegisterCallBack(final String key, final SharedPreferences sp){
        // The callback runs on an OkHttp worker thread, not the UI thread, so it only touches
        // views through showSettingIcon.
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("Events", "onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only an HTTP 200 body is read; any other code just closes the response.
                if (HttpURLConnection.HTTP_OK == response.code()) {
                    String body = response.body().string();
                    try {
                        JSONObject json_obj = new JSONObject(body);
                        // getBoolean throws when IsOk is missing, which lands in the catch below
                        // and saves nothing.
                        boolean is_ok = json_obj.getBoolean("IsOk");
                        if (is_ok) {
                            showSettingIcon(key);
                            JSONObject json_data = json_obj.getJSONObject("Data");
                            JSONObject json_save = new JSONObject();
                            String authid = (String) json_data.get("AuthId");
                            json_save.put("AuthId",authid);
                            json_save.put("PK_TokenInfo",json_data.get("PK_TokenInfo"));
                            json_save.put("IsPublish",json_data.get("IsPublish"));
                            json_save.put("Status",json_data.get("Status"));
                            json_save.put("AuthName",json_data.get("AuthName"));
                            // Two entries are stored: server URL to the saved registration data,
                            // and AuthId back to the server URL, so either can be looked up from
                            // the other.
                            sp.edit().putString(key,json_save.toString()).putString(authid,key).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    response.close();
                }
            }
        };
    }

    private void showSettingIcon(final String key){
        // Posted to the UI thread because it is reached from the background task and from the
        // network callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSettingIcon.setVisibility(View.VISIBLE);
                mSettingIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is anchored to the icon; both items pass the same key, session
                        // cookie and server URL to the event screens.
                        PopupMenu popupmenu = new PopupMenu(Groups.this, mSettingIcon);
                        popupmenu.getMenuInflater().inflate(R.menu.menu_setting, popupmenu.getMenu());
                        //registering popup with OnMenuItemClickListener
                        popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();
                                switch (id){
                                    case R.id.setting: {
                                        Intent it = new Intent();
                                        it.putExtra("key", key);
                                        it.putExtra("sid", CookieSID);
                                        it.putExtra("serverUrl",serverUrl);
                                        it.setClass(Groups.this, EventSettingActivity.class);
                                        startActivity(it);
                                        break;
                                    }
                                    case R.id.event_list:{
                                        Intent it = new Intent();
                                        it.putExtra("key", key);
                                        it.putExtra("sid", CookieSID);
                                        it.putExtra("serverUrl",serverUrl);
                                        it.setClass(Groups.this, EventListActivity.class);
                                        startActivity(it);
                                        break;
                                    }
                                }
                                // Returns true for every item, so the click counts as handled even
                                // for an id neither case matches.
                                return true;
                            }
                        });
                        popupmenu.show();
                    }
                });
            }
        });
    }

}
