/*
 * Shows a titleless confirm/cancel dialog built from a rename layout and passes taps on its two
 * text views to a listener supplied by the caller. onCreate inflates the layout and then, in
 * order, looks up the views, runs an empty initData and attaches click handlers. Handlers are
 * attached only after their views are found. The listener is read at tap time, so taps are ignored
 * while none is set. Neither handler dismisses the dialog; tapping outside it closes it.
 */
package com.welnotro.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.meter.R;

public class RestoreNameDialog extends Dialog {
    private EditText mNameEdit;
    private TextView mQuxiao,mQueren;
    private ImageView mCleanIv;
    private onRestoreNameOnclickListener mOnRestoreNameOnclickListener;
    public void setOnRestoreNameOnclickListener(onRestoreNameOnclickListener onclickListener){
        this.mOnRestoreNameOnclickListener = onclickListener;
    }
    /**
     * onConfirm corresponds to the queren text view and onCancel to the quxiao text view.
     */
    public interface onRestoreNameOnclickListener{
        void onConfirm();
        void  onCancel();
    }

    public RestoreNameDialog(Context context) {
        super(context);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A background drawable with no bitmap drops the default window frame behind the layout.
        getWindow().setBackgroundDrawable(new BitmapDrawable());
        setContentView(R.layout.rename_dialog);
        setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
        initView();
        initData();
        initEvent();
    }
    private void initEvent() {
        mQueren.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (mOnRestoreNameOnclickListener != null){
                    mOnRestoreNameOnclickListener.onConfirm();
                }
            }
        });
        // Cancel only notifies the listener and leaves the dialog open.
        mQuxiao.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (mOnRestoreNameOnclickListener != null){
                    mOnRestoreNameOnclickListener.onCancel();
                }
            }
        });
    }

    private void initData() {

    }

    private void initView() {
        // The two text views are the only views looked up. The handlers in initEvent rely on these
        // references being non-null.
        mQuxiao = (TextView)findViewById(R.id.quxiao_tv);
        mQueren = (TextView)findViewById(R.id.queren_tv);
    }

}
