/*
 * Shows icon choices for the meter at Config.flagItem on two ViewPager pages, each a grid
 * fragment, with one dot per page. The back button sends the chosen icon to the meter.
 * currentResName starts as the meter's iconName and is updated by onItemChoose, which also clears
 * the selection on the other page. Pressing back builds a 13-byte command with the icon number and
 * a checksum and passes it to Config.sendMsg, but does not close the screen. The screen closes
 * only after SET_ICON_SUCCESS reaches the handler, published as Config.setIconHandler; the name is
 * then returned as the result and saved under the meter address plus "name".
 */
package com.welnotro.meter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.ChooseIconImageInfo;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.adapter.ChooseIconViewPagerAdapter;
import com.welnotro.meter.fragment.ChooseIconGridViewFragment;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.utils.StaticUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseIconActivity extends FragmentActivity implements
		View.OnClickListener, ChooseIconGridViewFragment.OnClickItemChoose,
		ViewPager.OnPageChangeListener {

	private ImageView titleLeftIv;// 返回按钮
	private ImageView titleRightIv;// 确定
	private TextView titleNameTv;// 标题

	private ViewPager viewPager;
	private List<Fragment> fragments;
	private LinearLayout dotLy;
	private ImageView[] dotIv;// 底部小点
	private int currentIndex;// 记录当前位置变量

	/**
	 * Resource name such as "ic_appliance7". Its digits after the last 'e' become the icon number
	 * sent to the meter.
	 */
	private String currentResName;// 当前图标

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Config.SET_ICON_SUCCESS:
				// The chosen name goes back to the caller in the launching intent under "resName",
				// and is then stored for that meter address.
				Intent intent = getIntent();
				intent.putExtra("resName", currentResName);
				setResult(RESULT_OK, intent);
				finish();
				StaticUtil.exitAnimation(ChooseIconActivity.this);
				SharedPreferencesUtil.setData(ChooseIconActivity.this,
						Config.meters.get(Config.flagItem).address + "name",
						currentResName);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_icon);
		initViews();
		inits();
		initEvents();
		initFragment();
		initDots();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:// 返回按钮
			// Takes the text after the last 'e'. For "ic_appliance12" the last 'e' ends
			// "appliance", leaving "12", which parses to 12. A tail that is not a number makes
			// parseInt throw.
			String iconNumber = currentResName.substring(
					currentResName.lastIndexOf('e') + 1,
					currentResName.length());
			Log.e("meterdev", "设置的图标======================" + Integer.parseInt(iconNumber));

			// 发送设置图标的命令
			byte[] data = new byte[13];
			data[0] = 0x0F;
			data[1] = 0x09;
			data[2] = 0x0F;
			data[3] = 0x00;
			data[4] = 0x03;
			data[5] = (byte) Integer.parseInt(iconNumber);// 图标编号
			data[6] = 0x00;
			data[7] = 0x00;
			data[8] = 0x00;
			data[9] = 0x00;
			data[10] = 0x00;
			data[11] = (byte) 0xFF;
			data[12] = (byte) 0xFF;
			// The checksum starts at 1 and adds bytes 2 to 9 as signed bytes; its low 8 bits go
			// into byte 10. Example for icon 5: 1 + 0x0F + 0x00 + 0x03 + 5 + 0 + 0 + 0 + 0 = 24,
			// so byte 10 is 0x18.
			int sumCheck = 0x01;
			for (int index = 2; index < 10; index++) {
				sumCheck += data[index];
			}
			data[10] = (byte) (sumCheck & 0xFF);// 校验和
			Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem,
					data);
			break;
		}
	}

	private void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		viewPager = (ViewPager) findViewById(R.id.choose_icon_viewpager);
		dotLy = (LinearLayout) findViewById(R.id.choose_icon_dot_ly);
	}

	private void inits() {
		Config.setIconHandler = handler;
		titleNameTv.setText(R.string.choose_icon);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		currentResName = Config.meters.get(Config.flagItem).iconName;// 初始为device的iconName
		// No confirm button is shown; the back button does that job.
		titleRightIv.setVisibility(View.INVISIBLE);
		fragments = new ArrayList<Fragment>();
	}

	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Config.setIconHandler = null;
	}

	/**
	 * 初始化fragments
	 */
	private void initFragment() {
		// 第一页
		String[] imageNamesFirst = new String[] { "ic_appliance0",
				"ic_appliance1", "ic_appliance2", "ic_appliance3",
				"ic_appliance4", "ic_appliance5", "ic_appliance6",
				"ic_appliance7", "ic_appliance8", "ic_appliance9",
				"ic_appliance10", "ic_appliance11", };
		ArrayList<ChooseIconImageInfo> imageInfosFirst = new ArrayList<ChooseIconImageInfo>();
		// An icon starts chosen only when its name equals currentResName exactly. The two lists
		// share no names, so at most one icon starts selected, and none does if the meter's name
		// is in neither list.
		for (int i = 0; i < imageNamesFirst.length; i++) {
			ChooseIconImageInfo imageInfo = new ChooseIconImageInfo();
			imageInfo.resName = imageNamesFirst[i];
			if (currentResName.equals(imageInfo.resName)) {
				imageInfo.choosedFlag = 1;
			}
			imageInfosFirst.add(imageInfo);
		}
		ChooseIconGridViewFragment fragmentFirst = ChooseIconGridViewFragment
				.newInstance(imageInfosFirst);
		fragmentFirst.setOnClickItemChoose(this);
		fragments.add(fragmentFirst);
		// 第二页
		String[] imageNamesSecond = new String[] { "ic_appliance12",
				"ic_appliance13", "ic_appliance14", "ic_appliance15",
				"ic_appliance16", "ic_appliance17", "ic_appliance18",
				"ic_appliance19", "ic_appliance20", "ic_appliance21",
				"ic_appliance22" };
		ArrayList<ChooseIconImageInfo> imageInfosSecond = new ArrayList<ChooseIconImageInfo>();
		for (int i = 0; i < imageNamesSecond.length; i++) {
			ChooseIconImageInfo imageInfo = new ChooseIconImageInfo();
			imageInfo.resName = imageNamesSecond[i];
			if (currentResName.equals(imageInfo.resName)) {
				imageInfo.choosedFlag = 1;
			}
			imageInfosSecond.add(imageInfo);
		}
		ChooseIconGridViewFragment fragmentSecond = ChooseIconGridViewFragment
				.newInstance(imageInfosSecond);
		fragmentSecond.setOnClickItemChoose(this);
		fragments.add(fragmentSecond);
		// The adapter gets the same list that onItemChoose and initDots walk, so page index,
		// fragment index and dot index line up.
		ChooseIconViewPagerAdapter adapter = new ChooseIconViewPagerAdapter(
				getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
	}

	/**
	 * 初始化底部点
	 */
	private void initDots() {
		// The dot layout must already hold at least one ImageView child per page, two here. The
		// first dot starts enabled to match the pager's start page.
		dotIv = new ImageView[fragments.size()];
		for (int i = 0; i < fragments.size(); i++) {
			dotIv[i] = (ImageView) dotLy.getChildAt(i);
			dotIv[i].setEnabled(false);
		}
		currentIndex = 0;
		dotIv[currentIndex].setEnabled(true);
	}

	@Override
	public void onItemChoose(Fragment fragment, String resName) {// 当有图标被选中时,其余的图标取消选中状态
		currentResName = resName;
		for (int i = 0; i < fragments.size(); i++) {
			ChooseIconGridViewFragment gridViewFragment = (ChooseIconGridViewFragment) fragments
					.get(i);
			// The fragment that reported the choice keeps its state and every other page is
			// cleared. A null fragment clears them all.
			if (fragment != null && fragment.equals(fragments.get(i))) {
				continue;
			} else {
				gridViewFragment.clearState();
			}
		}
	}

	// ////////////////////////////OnPageChangeListener///////////////////////////////////////////
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		// Enables the dot of the new page and disables the one recorded in currentIndex, then
		// moves currentIndex to the new page.
		dotIv[index].setEnabled(true);
		dotIv[currentIndex].setEnabled(false);
		currentIndex = index;
	}
}
