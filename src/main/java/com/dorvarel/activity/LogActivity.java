/*
 * Shows a list of account activity entries fetched from the server, each row with a description
 * and a time relative to now. The init method attaches the LogAdapter to the list, hides the
 * empty-state text and sends the request. The callback turns the response's data array into
 * Activity objects and hands them to the adapter. It shows the empty-state text whenever nothing
 * usable came back.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.TimeUtility;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.BaseActivity;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Activity;
import com.dorvarel.util.AlertUtil;

import com.dorvarel.android.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogActivity extends BaseActivity{

    private LogAdapter adapter;

    @Override
    protected int getLayout() {
        return R.layout.activity_log_list;
    }

    public static void start(Context context){
        Intent intent = new Intent(context, LogActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.activity_log);
        adapter = new LogAdapter();
        aq.id(R.id.list).adapter(adapter).itemClicked(this, "itemClicked");
        aq.id(R.id.text_empty).gone();
        // The request is sent only after the adapter exists, so the callback always has an adapter
        // to fill.
        ajaxActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LogAdapter extends PageAdapter<Activity> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                // Inflation happens only when the list offers no recycled row; recycled rows are
                // rebound below.
                convertView = aq.inflate(convertView, R.layout.list_item_log, parent);

            }
            Activity activity = getItem(position);
            // Rebinds the helper to this row, so the following id lookups find views inside this
            // row and not inside a previously rendered one.
            aq2.recycle(convertView);
            aq2.id(R.id.tv_log_title).text(activity.getDesc());
            long d = activity.getCreate();
            CharSequence text = TimeUtility.relativeSmartTime(System.currentTimeMillis(), d);
            aq2.id(R.id.tv_log_date).text(text);
            return convertView;
        }
    }

    private void ajaxActivity(){
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/activity.json");
        // The last argument names the public method that receives the result by name, so renaming
        // ajaxActivityCb breaks the callback.
        aq.progress(getProgressDialog()).auth(ah).get(url, null, JSONObject.class, this, "ajaxActivityCb");
    }

    /**
     * A null json gives an error alert and the empty text. A json without a data array leaves
     * transform null, so the empty text shows with no alert. An empty array clears the adapter and
     * also shows the empty text.
     */
    public void ajaxActivityCb(String url, JSONObject json, AjaxStatus status){
        List<Activity> transform = null;
        if (json != null){
            JSONArray data = json.optJSONArray("data");
            if (data != null){
                transform = Data.transform(Activity.class, data);
                adapter.set(transform);
                aq.id(R.id.text_empty).gone();
            }
        }else {
            AlertUtil.showAlertError(this, status);
        }
        if (transform == null || transform.isEmpty()){
            aq.id(R.id.text_empty).visible();
        }
    }

    public void itemClicked(View v){

    }
}
