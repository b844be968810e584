/*
 * Builds a share chooser as a BaseDialog: a copy-link entry, followed by one entry for each
 * installed activity that handles plain-text ACTION_SEND and belongs to an allowed package, shown
 * in a two-column grid under a title. Each entry is a ShareMethod held by AppAdapter. Tapping an
 * entry dismisses the dialog, then passes the method to an OnItemClickListener, which by default
 * calls its handle method with the activity. Static helpers share a link through the Facebook
 * share dialog or start a system chooser for an intent.
 */
package com.dorvarel.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvarel.android.R;
import com.dorvarel.ui.dialog.share.CopyLink;
import com.dorvarel.ui.dialog.share.ShareApp;
import com.dorvarel.ui.dialog.share.ShareFacebook;
import com.dorvarel.ui.dialog.share.ShareMethod;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

public class ChooserDialog {

    /**
     * Shared allow-list of packages, filled on first use and kept for the life of the process.
     */
    private static final List<String> defaultTextPackages = new ArrayList<>();

    public static List<String> getDefaultTextPackages() {
        // The list is filled only when empty, and the same mutable list is returned, so a caller
        // that adds packages to it widens every later chooser.
        if(defaultTextPackages.isEmpty()) {
            defaultTextPackages.add("com.whatsapp");            // WhatsApp
            defaultTextPackages.add("com.tencent.mm");          // WeChat
        }
        return defaultTextPackages;
    }

    /**
     * Passes no ShareFacebook, so one is built from summary, link and text if a Facebook app is
     * matched.
     */
    public static Dialog createChooserDialog(final Activity activity
            , String title, String summary, String link, String text) {
        return createChooserDialog(activity, title, summary, link, text, null);
    }

    public static Dialog createChooserDialog(final Activity activity
            , String title, String summary, String link, String text, ShareFacebook shareFacebook) {
        // Default listener: each chosen method performs the share itself with this activity.
        return createChooserDialog(activity
                , title, summary, link, text, shareFacebook, new ChooserDialog.OnItemClickListener() {

                    @Override
                    public void onItemClicked(ShareMethod app) {
                        app.handle(activity);
                    }
                });
    }

