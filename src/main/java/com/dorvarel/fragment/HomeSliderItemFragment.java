/*
 * Lists orders, tickets or reservations, each with a QR code, and opens the matching detail screen
 * when a row is tapped. newInstance stores the list in the arguments, and init reads it back from
 * the bundle it gets, fills the adapter and wires the list. Each row gets its item as the view
 * tag, and the click listener reads that tag to pick an activity by the item's type.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.data.PageAdapter;
import com.elvovia.util.ImageUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.OrderDetailActivity;
import com.dorvarel.activity.ReservationDetailActivity;
import com.dorvarel.activity.TicketActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Order;
import com.dorvarel.data.Reservation;
import com.dorvarel.data.Ticket;
import com.dorvarel.interfaces.QRCodeObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HomeSliderItemFragment<T extends QRCodeObject> extends BaseFragment {

    private static final String KEY_DATA = "key.data";

    private DataAdapter adapter;
    private List<T> data;

    public static <T extends QRCodeObject> HomeSliderItemFragment newInstance(List<T> data) {
        HomeSliderItemFragment f = new HomeSliderItemFragment();
        Bundle bundle = new Bundle();
        // The cast requires callers to pass an ArrayList; any other List type throws
        // ClassCastException here.
        bundle.putSerializable(KEY_DATA, (ArrayList<T>) data);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected void init(Bundle state) {
        super.init(state);

        data = (List<T>) state.getSerializable(KEY_DATA);
        adapter = new DataAdapter();
        initView();
    }

    private void initView() {
        adapter.set(data);
        aq.id(R.id.list).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item stored on the row by render instead of asking the adapter by
                // position. Types other than Order, Ticket and Reservation are ignored.
                QRCodeObject object = (QRCodeObject)view.getTag();
                if (object instanceof Order) {
                    Order order = (Order) object;
                    OrderDetailActivity.start(act, order);
                } else if (object instanceof Ticket) {
                    Ticket ticket = (Ticket) object;
                    TicketActivity.start(act, ticket);
                } else if (object instanceof Reservation) {
                    Reservation reservation = (Reservation) object;
                    ReservationDetailActivity.start(act, reservation);
                }
            }
        });
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_home_slider_item;
    }

    private class DataAdapter extends PageAdapter<T> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_home_slider, parent);
            }

            T t = getItem(position);
            // The title is the item's Java class name, so an Order row reads "Order".
            String title = t.getClass().getSimpleName();
            String codeText = t.getQRCodeContent("zh");

            aq2.recycle(convertView);
            aq2.tag(t);

            aq2.id(R.id.text_title).text(title);
            if (!TextUtils.isEmpty(codeText)) {
                // The QR side is 176 dp in pixels, capped at 500: at 3 pixels per dp, 176 dp is
                // 528 px, so 500 is used.
                int imageSize = Math.min(AQUtility.dip2pixel(act, 176), 500);
                String qrUrl = null;
                try {
                    // The QR code encodes the URL-encoded form of the content text, not the raw
                    // text. UTF-8 is always present on Java platforms, so the catch is only there
                    // to satisfy the checked exception.
                    qrUrl = URLEncoder.encode(codeText, "UTF-8");
                    aq2.id(R.id.image_qr_code).image(ImageUtility.generateQRCode(qrUrl, imageSize, imageSize, 0));
                } catch (UnsupportedEncodingException e) {
                    AQUtility.report(e);
                }
            } else {
                // An item with no QR content has its old image cleared, so a reused row does not
                // show another item's code.
                aq2.id(R.id.image_qr_code).clear();
            }
            return convertView;
        }
    }
}
