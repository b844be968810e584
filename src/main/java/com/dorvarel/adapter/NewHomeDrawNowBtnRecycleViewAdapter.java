/*
 * Builds one full-width TextView per string of the array, styled in code rather than inflated, and
 * passes the tapped index together with the whole array to an optional listener.
 */
package com.dorvarel.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvarel.android.R;

/**
 * One button per entry (e.g. "draw once", "draw five times") in the lucky-draw popup.
 */
public class NewHomeDrawNowBtnRecycleViewAdapter extends RecyclerView.Adapter<NewHomeDrawNowBtnRecycleViewAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position, String[] data);
    }

    private final String[] data;
    private OnRecyclerViewItemClickListener listener;

    public NewHomeDrawNowBtnRecycleViewAdapter(String[] data) {
        this.data = data;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView button;

        ViewHolder(TextView button) {
            super(button);
            this.button = button;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Sizes are given in dp and turned into pixels by the screen density, e.g. density 3 gives
        // a 144 px tall button with 24 px margins above and below.
        float dp = parent.getResources().getDisplayMetrics().density;
        TextView button = new TextView(parent.getContext());
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * dp));
        params.setMargins(0, (int) (8 * dp), 0, (int) (8 * dp));
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        // A bare number here is read as scaled pixels, so the text follows the user's font size
        // setting.
        button.setTextSize(16);
        button.setBackgroundResource(R.drawable.selector_dialog_red_button);
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.button.setText(data[position]);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the adapter position at click time keeps the index current after
                // changes, and NO_POSITION during removal is skipped.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) listener.onItemClick(v, pos, data);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array gives no buttons rather than failing in onBindViewHolder.
        return data == null ? 0 : data.length;
    }
}
