/*
 * Shows a titleless dialog with two buttons and passes each click to a listener supplied by the
 * caller: one callback resets history, the other resets all settings. The listener field is read
 * at click time, so it may be set before or after showing, and clicks do nothing while it is null.
 * onCreate inflates the layout before initView looks up the buttons, and initView has to run
 * before initEvent, which dereferences them. A button click does not dismiss the dialog here.
 */
package com.welnotro.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welnotro.meter.R;

public class ResetDialog extends Dialog {
    private Button mResetHistoryBtn,mResetAllSettingsBtn;
    private onResetOnclickListener mOnResetOnclickListener;
    public void setOnResetOnclickListener(onResetOnclickListener onclickListener){
        this.mOnResetOnclickListener = onclickListener;
    }
    /**
     * There is one callback per button. Both are called on the UI thread from the click handlers.
     */
    public interface onResetOnclickListener{
        void resetHistory();
        void resetAllSettings();
    }

    public ResetDialog(Context context) {
        super(context);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A BitmapDrawable with no bitmap replaces the default window background, so only the
        // layout's own drawing shows.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.reset_dialog);
        setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
        initView();
        initData();
        initEvent();
    }
    private void initEvent() {
        mResetHistoryBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (mOnResetOnclickListener != null){
                    mOnResetOnclickListener.resetHistory();
                }
            }
        });
        mResetAllSettingsBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (mOnResetOnclickListener != null){
                    mOnResetOnclickListener.resetAllSettings();
                }
            }
        });
    }

    private void initData() {

    }

    private void initView() {
        // These lookups only succeed after setContentView, which is why initView runs after it.
        mResetHistoryBtn = (Button) findViewById(R.id.btn_reset_history);
        mResetAllSettingsBtn = (Button) findViewById(R.id.btn_reset_all_settings);
    }

}
