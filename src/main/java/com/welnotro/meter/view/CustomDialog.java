package com.welnotro.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnotro.meter.R;

/**
 * 自定义对话框: 标题, 消息或自定义内容, 确定/取消按钮; 没设置的部分不显示
 */
public class CustomDialog extends Dialog
{
	public CustomDialog(Context context, int themeResId)
	{
		super(context, themeResId);
	}

	public static class Builder
	{
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setTitle(int title)
		{
			this.title = context.getString(title);
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setMessage(int message)
		{
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message)
		{
			this.message = message;
			return this;
		}

		/**
		 * 自定义内容, 显示在消息的位置
		 */
		public Builder setContentView(View v)
		{
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener)
		{
			return setPositiveButton(context.getString(positiveButtonText), listener);
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener)
		{
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener)
		{
			return setNegativeButton(context.getString(negativeButtonText), listener);
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener)
		{
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create()
		{
			return create(R.style.mystyle);
		}

		public CustomDialog create(int themeResId)
		{
			final CustomDialog dialog = new CustomDialog(context, themeResId);
			dialog.setContentView(R.layout.customdialog);

			TextView titleTv = (TextView) dialog.findViewById(R.id.title);
			if (title != null)
			{
				titleTv.setText(title);
				titleTv.setVisibility(View.VISIBLE);
			}

			LinearLayout messageLy = (LinearLayout) dialog.findViewById(R.id.message_rl);
			TextView messageTv = (TextView) dialog.findViewById(R.id.message);
			if (message != null)
			{
				messageTv.setText(message);
				messageTv.setVisibility(View.VISIBLE);
			}
			if (contentView != null)
			{
				messageLy.addView(contentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (message != null || contentView != null)
			{
				messageLy.setVisibility(View.VISIBLE);
			}

			bindButton(dialog, (TextView) dialog.findViewById(R.id.confirm_btn), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (TextView) dialog.findViewById(R.id.cancel_btn), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			// 有按钮才显示按钮栏和上面的分割线; 两个按钮都有时中间加竖线
			if (positiveButtonText != null || negativeButtonText != null)
			{
				dialog.findViewById(R.id.v_horizontal_line).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.ll_btn_group).setVisibility(View.VISIBLE);
			}
			if (positiveButtonText != null && negativeButtonText != null)
			{
				dialog.findViewById(R.id.single_line).setVisibility(View.VISIBLE);
			}
			return dialog;
		}

		// 有文字才显示按钮; 没有监听时点了只关闭对话框
		private static void bindButton(final CustomDialog dialog, TextView btn, String text,
				final DialogInterface.OnClickListener listener, final int which)
		{
			if (text == null)
			{
				return;
			}
			btn.setText(text);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onClick(dialog, which);
					}
					else
					{
						dialog.dismiss();
					}
				}
			});
		}
	}
}