/*
 * Binds each Offer to a fixed-width card showing its reward image, brand logo, reward name and
 * expiry date, and reports taps to an optional listener. Holders keep no view references: each
 * bind builds an AQuery on the item view and looks the views up by id. The list is read on every
 * bind and count, so its current contents are what is drawn.
 */
package com.dorvarel.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Offer;
import com.dorvarel.data.Reward;
import com.dorvarel.util.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Horizontal cards of the member's offers on the home screen: reward image, brand logo, name and
 * expiry. The list is the caller's own, so changes to it show after notifyDataSetChanged.
 */
public class JetsoRecyclerViewAdapter extends RecyclerView.Adapter<JetsoRecyclerViewAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position, List<Offer> offers);
    }

    private final Activity activity;
    private final List<Offer> offers;
    private OnItemClickListener listener;

    public JetsoRecyclerViewAdapter(Activity activity, List<Offer> offers) {
        this.activity = activity;
        this.offers = offers;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_mireward_won, parent, false);
        // Each card is two-fifths of the screen width, e.g. 1080 px gives 432 px cards, so about
        // two and a half cards show at once.
        view.getLayoutParams().width = activity.getResources().getDisplayMetrics().widthPixels * 2 / 5;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Offer offer = offers.get(position);
        AQuery aq = new AQuery(holder.itemView);
        Reward reward = offer.getReward();
        String image = reward != null && reward.getImage() != null ? reward.getImage().getUrl() : null;
        // A recycled card is set to image 0 when the offer has no image URL, so it does not keep
        // the previous offer's picture.
        if (!TextUtils.isEmpty(image)) aq.id(R.id.image_reward).image(image);
        else aq.id(R.id.image_reward).image(0);
        aq.id(R.id.text_rewardTitle).text(reward != null ? reward.getName() : "");
        Brand brand = offer.getBrand();
        // A null brand or an empty logo URL falls through to image 0, as the reward image does.
        String logo = brand != null ? brand.getIcon("logo", 300) : null;
        if (!TextUtils.isEmpty(logo)) aq.id(R.id.image_brandLogo).image(logo);
        else aq.id(R.id.image_brandLogo).image(0);
        aq.id(R.id.text_expire).text(activity.getString(R.string.reward_effective_date,
                DateUtil.dateFormat.format(new Date(offer.getExpire()))));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not taken from the bind, so a card that has
                // moved reports its current index; a card being removed gives NO_POSITION and is
                // ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) listener.onClick(pos, offers);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called on it.
        return offers == null ? 0 : offers.size();
    }
}
