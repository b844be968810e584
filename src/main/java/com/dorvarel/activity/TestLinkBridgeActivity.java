/*
 * Shows a fixed list of deep-link strings and, when one is tapped, hands that exact string to
 * LinkBridge so its navigation can be tried by hand. init builds the adapter before initView binds
 * it to the list, and taps reach itemClicked through the handler name registered there.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.util.LinkBridge;

public class TestLinkBridgeActivity extends BaseActivity {
    private ArrayAdapter<String> adapter;

    @Override
    protected void init(Bundle savedInstanceState) {
        // Each entry is shown verbatim and passed unchanged to LinkBridge, so adding a string here
        // is the only step needed to make it tappable.
        String[] list = {
                "mxone://brand/100004/stores",
                "mxone://home",
                "mxone://page/lottery_instruction",
                "mxone://page/lottery_dashboard",
                "mxone://page/lottery_brands",
                "mxone://page/lottery_intro",
                "mxone://pre_order",
                "mxone://pre_order/brand/100053",
                "mxone://profile",
                "mxone://search/queue",
                "mxone://home/queue",
                "mxone://queue/brand/100004/store/106510",
                "mxone://ticket/0003f115-19b0-4899-b305-5a4ed55c85c6",
                "mxone://reservation/brand/100004/store/106510",
                "mxone://home/reservation",
                "mxone://rewards/list",
                "mxone://page/reward_history",
                "mxone://rewards/card",
                "mxone://search",
                "mxone://page/spending_history",
                "mxone://brand/100004/store/106510",
                "mxone://reservation/9b41491f-047c-4e03-bf80-c2a3728a23a9",
                "mxone://page/invite_friends",
        };
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);

        initView();
    }

    private void initView() {
        // The tap handler is bound by the method name "itemClicked", so renaming that method
        // breaks the binding without a compile error.
        aq.id(R.id.list).adapter(adapter)
                .itemClicked(this, "itemClicked");
    }

    public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
        String link = (String) parent.getItemAtPosition(position);
        AQUtility.debug("itemClicked", link);
        // The second constructor argument is always an empty string here, whichever link was
        // tapped.
        new LinkBridge(link, "").action(this);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, TestLinkBridgeActivity.class));
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_test_link_bridge;
    }
}
