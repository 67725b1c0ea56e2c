package com.welnotro.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnotro.meter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的菜单: 一列选项和一行取消
 */
public class ActionSheetDialog
{
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

	public enum SheetItemColor
	{
		Blue
	}

	public interface OnSheetItemClickListener
	{
		void onClick(int which);
	}

	private static class SheetItem
	{
		String name;
		OnSheetItemClickListener itemClickListener;

		SheetItem(String name, OnSheetItemClickListener itemClickListener)
		{
			this.name = name;
			this.itemClickListener = itemClickListener;
		}
	}

	public ActionSheetDialog(Context context)
	{
		this.context = context;
	}

	public ActionSheetDialog builder()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		TextView txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		// 贴底, 占满屏宽
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel)
	{
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel)
	{
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * SheetItemColor 只有 Blue, 文字都用 actionsheet_blue
	 */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener)
	{
		sheetItemList.add(new SheetItem(strItem, listener));
		return this;
	}

	/**
	 * 选项按加入的顺序排列, 点击后关闭并把它的序号 (从 0 起) 交给它的监听
	 */
	private void setSheetItems()
	{
		float density = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i < sheetItemList.size(); i++)
		{
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i);
			if (i > 0)
			{
				// 分割线
				View line = new View(context);
				line.setBackgroundColor(context.getResources().getColor(R.color.linecolor));
				lLayout_content.addView(line, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(18);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(context.getResources().getColor(R.color.actionsheet_blue));
			textView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					if (sheetItem.itemClickListener != null)
					{
						sheetItem.itemClickListener.onClick(index);
					}
				}
			});
			lLayout_content.addView(textView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
		}
	}

	public void show()
	{
		setSheetItems();
		dialog.show();
	}
}
