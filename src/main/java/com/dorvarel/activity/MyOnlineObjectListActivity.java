/*
 * Shows one of three list screens (queue tickets, pre-orders or reservations), chosen by an
 * integer code passed in through start. init checks the code against the range
 * QUEUING..RESERVATION. It then either places the matching fragment and toolbar title, or shows a
 * toast and finishes when the code is missing or out of range.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.android.R;
import com.dorvarel.fragment.PreOrderListFragment;
import com.dorvarel.fragment.ReservationListFragment;
import com.dorvarel.fragment.TicketListFragment;

public class MyOnlineObjectListActivity extends BaseActivity {
    private static final String INTENT_OBJECT_CODE = "intent.object.code";
    public static final int QUEUING = 1;
    public static final int PRE_ORDER = 2;
    public static final int RESERVATION = 3;

    @Override
    protected void init(Bundle savedInstanceState) {
        // A missing extra yields -1, which fails the range check below.
        int object_code = getInteger(INTENT_OBJECT_CODE, -1);
        // For example, codes 1, 2 and 3 pass, while 0, -1 or 4 show the toast and close the
        // screen.
        if (object_code > 0 && object_code <= RESERVATION) {
            showFragment(object_code);
        } else {
            showToast("internal error");
            finish();
        }
    }

    private void showFragment(int object_code) {
        BaseFragment fragment = null;
        // RESERVATION keeps this default title, and the other two codes overwrite it.
        int titleId = R.string.my_reservations;
        if (object_code == QUEUING) {
            fragment = TicketListFragment.newInstance();
            titleId = R.string.my_tickets;
        } else if (object_code == PRE_ORDER) {
            fragment = PreOrderListFragment.newInstance();
            titleId = R.string.pre_order;
        } else if (object_code  == RESERVATION) {
            fragment = ReservationListFragment.newInstance();
        }
        if (fragment != null) {
            // replace() swaps out any fragment already in the frame, so the frame holds one list.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
        }
        initAppBar(R.id.toolbar, titleId);
    }

    public static void start(Context ctx, int object_code) {
        Intent i = new Intent(ctx, MyOnlineObjectListActivity.class);
        i.putExtra(INTENT_OBJECT_CODE, object_code);
        ctx.startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_my_online_object_list;
    }
}
