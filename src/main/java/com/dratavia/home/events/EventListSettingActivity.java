/*
 * Lets the user choose a time range and an event type, then returns them to EventListActivity as
 * the "from", "to" and "type" extras. Types come from the JSON text stored in shared preferences
 * under the key passed in the intent, and are shown by localized name but mapped back to the
 * server name on selection. Tapping a date field opens a date picker, then a time picker, and the
 * pair fills that field. Query returns the chosen values, while exit and back return empty
 * strings, which the caller treats as clearing the filter.
 */
package com.dratavia.home.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavia.isurveillance.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

public class EventListSettingActivity extends Activity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    private static final String TAG = "Event";

    private TextView mFrom;
    private TextView mTo;
    private Button mQueryBtn;
    private Button mExitBtn;
    private Spinner mTypeSpinner;

    private String mDateFromString = "";
    private String mDateToString = "";
    private String mTypeString = "";
    /**
     * Date text from onDateSet, waiting for the time picker to complete it.
     */
    private String mDateTmpString;

    private JSONArray mServiceType;

    /**
     * Which date field the open pickers will fill; set before the date picker is shown.
     */
    private int mCurrentWorkId = 0;
    /**
     * Spinner entries: the all-types label at index 0, then each type's localized name in stored
     * order.
     */
    private ArrayList<String> mServiceName = new ArrayList<>();
    private String mAllTypeStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadData();
        initView();
    }

    private void loadData() {
        mAllTypeStr = getResources().getString(R.string.event_query_all);
        String type_key = getIntent().getExtras().getString("key");
        String type = PreferenceManager.getDefaultSharedPreferences(this).getString(type_key, "");

        try {
            // The all-types entry is added before parsing so it survives when nothing is stored:
            // an empty string makes the JSONArray constructor throw, leaving mServiceType null and
            // this as the only entry.
            mServiceName.add(mAllTypeStr);
            mServiceType = new JSONArray(type);
            int size = mServiceType.length();
            for (int i = 0; i < size; i++) {
                mServiceName.add(mServiceType.getJSONObject(i).getString("LocalizedName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        setContentView(R.layout.event_list_setting);

        ImageView ptzImage = (ImageView)findViewById(R.id.ptzBtn);
        ptzImage.setVisibility(View.INVISIBLE);
        ImageView playbackImage = (ImageView)findViewById(R.id.playback);
        playbackImage.setVisibility(View.INVISIBLE);
        TextView title = (TextView)findViewById(R.id.toptextView);
        title.setText(R.string.setting);

        mFrom = (TextView)findViewById(R.id.date_from);
        mTo = (TextView)findViewById(R.id.date_to);
        mQueryBtn = (Button)findViewById(R.id.query);
        mExitBtn = (Button)findViewById(R.id.exit);
        mFrom.setOnClickListener(this);
        mTo.setOnClickListener(this);
        mQueryBtn.setOnClickListener(this);
        mExitBtn.setOnClickListener(this);
        mTypeSpinner = (Spinner) findViewById(R.id.type);

        // The defaults cover the whole current day; the shown text drops the seconds that the
        // query strings keep.
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        mFrom.setText(date + " 00:00");
        mDateFromString = date + " 00:00:00";

        mTo.setText(date + " 23:59");
        mDateToString = date + " 23:59:59";



        ArrayAdapter<String> nAdapter = new ArrayAdapter<String> (this,
                android.R.layout.simple_list_item_1, mServiceName);
        nAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(nAdapter);

        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                String s = mServiceName.get(position);
                try {
                    // Maps the chosen localized name back to the first type with that name; the
                    // all-types entry maps to an empty type, and an unmatched name leaves the
                    // previous value.
                    if (!mAllTypeStr.equalsIgnoreCase(s)) {
                        int size = mServiceType.length();
                        for (int i = 0; i < size; i++) {
                            if (s.equalsIgnoreCase(mServiceType.getJSONObject(i).getString("LocalizedName"))) {
                                mTypeString = mServiceType.getJSONObject(i).getString("Name");
                                break;
                            }
                        }
                    } else {
                        mTypeString = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back reports empty values, as exit does, so the caller clears its filter instead of
        // querying.
        setResult(EventListActivity.REQUEST_CODE, getResultIntent("", "", ""));
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.date_from:
                mCurrentWorkId = R.id.date_from;
                showDatePicker();
                break;
            case R.id.date_to:
                mCurrentWorkId = R.id.date_to;
                showDatePicker();
                break;
            case R.id.query:
                // Sends the chosen range and type; the caller queries only when both dates are
                // non-empty.
                setResult(EventListActivity.REQUEST_CODE, getResultIntent(mDateFromString, mDateToString, mTypeString));
                finish();
                break;
            case R.id.exit:
                setResult(EventListActivity.REQUEST_CODE, getResultIntent("", "", ""));
                finish();
                break;
            default:
                break;
        }
    }

    private Intent getResultIntent(String from, String to, String type) {
        Intent it = new Intent();
        it.putExtra("from", from);
        it.putExtra("to", to);
        it.putExtra("type", type);
        return it;
    }

    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        // The picker opens on today, and this activity receives the result in onDateSet.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                EventListSettingActivity.this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.vibrate(false);
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Hour and minute are appended without padding, so 9 and 5 give "9:5"; the start time gets
        // ":00" seconds and the end time ":59", so the end minute is included.
        String s = mDateTmpString + " " + hourOfDay + ":" + minute;
        switch (mCurrentWorkId) {
            case R.id.date_from:
                mDateFromString = s + ":" + "00";
                mFrom.setText(s);
                break;
            case R.id.date_to:
                mDateToString = s + ":" + "59";
                mTo.setText(s);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is 0-based, hence the +1; the date is stored here because onTimeSet
        // builds the full text from it.
        mDateTmpString = year + "/" + (monthOfYear + 1) + "/" + dayOfMonth;

        Calendar now = Calendar.getInstance();
        // The time picker opens on the current time in 24-hour mode and reports to onTimeSet.
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                EventListSettingActivity.this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                true
        );
        tpd.vibrate(false);
        tpd.show(getFragmentManager(), "Timepickerdialog");

    }
}
