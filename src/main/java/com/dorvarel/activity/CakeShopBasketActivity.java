/*
 * Hosts the cake basket fragment under an app bar, with Up acting as back. initView adds a new
 * CakeShopBasketFragment to the frame only when the frame holds none, so a recreated activity
 * whose fragment was restored does not get a second copy.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.fragment.CakeShopBasketFragment;

public class CakeShopBasketActivity extends BaseActivity
{
	@Override
	protected void init(Bundle savedInstanceState)
	{
		initAppBar(R.id.toolbar, getString(R.string.cakepreoder_cart));
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up just returns to the previous screen, the same as the system back button.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void initView()
	{
		Fragment fragment = CakeShopBasketFragment.newInstance();
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.frame) != null)
		{
			return;
		}
		FragmentTransaction transaction = fm.beginTransaction();
		// A new fragment is added only when the frame does not already hold one.
		transaction.add(R.id.frame, fragment).commit();
	}

	@Override
	protected int getLayout()
	{
		return R.layout.activity_cake_shop_basekt;
	}

	public static void start(Context packageContext)
	{
		Intent i = new Intent(packageContext, CakeShopBasketActivity.class);
		packageContext.startActivity(i);
	}
}
