/*
 * Serves as the base for dialog fragments. onCreateView inflates the layout that a subclass names
 * through getContainerView and wraps it in two AGQuery helpers. onActivityCreated then creates an
 * AuthHandle and calls init with the fragment's arguments, or an empty Bundle when none were set.
 * Failures in the helper setup and in init are reported rather than thrown.
 */
package com.dorvarel;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;

public abstract class BaseDialogFragment extends DialogFragment{
    /**
     * Stays null when the host activity is not the base activity type.
     */
    protected com.elvovia.base.BaseActivity act;
    protected AGQuery aq;
    protected AGQuery aq2;
    protected AuthHandle ah;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(getContainerView(), container, false);

        try{
            FragmentActivity activity = getActivity();
            if(activity instanceof com.elvovia.base.BaseActivity){
                act = (com.elvovia.base.BaseActivity) activity;
            }

            aq = new AGQuery(getActivity(), root);
            aq2 = new AGQuery(getActivity(), root);
        }catch(Exception e){
            AQUtility.report(e);
        }


        return root;
    }

    protected abstract int getContainerView();

    // maps an error code to the string resource of the same name; falls back to the code itself
    protected String getErorrMessage(final String errMessage) {
        String message = null;
        String packageName = getActivity().getPackageName();
        // getIdentifier returns 0 when no resource matches, getString(0) throws, and message stays
        // null. For example, "ERROR_X" with no such string comes back unchanged.
        int resId = getResources().getIdentifier(errMessage, "string", packageName);
        try {
            message = getString(resId);
        } catch (Exception e) {
        }

        if (message != null) {
            return message;
        } else {
            return errMessage;
        }
    }

    public ProgressDialog getProgressDialog() {
        return getProgressDialog(getString(R.string.loading));
    }

    /**
     * The dialog is not cancelable, so the caller must dismiss it; a null text leaves it without a
     * message.
     */
    public ProgressDialog getProgressDialog(String text) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        if (text != null) {
            pd.setMessage(text);
        }

        return pd;
    }

    @Override
    public void onActivityCreated(Bundle bundle){

        // Created before init runs, so subclasses can use it in init.
        ah = new AuthHandle();
        super.onActivityCreated(bundle);
        try{

            init();
        }catch(Exception ex){
            AQUtility.report(ex);
        }
    }

    protected void init() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        init(bundle);
    }

    /**
     * Hook for subclasses; the bundle passed in is never null.
     */
    protected void init(Bundle bundle) {

    }

}
