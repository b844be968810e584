/*
 * Hosts the message list fragment together with a delete bar for it. The bar is shown while the
 * list is in edit mode, and its delete button forwards to the fragment. Back presses during edit
 * mode go to the fragment rather than closing the screen. switchMode is the only place that
 * changes the edit flag, and it sets the bar's visibility at the same time.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.MessageListFragment;

public class InboxActivity extends BaseActivity {

    private MessageListFragment mMessageListFragment;
    private boolean mEditing = false;

    public static void start(Context activity) {
        Intent intent = new Intent(activity, InboxActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        track("inbox");
        initAppBar(R.id.toolbar, R.string.notification);


        FragmentManager fm = getSupportFragmentManager();
        if (mMessageListFragment == null) {
            mMessageListFragment = MessageListFragment.newInstance();
        }
        fm.beginTransaction().replace(R.id.frame, mMessageListFragment).commit();
        // The handler is named by this string, so bottomBarDeleteBtnClicked must keep its name and
        // its public View signature.
        aq.id(R.id.buttom_detele).clicked(this,"bottomBarDeleteBtnClicked");
    }

    public void bottomBarDeleteBtnClicked(View v){
        if(mMessageListFragment!=null)
            mMessageListFragment.onDeleteClick();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no fragment, or outside edit mode, the default back behaviour runs; otherwise the
     * fragment handles the press.
     */
    public void onBackPressed() {
        if(mMessageListFragment==null||!mEditing)
            super.onBackPressed();
        else
            mMessageListFragment.onBackPressed();
    }

    public void switchMode(boolean editmode){
        if(editmode) {
            mEditing=true;
            aq.id(R.id.inbox_deteleBar).visible();
        }else{
            mEditing=false;
            aq.id(R.id.inbox_deteleBar).gone();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_inbox;
    }
}
