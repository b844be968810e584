/*
 * Hosts CakePreorderDetailFragment for one cake Item that is passed in through the intent. init
 * sets the toolbar title, reads the item back under KEY_CAKE and lets initView hand it to the
 * fragment it adds. The toolbar's home button goes back the same way as the back key.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Item;
import com.dorvarel.fragment.CakePreorderDetailFragment;

public class CakePreorderDetailActivity extends BaseActivity {

    private final static String KEY_CAKE = "key.cake";
    private Item cake;

    public static void start(Context context, Item item) {
        Intent intent = new Intent(context, CakePreorderDetailActivity.class);
        // The Item travels as an intent extra, so it must stay a type an Intent can carry, such as
        // Parcelable or Serializable.
        intent.putExtra(KEY_CAKE, item);
        context.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, getString(R.string.cake_product));
        // The item is read back under the same key that start wrote.
        cake = get(Item.class, KEY_CAKE);
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initView() {
        // The fragment is added under the tag "cakePreprder" into R.id.frame, unless a recreated
        // activity restored it.
        if (getSupportFragmentManager().findFragmentByTag("cakePreprder") != null) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame, CakePreorderDetailFragment.newInstance(cake), "cakePreprder").commit();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cake_preorder;
    }
}
