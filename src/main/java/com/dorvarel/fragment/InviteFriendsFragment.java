/*
 * Builds the invite-friends referral screen from the signed-in profile's Crm counters and the
 * startup configuration. init measures the shorter screen side and derives the grid cell width.
 * ajaxGetData then fills the fields that every later step reads, so the order of those calls
 * matters. Depending on isShowComingSoon, it either shows the placeholder image or lets initView
 * lay out the banner, the counter, the slot grid, the dates, the referral code copy and the share
 * button. The grid reads recyclerViewData, which the nested adapter holds by reference, and each
 * cell is sized from itemWidth.
 */
package com.dorvarel.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.util.IntentUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Ad;
import com.dorvarel.data.Crm;
import com.dorvarel.order.GridSpaceDecoration;
import com.dorvarel.ui.FrequencyProgram.FrequencyHelper;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareInviteFriendsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFriendsFragment extends BaseFragment {
    String TAG = "InviteFriendsFragment.debug";
    /**
     * Backing list for the slot grid; the adapter keeps this same list, so clearing or refilling
     * it here changes what the grid shows.
     */
    private List<InviteFriendsRecyclerViewItem> recyclerViewData = new ArrayList<>();
    /**
     * Slots per reward cycle, read from getEveryXMembers; it sets the number of grid cells and the
     * number after the slash in the counter, and the default of 1 hides the grid.
     */
    int cycleNumber = 1;
    TextView inviteFriendsNumber = null;
    String giftName = null;
    String imageUrl = null;
    String comingSoonImageUrl = null;
    Date startDate;
    Date endDate;
    int itemWidth = 0;
    /**
     * Set true by a "referral" ad and false by a "referral-order" ad in ajaxGetData; true shows
     * the promotion page, false shows the placeholder.
     */
    boolean isShowComingSoon = false;
    int screenWidth = 0;
    String promotionTitle = null;
    /**
     * Count shown before the slash in the counter; slots whose index is below it get the filled
     * icon without a label.
     */
    int recruitmentreminde = 0;
    int noofrecruitedmembers = 0;
    int personalCap = 0;
    String referralCode;
    int spanCount;
    String WebUrl;
    String WebTitle;
    public String shareValue = null;

    public static InviteFriendsFragment newInstance() {
        return new InviteFriendsFragment();
    }

    @Override
    protected void init() {
        super.init();

        // Takes the shorter display side so sizes match in portrait and landscape; e.g. 2340x1080
        // gives 1080.
        if (getContext().getResources().getDisplayMetrics().widthPixels > getContext().getResources().getDisplayMetrics().heightPixels){
            screenWidth = getContext().getResources().getDisplayMetrics().heightPixels;
        }else{
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        itemWidthData();
        // Must run before the isShowComingSoon check and initView, since it sets the flag and
        // every value they display.
        ajaxGetData();

        if (isShowComingSoon){
            aq.id(R.id.invite_friends_page).getView().setVisibility(View.VISIBLE);
            aq.id(R.id.invite_friends_expect).getView().setVisibility(View.GONE) ;


            initView();
        }else{

            // Alpha 160 of 255 makes the placeholder backdrop about 63% opaque.
            aq.id(R.id.invite_friends_coming_soon_background).getView().getBackground().setAlpha(160);
            aq.id(R.id.invite_friends_expect).getView().setVisibility(View.VISIBLE);
            aq.id(R.id.invite_friends_page).getView().setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = aq.id(R.id.invite_friends_expect_image).getView().getLayoutParams();
            // The placeholder image keeps a 70px margin on each side and a 1.2:1 ratio; a 1080px
            // screen gives 940 by 783.
            layoutParams.width = screenWidth -140;
            layoutParams.height = (int)((screenWidth -140)/1.2f);
            aq.id(R.id.invite_friends_expect_image).image(comingSoonImageUrl);
            aq.id(R.id.invite_friends_expect_image).getView().setLayoutParams(layoutParams);

        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_invite_friends;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the bottom toolbar on leaving, but only when the host is the nav drawer
        // activity.
        if (act instanceof NavDrawerActivity) {
            ((NavDrawerActivity) act).showBottomToolbarFragment();
        }
    }

    /**
     * Fills recyclerViewData with cycleNumber slots and picks the column count. The last slot
     * shows the gift icon with its number. Earlier slots below recruitmentreminde get the man1
     * icon with no label, and the rest get the man2 icon with their 1-based number. E.g.
     * cycleNumber 5 and recruitmentreminde 2 give blank, blank, "3", "4", gift "5".
     */
    private void initInviteFriendsRecyclerImageViewData() {
        // Cycles of 2 to 6 put every slot in one row; other sizes take their column count from
        // FrequencyHelper.
        if(2<= cycleNumber && cycleNumber <=6 ){
            spanCount = cycleNumber;
        }else {
            spanCount = FrequencyHelper.getColumnCount(cycleNumber);

        }
        // Cleared first so a repeat call does not append a second set of slots.
        recyclerViewData.clear();
        for (int i = 0; i < cycleNumber; i++) {
            InviteFriendsRecyclerViewItem item;
            if(recruitmentreminde != 0 && recruitmentreminde > i){
                if(i == cycleNumber - 1){
                    item = new InviteFriendsRecyclerViewItem(R.mipmap.circle_gift_outline3x,String.valueOf(i+1));
                }else {
                    item = new InviteFriendsRecyclerViewItem(R.mipmap.man1_109x109, "");
                }
            }else{
                if(i == cycleNumber - 1){
                    item = new InviteFriendsRecyclerViewItem(R.mipmap.circle_gift_outline3x,String.valueOf(i+1));
                }else {
                    item = new InviteFriendsRecyclerViewItem(R.mipmap.man2_109x109, String.valueOf(i + 1));
                }
            }
            recyclerViewData.add(item);

        }
    }

    public void itemWidthData() {
        // Cell side in pixels is the screen width less 335px of spacing, split across six columns;
        // 1080 gives 124. It must run before view holders are created, because they read it.
        itemWidth = (screenWidth -335)/6;
    }
    /**
     * Writes the fetched values into the promotion page. A cycle of one slot or fewer hides the
     * grid; otherwise the grid is built with spanCount columns and 25px spacing. Reaching
     * personalCap switches to the completed view and hides the grid even if it was just built.
     */
    public void initView() {
        if(cycleNumber <= 1){
            aq.id(R.id.invite_friends_recyclerView).getView().setVisibility(View.GONE);
        }else{
            aq.id(R.id.invite_friends_recyclerView).getView().setVisibility(View.VISIBLE);
            RecyclerView recyclerView = act.findViewById(R.id.invite_friends_recycler_view);

            initInviteFriendsRecyclerImageViewData();
            GridLayoutManager layoutManager = new GridLayoutManager(act, spanCount);
            recyclerView.addItemDecoration(new GridSpaceDecoration(25, 25,0,0,0,0));
            recyclerView.setLayoutManager(layoutManager);
            InviteFriendsRecyclerAdapter adapter = new InviteFriendsRecyclerAdapter(recyclerViewData);
            recyclerView.setAdapter(adapter);
        }

        // With personalCap left at 0, as when ajaxGetData stops before reading it, any member
        // count is treated as completed.
        if(noofrecruitedmembers >= personalCap){
            aq.id(R.id.invite_friends_in_progress).getView().setVisibility(View.GONE);
            aq.id(R.id.invite_friends_completed).getView().setVisibility(View.VISIBLE);
            aq.id(R.id.invite_friends_recyclerView).getView().setVisibility(View.GONE);
        }else{
            aq.id(R.id.invite_friends_in_progress).getView().setVisibility(View.VISIBLE);
            aq.id(R.id.invite_friends_completed).getView().setVisibility(View.GONE);
        }
        inviteFriendsNumber = act.findViewById(R.id.invite_friends_number);
        String sColor_C = String.valueOf(cycleNumber);
        String sColor_P = String.valueOf(recruitmentreminde);
        // Shows e.g. "2/5個" for recruitmentreminde 2 and cycleNumber 5; only the first number gets
        // the styled span.
        SpannableString ss = new SpannableString(sColor_P+"/" + sColor_C +"個");
        ss.setSpan(
                new ClickableSpan() {
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.parseColor("#D82424"));
                        // Enlarges the first number to 16.7dp, converted to pixels for the paint.
                        ds.setTextSize(dip2px(act,16.7f));
                        ds.setUnderlineText(false);
                        ds.setFakeBoldText(true);

                    }

                    @Override
                    public void onClick(@NonNull View widget) {

                    }
                }, 0,
                sColor_P.length(),17);
        inviteFriendsNumber.setText(ss, TextView.BufferType.SPANNABLE);

        aq.id(R.id.invite_friends_TandC).getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page from the "fgfTc" link URL and title read in ajaxGetData.
                WebviewActivity.start(act,WebUrl,WebTitle);
            }
        });

       ViewGroup.LayoutParams layoutParams = aq.id(R.id.invite_friends_image_url).getView().getLayoutParams();
        layoutParams.width = screenWidth;
        // The banner fills the screen width at a 2:1 ratio; 1080 gives 1080 by 540.
        layoutParams.height =  layoutParams.width/2;
        aq.id(R.id.invite_friends_image_url).image(imageUrl);
        aq.id(R.id.invite_friends_image_url).getView().setLayoutParams(layoutParams);

      aq.id(R.id.invite_friends_gift_name).text(giftName);
      aq.id(R.id.invite_friends_date_title).text(promotionTitle);
        if(startDate != null && endDate != null){
            try {
                // Both dates are formatted as yyyy-MM-dd, ten characters each, which the underline
                // ranges below rely on.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String dateStr = getContext().getString(R.string.send_the_date,sdf.format(startDate),sdf.format(endDate));
                SpannableString spanString = new SpannableString(dateStr);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                // The offsets assume the send_the_date text puts the start date at index 5 and the
                // end date at index 16; if the text is too short, setSpan throws and the catch
                // leaves the date line unset.
                spanString.setSpan(underlineSpan, 5, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new UnderlineSpan(), 16, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                aq.id(R.id.invite_friends_date).text(spanString);
            } catch (Exception e) {
                e.printStackTrace();
            }
         }

        // The recruitment text shows cycleNumber, not the reminder count.
        aq.id(R.id.invite_friends_recruitmentreminde).text(getContext().getString(R.string.invite_recruitmentreminde,String.valueOf(cycleNumber)));
        aq.id(R.id.invite_friends_ReferralCode).text(referralCode);
        aq.id(R.id.invite_friends_referralCode_button).getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Any failure while copying is only logged, and no toast appears.
                    ClipData clipData = ClipData.newPlainText(null, referralCode);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(getContext(),getContext().getString(R.string.copied_to_clipboard),Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    AQUtility.debug(e);
                }
            }
        });
        aq.id(R.id.invite_friends_button).getButton().setOnClickListener((v) -> {
            ShareInviteFriendsHelper helper = new ShareInviteFriendsHelper(getActivity());
            // Requests a share link while showing the activity's progress dialog; the callback
            // shares only when the status code is 200.
            helper.getLink(act, ah, act.getProgressDialog(), new ShareHelper.OnGetLinkListener() {
                @Override
                public void onGetLink(ShareHelper helper, String url, AjaxStatus status) {
                    int code = 0;
                    // A null status leaves code at 0, so the error alert is shown with that null
                    // status.
                    if (status != null) {
                        code = status.getCode();
                    }
                    if (code == 200) {
                        // shareValue is the "share"/"whatsapp" translation, and its @referralCode
                        // and @url placeholders are filled here; with no translation the link alone
                        // is shared.
                        IntentUtility.openShare(act, "", shareValue == null ? url : shareValue.replace("@referralCode", referralCode == null ? "" : referralCode).replace("@url", url));

                    } else {
                        AlertUtil.showAlertError(act, status);
                    }
                }
            });
        });

    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel; 16.7dp at
        // density 3 gives 50.1 + 0.5 = 50.6, so 50.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding; 150px at density 3 gives 50.
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * Copies values from the current profile's Crm and from StartupManager into fields; no request
     * is made here. A single try covers every step, so the first exception stops the rest and
     * leaves the remaining fields at their defaults.
     */
    public void ajaxGetData() {
        try {
            StartupManager startup = StartupManager.getDefault();
            Crm crm = ProfileManager.getDefault().getProfile().getCrm();
            referralCode = crm.getReferralCode();
            cycleNumber = crm.getEveryXMembers();
            recruitmentreminde = crm.getRecruitmentReminder();
            noofrecruitedmembers = crm.getNoOfRecruitedMembers();
            personalCap = crm.getPersonalCap();

            JSONArray translates = startup.getData().getJSONArray("translates");
             WebUrl = startup.getGroup().getLinks().get("fgfTc").getUrl();
             WebTitle = startup.getGroup().getLinks().get("fgfTc").getTitle();
            // Keeps the value of the share/whatsapp translation; if several entries match, the
            // last one wins.
            for (int i = 0; i < translates.length(); i++) {
                JSONObject translateObject = translates.getJSONObject(i);
                if ("share".equals(translateObject.getString("path")) && "whatsapp".equals(translateObject.getString("name"))) {
                   shareValue = translateObject.getString("value");
                }
            }

            List<Ad> adList = startup.getGroup().getAds();

            // Ads are read in order, so whichever "referral" or "referral-order" ad comes last
            // decides isShowComingSoon.
            for(int i =0; i <adList.size(); i++){
                if("referral".equals(adList.get(i).getType())){
                     isShowComingSoon = true;
                     endDate = adList.get(i).getEnd();
                     startDate = adList.get(i).getStart();
                     giftName = adList.get(i).getName();
                    imageUrl = adList.get(i).getImage().getUrl();
                    promotionTitle = adList.get(i).getLink("app").getTitle();
                }
                if("referral-order".equals(adList.get(i).getType())){
                    isShowComingSoon = false;
                    comingSoonImageUrl = adList.get(i).getImage().getUrl();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One grid cell: a drawable resource id and the label drawn over it, which is empty for filled
     * slots.
     */
    private class InviteFriendsRecyclerViewItem {
        private int imageId;
        private String index;


        public InviteFriendsRecyclerViewItem(  int imageId, String index){
            this.imageId = imageId;
            this.index = index;

        }

        public String getIndex() {
            return index;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }
    }

    /**
     * Displays the slot list it is given, one square cell per item.
     */
    private class InviteFriendsRecyclerAdapter extends RecyclerView.Adapter<InviteFriendsRecyclerAdapter.ViewHolder> {

        private List<InviteFriendsRecyclerViewItem> recyclerImageViewList;

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView inviteFriendsImageItem;
            TextView inviteFriendsImageItemIndex;

            public ViewHolder(View view) {
                super(view);
                inviteFriendsImageItem = (ImageView) view.findViewById(R.id.invite_friends_image_item);
                inviteFriendsImageItemIndex = view.findViewById(R.id.invite_friends_image_item_index);
                // Makes each cell an itemWidth square and sets the label to an eighth of it; e.g.
                // 124px gives text size 15 in sp units.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = itemWidth;
                layoutParams.height =  itemWidth;
                view.setLayoutParams(layoutParams);
                inviteFriendsImageItemIndex.setTextSize(itemWidth/8);
             }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_friends_gridview_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull InviteFriendsRecyclerAdapter.ViewHolder holder, int position) {
            InviteFriendsRecyclerViewItem item = recyclerImageViewList.get(position);

            holder.inviteFriendsImageItem.setImageResource(item.getImageId());
            holder.inviteFriendsImageItemIndex.setText(item.getIndex());

        }

        @Override
        public int getItemCount() {
            return recyclerImageViewList.size();
        }

        public InviteFriendsRecyclerAdapter(List<InviteFriendsRecyclerViewItem> recyclerImageViewList) {
            // Keeps the caller's list itself rather than a copy.
            this.recyclerImageViewList = recyclerImageViewList;
        }
    }
}
