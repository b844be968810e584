/*
 * Shows offers as a flippable stack of cards, with one child fragment per offer. init builds the
 * pager adapter and stack, then setupRewards takes the list from the hosting IOfferActivity.
 * setOfferCards rebuilds the card fragments in reverse order and moves to the last page, which
 * holds the first offer. updateOffers redraws existing cards in place by matching offer ids,
 * without rebuilding. Brightness is raised while the fragment is resumed and restored on pause.
 */
package com.dorvarel.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvovia.util.AppUtility;
import com.androidquery.util.AQUtility;
import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.bartoszlipinski.flippablestackview.StackPageTransformer;
import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.activity.RewardDetailActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Reward;
import com.dorvarel.interfaces.IOfferActivity;
import com.dorvarel.util.StartupManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OffersFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    /**
     * offers holds the list as given. offerFragments holds the same offers as cards in reverse
     * order.
     */
    protected List<Offer> offers;
    private List<OfferFragment> offerFragments;
    protected OfferAdapter mAdapter;
    /**
     * Counts rebuilds. getItemId mixes it in so each rebuild produces item ids the pager has not
     * seen.
     */
    private int cardsGeneration;

    private static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", AppUtility.getAppLocale(MainApplication.getApp()));
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

	public static OffersFragment newInstance() {
		return new OffersFragment();
    }
	
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		
		// The stack exists first, so the host's offers are stacked with the first on top.
		initView();
		setupRewards();
	}
	
	@Override
	protected int getContainerView() {
		return R.layout.fragment_offers;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity)act).setBrightness(0.8f);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((BaseActivity)act).setBrightness(false);
	}
	
	/**
	 * Compares only the id sequence, so order matters: [a,b] against [b,a] is false. Two nulls are
	 * equal; one null is not.
	 */
	protected static boolean same(List<Offer> offers1, List<Offer> offers2) {
		if (offers1 == null && offers2 == null)
       		return true;
       	
		if (offers1 == null || offers2 == null)
       		return false;
		
       	if (offers1.size() != offers2.size())
       		return false;
       	for (int i = 0; i < offers1.size(); i++) {
       		Offer offer1 = offers1.get(i);
       		Offer offer2 = offers2.get(i);
       		if (!offer1.getId().equals(offer2.getId()))
       			return false;
       	}
       	return true;
	}
	
	protected void setupRewards() {
		// Prefers the host activity's list. Otherwise it falls back to the fragment's own field.
		offers = getOffers();
		if (offers == null) {
			offers = new ArrayList<>();
		}
		// A missing list becomes an empty one so setOfferCards never iterates null. Not an append:
		// MyOffersFragment builds its cards only for a new list.
		setOfferCards(offers, false);
	}

	/**
	 * Rebuilds every card. For [A,B,C] the fragments become [C,B,A], the count is 3, and
	 * setCurrentItem(2) shows A.
	 */
	public void setOfferCards(List<Offer> offers, boolean animate) {
		if (offerFragments == null) {
			offerFragments = new ArrayList<>();
		} else {
			offerFragments.clear();
		}
		// The increment must come before notifyDataSetChanged so getItemId already returns the new
		// ids.
		cardsGeneration++;

		for (Offer offer: offers) {
			OfferFragment fragment = OfferFragment.newInstance(offer);
			offerFragments.add(fragment);
		}

		Collections.reverse(offerFragments);

		// mAdapter is null only before initView; in that case just the fragment list is built.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();

			FlippableStackView flippable = (FlippableStackView) aq.id(R.id.stack).getView();
			// An empty list skips setCurrentItem, because count - 1 would be -1.
			if (flippable != null && mAdapter.getCount() > 0) {
				flippable.setCurrentItem(mAdapter.getCount() - 1);
			}
		}
    }

	/**
	 * Does nothing for a null or empty list. If ids repeat, the later offer in the list wins in
	 * the map.
	 */
	protected void updateOffers(List<Offer> offers) {
		if (offers == null || offers.isEmpty()) {
			return;
		}

		Map<String, Offer> map = new HashMap<>();
		for (Offer offer: offers) {
			map.put(offer.getId(), offer);
		}

		for (OfferFragment fragment: offerFragments) {
			Offer oldOffer = fragment.offer;
			// fragment.offer is set only in the card's init, so a non-null value means its views
			// exist and can be redrawn. Otherwise the offer is read from its arguments.
			boolean viewAttached = (oldOffer != null);
			if (oldOffer == null) {
				Bundle args = fragment.getArguments();
				if (args != null )
					oldOffer = (Offer) args.getSerializable(OfferFragment.KEY_OFFER);
			}

			if (oldOffer != null) {
				Offer offer = map.get(oldOffer.getId());
				if (offer != null) {
					try {
						// Replaces the stored argument so it matches the new offer. Any exception
						// here is only logged, and the view update still runs.
						Bundle args = fragment.getArguments();
						if (args != null)
							args.putSerializable(OfferFragment.KEY_OFFER, offer);
					} catch (Exception e) {
						AQUtility.debug(e);
					}

					// Cards whose views were never built get only the new argument.
					if (viewAttached)
						fragment.updateOffer(offer);
				}
			}
        }
	}
	
	protected List<Offer> getOffers() {
		if (act instanceof IOfferActivity)
			return ((IOfferActivity)act).getOffers();
		return offers;
	}
	
	private void initView() {
		// Uses the child fragment manager, so the card fragments are owned by this fragment.
		mAdapter = new OfferAdapter(getChildFragmentManager());

		FlippableStackView stack = (FlippableStackView) aq.id(R.id.stack).getView();
		// Builds a vertical stack centred in the view; the numeric arguments are passed to the
		// library as given.
		stack.initStack(4, StackPageTransformer.Orientation.VERTICAL, 0.8f, 0.7f, 0.8f, StackPageTransformer.Gravity.CENTER);
		stack.setAdapter(mAdapter);
		stack.setOnPageChangeListener(this);
	}
	
	public void tcClicked(View v) {
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        if (!TextUtils.isEmpty(url))
            WebviewActivity.start(act, url, getString(R.string.terms_and_condition));
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int i) {
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	private class OfferAdapter extends FragmentPagerAdapter {

		public OfferAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return offerFragments.get(pos);
		}

		/**
		 * Example: generation 2, position 1 gives (2 << 32) | 1 = 8589934593. pos is never
		 * negative, so the OR only fills the low 32 bits.
		 */
		@Override
		public long getItemId(int pos) {
			// Each new card list gets its own ids, so cached fragments of an old list are not reused.
			return ((long) cardsGeneration << 32) | pos;
		}

		@Override
		public int getItemPosition(Object object) {
			// A fragment from an earlier list returns POSITION_NONE, so the pager drops it after
			// notifyDataSetChanged.
			return offerFragments != null && offerFragments.contains(object) ? offerFragments.indexOf(object) : POSITION_NONE;
		}

		@Override
		public int getCount() {
			// The count is 0 until setOfferCards first runs.
			return (offerFragments == null)? 0 : offerFragments.size();
		}
	}
	
	public static class OfferFragment extends BaseFragment {
		private static final String KEY_OFFER = "key.offer";
		
		/**
		 * Stays null until init, which updateOffers uses to tell whether the card's views exist.
		 */
		private Offer offer;
		private boolean front;

		public static OfferFragment newInstance(Offer offer) {
			OfferFragment fragment = new OfferFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable(KEY_OFFER, offer);
			fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override
		protected void init(Bundle savedInstanceState) {
			super.init(savedInstanceState);
			
			front = true;
			// Reads the offer under the same key that newInstance wrote into the arguments.
			offer = (Offer) savedInstanceState.getSerializable(KEY_OFFER);
			
			initView();
		}
		
		@Override
		protected int getContainerView() {
			return R.layout.card_item_rewards;
        }
		
		private void initView() {
			// AQuery calls cardClicked by name, so the method must stay public with this name.
			aq2.id(R.id.container_content).clicked(this, "cardClicked");

            // Despite its name, this value is the screen height in pixels. Below 1000, for example
            // on an 854px screen, the QR image is cut to 140dp high.
            final float density = getActivity().getResources().getDisplayMetrics().heightPixels;
            if (density < 1000) {
                ImageView qrcode = aq.id(R.id.image_qr_code).getImageView();
                int imageSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
                qrcode.getLayoutParams().height = imageSize;
                qrcode.requestLayout();
            }

			updateFront();
		}

		public void cardClicked(View view) {
			RewardDetailActivity.start(act, offer);
		}
		
		private void updateFront() {
			// White background and black text are the defaults; brand colours override them.
			String bgClr = "#FFFFFF";
			String textClr = "#000000";
			int textColor = Color.parseColor("#000000"), bgColor = Color.parseColor("#FFFFFF");

			Brand brand = offer.getBrand();
			if (brand != null) {
				Map<String, String> colors = brand.getColors();
				if (colors != null) {
					// A missing key yields null, which the isEmpty checks below turn back into the
					// default. A non-empty but malformed value makes parseColor throw.
					bgClr = colors.get("bg");
					textClr = colors.get("text");
				}
				
				if (TextUtils.isEmpty(bgClr))
					bgClr = "#FFFFFF";
				if (TextUtils.isEmpty(textClr))
					textClr = "#000000";

				textColor = Color.parseColor(textClr);
				bgColor = Color.parseColor(bgClr);
				
				aq2.id(R.id.text_brand_name).text(brand.getName());

				String url = brand.getImage("wlogo", 300);
				// With no "wlogo" image, the brand name is shown as text in the brand colour;
				// otherwise the logo replaces it.
				if (TextUtils.isEmpty(url)) {
					aq2.id(R.id.image_brand).gone();
					aq2.id(R.id.text_brand_name).visible().text(brand.getName()).textColor(textColor);
				} else {
					aq2.id(R.id.text_brand_name).gone();
					aq2.id(R.id.image_brand).visible().image(url, true, true, 0, 0);
				}
			}
			
			String url = offer.getQrcodeUrl();
			if (!TextUtils.isEmpty(url))
				aq2.id(R.id.image_qr_code).image(url);
			
			long expire = offer.getExpire();
			// An expiry of zero or less hides the expiry line.
			if (expire > 0) {
				String text = OffersFragment.dateFormat.format(new Date(expire));
				aq2.id(R.id.text_expire).visible().text(getString(R.string.reward_effective_date, text));
			} else {
				aq2.id(R.id.text_expire).gone();
			}
			
			Reward reward = offer.getReward();
			if (reward != null) {
				aq2.id(R.id.text_name).text(reward.getName());
			}
			
			updateTextColor(textColor, R.id.text_cannot_reuse, R.id.text_name, R.id.text_expire);
			// MULTIPLY tints the background image, so its white areas take the brand background
			// colour.
			updateImageColor(R.id.image_bg_reward, bgColor);
			updateImageColor(R.id.image_info, textColor);
		}
		
		private void updateImageColor(int id, int color) {
			aq2.id(id).getImageView().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		
		private void updateTextColor(int color, int...ids) {
			final int size = ids.length;
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					aq2.id(ids[i]).textColor(color);
				}
			}
		}
		
		/**
		 * Ignores null, a card whose views are not built yet, and an offer with a different id.
		 * Only a matching id redraws the card.
		 */
		public void updateOffer(Offer offer) {
			if (offer == null)
				return;

			Offer oldOffer = this.offer;
			if (oldOffer == null || !oldOffer.getId().equals(offer.getId()))
				return;
			
			this.offer = offer;
			updateFront();
		}
	}
}
