/*
 * Lists 30 generated labels in a RecyclerView whose rows can be swiped toward the start. The touch
 * callback moves only each row's TextView, scaled down from the finger's travel. onSwiped does
 * nothing, so no row is removed and the items list never changes.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;

public class SwipeListActivity extends BaseActivity {

    private List<String> items;



    @Override
    protected int getLayout() {
        return R.layout.activity_swipe_list;
    }

    @Override
    protected void init(Bundle savedInstanceState) {


        // Items must be filled before the adapter is attached, because getItemCount reads the
        // list.
        setData();

        ListAdapter adapter = new ListAdapter();
        RecyclerView rv = (RecyclerView)aq.id(R.id.recyclerView).getView();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback();
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(rv);

    }

    private void setData() {
        items = new ArrayList<>();

        for (int i = 0; i < 30; i++){

            // For example, i = 3 gives the label "======== A3 ========".
            items.add("======== A" + i + " ========");
        }
    }


    public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
        float maxWidth = 0f;
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Swipe toward start only; no drag directions, so onMove is never used to reorder
            // rows.
            int swipeFlags = ItemTouchHelper.START;
            return makeMovementFlags(0, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;

        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The RecyclerView width is read on the first draw and cached for later frames.
            if(maxWidth <= 0){
                maxWidth = aq.id(R.id.recyclerView).getView().getWidth();
            }

            ViewHolder holder = (ViewHolder) viewHolder;

            float reference = 200;
            // Scales the finger travel so a full-width swipe moves the text 200 px. For example, a
            // width of 1000 and dX = -500 give -100. super.onChildDraw is not called, so the row
            // itself stays in place.
            float translation = reference / maxWidth * dX;
            AQUtility.debug("dX", dX);
            AQUtility.debug("translationX", translation);
            holder.textView.setTranslationX(translation);
        }



    }

    public static void start(Context context) {
        Intent i = new Intent(context, SwipeListActivity.class);
        context.startActivity(i);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_title);
        }
    }



    private class ListAdapter extends RecyclerView.Adapter<ViewHolder> {

        public ListAdapter () {

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from item_swipe_item, and the holder keeps its text_title view.
            View v = aq.inflate(null, R.layout.item_swipe_item, parent);

            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            String item = items.get(position);

            holder.textView.setText(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }



}
