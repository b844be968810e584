/*
 * Turns a link string into a screen launch. http and https links open as a web page; any other
 * link is reduced to a slash-joined path made of its host and path segments. That path is first
 * matched exactly against fixed routes, some of which open web pages whose address and title come
 * from StartupManager. Otherwise it is matched by segment count and fixed words to brand, store,
 * ticket and reservation screens, with the ids taken from the path. Links that match nothing are
 * only logged.
 */
package com.dorvarel.util;

import android.net.Uri;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.activity.GameInfoActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.ProfileActivity;
import com.dorvarel.activity.PromotionBannersActivity;
import com.dorvarel.activity.RecordListActivity;
import com.dorvarel.activity.ReservationDetailActivity;
import com.dorvarel.activity.SeasonalPrizeAcitivty;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.activity.TicketActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.filter.Feature;
import com.dorvarel.manager.LotteryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the screen an in-app link names (app scheme, e.g. {@code <scheme>://brand/1/store/2});
 * http(s) links open in WebviewActivity. Unknown links do nothing.
 */
public class LinkBridge {

    private final String url;
    private final String title;
    private final boolean showQRcode;

    public LinkBridge(String url, String title) {
        this(url, title, false);
    }

    /** showQRcode: for web links, whether the web page shows the scan menu. */
    public LinkBridge(String url, String title, boolean showQRcode) {
        this.url = url;
        this.title = title;
        this.showQRcode = showQRcode;
    }

    public void action(BaseActivity act) {
        if (url == null) return;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            WebviewActivity.start(act, url, title, showQRcode);
            return;
        }
        Uri uri = Uri.parse(url);
        List<String> p = new ArrayList<>();
        if (uri.getHost() != null) p.add(uri.getHost());
        p.addAll(uri.getPathSegments());
        String path = TextUtils.join("/", p);
        // first is empty when the link has neither a host nor a path, and an empty first matches
        // none of the checks below.
        String first = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        StartupManager sm = StartupManager.getDefault();
        // Every exact route returns after launching; a path not listed here falls through to the
        // pattern checks.
        switch (path) {
            case "home": NavDrawerActivity.start(act, NavDrawerActivity.Page.HOME); return;
            case "home/queue": NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_TICKETS); return;
            case "home/reservation": NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_RESERVATIONS); return;
            case "search": StoreDiscoverActivity.start(act); return;
            case "search/queue": StoreDiscoverActivity.start(act, Feature.queuing); return;
            case "page/lottery_instruction": GameInfoActivity.start(act, LotteryManager.getBase()); return;
            case "page/lottery_dashboard": NavDrawerActivity.start(act, NavDrawerActivity.Page.HOME); return;
            case "page/lottery_brands": openLink(act, sm, StartupManager.LinkType.AVAILABLE_STORES); return;
            case "page/lottery_intro": openLink(act, sm, StartupManager.LinkType.LOTTERY_STEPS); return;
            case "page/reward_history": RecordListActivity.start(act, RecordListActivity.RecordType.REWARD); return;
            case "page/spending_history": RecordListActivity.start(act, RecordListActivity.RecordType.SPEND); return;
            case "page/invite_friends": NavDrawerActivity.start(act, NavDrawerActivity.Page.INVITE_FRIENDS); return;
            case "pre_order": NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_PRE_ORDERS); return;
            case "profile": ProfileActivity.start(act); return;
            case "rewards/list": NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_LIST_VIEW); return;
            case "rewards/card": NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW); return;
            case "newprize": SeasonalPrizeAcitivty.start(act); return;
            case "banners": PromotionBannersActivity.start(act); return;
        }
        // brand/<id>/stores opens the brand by id; pre_order/brand/<id> uses the same helper in
        // pre-order mode.
        if (n == 3 && first.equals("brand") && p.get(2).equals("stores")) {
            new BrandStartHelper(act, p.get(1), "brand").startBrandActivity();
        } else if (n == 3 && first.equals("pre_order") && p.get(1).equals("brand")) {
            new BrandStartHelper(act, p.get(2), "preorder").startBrandActivity();
        } else if (n == 5 && p.get(1).equals("brand") && p.get(3).equals("store")
                && (first.equals("queue") || first.equals("reservation"))) {
            // This matches queue/brand/<brandId>/store/<storeId> and
            // reservation/brand/<brandId>/store/<storeId>; only the store id p.get(4) is used, and
            // the first word decides which of the two strings is passed.
            new StoreStartHelper(act, p.get(4)).startStoreActivity(first.equals("queue") ? "Queue" : "Reservation");
        } else if (n == 4 && first.equals("brand") && p.get(2).equals("store")) {
            // brand/<brandId>/store/<storeId> opens the store by id without a mode argument.
            new StoreStartHelper(act, p.get(3)).startStoreActivity();
        } else if (n == 2 && first.equals("ticket")) {
            // ticket/<id> and reservation/<id> both pass the second path part as the id.
            TicketActivity.start(act, p.get(1));
        } else if (n == 2 && first.equals("reservation")) {
            ReservationDetailActivity.start(act, p.get(1));
        } else {
            AQUtility.debug("LinkBridge: unhandled link", url);
        }
    }

    private void openLink(BaseActivity act, StartupManager sm, StartupManager.LinkType type) {
        String link = sm.getUrl(type);
        // A route whose address is null or empty does nothing.
        if (link != null && !link.isEmpty()) WebviewActivity.start(act, link, sm.getTitle(type), type);
    }
}
