/*
 * Settings screen that shows and changes two preferences: the CCTV stream quality and the app
 * language. Quality is stored twice: once as a Gson-serialized CCTVQuilityVO in the
 * "cctvQuilitydata" preferences, holding a resolution query string, and once as an index in
 * "cctv_Quility_Index" that preselects the dialog row. Language is stored as an index whose value
 * picks the locale written into the Resources configuration. After either choice, changePage
 * relaunches this activity with CLEAR_TOP and no animation, passing the language-change flag along
 * so the back button can behave differently later.
 */
package com.dratavia.home.isurveillance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dratavia.home.fragment.ServerListFragmentTop;
import com.dratavia.home.vo.CCTVQuilityVO;
import com.dratavia.isurveillance.R;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Hosts a top-bar fragment and a DrawerLayout whose side menu items open the server list, this
 * screen or the About screen.
 */
public class Setting extends FragmentActivity {
    private DrawerLayout drawerLayout;
    private ImageView btnSlide;
    private FragmentManager fm = null;
    private ServerListFragmentTop settingTop;
    private TextView toptextView, high_medium_low,currently_language,profile_management,setting,about;
    private RelativeLayout relativeLayout,relativeLayout2;
    private ImageView edit;
    private SharedPreferences settings;
    /**
     * Language index in dialog order: 0 automatic, 1 Traditional Chinese, 2 Simplified Chinese, 3
     * English.
     */
    private int language_Sequence;
    /**
     * Serves as both the preferences file name and the key inside it.
     */
    public static String LANGUAGE_SP_NAME = "language_Sequence";
    private boolean isFirst = true;
    /**
     * Quality index in dialog order: 0 high, 1 medium, 2 low.
     */
    private int cctvQuilityIndex;
    private CCTVQuilityVO cctvQuilityVO = new CCTVQuilityVO();
    private Activity activity=Setting.this;
    /**
     * Intent extra key that carries mIsLanguageChange across the relaunches made by changePage.
     */
    private static String INTENT_LANGUAGE_CHANGE="LC";
    /**
     * Becomes true once a language is picked here or in an earlier relaunch, and decides where the
     * back button goes.
     */
    private boolean mIsLanguageChange=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);
        // init must run first, because readCCTVQuilityData, setOnClickAction and
        // currently_language_setText all use the views it looks up.
        init();
        readCCTVQuilityData();
        setOnClickAction();
        currently_language_setText();
        Intent i = getIntent();
        // Restores the flag from a relaunch; a launch without the extra leaves it false.
        if(i != null) {
            mIsLanguageChange = i.getBooleanExtra(INTENT_LANGUAGE_CHANGE,false);
        }
    }
    private void init() {
        fm = getSupportFragmentManager();
        settingTop = (ServerListFragmentTop) fm.findFragmentById(R.id.settingTop);
        // The header views belong to the fragment's layout but are found through its hosting
        // activity, which is this screen.
        toptextView = (TextView) settingTop.getActivity().findViewById(R.id.toptextView);
        toptextView.setText(getString(R.string.setting));
        edit = (ImageView) settingTop.getActivity().findViewById(R.id.edit);
        // The header's edit button is hidden on this screen.
        edit.setVisibility(View.INVISIBLE);
        btnSlide = (ImageView) settingTop.getActivity().findViewById(R.id.btnSlide);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        high_medium_low = (TextView) findViewById(R.id.high_medium_low);
        currently_language = (TextView) findViewById(R.id.currently_language);
        profile_management = (TextView) findViewById(R.id.profile_management);
        setting = (TextView) findViewById(R.id.setting);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
        about = (TextView) findViewById(R.id.about);

    }
    /**
     * Maps the stored index to a label; any value other than 0, 1 or 2 shows English.
     */
    private void currently_language_setText() {
        if (getLanguage() == 0) {
            currently_language.setText(getString(R.string.automatic));
        }else if (getLanguage() == 1){
            currently_language.setText(getString(R.string.taiwan));
        }else if (getLanguage() == 2){
            currently_language.setText(getString(R.string.chinese));
        }else {
            currently_language.setText(getString(R.string.english));
        }
    }
    private void readCCTVQuilityData(){
        SharedPreferences pref = getSharedPreferences("cctvQuilitydata", MODE_PRIVATE);
        Gson gson = new Gson();
        String quilityJson = pref.getString("cctvQuilitydata", "");
        // An empty string means nothing was saved yet, so the default-constructed VO is kept.
        if (!quilityJson.equals("")) {
            Type listType = new TypeToken<CCTVQuilityVO>() {}.getType();
            cctvQuilityVO = gson.fromJson(quilityJson, listType);
        }
        // The literal sits on the left, so a null quality raises no exception; any value that
        // matches neither string, null included, is shown as high.
        if ("?resolutIon=CIF_352X240".equals(cctvQuilityVO.getQuility())) {
            high_medium_low.setText(getResources().getString(R.string.low));
        } else if ("?resolutIon=VGA_640X480".equals(cctvQuilityVO.getQuility())) {
            high_medium_low.setText(getResources().getString(R.string.medium));
        } else {
            high_medium_low.setText(getResources().getString(R.string.high));
        }
    }
    private void saveCCTVQuilityData(String quility) {
        SharedPreferences pref = getSharedPreferences("cctvQuilitydata", MODE_PRIVATE);
        Gson gson = new Gson();
        // Updates the shared VO field, so later saves keep the same object. commit writes
        // synchronously before the relaunch.
        cctvQuilityVO.setQuility(quility);
        String str = gson.toJson(cctvQuilityVO);
        pref.edit().putString("cctvQuilitydata",str).commit();
    }
    private void setOnClickAction() {
        btnSlide.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        profile_management.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(Setting.this, ServerList.class);
                startActivity(it);
            }
        });
        setting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(Setting.this, Setting.class);
                startActivity(it);
            }
        });
        about.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(Setting.this, About.class);
                startActivity(it);
            }
        });
        relativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cctv_Quility_Dialog();
            }
        });
        relativeLayout2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                language_Dialog();
            }
        });
    }

    /**
     * The row order high, medium, low must match the branches in switchCCTVQuility and the stored
     * index.
     */
    private void cctv_Quility_Dialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.select_your_quility);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getString(R.string.high));
        arrayAdapter.add(getString(R.string.medium));
        arrayAdapter.add(getString(R.string.low));

        builderSingle.setNegativeButton(R.string.cancle,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        // The stored index preselects a row; tapping a row dismisses the dialog and applies the
        // choice at once, with no confirm step.
        builderSingle.setSingleChoiceItems(arrayAdapter, getCCTVQuilityIndex(), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cctvQuilityIndex = which;
                dialog.dismiss();
                switchCCTVQuility(cctvQuilityIndex);
            }
        });
        builderSingle.show();
    }

    private void language_Dialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.select_your_language);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getString(R.string.automatic));
        arrayAdapter.add(getString(R.string.taiwan));
        arrayAdapter.add(getString(R.string.chinese));
        arrayAdapter.add(getString(R.string.english));
        builderSingle.setNegativeButton(R.string.cancle,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        // The rows must stay in the same order as the branches in switchLanguage and
        // currently_language_setText, because the same index is used for all three.
        builderSingle.setSingleChoiceItems(arrayAdapter, getLanguage(), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                language_Sequence = which;
                dialog.dismiss();
                switchLanguage(language_Sequence);
            }
        });
        builderSingle.show();
    }

    /**
     * Sets the flag, changes the locale in the shared Configuration, pushes it to Resources, saves
     * the index, then relaunches. For example, which 2 sets SIMPLIFIED_CHINESE, stores 2, and
     * after the relaunch the label reads the chinese string.
     */
    protected void switchLanguage(int which) {
        mIsLanguageChange = true;
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if (which == 0) {
            // "Automatic" copies the device's locale from the system Resources rather than
            // choosing a fixed one.
            config.locale = Resources.getSystem().getConfiguration().locale;
        }else if (which == 1){
            config.locale = Locale.TRADITIONAL_CHINESE;
        }else if (which == 2){
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }else {
            config.locale = Locale.ENGLISH;
        }
        // Without this update call the changed locale would not be applied to string lookups.
        resources.updateConfiguration(config, dm);
        saveLanguage(which);
        // Relaunching re-inflates the layouts so every view picks up strings in the new locale.
        changePage(activity, activity.getClass());
    }
    /**
     * On API 24 and above this takes the first entry of the locale list; older versions read the
     * single locale field.
     */
    public Locale getCurrentLocale(){
        Locale current;
        if (Build.VERSION.SDK_INT >= 24) {
            current = getResources().getConfiguration().getLocales().get(0);
        }
        else{
            current = getResources().getConfiguration().locale;
        }
        return current;
    }
    private void saveLanguage(int Language_Sequence) {
        settings = getSharedPreferences(LANGUAGE_SP_NAME, MODE_PRIVATE);
        settings.edit().putInt(LANGUAGE_SP_NAME,Language_Sequence).commit();
    }
    private int getLanguage() {
        settings = getSharedPreferences(LANGUAGE_SP_NAME, MODE_PRIVATE);
        // Defaults to 0, automatic, when nothing has been saved.
        return settings.getInt(LANGUAGE_SP_NAME, 0);
    }
    /**
     * For example, which 1 saves the VGA_640X480 query string and index 1, so after the relaunch
     * readCCTVQuilityData shows medium. Any index other than 0 or 1 is treated as low.
     */
    protected void switchCCTVQuility(int which) {
        if (which == 0) {
            Log.e("high","high");
            saveCCTVQuilityData("?resolutIon=XGA_1024X768");
        }else if (which == 1){
            Log.e("medium","medium");
            saveCCTVQuilityData("?resolutIon=VGA_640X480");
        }else {
            Log.e("low","low");
            saveCCTVQuilityData("?resolutIon=CIF_352X240");
        }
        // The index is saved separately from the VO so the dialog can preselect without parsing
        // the string.
        saveCCTVQuilityIndex(which);
        // The relaunch re-reads the stored JSON to refresh the quality label; mIsLanguageChange is
        // forwarded unchanged.
        changePage(activity, activity.getClass());
    }

    @Override
    public void onBackPressed() {
        // After a language change, back opens ServerList with CLEAR_TOP and finishes this screen,
        // so earlier screens are not left showing the old language.
        if(mIsLanguageChange) {
            Intent it = new Intent();
            it.setClass(this, ServerList.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void saveCCTVQuilityIndex(int cctv_Quility_Index) {
        settings = getSharedPreferences("cctv_Quility_Index", MODE_PRIVATE);
        settings.edit().putInt("cctv_Quility_Index",cctv_Quility_Index).commit();
    }
    private int getCCTVQuilityIndex() {
        settings = getSharedPreferences("cctv_Quility_Index", MODE_PRIVATE);
        // Defaults to 0, the high row, when nothing has been saved.
        return settings.getInt("cctv_Quility_Index", 0);
    }
    /**
     * CLEAR_TOP aimed at this same class removes any activities above an existing instance in the
     * task and restarts it. overridePendingTransition(0, 0) hides the animation so the relaunch
     * looks like it happens in place.
     */
    public void changePage(Activity activity,Class<?> cls)
    {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(activity, cls);
        // Forwards the flag so the relaunched instance still knows a language was changed.
        intent.putExtra(INTENT_LANGUAGE_CHANGE,mIsLanguageChange);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
