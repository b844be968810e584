/*
 * Edits the greeting remark of one cake in the current cake order, which is chosen by its index in
 * CakeOrderManager's shared item list. init looks up that cake, and initView fills the text box,
 * sets up a live length counter and wires the save and delete buttons. Save validates the text
 * with StringUtil and, only when it is valid, writes it into the shared cake and closes. Delete
 * clears the remark and closes. Nothing is returned to the caller, so other screens see the change
 * only through the shared item.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Item;
import com.dorvarel.manager.CakeOrderManager;
import com.dorvarel.util.StringUtil;

public class CakeRemarkEditorActivity extends BaseActivity {

    private final static String INTENT_CAKE_INDEX = "intent.cake.index";
    private Item cake;
    private int index;

    public static void start(Context context, int index) {
        Intent intent = new Intent(context, CakeRemarkEditorActivity.class);
        intent.putExtra(INTENT_CAKE_INDEX, index);
        context.startActivity(intent);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The index defaults to 0 when the extra is absent, and it must fall within the manager's
        // item list.
        index = getInteger(INTENT_CAKE_INDEX, 0);
        // This is the manager's own Item object, so setRemark changes it in place for every screen
        // that reads the list.
        cake = CakeOrderManager.getInstance().getItems().get(index);
        initAppBar(R.id.toolbar, "");
        initView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // The number is shown 1-based: index 0 appears as cake number 1.
        aq.id(R.id.tv_cake_number).text(getString(R.string.cake_number, String.valueOf(index + 1)));
        aq.id(R.id.btn_save).clicked(this, "saveClicked");
        aq.id(R.id.btn_delete).clicked(this, "deleteClicked");
        aq.id(R.id.et_congrats).text(cake.getRemark());
        // The counter shows the Java String length, counted in UTF-16 units, not in words.
        aq.id(R.id.tv_words_number).text(getString(R.string.cake_words_number, String.valueOf(cake.getRemark().length())));
        aq.id(R.id.et_congrats).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is recomputed from the full text after every edit.
                aq.id(R.id.tv_words_number).text(getString(R.string.cake_words_number, String.valueOf(s.toString().length())));
            }
        });
    }

    public void saveClicked(View view) {
        String remark = aq.id(R.id.et_congrats).getText().toString();
        StringUtil.RemarkValidationResult result = StringUtil.isValidCakeRemark(remark);

        // Each case other than valid shows its own message in tv_error and keeps the editor open
        // with the text unchanged. Only valid stores the remark and closes.
        switch (result){
            case valid:
                cake.setRemark(remark);
                finish();
                break;

            case more_than_16_chinese_words:
                aq2.id(R.id.tv_error).visible().text(R.string.cake_zh_rules);
                break;

            case more_than_20_mixing_words:
                aq2.id(R.id.tv_error).visible().text(R.string.cake_en_rules);
                break;

            case more_than_30_english_characters:
                aq2.id(R.id.tv_error).visible().text(R.string.cake_zh_en_rules);
                break;

            case invalid_symbols:
                aq2.id(R.id.tv_error).visible().text(R.string.cake_characters_format);
                break;

        }

    }

    public void deleteClicked(View view) {
        // Clearing sets an empty string and skips validation.
        cake.setRemark("");
        finish();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_cake_remark_editor;
    }
}
