package com.elvovia.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.util.AQUtility;
import com.elvovia.util.PrefUtility;

import java.io.Serializable;

/**
 * Base fragment: inflates getContainerView(), prepares aq/aq2 on it and calls init(arguments)
 * once the activity is created. While resumed it calls refreshUI every getUIRefreshInterval() ms.
 */
public abstract class BaseFragment extends Fragment {

	public static String SECURE = PrefUtility.getSecure();

	/** The host activity when it is a BaseActivity, from onAttach on. */
	protected BaseActivity act;
	protected AGQuery aq, aq2;

	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refreshUI();
			AQUtility.postDelayed(this, getUIRefreshInterval());
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof BaseActivity) {
			act = (BaseActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = getContainerView() == 0 ? null : inflater.inflate(getContainerView(), container, false);
		aq = new AGQuery(getActivity(), root);
		aq2 = new AGQuery(getActivity(), root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SECURE = PrefUtility.getSecure();
		Bundle args = getArguments();
		init(args != null ? args : new Bundle());
	}

	/** The layout of the fragment; 0 for none. */
	protected int getContainerView() {
		return 0;
	}

	/** Called with the fragment's arguments (empty when it has none). */
	protected void init(Bundle args) {
		init();
	}

	protected void init() {
	}

	protected int getMenu() {
		return 0;
	}

	protected int getUIRefreshInterval() {
		return 0;
	}

	protected void refreshUI() {
	}

	public void refresh() {
		refreshUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUIRefreshInterval() > 0) {
			AQUtility.postDelayed(refresher, getUIRefreshInterval());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AQUtility.removePost(refresher);
	}

	/** The argument as a T, or null when missing or of another type. */
	public <T> T get(Class<T> cls, String key) {
		Bundle b = getArguments();
		Serializable s = b == null ? null : b.getSerializable(key);
		return cls.isInstance(s) ? cls.cast(s) : null;
	}
}
