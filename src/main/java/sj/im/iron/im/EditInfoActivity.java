/*
 * Backs a single screen that edits one group setting, picked by the integer "tag" extra: 1 the
 * name, 2 the description, 3 the joining fee. onCreate reads the extras, shows the matching field
 * and opens the keyboard on it, then wires the fee checkboxes, a text watcher and an input filter
 * to the fee field. The watcher and the checkbox handlers both write the shared money value and
 * the etStr text. Saving returns the edited text to the caller, with the tag as the result code.
 */
package sj.im.iron.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.utils.MoneyFormat;

/**
 * The layout comes from getLayoutId; the annotated fields are filled by the matching ViewBinding
 * class before onCreate uses them.
 */
public class EditInfoActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_groupName)
    LinearLayout groupNameLl;
    @BindView(R.id.et_group_info)
    EditText infoEt;
    @BindView(R.id.rl_groupCost)
    RelativeLayout groupCostRl;
    @BindView(R.id.et_groupName)
    EditText nameEt;

    /**
     * Fee in hundredths of the typed unit, e.g. "12.5" gives 1250; it is 0 whenever the fee text
     * is empty, not a number or below 1.
     */
    float money;
    @BindView(R.id.et_groupCost)
    EditText costEt;
    @BindView(R.id.tv_save)
    TextView nextBtn;
    @BindView(R.id.ll_cb1)
    LinearLayout cbLl1;
    @BindView(R.id.ll_cb2)
    LinearLayout cbLl2;
    @BindView(R.id.tv_title)
    TextView titleView;

    /**
     * Which field is edited (1, 2 or 3); it also becomes the result code in click.
     */
    private int tag;

    /**
     * Field that gets focus and the delayed keyboard; only initView assigns it, so a tag outside 1
     * to 3 leaves it null.
     */
    EditText focusEt;
    int checkId;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData();
        setClickListener();
        // Re-validates the fee on every edit and keeps money and the save button in step with the
        // text.
        costEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isFirst) {
                    etStr = s.toString();
                }
                if (!etStr.equals(s.toString())) {
                    clearChoose();
                }

                // Only values of 1 or more enable save: "0.5" disables it and resets money, "3"
                // enables it and sets money to 300.
                if (s.length() == 0) {
                    nextBtn.setEnabled(false);
                    money = 0;
                } else if (!MoneyFormat.isNumber(s.toString())) {
                    nextBtn.setEnabled(false);
                    money = 0;
                } else if ((Float.valueOf(s.toString())) >= (float) 1) {
                    nextBtn.setEnabled(true);
                    // Math.round on the scaled float absorbs float error, so "0.29"-style
                    // fractions land on whole hundredths.
                    money = Math.round(Float.valueOf(s.toString()) * 100);
                } else {
                    nextBtn.setEnabled(false);
                    money = 0;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Replaces any filters set on the fee field in the layout with this single one.
        costEt.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {


                // A point typed into an empty field becomes "0.", so the text never starts with a
                // bare point.
                if (source.equals(".") && dest.toString().length() == 0) {

                    return "0.";
                }
                // Once the text holds a point plus two digits, an insertion after the point is
                // dropped; the whole yuan before it can still be edited. Deletions still go through
                // because their replacement is already empty.
                if (dest.toString().contains(".")) {
                    int index = dest.toString().indexOf(".");
                    String fraction = dest.toString().substring(index);
                    if (fraction.length() == 3 && dstart > index) {
                        return "";
                    }
                }


                // Null keeps the typed text as it is.
                return null;
            }
        }});

    }

    //打开软键盘
    private void openIME() {
        focusEt.requestFocus();
        // The 800 ms timer gives the window time to take focus before the keyboard is asked for;
        // the subscription is handed to addDisposable and the callback runs on the main thread.
        addDisposable(Observable.timer(800, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(@NonNull Long aLong) throws Exception {
                        InputMethodManager inputManager =
                                (InputMethodManager) focusEt.getContext().
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(focusEt, 0);
                    }
                }));

    }

    /**
     * Needs an extras bundle holding "tag". initView runs before openIME because openIME uses the
     * focusEt that initView sets.
     */
    private void getIntentData() {
        tag = getIntent().getExtras().getInt("tag");
        initView();
        openIME();

    }

    private void initView() {
        switch (tag) {
            case 1:
                groupNameLl.setVisibility(View.VISIBLE);
                focusEt = nameEt;
                nameEt.setText(getIntent().getExtras().getString("name"));
                break;

            case 2:
                infoEt.setVisibility(View.VISIBLE);
                focusEt = infoEt;
                // When the passed text starts with the fixed prompt, it is shown as a hint rather
                // than as editable content, so the field starts empty.
                if (getIntent().getExtras().getString("info").startsWith("描述这是怎样的一个群")) {
                    infoEt.setHint(getIntent().getExtras().getString("info"));
                } else {
                    infoEt.setText(getIntent().getExtras().getString("info"));
                }
               titleView.setText("设置群简介");
                break;

            case 3:
               focusEt = costEt;
               // Setting the text fires the fee watcher, so money and the save button are set from
               // the passed fee straight away.
               costEt.setText(getIntent().getExtras().getString("cost"));
                titleView.setText("设置入群费");
               groupCostRl.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The back icon closes the screen without setting a result. Any other click sets the tag as
     * the result code; only tv_save also puts the edited text under "name", "info" or "cost",
     * matching the tag.
     */
    public void click(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
            return;
        }
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_save:
                if(tag==1){
                    intent.putExtra("name",nameEt.getText().toString());
                }
                if(tag==2){
                    intent.putExtra("info",infoEt.getText().toString());
                }
                if(tag==3){
                    intent.putExtra("cost",costEt.getText().toString());
                }
                break;
        }
        setResult(tag, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Makes the boxes of both rows act as one choice: clearChoose unchecks all of them, then the
     * box that fired gets its own state back. Checking a box fills in a preset fee; unchecking it
     * empties the fee and sets money to 0.
     */
    private void setClickListener() {

        for (int i = 0; i < cbLl1.getChildCount(); i++) {
            final CheckBox childAt = (CheckBox) cbLl1.getChildAt(i);
            final int finalI = i;
            childAt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    clearChoose();
                    childAt.setChecked(isChecked);
                    if (isChecked) {
                        setMoneyOne(finalI);
                    } else {
                        money = 0;
                        costEt.setText("");
                    }
                }
            });
        }
        for (int i = 0; i < cbLl2.getChildCount(); i++) {
            final CheckBox childAt = (CheckBox) cbLl2.getChildAt(i);
            final int finalI = i;
            childAt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    clearChoose();
                    childAt.setChecked(isChecked);
                    if (isChecked) {
                        setMoneyTwo(finalI);
                    } else {
                        money = 0;
                        costEt.setText("");
                    }
                }
            });
        }
    }

    /**
     * Maps a box index in the second row to a preset fee of 9900, 19900 or 49900; any other index
     * keeps the old money.
     */
    private void setMoneyTwo(int i) {
        switch (i) {
            case 0:
                money = 9900;
                break;

            case 1:
                money = 19900;
                break;
            case 2:
                money = 49900;
                break;

        }
        // etStr is set before setText so the TextWatcher sees the text as unchanged and leaves the
        // chosen box checked. Whole yuan, e.g. 9900 as "99", as CreateGroupActivity checks it.
        etStr = ("" + (int) money / 100);
        costEt.setText(etStr);
        // Moves the cursor to the end of the text written by setText.
        costEt.setSelection(costEt.getText().length());
    }

    /**
     * Same as setMoneyTwo for the first row, with 900, 1900 or 4900; e.g. index 1 writes "19" to
     * the fee field.
     */
    private void setMoneyOne(int i) {
        switch (i) {
            case 0:
                money = 900;
                break;

            case 1:
                money = 1900;
                break;
            case 2:
                money = 4900;
                break;

        }
        etStr = ("" + (int) money / 100);
        costEt.setText(etStr);
        costEt.setSelection(costEt.getText().length());
    }


    /**
     * Unchecking a box here also fires its listener, which clears money and the fee text.
     */
    private void clearChoose() {
        for (int i = 0; i < cbLl1.getChildCount(); i++) {
            CheckBox childAt = (CheckBox) cbLl1.getChildAt(i);
            childAt.setChecked(false);
        }
        for (int i = 0; i < cbLl2.getChildCount(); i++) {
            CheckBox childAt = (CheckBox) cbLl2.getChildAt(i);
            childAt.setChecked(false);
        }
    }

    /**
     * Text the watcher compares each new fee text against; the preset setters write it just before
     * their setText.
     */
    String etStr = "";
    boolean isFirst=true;

}
