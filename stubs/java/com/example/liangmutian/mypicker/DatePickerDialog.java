// Stand-in for liangmutian mypicker's DatePickerDialog: only the members this app calls; a dialog with year, month and day pickers, bounded by a maximum date, that reports {year, month, day}.
package com.example.liangmutian.mypicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerDialog extends Dialog {
    private static final int MIN_YEAR = 1900;

    public interface OnDateSelectedListener {
        /** date = {year, month 1-12, day 1-31}. */
        void onDateSelected(int[] date);

        void onCancel();
    }

    private DatePickerDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private OnDateSelectedListener listener;
        // the select values are one less than the year, month and day they stand for
        private int selectYear = MIN_YEAR - 1;
        private int selectMonth;
        private int selectDay;
        private int maxYear = Calendar.getInstance().get(Calendar.YEAR);
        private int maxMonth = 12;
        private int maxDay = 31;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnDateSelectedListener(OnDateSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setSelectYear(int year) {
            selectYear = year;
            return this;
        }

        public Builder setSelectMonth(int month) {
            selectMonth = month;
            return this;
        }

        public Builder setSelectDay(int day) {
            selectDay = day;
            return this;
        }

        public Builder setMaxYear(int year) {
            maxYear = year;
            return this;
        }

        public Builder setMaxMonth(int month) {
            maxMonth = month;
            return this;
        }

        public Builder setMaxDay(int day) {
            maxDay = day;
            return this;
        }

        public DatePickerDialog create() {
            final DatePickerDialog dialog = new DatePickerDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final NumberPicker year = picker(MIN_YEAR, Math.max(MIN_YEAR, maxYear), selectYear + 1);
            final NumberPicker month = picker(1, 12, selectMonth + 1);
            final NumberPicker day = picker(1, 31, selectDay + 1);
            final Runnable bound = new Runnable() {
                @Override
                public void run() {
                    month.setMaxValue(year.getValue() == maxYear ? maxMonth : 12);
                    int days = new GregorianCalendar(year.getValue(), month.getValue() - 1, 1)
                            .getActualMaximum(Calendar.DAY_OF_MONTH);
                    boolean atMax = year.getValue() == maxYear && month.getValue() == maxMonth;
                    day.setMaxValue(atMax ? Math.min(days, maxDay) : days);
                }
            };
            NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    bound.run();
                }
            };
            year.setOnValueChangedListener(onChange);
            month.setOnValueChangedListener(onChange);
            bound.run();

            LinearLayout pickers = new LinearLayout(context);
            pickers.addView(year, new LinearLayout.LayoutParams(0, -2, 1));
            pickers.addView(month, new LinearLayout.LayoutParams(0, -2, 1));
            pickers.addView(day, new LinearLayout.LayoutParams(0, -2, 1));
            Button cancel = new Button(context);
            cancel.setText(android.R.string.cancel);
            Button ok = new Button(context);
            ok.setText(android.R.string.ok);
            LinearLayout buttons = new LinearLayout(context);
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
            buttons.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(pickers);
            root.addView(buttons);
            dialog.setContentView(root);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (listener != null) listener.onCancel();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onDateSelected(new int[]{year.getValue(), month.getValue(), day.getValue()});
                    dialog.dismiss();
                }
            });
            return dialog;
        }

        private NumberPicker picker(int min, int max, int value) {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(Math.max(min, Math.min(max, value)));
            picker.setWrapSelectorWheel(false);
            return picker;
        }
    }
}