    /**
     * Returns the dialog, or null if no share method was collected. The title goes to the header,
     * the summary becomes the subject of app intents and the link becomes their text.
     */
    public static Dialog createChooserDialog(Context context
            , String title, String summary, String link, String text, ShareFacebook shareFacebook, ChooserDialog.OnItemClickListener listener) {
        List<String> packages = getDefaultTextPackages();
        List<ShareMethod> shareMethods = new ArrayList<ShareMethod>();
        // Copy link
        CopyLink copyLink = new CopyLink("Copylink", R.drawable.ic_share_copylink);
        // Only the link is passed; the other two slots are null.
        copyLink.putData(null, link, null);
        shareMethods.add(copyLink);
        // Other methods for text sharing
        Intent sendIntent = new Intent();
        sendIntent.setAction("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks for every activity that matches the action and type, not only default ones.
        List<ResolveInfo> appList = packageManager.queryIntentActivities(sendIntent, 0);
        if(!appList.isEmpty()) {
            String name, pkg;
            for (ResolveInfo info : appList) {
                pkg = info.activityInfo.packageName;
                name = info.activityInfo.name;
                // Keeps an activity only if its package is on the allow-list, and drops two
                // specific activities even when their package is allowed. One package can still
                // yield several entries if it has other matching activities.
                if(!packages.contains(pkg)
                        || "com.google.android.apps.docs.shareitem.UploadSharedItemActivity".equals(name)
                        || "com.tencent.mm.ui.tools.AddFavoriteUI".equals(name)) {
                    continue;
                }
                // A Facebook app gets the caller's ShareFacebook when one was given, otherwise a
                // new one filled here; this path runs only if that package has been put on the
                // allow-list.
                if("com.facebook.katana".equals(pkg)) {
                    if(shareFacebook == null) {
                        shareFacebook = new ShareFacebook();
                        shareFacebook.putData(summary, link, text);
                    }
                    shareMethods.add(shareFacebook);
                } else {
                    // A fresh explicit intent is built for each app, so each entry targets exactly
                    // that activity instead of sharing one intent.
                    sendIntent = new Intent();
                    sendIntent.setComponent(new ComponentName(pkg, info.activityInfo.name));
                    sendIntent.setAction("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, summary);
                    sendIntent.setPackage(pkg);
                    shareMethods.add(new ShareApp(pkg, sendIntent));
                }
            }
        }
        if(shareMethods.size() > 0) {
            AppAdapter adapter = new AppAdapter(context, shareMethods , listener);
            BaseDialog.Builder builder = new BaseDialog.Builder(context);
            // No footer or buttons are set, so create falls back to DefaultFooter. create also
            // calls setDialog on the body, which hands the dialog to the adapter so a tap can
            // dismiss it.
            builder.setHeader(new LogoHeader(title))
                    .setContent(new Body(adapter))
                    .setCancelable(true);
            return builder.create();
        } else {
            return null;
        }

    }

    /**
     * Unlike the header of the same name in BaseDialog, this one always shows the title in black,
     * even when it is empty, and always hides the divider.
     */
    private static class LogoHeader implements Component {


        private String title;

        public LogoHeader(String title) {
            this.title = title;
        }

        @Override
        public void initView(View view) {
            TextView textTitle = (TextView) view.findViewById(R.id.text_title);
            View divider = view.findViewById(R.id.divider);
            textTitle.setVisibility(View.VISIBLE);
            textTitle.setText(title);
            textTitle.setTextColor(view.getContext().getResources().getColor(R.color.black_text));
            divider.setVisibility(View.GONE);
        }

        @Override
        public void postInitView(BaseDialog dialog) {

        }

        @Override
        public int getLayout() {
            return R.layout.dialog_header_with_logo;
        }

        @Override
        public void setDialog(BaseDialog dialog) {

        }
    }

    /**
     * Content section that puts the adapter into the layout's RecyclerView.
     */
    private static class Body implements Component {

        private AppAdapter adapter;

        public Body(AppAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void initView(View view) {
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_apps);
            recyclerView.setAdapter(adapter);
            // Two entries per row.
            recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        }

        @Override
        public void postInitView(BaseDialog dialog) {

        }

        @Override
        public int getLayout() {
            return R.layout.dialog_sharing_body;
        }

        @Override
        public void setDialog(BaseDialog dialog) {
            // Forwards the dialog so item taps can dismiss it; before this call, a tap only
            // notifies the listener.
            adapter.setDialog(dialog);
        }
    }

    /**
     * Binds ShareMethods to grid items. Each item view carries its ShareMethod as a tag, so the
     * single click listener created for that view knows which method was tapped.
     */
    private static class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {

        private List<ShareMethod> apps;
        private Dialog dialog;
        private LayoutInflater inflater;
        private OnItemClickListener itemClickListener;

        public AppAdapter(Context context, List<ShareMethod> apps, OnItemClickListener itemClickListener) {
            this.apps = apps;
            this.inflater = LayoutInflater.from(context);
            this.itemClickListener = itemClickListener;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_share_app, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before notifying, so the dialog is already closed when the chosen
                    // method runs.
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    ShareMethod app = (ShareMethod) v.getTag();
                    if(app != null && itemClickListener != null) {
                        itemClickListener.onItemClicked(app);
                    }
                }
            });
            return new AppViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            ShareMethod app = apps.get(position);
            // The tag is replaced on every bind, which keeps it correct when a recycled view shows
            // a different position.
            holder.parent.setTag(app);
            holder.imageView.setImageResource(app.getIcon());
            holder.textView.setText(app.getName());
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return apps == null ? 0 : apps.size();
        }
    }

    /**
     * Caches the icon and name views so binding does not look them up again.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {

        private View parent;
        private ImageView imageView;
        private TextView textView;

        public AppViewHolder(View itemView) {
            super(itemView);
            parent = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.image_app_icon);
            textView = (TextView) itemView.findViewById(R.id.text_app_name);
        }
    }

    /**
     * Shares the url with the summary as its quote; AUTOMATIC lets the Facebook SDK choose how the
     * share dialog is shown.
     */
    public static void shareViaFacebook(Activity activity, String title, String summary, String url) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        ShareLinkContent content = builder.setQuote(summary)
                .setContentUrl(Uri.parse(url)).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Wraps the intent in a system chooser with an empty title. The intent is removed from the
     * one-item list to become the chooser target, so EXTRA_INITIAL_INTENTS gets a zero-length
     * array and adds no entries.
     */
    public static void handleApp(Activity activity, Intent intent) {
        List<Intent> intents = new ArrayList<>(1);
        intents.add(intent);
        Intent chooserIntent = Intent.createChooser(intents.remove(0), "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
        activity.startActivity(chooserIntent);
    }

    /**
     * Receives the tapped method after the adapter has dismissed the dialog.
     */
    public interface OnItemClickListener {
        void onItemClicked(ShareMethod app);
    }
}
