package com.dorvarel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorvarel.android.R;

import java.util.Arrays;

/**
 * Customized dialog for all purposes.
 * This class can be instantiated by a <i>Builder</i> or by overriding this class.
 *
 */
public class BaseDialog extends Dialog {

    protected Component header;
    protected Component content;
    protected Component footer;
    protected Context context;

    /**
     * Builds the whole dialog in the constructor: the layout is set, each section is inflated and
     * given initView, then each section gets postInitView. header, content and footer must all be
     * non-null, because postInitView is called on each without a check; Builder.create always
     * supplies all three. resId must contain the FrameLayout holder of every section whose layout
     * is non-zero.
     */
    protected BaseDialog(Context context, boolean cancelable
                       , Component header, Component content, Component footer, int resId) {
        super(context, R.style.Theme_Dialog);
        setContentView(resId);
        // Only the width is changed here; the window spans the full screen width and the other
        // attributes stay as the theme sets them.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        this.context = context;
        this.header = header;
        this.content = content;
        this.footer = footer;
        setCancelable(cancelable);
        // When cancelable, a click on the dialog_base_layout view itself also dismisses the
        // dialog. Layouts without that id get no such handler.
        if(cancelable) {
            View v = findViewById(R.id.dialog_base_layout);
            if(v != null) {
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }
        // Sections are inflated in header, content, footer order. All three initView calls finish
        // before any postInitView, so postInitView may use views of the other sections.
        initComponent(R.id.layout_dialog_header, header);
        initComponent(R.id.layout_dialog_content, content);
        initComponent(R.id.layout_dialog_footer, footer);
        header.postInitView(this);
        content.postInitView(this);
        footer.postInitView(this);
    }

    /**
     * Inflates the section into its FrameLayout holder and shows the holder. A null component or a
     * layout of 0 makes the holder INVISIBLE, which hides it but keeps its space in the layout.
     * When a layout is given the holder must exist, because addView is called without a null
     * check.
     */
    private void initComponent(int containerId, Component component) {
        FrameLayout holder = (FrameLayout) findViewById(containerId);
        if(component != null && component.getLayout() != 0) {
            View v = View.inflate(context, component.getLayout(), null);
            holder.addView(v);
            holder.setVisibility(View.VISIBLE);
            component.initView(v);
        } else if(holder != null) {
            holder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Get header component of the dialog
     *
     * @return Header component
     */
    public Component getHeader() {
        return header;
    }

    /**
     * Get content component of the dialog
     *
     * @return Content component
     */
    public Component getContent() {
        return content;
    }

    /**
     * Get footer component of the dialog
     *
     * @return Footer component
     */
    public Component getFooter() {
        return footer;
    }

    /**
     * Builder class for dialog instantiation
     */
    public static class Builder {

        protected Context context;
        protected Component header;
        protected Component content;
        protected Component footer;
        protected String title;
        /**
         * messageHeader starts as an empty string and message starts as null. Both go to
         * MessageContent unchanged if never set.
         */
        protected String messageHeader = "";
        protected String message;
        protected boolean showLogo;
        protected boolean showConfirmLogo;
        protected boolean cancelable;
        protected ButtonProperties positiveButtonProperties;
        protected ButtonProperties negativeButtonProperties;
        protected ListAdapter adapter;
        protected ListContent.OnItemClickListener<?> listener;
        /**
         * Default dialog layout. FrequencyDialog replaces it with a scrollable one on short
         * screens.
         */
        protected int contentViewId = R.layout.dialog_base_v2;

        /**
         * Constructor
         *
         * @param context Context
         */
        public Builder(Context context) {
            this.context = context;
            // Dialogs are cancelable unless setCancelable(false) is called.
            this.cancelable = true;
        }

        /**
         * Set for customized header
         *
         * @param header Header component
         * @return Builder, for chaining calling
         */
        public Builder setHeader(Component header) {
            this.header = header;
            return this;
        }

        /**
         * Set for customized content
         *
         * @param content Content component
         * @return Builder, for chaining calling
         */
        public Builder setContent(Component content) {
            this.content = content;
            return this;
        }

        /**
         * Set for customized footer
         *
         * @param footer Footer component
         * @return Builder, for chaining calling
         */
        public Builder setFooter(Component footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Set for customized contentView
         *
         * @param contentViewId Layout resource ID
         * @return Builder, for chaining calling
         */
        public Builder setContentViewId(int contentViewId) {
            this.contentViewId = contentViewId;
            return this;
        }

        public String getMessageHeader() {
            return messageHeader;
        }

        /**
         * Set for message header
         *
         * @param messageHeader message header
         * @return Builder, for chaining calling
         */
        public Builder setMessageHeader(String messageHeader) {
            this.messageHeader = messageHeader;
            return this;
        }

        /**
         * Set for message header
         *
         * @param resId Resource ID of message header
         * @return Builder, for chaining calling
         */
        public Builder setMessageHeader(int resId) {
            this.messageHeader = context.getString(resId);
            return this;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Set for message
         *
         * @param message message
         * @return Builder, for chaining calling
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Set for message
         *
         * @param resId Resource ID of message
         * @return Builder, for chaining calling
         */
        public Builder setMessage(int resId) {
            this.message = context.getString(resId);
            return this;
        }

        public boolean isShowLogo() {
            return showLogo;
        }

        /**
         * Set if it show logo
         *
         * @param showLogo Show logo or not
         * @return Builder, for chaining calling
         */
        public Builder setShowLogo(boolean showLogo) {
            this.showLogo = showLogo;
            return this;
        }

        public boolean isShowConfirmLogo() {
            return showConfirmLogo;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be part of a call chain. It affects
         * the header only when showLogo is false, because showLogo takes precedence.
         */
        public void setShowConfirmLogo(boolean showConfirmLogo) {
            this.showConfirmLogo = showConfirmLogo;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Set for title on header
         *
         * @param resId Resource ID of title
         * @return Builder, for chaining calling
         */
        public Builder setTitle(int resId) {
            this.title = context.getString(resId);
            return this;
        }

        /**
         * Set for title on header
         *
         * @param title title
         * @return Builder, for chaining calling
         */
        public Builder setTitle(String title) {
            // The title is shown only by the logo header. With the default or confirm header it is
            // ignored.
            this.title = title;
            return this;
        }

        public ListAdapter getAdapter() {
            return adapter;
        }

        /**
         * Set for list items
         *
         * @param items String array of items
         * @return Builder, for chaining calling
         */
        public Builder setItems(String[] items, ListContent.OnItemClickListener<?> listener) {
            // Arrays.asList wraps the array, so items must be non-null.
            StringAdapter adapter = new StringAdapter(context);
            adapter.set(Arrays.asList(items));
            return setItems(adapter, listener);
        }

        /**
         * Set for list items
         *
         * @param adapter Adapter of items
         * @return Builder, for chaining calling
         */
        public Builder setItems(ListAdapter adapter, ListContent.OnItemClickListener<?> listener) {
            // A non-null adapter makes create() build list content instead of message content, so
            // message and messageHeader are then unused.
            this.adapter = adapter;
            this.listener = listener;
            return this;
        }

        /**
         * Set canceable or not
         *
         * @param cancelable Cancelable or not
         * @return Builder, for chaining calling
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Set text and click listener of positive button
         *
         * @param textResId Resource ID of text
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setPositiveButton(int textResId, ButtonProperties.OnClickListener listener) {
            // Positive buttons default to the RED style.
            return setPositiveButton(textResId, ButtonProperties.Style.RED, listener);
        }

        /**
         * Set text and click listener of positive button
         *
         * @param textResId Resource ID of text
         * @param buttonStyle Style of button
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setPositiveButton(int textResId, ButtonProperties.Style buttonStyle, ButtonProperties.OnClickListener listener) {
            return setPositiveButton(context.getString(textResId), buttonStyle, listener);
        }

        /**
         * Set text and click listener of positive button
         *
         * @param text text
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setPositiveButton(String text, ButtonProperties.OnClickListener listener) {
            return setPositiveButton(text, ButtonProperties.Style.RED, listener);
        }

        /**
         * Set text and click listener of positive button
         *
         * @param text text
         * @param buttonStyle Style of button
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setPositiveButton(String text, ButtonProperties.Style buttonStyle, ButtonProperties.OnClickListener listener) {
            // Each call replaces any earlier positive button settings.
            positiveButtonProperties = new ButtonProperties();
            positiveButtonProperties.setText(text);
            positiveButtonProperties.setStyle(buttonStyle);
            positiveButtonProperties.setOnClickListener(listener);
            return this;
        }

        /**
         * Set text and click listener of negative button
         *
         * @param textResId Resource ID of text
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setNegativeButton(int textResId, ButtonProperties.OnClickListener listener) {
            // Negative buttons default to the WHITE style.
            return setNegativeButton(textResId, ButtonProperties.Style.WHITE, listener);
        }

        /**
         * Set text and click listener of negative button
         *
         * @param textResId Resource ID of text
         * @param buttonStyle Style of button
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setNegativeButton(int textResId, ButtonProperties.Style buttonStyle, ButtonProperties.OnClickListener listener) {
            return setNegativeButton(context.getString(textResId), buttonStyle, listener);
        }

        /**
         * Set text and click listener of negative button
         *
         * @param text text
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setNegativeButton(String text, ButtonProperties.OnClickListener listener) {
            return setNegativeButton(text, ButtonProperties.Style.WHITE, listener);
        }

        /**
         * Set text and click listener of negative button
         *
         * @param text text
         * @param buttonStyle Style of button
         * @param listener Click listener
         * @return Builder, for chaining calling
         */
        public Builder setNegativeButton(String text, ButtonProperties.Style buttonStyle, ButtonProperties.OnClickListener listener) {
            // Each call replaces any earlier negative button settings.
            negativeButtonProperties = new ButtonProperties();
            negativeButtonProperties.setText(text);
            negativeButtonProperties.setStyle(buttonStyle);
            negativeButtonProperties.setOnClickListener(listener);
            return this;
        }

        /**
         * Create dialog.
         *
         * @return The dialog created
         */
        public Dialog create() {
            // The chosen components are stored back into the builder fields. A second create()
            // therefore reuses the same component objects and ignores title, message or button
            // changes made in between. Header choice, first match wins: explicit header, then
            // showLogo with the title, then showConfirmLogo, else the plain header.
            if(header == null) {
                if(showLogo) {
                    header = new LogoHeader(title);
                } else if(showConfirmLogo) {
                    header = new ConfirmHeader();
                } else {
                    header = new DefaultHeader();
                }
            }
            if(content == null) {
                if(adapter == null) {
                    MessageContent messageContent = new MessageContent(messageHeader, message);
                    // Only with the confirm header does the message content get a minimum height
                    // of 70.
                    if (showConfirmLogo) {
                        messageContent.setMinHeight(70);
                    }
                    content = messageContent;
                } else {
                    content = new ListContent<>(adapter, listener);
                }
            }
            if(footer == null) {
                // With no button set, the footer is the plain layout. Otherwise ButtonFooter shows
                // one or two buttons, depending on which were set.
                if(positiveButtonProperties == null && negativeButtonProperties == null) {
                    footer = new DefaultFooter();
                } else {
                    ButtonFooter buttonFooter = new ButtonFooter();
                    if(positiveButtonProperties != null) {
                        buttonFooter.setButtonProperties(DialogInterface.BUTTON_POSITIVE, positiveButtonProperties);
                    }
                    if(negativeButtonProperties != null) {
                        buttonFooter.setButtonProperties(DialogInterface.BUTTON_NEGATIVE, negativeButtonProperties);
                    }
                    footer = buttonFooter;
                }
            }
            // setDialog runs only after the constructor has already called initView and
            // postInitView. Components therefore cannot use their stored dialog during those
            // calls; postInitView receives it as an argument instead.
            final BaseDialog dialog = new BaseDialog(context, cancelable, header, content, footer, contentViewId);
            if(header != null) {
                header.setDialog(dialog);
            }
            if(content != null) {
                content.setDialog(dialog);
            }
            if(footer != null) {
                footer.setDialog(dialog);
            }
            return dialog;
        }
    }

    /**
     * Default header component
     */
    private static class DefaultHeader implements Component {

        /**
         * Layout inflated into the header holder. The no-arg constructor uses the plain dialog
         * header.
         */
        private int layout;

        public DefaultHeader() {
            layout = R.layout.dialog_header;
        }

        public DefaultHeader(int layout) {
            this.layout = layout;
        }

        @Override
        public void initView(View view) {

        }

        @Override
        public void postInitView(BaseDialog dialog) {

        }

        @Override
        public int getLayout() {
            return layout;
        }

        @Override
        public void setDialog(BaseDialog dialog) {

        }
    }

    /**
     * Header with the logo layout. A null or empty title hides both the title text and its
     * divider; otherwise both are shown. Missing views are skipped.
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
            if(TextUtils.isEmpty(title)) {
                if(textTitle != null) {
                    textTitle.setVisibility(View.GONE);
                }
                if(divider != null) {
                    divider.setVisibility(View.GONE);
                }
            } else {
                if(textTitle != null) {
                    textTitle.setVisibility(View.VISIBLE);
                    textTitle.setText(title);
                }
                if(divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            }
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
     * This header component is mainly used for success message
     */
    private static class ConfirmHeader implements Component {

        /**
         * Fixed layout with no title. Builder pairs it with a minimum message height.
         */
        public ConfirmHeader() {
        }

        @Override
        public void initView(View view) {

        }

        @Override
        public void postInitView(BaseDialog dialog) {

        }

        @Override
        public int getLayout() {
            return R.layout.dialog_success_header;
        }

        @Override
        public void setDialog(BaseDialog dialog) {

        }
    }

    /**
     * Default footer component
     */
    public static class DefaultFooter implements Component {

        /**
         * Footer without buttons. create() uses it when neither button was set.
         */
        @Override
        public void initView(View view) {

        }

        @Override
        public void postInitView(BaseDialog dialog) {

        }

        @Override
        public int getLayout() {
            return R.layout.dialog_footer;
        }

        @Override
        public void setDialog(BaseDialog dialog) {

        }
    }
}
