/*
 * List footer that inflates list_footer_mirewards and opens the lottery terms page in a web view.
 * Only the one-argument constructor inflates the layout and sets act and aq, and because of the
 * cast it needs an Activity context.
 */
package com.dorvarel.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvovia.base.AGQuery;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.util.StartupManager;

public class MIRewardsFooterView extends RelativeLayout
{

	private Activity act;
	private AGQuery aq;
	
	public MIRewardsFooterView(Context context)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.list_footer_mirewards, this, true);
		act = (Activity)context;
		aq = new AGQuery(act, v);
		initView();
	}

	public MIRewardsFooterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}

	public MIRewardsFooterView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void tcClicked(View v)
	{
		// An empty or missing link does nothing; otherwise the page opens with the
		// terms-and-condition string as its title.
		String tcLink = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
		if(!TextUtils.isEmpty(tcLink))
		{
			WebviewActivity.start(act, tcLink, act.getString(R.string.terms_and_condition));
		}
	}
	
	private void initView()
	{
	}
	
}
