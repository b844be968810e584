/*
 * Seat-count picker: minus and plus step a counter between min and max, starting from a default,
 * and submit hands the count to the host activity when it implements IEnterSeatActivity. The
 * bounds and the default arrive through the fragment arguments; the label is redrawn through
 * updateSeats after each step.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.view.View;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.android.R;
import com.dorvarel.interfaces.IEnterSeatActivity;

public class EnterSeatFragment extends BaseFragment {

    private int min, max, seats, defaultValue;

    /**
     * The starting value defaults to min.
     */
    public static EnterSeatFragment newInstance(int min, int max) {
        return newInstance(min, max, min);
    }

    public static EnterSeatFragment newInstance(int min, int max, int defValue) {
        EnterSeatFragment fragment = new EnterSeatFragment();
        Bundle args = new Bundle();
        args.putInt("min", min);
        args.putInt("max", max);
        args.putInt("defValue", defValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Reads the bundle passed to init, using the keys newInstance writes.
        min = savedInstanceState.getInt("min");
        max = savedInstanceState.getInt("max");
        defaultValue = savedInstanceState.getInt("defValue");

        AQUtility.debug("min", min);
        AQUtility.debug("max", max);
        AQUtility.debug("defValue", defaultValue);

        // The default is not checked against the bounds. With min 2, max 8 and defValue 10, the
        // count starts at 10, plus leaves it there because 11 > 8, and minus brings it to 9.
        seats = defaultValue;

        initView();
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_enter_seat;
    }

    private void initView() {
        // Clicks on the root view go to parentClicked, which is empty, so they do nothing.
        aq.id(R.id.parent).clicked(this, "parentClicked");
        updateSeats();
        aq.id(R.id.btn_minus).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never goes below min: with min 1 and seats 1, 0 >= 1 fails and the
                // count stays at 1.
                if (seats - 1 >= min) {
                    seats --;
                    updateSeats();
                }
            }
        });
        aq.id(R.id.btn_plus).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is redrawn even when the count is already at max and does not change.
                if (seats + 1 <= max)
                    seats ++;
                updateSeats();
            }
        });

        aq.id(R.id.btn_submit).clicked(this, "submitClicked");
    }

    public void submitClicked(View v){
        // With a host that does not implement the interface, submit does nothing.
        if (act instanceof IEnterSeatActivity)
            ((IEnterSeatActivity)act).onSubmitSeat(seats);
    }

    public void parentClicked(View v){

    }

    private void updateSeats() {
        aq.id(R.id.text_seats).text(String.valueOf(seats));
    }
}
