/*
 * Shows one meter's energy use or cost as a bar chart over the last 24 hours, 7 days, 30 days or
 * 12 months, lets the user narrow that window with a range picker, and exports the chosen period's
 * series as a CSV offered through an ACTION_SEND chooser. Selecting a period button posts a
 * delayed runnable; on that period's first visit it calls getEnergy, which sends a request through
 * Config, shows a progress dialog and arms a 7-second timeout. analyEnergy parses a reply frame
 * into the period arrays, caches formatted totals and costs, and redraws. Later visits reuse those
 * cached strings until a refresh or a tariff result sets the isFirstGetEnergy flags again. Prices
 * and valley hours are read from the meter at Config.flagItem when used, and isOnclickEnergy
 * decides whether energy or cost is shown and exported.
 */
package com.welnotro.meter.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.MyFragmentActivity;
import com.welnotro.meter.activity.TariffActivity;
import com.welnotro.meter.listener.NoDoubleClickListener;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.CustomNumberPicker;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.EnergyBarChartView;
import com.welnotro.meter.view.ProgressDialog;
import com.csvreader.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 电量统计
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class EnergyFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ImageView titleLeftIv,titleRightIv,titleImageIv;
	private TextView symbolTv,numTv,titleNameTv,kwhTv,dateTv;
	private RadioGroup groupRg,chartRg;
	private EnergyBarChartView chartView;
	private RadioButton dayRb,weekRb,monthRb,yearRb,energyRb,costRb;
	// Raw readings per slot, oldest first: index 23 is the current hour, as are index 6, 29 and 11
	// in the arrays below for today or this month. Dividing by 1000 gives the kWh figure shown.
	private float[] dayHour= new float[24]; //24小时电量
	private float[] weekDay=new float[7]; //7天电量
	private float[] monthDay=new float[30]; //30天电量
	private float[] yearMonth=new float[12]; //12月电量
	// Running sums filled by analyEnergy, which only adds to them. The matching total is zeroed in
	// onCheckedChanged's delayed runnable when that period's button starts a first fetch.
	private float totalDay,totalWeek,totalMonth,totalYear=0f; //用电量总和
	private Button setTariffBtn,mRefresh;
	// A first-load flag stays true until that period's data is parsed. While it is true, selecting
	// the period fetches instead of reusing cached strings, and the other period buttons are
	// locked. analyEnergy clears the flag for the period it filled; refresh and a tariff result
	// set it again. isOnclickEnergy is true while energy, not cost, is shown and exported.
	private Boolean isFirstGetEnergyDay=true,isFirstGetEnergyWeek=true,isFirstGetEnergyMonth=true,
			isFirstGetEnergyYear=true,isOnclickEnergy=true; //是否第一次获取电量，是否点击“用电量”
	// Filled from the fourth byte of each 4-byte record in the 30-day and year replies;
	// weekDayPercent is a copy of the last seven entries of monthDayPercent.
	private float[] monthDayPercent=new float[30],weekDayPercent=new float[7],
					yearMonthPercent=new float[12]; //谷电用电量百分比

	private HorizontalScrollView scroView;

	//时间区间选择
	private int startIndex;
	// startIndex and endIndex are the inclusive picker indexes of the last confirmed range, with 0
	// the oldest slot. showPop restores them only while one of the range flags is set.
	private int endIndex;
	// Period shown: 0 day, 1 week, 2 month, 3 year. It is set only in onCheckedChanged. showPop
	// uses it to build the picker labels and to choose how the OK button sums and prices the
	// range.
	private int timeType;
	// Range label texts are written by the picker's OK handler. The energy and cost buttons show
	// them again while isqujian is true.
	private String dayPeriod;
	private float dayPeriodPower,dayPeriodPrice;
	private String weekPeriod;
	private float weekPeriodPower,weekPeriodPrice;
	private String monthPeriod;
	private float monthPeriodPower,monthPeriodPrice;
	private String yearPeriod;
	private float yearPeriodPower,yearPeriodPrice;
	
	// At most one is true: the picker's OK handler sets the flag for timeType, and every checked
	// period selection clears all four. getAlldate and showPop read them.
	private boolean isDayPeriod=false,isWeekPeriod=false,isMonthPeriod=false,isYearPeriod=false;
	private boolean isGetData=false;//是否获取数据
	// Set once a range is confirmed. The energy and cost buttons then show the qujian_ strings and
	// the range label instead of the full-window values. Any checked period selection resets it to
	// false.
	private boolean isqujian=false;

	//区间选择器
	private CustomNumberPicker mCnpL,mCnpR;
	private int mValueL,mValueR;

	/**
	 * 显示在屏幕上
	 */
	private String mDayEnergy="0.000",mDayNightCost="0.000",mDayNoNightCost="0.000",
				   mWeekEnergy="0.000",mWeekCost="0.000",mMonthEnergy="0.000",
				   mMonthCost="0.000",mYearEnergy="0.000",mYearCost="0.000";

	// Range totals formatted by the picker's OK handler: energy in kWh and cost in currency, each
	// with three decimals.
	private String qujian_mDayEnergy="0.000",qujian_mDayCost="0.000",qujian_mWeekEnergy="0.000",
				   qujian_mWeekCost="0.000",qujian_mMonthEnergy="0.000",qujian_mMonthCost="0.000",
				   qujian_mYearEnergy="0.000",qujian_mYearCost="0.000";

	// Only message 1 is handled. It is the fetch timeout that getEnergy schedules 7000 ms after
	// each request, and analyEnergy removes it once a reply is parsed.
	public Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1://获取超时
				// The period's first-load flag stays set, so selecting that period again repeats
				// the request.
				ProgressDialog.dismiss(getActivity());
				dayRb.setClickable(true);
				weekRb.setClickable(true);
				monthRb.setClickable(true);
				yearRb.setClickable(true);
				// The refresh button sends the same message before it refetches.
				Config.sendMsg(handler, Config.REMOVE_PROCMD);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initEvents must run before inits: inits checks the default buttons, and those checks
		// start the first day load only if the listeners are already registered.
		View view=inflater.inflate(R.layout.fragment_energy, container,false);
		initViews(view);
		initEvents();
		inits();

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 666 for request 9191 reloads the data, so other results leave the cached
		// values untouched.
		if(requestCode == 9191 && resultCode == 666){
			//选择完关税之后，重新计算
			this.isFirstGetEnergyDay=true;
			this.isFirstGetEnergyWeek=true;
			this.isFirstGetEnergyMonth=true;
			this.isFirstGetEnergyYear=true;
			// onCheckedChanged is also called directly because setChecked on a button that is
			// already checked changes nothing and fires no listener.
			dayRb.setChecked(true);
			energyRb.setChecked(true);
			// Day is handled first so its runnable starts the fetch. The energy runnable is posted
			// after it with the same 1000 ms delay, then redraws with isOnclickEnergy true.
			onCheckedChanged(dayRb,true);
			onCheckedChanged(energyRb,true);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// One listener serves the tariff button, back arrow, date label and export icon; ids not
		// listed here are ignored.
		switch (v.getId()) {
		case R.id.btn_choose_tariff://选择关税
			Intent intent=new Intent();
			intent.setClass(getActivity(), TariffActivity.class);
			// The result is handled in onActivityResult under request code 9191.
			startActivityForResult(intent, 9191);
			StaticUtil.enterAnimation(getActivity());

			break;
			
		case R.id.fragment_title_left:
			// Finishes the whole host activity, not just this fragment.
			getActivity().finish();
			StaticUtil.exitAnimation(getActivity());
			break;

		case R.id.energy_date:
		    // The date label opens the range picker for the current timeType.
		    showPop();
			break;
			
		case R.id.fragment_title_right:
			// Export always writes the whole array of the checked period; a confirmed range only
			// changes the title row built by getAlldate.
			if (dayRb.isChecked()) {
				// The last argument is the period type 0 to 3, which must match the getDateList
				// choice so that values and labels line up index for index.
				sendEmail(getAlldate(),"",getName(),getTariff(),getCurrency(),getValleyPeriod(),getTimePeriod(),listToArray(floatArrayToStringList(dayHour)),listToArray(getDateList(0)),0);
			} else if (weekRb.isChecked()) {
				sendEmail(getAlldate(),"",getName(),getTariff(),getCurrency(),getValleyPeriod(),getTimePeriod(),listToArray(floatArrayToStringList(weekDay)),listToArray(getDateList(1)),1);
			} else if (monthRb.isChecked()) {
				sendEmail(getAlldate(),"",getName(),getTariff(),getCurrency(),getValleyPeriod(),getTimePeriod(),listToArray(floatArrayToStringList(monthDay)),listToArray(getDateList(2)),2);
			} else if (yearRb.isChecked()) {
				sendEmail(getAlldate(),"",getName(),getTariff(),getCurrency(),getValleyPeriod(),getTimePeriod(),listToArray(floatArrayToStringList(yearMonth)),listToArray(getDateList(3)),3);
			}
			
			break;
			
		default:
			break;
		}
		
	}

	private String getTimePeriod(){
		// Valley hours as whole-hour text. For example, valleyStart 22 and valleyEnd 6 give
		// "22:00-6:00", because the hours are not zero-padded. If the valley tariff is off, the
		// not_open string is returned instead.
		return Config.meters.get(Config.flagItem).valleyUsed?String.format("%s:00-%s:00",Config.meters.get(Config.flagItem).valleyStart,Config.meters.get(Config.flagItem).valleyEnd):getString(R.string.not_open);
	}

	/**
	 * 获取谷电价格
	 */
	private String getValleyPeriod(){
		// Valley price as text for the export header, or the not_open string when the valley
		// tariff is off.
		return Config.meters.get(Config.flagItem).valleyUsed?String.valueOf(Config.meters.get(Config.flagItem).valleyPrice):getString(R.string.not_open);
	}

	/**
	 * 获取电费单位
	 */
	private String getCurrency(){
		// This is the same symbol that inits and onResume put on the tariff button.
		return Config.CURRENCY_SYMBOL;
	}

	/**
	 * 获取电费
	 */
	private String getTariff(){
		// Ordinary price as text; sendEmail parses it back with Float.valueOf to price every
		// exported row in cost mode.
		return String.valueOf(Config.meters.get(Config.flagItem).ordinaryPrice);
	}

	/**
	 * 获取名称
	 */
	private String getName(){
		return Config.meters.get(Config.flagItem).name;
	}

	/**
	 * 获取日期
	 */
	private String getAlldate(){
		// 局部变量: 所选区间的文字(字段)不被整段覆盖
		String dayPeriod, weekPeriod, monthPeriod, yearPeriod;
		// Builds the export title: the cost_all_time string, followed by the window of the active
		// range type if a range was confirmed. The window is computed from now for the whole
		// period, for example the last 24 hours, not from startIndex and endIndex. Because at most
		// one flag is set, only one cal.add runs.
		String qujian="";
		Calendar cal=Calendar.getInstance();
		Calendar calnow=Calendar.getInstance();
		if(isDayPeriod){
			// Same window text as the date label shown when the day button is selected.
			cal.add(Calendar.HOUR_OF_DAY, -23);
			dayPeriod=String.format("%02d:00 %02d-%02d  "+getResources().getString(R.string.to)+"  %02d:00 %02d-%02d",
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,//不把月份写成MONTH+1不是实际的月份，比当前月份少一个月
					calnow.get(Calendar.HOUR_OF_DAY),
					calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1);
			qujian=dayPeriod;
		}
		if(isWeekPeriod){
			// The week window runs 6 days back, so it covers 7 calendar days including today.
			cal.add(Calendar.DAY_OF_MONTH, -6);
            weekPeriod=String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
					cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,
					calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1);
			qujian=weekPeriod;
		}
		if(isMonthPeriod){
			cal.add(Calendar.DAY_OF_MONTH, -29);
			monthPeriod=String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
					cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,
					calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1);
			qujian=monthPeriod;
		}
		if(isYearPeriod){
			// The year window starts 11 months back and shows month and four-digit year at both
			// ends.
			cal.add(Calendar.MONTH, -11);
			yearPeriod=String.format("%02d-%04d  "+getResources().getString(R.string.to)+"  %02d-%04d",
					cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR),
					calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.YEAR));
			qujian=yearPeriod;
		}
		String eachName = new String(getString(R.string.cost_all_time));
		String fullName = new String(eachName+" "+qujian);
		// qujian still holds the initial empty literal when no range flag is set. In that case the
		// title is the bare string, with no trailing space.
		if (qujian=="") {
			fullName = eachName;
		}
		return fullName;
	}

	// Writes a GBK-encoded CSV into the external storage root and offers it through an ACTION_SEND
	// chooser. Rows: title, blank, device name, total, tariff, currency, valley price, valley
	// hours, blank, column titles, then one row per slot. leixing picks the column titles and the
	// history name (0 day, 1 week, 2 month, 3 year). An IOException shows the OperationFailed
	// toast.
	@SuppressLint("SdCardPath")
	private void sendEmail(String alldate,String kongge,String name,String tariff,String currency,String period,String timePeriod,String[] energyValues,String[] dateLabels,int leixing) {
		try {
			String historyName="";
			String[] allDates={alldate};
			String[] kongGe={kongge};
			String[] dName={getString(R.string.device_name),name};
			String[] allCost=new String[2];
			allCost[0]=getString(R.string.total_power_consumption_data);
			// Sums the same per-slot values that are written below. In cost mode every slot uses
			// the ordinary tariff; for example, 1500 raw units at tariff 0.6 give 1500 × 0.6 /
			// 1000 = 0.9.
			double total = 0;
			for (int i = 0; i < energyValues.length; i++) {
				double bigzhi=Double.parseDouble(energyValues[i]);
				double zhi=0;
				if (isOnclickEnergy) {
					zhi = bigzhi/1000;
				} else {
					zhi = Float.valueOf(tariff) * bigzhi / 1000;
				}
				total = total + zhi;
			}
			allCost[1]= String.valueOf(total);
			String[] tariffs={getString(R.string.tariff), tariff};
			String[] currencys={getString(R.string.current), currency};
			String[] periods={getString(R.string.valley_period),period};
			String[] timeperiods={getString(R.string.time_period),timePeriod};
			// Three columns: the two halves of each date label split on '/', then the value.
			// titles[0] and titles[1] name those two halves for each period type.
			String[] titles=new String[3];
			if (leixing == 0) {
				titles[1]=getString(R.string.time);
				titles[0]=getString(R.string.date);
				historyName=getString(R.string.day_history);
			} else if (leixing == 1) {
				titles[1]=getString(R.string.week);
				titles[0]=getString(R.string.date);
				historyName=getString(R.string.week_history);
			} else if (leixing == 2) {
				titles[1]=getString(R.string.date);
				titles[0]=getString(R.string.year);
				historyName=getString(R.string.month_history);
			} else if (leixing == 3) {
				titles[1]=getString(R.string.month);
				titles[0]=getString(R.string.year);
				historyName=getString(R.string.year_history);
			}
			// The third column title follows the energy or cost mode that is active when the
			// export is made.
			if (isOnclickEnergy) {
				titles[2]=getString(R.string.energyss);
			} else {
				titles[2]=getString(R.string.cost);
			}



			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			// The name is the meter name, a stamp to the second, and the history name. Two exports
			// of the same type within one second therefore share one file.
			String fileName = Config.meters.get(Config.flagItem).name +"_" +sdf.format(new Date()) + "_" + historyName;
			File file = new File(
					Environment.getExternalStorageDirectory(),
					fileName+".csv");
			if (!file.exists()) {
				file.createNewFile();
			}
			String filePath = file.getAbsolutePath();
			// The GBK charset is fixed here and does not depend on the device locale.
			CsvWriter csvWriter = new CsvWriter(filePath, ',', Charset.forName("GBK"));
			csvWriter.writeRecord(allDates);
			// kongGe is written twice, as spacer rows before the device name and before the column
			// titles.
			csvWriter.writeRecord(kongGe);
			csvWriter.writeRecord(dName);
			csvWriter.writeRecord(allCost);
			csvWriter.writeRecord(tariffs);
			csvWriter.writeRecord(currencys);
			csvWriter.writeRecord(periods);
			csvWriter.writeRecord(timeperiods);
			csvWriter.writeRecord(kongGe);
			csvWriter.writeRecord(titles);
			for (int i = 0; i < energyValues.length; i++) {
				String[] shuju = new String[3];
				// getDateList labels contain one '/'. Day labels split into the date and " h:00",
				// week labels into " m-dd" and the weekday number, month labels into month-year
				// and day, and year labels into year and month.
				String[] split=dateLabels[i].split("/");
				shuju[0] = split[0];
				if (leixing == 1) {//周
					// Calendar.DAY_OF_WEEK counts from Sunday = 1, and %2d pads it to " 1" through
					// " 7". So " 2" becomes the Monday string.
					if (split[1].equals(" 1")) {
						shuju[1] = getActivity().getString(R.string.sun);
					} else if (split[1].equals(" 2")) {
						shuju[1] = getActivity().getString(R.string.mon);
					} else if (split[1].equals(" 3")) {
						shuju[1] = getActivity().getString(R.string.tue);
					} else if (split[1].equals(" 4")) {
						shuju[1] = getActivity().getString(R.string.wed);
					} else if (split[1].equals(" 5")) {
						shuju[1] = getActivity().getString(R.string.thu);
					} else if (split[1].equals(" 6")) {
						shuju[1] = getActivity().getString(R.string.fri);
					} else if (split[1].equals(" 7")) {
						shuju[1] = getActivity().getString(R.string.sat);
					}
				}else {
					shuju[1] = split[1];
				}
				// Each row value uses the same scaling as the total row, so the rows add up to
				// allCost[1] up to rounding.
				double bigZhi=Double.parseDouble(energyValues[i]);
				double zhi=0;
				if (isOnclickEnergy) {
					zhi = bigZhi/1000;
				} else {
					zhi = Float.valueOf(tariff) * bigZhi / 1000;
				}
				shuju[2] = String.valueOf(zhi);
				csvWriter.writeRecord(shuju);
			}
			csvWriter.close();
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("application/octet-stream");
			// The recipient list is empty, so the recipient is entered in whichever app the user
			// picks.
			String[] emailReciver = new String[]{};
			String emailTitle = getString(R.string.email_title);
			String emailContent = getString(R.string.email_body);
			email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
			email.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
			// The attachment is a file Uri for the CSV written above.
			email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(email, getString(R.string.email_chose)));
		} catch (IOException e) {
			System.out.println("出错");
			e.printStackTrace();
			// Only file creation and CSV writing failures reach this handler; on failure no share
			// intent is started.
			CustomToast.makeText(getActivity(), getString(R.string.OperationFailed));
		}
	}
	
	//弹出区间选择
	private void showPop(){
		// Shows a bottom popup with two pickers over the slots of the current period, oldest
		// first. On OK it stores the chosen inclusive range, updates the date label and number,
		// and caches range strings for the energy and cost buttons. Picker labels are computed
		// from now, so picker index i lines up with array index i of the matching period.
		final PopupWindow pw = new PopupWindow();
		
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.alert_dialog, null);

		mCnpL = (CustomNumberPicker) mMenuView.findViewById(R.id.left_np);
		mCnpR = (CustomNumberPicker) mMenuView.findViewById(R.id.right_np);

		//---------加入  至 分隔符--------
		TextView devideInfoTv = (TextView) mMenuView.findViewById(R.id.tv_devide_info);
		devideInfoTv.setText(getString(R.string.to));

		// Each case puts the same label list on both pickers, with a range of 0 to slots-1 (23, 6,
		// 29 or 11). The displayed values have exactly max+1 entries.
		switch(timeType){
		case 0:
			String[] hour=new String[24];
			for (int i = 0; i < 24; i++) {
		            Calendar c=Calendar.getInstance();
		            // i = 0 is 23 hours ago and i = 23 is the current hour. At 14:xx, for example,
		            // i = 0 shows 15:00 of the previous day.
		            c.add(Calendar.HOUR_OF_DAY, i-23);
					hour[i]=String.format("%02d:00 %02d-%02d",
							c.get(Calendar.HOUR_OF_DAY),
							c.get(Calendar.DATE),c.get(Calendar.MONTH)+1);//不把月份写成MONTH+1不是实际的月份，比当前月份少一个月
			}
		    
		    mCnpL.setDisplayedValues(hour);
			mCnpL.setMaxValue(23);// 设置最大值
			mCnpL.setMinValue(0);//设置最小值 
			// Only the day wheels turn off wrapping.
			mCnpL.setWrapSelectorWheel(false);
			mCnpL.setNumberPickerDividerColor(mCnpL);

		    mCnpR.setDisplayedValues(hour);
			mCnpR.setMaxValue(23);// 设置最大值
			mCnpR.setMinValue(0);//设置最小值 
			mCnpR.setWrapSelectorWheel(false);
			mCnpR.setNumberPickerDividerColor(mCnpR);
			break;
		case 1:
			String[] week=new String[7];
			for (int i = 0; i < 7; i++) {
		            Calendar c=Calendar.getInstance();
		            // Day labels are "dd-MM", with index 6 being today.
		            c.add(Calendar.DATE, i-6);
	                week[i]=String.format("%02d-%02d",c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH)+1);
			}
			mCnpL.setDisplayedValues(week);
			mCnpL.setMaxValue(6);// 设置最大值
			mCnpL.setMinValue(0);//设置最小值 
			mCnpL.setNumberPickerDividerColor(mCnpL);

			mCnpR.setDisplayedValues(week);
			mCnpR.setMaxValue(6);// 设置最大值
			mCnpR.setMinValue(0);//设置最小值 
			mCnpR.setNumberPickerDividerColor(mCnpR);
			break;
		case 2:
			String[] month=new String[30];
			for (int i = 0; i < 30; i++) {
		            Calendar c=Calendar.getInstance();
		            c.add(Calendar.DATE, i-29);
		            month[i]=String.format("%02d-%02d",c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH)+1);
			}
			mCnpL.setDisplayedValues(month);
			mCnpL.setMaxValue(29);// 设置最大值
			mCnpL.setMinValue(0);//设置最小值 
			mCnpL.setNumberPickerDividerColor(mCnpL);

			mCnpR.setDisplayedValues(month);
			mCnpR.setMaxValue(29);// 设置最大值
			mCnpR.setMinValue(0);//设置最小值 
			mCnpR.setNumberPickerDividerColor(mCnpR);
			break;
		case 3:
			String[] year=new String[12];
			for (int i = 0; i < 12; i++) {
		            Calendar c=Calendar.getInstance();
		            // Month labels are "MM-yyyy", with index 11 being the current month.
		            c.add(Calendar.MONTH, i-11);
		            year[i]=String.format("%02d-%02d",c.get(Calendar.MONTH)+1,c.get(Calendar.YEAR));//注意月份
			}
			mCnpL.setDisplayedValues(year);
			mCnpL.setMaxValue(11);// 设置最大值
			mCnpL.setMinValue(0);//设置最小值 
			mCnpL.setNumberPickerDividerColor(mCnpL);

			mCnpR.setDisplayedValues(year);
			mCnpR.setMaxValue(11);// 设置最大值
			mCnpR.setMinValue(0);//设置最小值 
			mCnpR.setNumberPickerDividerColor(mCnpR);
			break;
		}
		// The last confirmed range is restored only while a range flag is set. Any period change
		// clears those flags, so indexes from another period's picker are never applied here.
		// Otherwise the whole window is preselected.
		if(isYearPeriod||isMonthPeriod||isWeekPeriod||isDayPeriod){//已经选择过区间
			mCnpL.setValue(startIndex);
			mCnpR.setValue(endIndex);
		}else{
			mCnpL.setValue(mCnpL.getMinValue());
			mCnpR.setValue(mCnpR.getMaxValue());
		}

		// Keeps left <= right. Moving the left wheel past the right one pushes the right one
		// along.
		mCnpL.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal > mCnpR.getValue()) {
					mCnpR.setValue(newVal);
				}
			}
		});
		mCnpR.setOnScrollListener(new NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				// The right wheel is checked only when its scroll comes to rest (state 0, idle).
				// It is then raised to the left value if it ended below it.
				if (scrollState == 0) {
					if(mCnpL.getValue() > mCnpR.getValue()){
						mCnpR.setValue(mCnpL.getValue());
					}
				}
			}
		});

		mValueL = mCnpL.getValue();
		mValueR = mCnpR.getValue();

		mMenuView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isqujian=true;
				// Both ends are inclusive. For example, 20 and 23 on the day picker select the
				// last four hours.
				startIndex=mCnpL.getValue();
				endIndex=mCnpR.getValue();
                Calendar cStart=Calendar.getInstance();
                Calendar cEnd=Calendar.getInstance();
                float total=0;
				switch(timeType){
				case 0:
					isDayPeriod=true;
					// Uses the same hour offset as the picker labels, so the label text matches
					// the wheels.
					cStart.add(Calendar.HOUR_OF_DAY, mCnpL.getValue()-23);
					cEnd.add(Calendar.HOUR_OF_DAY,mCnpR.getValue()-23);
					dayPeriod=String.format("%02d:00 %02d-%02d  "+getResources().getString(R.string.to)+"  %02d:00 %02d-%02d",
							cStart.get(Calendar.HOUR_OF_DAY),
							cStart.get(Calendar.DATE),cStart.get(Calendar.MONTH)+1,
							cEnd.get(Calendar.HOUR_OF_DAY),
							cEnd.get(Calendar.DATE),cEnd.get(Calendar.MONTH)+1);
					dateTv.setText(dayPeriod);
					// Sums the raw readings of the chosen slots; dayPeriodPower keeps the raw sum.
					for(int i=startIndex;i<=endIndex;i++){
						total+=dayHour[i];
					}
					dayPeriodPower=total;
					qujian_mDayEnergy=String.format("%.3f",total/1000);
					float totalPrice = 0f;
					// The day reply carries no valley percentage, so each hour is priced by its
					// clock hour against the valley window. With the valley tariff off, the whole
					// sum takes the ordinary price.
					if (!Config.meters.get(Config.flagItem).valleyUsed) {
						totalPrice = total / 1000 * Config.meters.get(Config.flagItem).ordinaryPrice;
					} else if (Config.meters.get(Config.flagItem).valleyStart > Config.meters.get(Config.flagItem).valleyEnd) {
						for (int j = startIndex; j <= endIndex; j++) {
							Calendar c = Calendar.getInstance();
							c.add(Calendar.HOUR_OF_DAY, j - 23);
							if (c.get(Calendar.HOUR_OF_DAY) >= Config.meters.get(Config.flagItem).valleyEnd
									&& c.get(Calendar.HOUR_OF_DAY) < Config.meters.get(Config.flagItem).valleyStart) {
								float hourKwh = dayHour[j]/1000;
								totalPrice += Config.meters.get(Config.flagItem).ordinaryPrice * hourKwh;
							} else {
								float hourKwh = dayHour[j]/1000;
								totalPrice += Config.meters.get(Config.flagItem).valleyPrice * hourKwh;
							}
						}
					} else {
						// The valley window stays within one day, for example 1 to 7: hours 1
						// through 6 take the valley price and all others the ordinary price. Equal
						// start and end leave no valley hour.
						for (int j = startIndex; j <= endIndex; j++) {
							Calendar c = Calendar.getInstance();
							c.add(Calendar.HOUR_OF_DAY, j - 23);
							if (Config.meters.get(Config.flagItem).valleyStart <= c.get(Calendar.HOUR_OF_DAY)
									&& c.get(Calendar.HOUR_OF_DAY) < Config.meters.get(Config.flagItem).valleyEnd) {
								float hourKwh = dayHour[j]/1000;
								totalPrice += Config.meters.get(Config.flagItem).valleyPrice * hourKwh;
							} else {
								float hourKwh = dayHour[j]/1000;
								totalPrice += Config.meters.get(Config.flagItem).ordinaryPrice * hourKwh;
							}
						}
					}
					// No further /1000 is needed because each hour was already converted to kWh
					// before pricing.
					qujian_mDayCost=String.format("%.3f",totalPrice);
					if(isOnclickEnergy){
						numTv.setText(isKwh(dayHour)?String.format("%.3f",total/1000):String.format("%.2f",total));
					}else{
						dayPeriodPrice=totalPrice;
						numTv.setText(String.format("%.3f",totalPrice));
					}
					
					break;
				case 1:
					isWeekPeriod=true;
					// The week picker offset is 6 days back from today.
					cStart.add(Calendar.DATE, mCnpL.getValue()-6);
					cEnd.add(Calendar.DATE,mCnpR.getValue()-6);
					weekPeriod=String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
							cStart.get(Calendar.DAY_OF_MONTH),cStart.get(Calendar.MONTH)+1,
							cEnd.get(Calendar.DAY_OF_MONTH),cEnd.get(Calendar.MONTH)+1);
					dateTv.setText(weekPeriod);
					for(int i=startIndex;i<=endIndex;i++){
						total+=weekDay[i];
					}
					weekPeriodPower=total;
					qujian_mWeekEnergy=String.format("%.3f",total/1000);

					float totalWeekCost=0;
					// pct is the valley share out of 100, so each day costs (E·pct·valley +
					// E·(100−pct)·ordinary)/100 in raw units. For example, E = 2000, pct = 25,
					// valley 0.3 and ordinary 0.6 give (15000 + 90000)/100 = 1050, shown as 1.050.
					for (int iw = startIndex; iw <= endIndex; iw++) {
						// 谷电关闭时全按平价
						float pct = Config.meters.get(Config.flagItem).valleyUsed ? weekDayPercent[iw] : 0;
						float valleyCost = (weekDay[iw] * pct) * Config.meters.get(Config.flagItem).valleyPrice;
						float ordinaryEnergy = weekDay[iw] * (100 - pct);
						totalWeekCost += (valleyCost + ordinaryEnergy * Config.meters.get(Config.flagItem).ordinaryPrice) / 100;
					}
					// Divided by 1000 here because the loop priced raw units, not kWh.
					qujian_mWeekCost=String.format("%.3f",totalWeekCost/1000);

					if(isOnclickEnergy){
						numTv.setText(isKwh(weekDay)?String.format("%.3f",total/1000):String.format("%.2f",total));
					}else{
						weekPeriodPrice=totalWeekCost;
						numTv.setText(String.format("%.3f",totalWeekCost/1000));
					}
					
					break;
				case 2:
					isMonthPeriod=true;
					// Same steps as the week case over 30 days, with index 29 being today.
					cStart.add(Calendar.DATE, mCnpL.getValue()-29);
					cEnd.add(Calendar.DATE,mCnpR.getValue()-29);
					monthPeriod=String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
							cStart.get(Calendar.DAY_OF_MONTH),cStart.get(Calendar.MONTH)+1,
							cEnd.get(Calendar.DAY_OF_MONTH),cEnd.get(Calendar.MONTH)+1);
					dateTv.setText(monthPeriod);
					for(int i=startIndex;i<=endIndex;i++){
						total+=monthDay[i];
					}
					monthPeriodPower=total;
					qujian_mMonthEnergy=String.format("%.3f",total/1000);
					float totalMonthCost=0;
					for (int iw = startIndex; iw <= endIndex; iw++) {
						// 谷电关闭时全按平价
						float pct = Config.meters.get(Config.flagItem).valleyUsed ? monthDayPercent[iw] : 0;
						float valleyCost = (monthDay[iw] * pct) * Config.meters.get(Config.flagItem).valleyPrice;
						float ordinaryEnergy = monthDay[iw] * (100 - pct);
						totalMonthCost += (valleyCost + ordinaryEnergy * Config.meters.get(Config.flagItem).ordinaryPrice) / 100;
					}
					qujian_mMonthCost=String.format("%.3f",totalMonthCost/1000);
					if(isOnclickEnergy){
						numTv.setText(isKwh(monthDay)?String.format("%.3f",total/1000):String.format("%.2f",total));
					}else{
						monthPeriodPrice=totalMonthCost;
						numTv.setText(String.format("%.3f",totalMonthCost/1000));
					}
					
					break;
				case 3:
					isYearPeriod=true;
					// Same steps over 12 months, with index 11 being the current month; the
					// percentages come from the year reply.
					cStart.add(Calendar.MONTH, mCnpL.getValue()-11);
					cEnd.add(Calendar.MONTH,mCnpR.getValue()-11);
					yearPeriod=String.format("%02d-%04d  "+getResources().getString(R.string.to)+"  %02d-%04d",
							cStart.get(Calendar.MONTH)+1,cStart.get(Calendar.YEAR),
							cEnd.get(Calendar.MONTH)+1,cEnd.get(Calendar.YEAR));
					dateTv.setText(yearPeriod);
					for(int i=startIndex;i<=endIndex;i++){
						total+=yearMonth[i];
					}
					yearPeriodPower=total;
					qujian_mYearEnergy=String.format("%.3f",total/1000);
					float totalYearCost=0;
					for (int iw = startIndex; iw <= endIndex; iw++) {
						// 谷电关闭时全按平价
						float pct = Config.meters.get(Config.flagItem).valleyUsed ? yearMonthPercent[iw] : 0;
						float valleyCost = (yearMonth[iw] * pct) * Config.meters.get(Config.flagItem).valleyPrice;
						float ordinaryEnergy = yearMonth[iw] * (100 - pct);
						totalYearCost += (valleyCost + ordinaryEnergy * Config.meters.get(Config.flagItem).ordinaryPrice) / 100;
					}
					qujian_mYearCost=String.format("%.3f",totalYearCost/1000);
					if(isOnclickEnergy){
						numTv.setText(isKwh(yearMonth)?String.format("%.3f",total/1000):String.format("%.3f",total));
					}else{
						yearPeriodPrice=totalYearCost;
						numTv.setText(String.format("%.3f",totalYearCost/1000));
					}

					break;
				}
				// Closed only after all state is updated. The range fields then last until the
				// next period selection.
				pw.dismiss();
			}
		});
		
		// 设置弹出窗体的View  
		pw.setContentView(mMenuView);
		// 设置弹出窗体的宽  
		pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		// 设置弹出窗体的高  
		pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setFocusable(true);
		pw.setAnimationStyle(R.style.dialogStyle);
		ColorDrawable dw = new ColorDrawable(0);
		pw.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A release above the top of the ll_choose panel closes the popup, measured in the
				// popup view's own coordinates. Every touch on the popup view is consumed.
				int height = mMenuView.findViewById(R.id.ll_choose).getTop();
				int y=(int)event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						pw.dismiss();
					}
				}
				return true;
			}
		});  
		// Anchored to rootLl of the host, so the host activity must be a MyFragmentActivity for
		// this cast to succeed.
		pw.showAtLocation(((MyFragmentActivity)getActivity()).rootLl, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// Every branch posts its work 1000 ms later on a new Handler. cal and calnow are taken when
	// this method runs, not when the runnable does. Period buttons clear the range state, set
	// timeType, fetch on a first visit or show cached strings, then resize and refill the chart.
	// The energy and cost buttons set isOnclickEnergy and redraw the checked period, showing range
	// strings while isqujian is true.
	@Override
	@SuppressLint({"SimpleDateFormat", "NewApi"})
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        ViewGroup.LayoutParams layoutParams=chartView.getLayoutParams();
    	Calendar cal=Calendar.getInstance();
    	Calendar calnow=Calendar.getInstance();
		// When the fragment is detached, no branch is scheduled at all.
		if(getActivity()!=null)
		switch (v.getId()) {
		case R.id.energy_day_rb:

			// The other period buttons stay locked until analyEnergy unlocks them 500 ms after a
			// reply, or until the timeout message does.
			if (isFirstGetEnergyDay) {//第一次获取时，禁止点击其他按钮
				weekRb.setClickable(false);
				monthRb.setClickable(false);
				yearRb.setClickable(false);
			}
			Handler delayHandler=new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// This runnable also runs for the unchecked side of a change; then only this
					// reset and the scroll happen.
					if (isFirstGetEnergyDay) {

						// Reset before getEnergy because analyEnergy adds the reply into totalDay.
						dayHour = new float[24];
						totalDay = 0;
					}

					scrollToBottom(scroView,chartView);
					if (isChecked) {
						isDayPeriod = false;
						isMonthPeriod = false;
						isWeekPeriod = false;
						isYearPeriod = false;
						timeType = 0;
						isqujian=false;

						if (isFirstGetEnergyDay) {
							getEnergy("day");
						} else {
							if (isOnclickEnergy) {
								numTv.setText(mDayEnergy);
							} else {
								if (!Config.meters.get(Config.flagItem).valleyUsed) {
									numTv.setText(mDayNoNightCost);
								} else {
									numTv.setText(mDayNightCost);
								}
							}
						}
						if (getActivity() != null) {
							// These widths give every period 150 px per bar: 3600/24, 1050/7,
							// 4500/30 and 1800/12.
							layoutParams.width = 3600;
							chartView.requestLayout();
							cal.add(Calendar.HOUR_OF_DAY, -23);
							// Shows the full window, from 23 hours ago to the current hour, with
							// the day before the month.
							dateTv.setText(String.format("%02d:00 %02d-%02d  "+getResources().getString(R.string.to)+"  %02d:00 %02d-%02d",
									cal.get(Calendar.HOUR_OF_DAY),
									cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,//不把月份写成MONTH+1不是实际的月份，比当前月份少一个月
									calnow.get(Calendar.HOUR_OF_DAY),
									calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
							if(isOnclickEnergy){
								// Day bars receive both prices and the valley hours, so the chart
								// can price each hour itself in cost mode.
								chartView.setDayCount(dayHour, false, isKwh(dayHour), Config.meters.get(Config.flagItem).valleyUsed,Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyStart,Config.meters.get(Config.flagItem).valleyEnd);
							}else{
								chartView.setDayCount(dayHour,true,isKwh(dayHour),Config.meters.get(Config.flagItem).valleyUsed,Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyStart,Config.meters.get(Config.flagItem).valleyEnd);
							}
							chartView.setDate("day");
							chartView.invalidate();
						}

					}

				}
			}, 1000);
		
			break;
		case R.id.energy_week_rb://首次选中时获取电量数据，否则显示保存的数据
			if (isFirstGetEnergyWeek) {//第一次获取时，禁止点击其他按钮
				dayRb.setClickable(false);
				monthRb.setClickable(false);
				yearRb.setClickable(false);
			}
			 delayHandler=new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFirstGetEnergyWeek) {
						weekDay = new float[7];
						totalWeek = 0;
					}
					scrollToBottom(scroView,chartView);
					if (isChecked) {
						isWeekPeriod = false;
						isMonthPeriod = false;
						isDayPeriod = false;
						isYearPeriod = false;
						timeType = 1;
						isqujian=false;
						if (isFirstGetEnergyWeek) {
							// The week has no request of its own. It asks for the 30-day data, and
							// analyEnergy fills weekDay from the last seven days because weekRb is
							// checked when the reply arrives.
							getEnergy("month");
							// Shows zero and draws the just-cleared array until the reply is
							// parsed.
							numTv.setText("0.000");
							chartView.setMonthCount(weekDay, false, isKwh(weekDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,weekDayPercent);
						} else {
							if (isOnclickEnergy) {
								numTv.setText(mWeekEnergy);
							} else {
								numTv.setText(mWeekCost);
							}
						}
						if (getActivity() != null) {
							layoutParams.width = 1050;
							chartView.requestLayout();
							cal.add(Calendar.DAY_OF_MONTH, -6);
							dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
									cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,
									calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
							if(isOnclickEnergy){
								chartView.setMonthCount(weekDay, false, isKwh(weekDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,weekDayPercent);
							}else{
								chartView.setMonthCount(weekDay,true,isKwh(weekDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,weekDayPercent);
							}
							
							chartView.setDate("week");
							chartView.requestLayout();
							chartView.invalidate();
						}
					}
				}
			}, 1000);
			
			break;
		case R.id.energy_month_rb:
			if (isFirstGetEnergyMonth) {//第一次获取时，禁止点击其他按钮
				dayRb.setClickable(false);
				weekRb.setClickable(false);
				yearRb.setClickable(false);
			}
			delayHandler=new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFirstGetEnergyMonth) {
						monthDay = new float[30];
						totalMonth = 0;
					}
					scrollToBottom(scroView,chartView);
					if (isChecked) {
						isMonthPeriod = false;
						isDayPeriod = false;
						isWeekPeriod = false;
						isYearPeriod = false;
						timeType = 2;
						isqujian=false;
						if (isFirstGetEnergyMonth) {
							// The month fetch uses the same 30-day request; analyEnergy fills the
							// month arrays because weekRb is not checked.
							getEnergy("month");
							numTv.setText("0.000");
							chartView.setMonthCount(monthDay,false,isKwh(monthDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,monthDayPercent);
						} else {
							if (isOnclickEnergy) {
								numTv.setText(mMonthEnergy);
							} else {
								numTv.setText(mMonthCost);
							}
						}
						if (getActivity() != null) {
							layoutParams.width = 4500;
							chartView.requestLayout();
							cal.add(Calendar.DAY_OF_MONTH, -29);
							dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
									cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,
									calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
							if(isOnclickEnergy){
								chartView.setMonthCount(monthDay,false,isKwh(monthDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,monthDayPercent);
							}else{
								chartView.setMonthCount(monthDay,true,isKwh(monthDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,monthDayPercent);
							}
							
							chartView.setDate("month");
							chartView.invalidate();
						}
					}
				}
			}, 1000);
			
			break;
		case R.id.energy_year_rb:
			if (isFirstGetEnergyYear) {//第一次获取时，禁止点击其他按钮
				dayRb.setClickable(false);
				weekRb.setClickable(false);
				monthRb.setClickable(false);
			}
			delayHandler=new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFirstGetEnergyYear) {
						yearMonth = new float[12];
						totalYear = 0;
					}
					scrollToBottom(scroView,chartView);
					if (isChecked) {
						isYearPeriod = false;
						isMonthPeriod = false;
						isWeekPeriod = false;
						isDayPeriod = false;
						timeType = 3;
						isqujian=false;
						if (isFirstGetEnergyYear) {
							// The year request is the only one that fills yearMonth and
							// yearMonthPercent.
							getEnergy("year");
							numTv.setText("0.000");
							chartView.setMonthCount(yearMonth,false,isKwh(yearMonth),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,yearMonthPercent);
						} else {
							if (isOnclickEnergy) {
								numTv.setText(mYearEnergy);
							} else {
								numTv.setText(mYearCost);
							}
						}
						if (getActivity() != null) {
							layoutParams.width = 1800;
							chartView.requestLayout();
							cal.add(Calendar.MONTH, -11);
							dateTv.setText(String.format("%02d-%04d  "+getResources().getString(R.string.to)+"  %02d-%04d",
									cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR),
									calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.YEAR)));
							if(isOnclickEnergy){
								chartView.setMonthCount(yearMonth,false,isKwh(yearMonth),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,yearMonthPercent);
							}else{
								chartView.setMonthCount(yearMonth,true,isKwh(yearMonth),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,yearMonthPercent);
							}
							
							chartView.setDate("year");
							chartView.invalidate();
						}
					}
				}
			}, 1000);
			
			break;

		// Switches to energy and redraws whichever period is checked. Only the checked callback
		// acts; the unchecked callback that follows a switch does nothing.
		case R.id.energy_rb://用电量
			delayHandler=new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isChecked) {
						isOnclickEnergy = true;
						kwhTv.setVisibility(View.VISIBLE);
						symbolTv.setVisibility(View.INVISIBLE);
						if (dayRb.isChecked()) {
							// Without a confirmed range the full-window total and label are
							// rebuilt; with one, the cached range strings are shown instead.
							if(!isqujian){
								numTv.setText(mDayEnergy);
								cal.add(Calendar.HOUR_OF_DAY, -23);
								dateTv.setText(String.format("%02d:00 %02d-%02d  "+getResources().getString(R.string.to)+"  %02d:00 %02d-%02d",
										cal.get(Calendar.HOUR_OF_DAY),
										cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,//不把月份写成MONTH+1不是实际的月份，比当前月份少一个月
										calnow.get(Calendar.HOUR_OF_DAY),
										calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
							}else{
								numTv.setText(qujian_mDayEnergy);
								dateTv.setText(dayPeriod);
							}

							layoutParams.width = 3600;
							chartView.requestLayout();
							chartView.setDayCount(dayHour, false, isKwh(dayHour), Config.meters.get(Config.flagItem).valleyUsed,Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyStart,Config.meters.get(Config.flagItem).valleyEnd);
							chartView.setDate("day");
							chartView.invalidate();
						} else if (weekRb.isChecked()) {
                            if(!isqujian){
                            	numTv.setText(mWeekEnergy);
								cal.add(Calendar.DAY_OF_MONTH, -6);
								dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
										cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,
										calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
                            }else{
                            	numTv.setText(qujian_mWeekEnergy);
                            	dateTv.setText(weekPeriod);
                            }

							layoutParams.width = 1050;
							chartView.requestLayout();
							chartView.setMonthCount(weekDay, false, isKwh(weekDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,weekDayPercent);
							chartView.setDate("week");
							chartView.requestLayout();
							chartView.invalidate();
							
						} else if (monthRb.isChecked()) {
							if(!isqujian){
								numTv.setText(mMonthEnergy);
								cal.add(Calendar.DAY_OF_MONTH, -29);
								dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
										cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,
										calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
							}else{
								numTv.setText(qujian_mMonthEnergy);
								dateTv.setText(monthPeriod);
							}
							layoutParams.width = 4500;
							chartView.requestLayout();
							chartView.setMonthCount(monthDay, false, isKwh(monthDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,monthDayPercent);
							chartView.setDate("month");
							chartView.invalidate();
						} else if (yearRb.isChecked()) {
							if(!isqujian){
								numTv.setText(mYearEnergy);
								cal.add(Calendar.MONTH, -11);
								dateTv.setText(String.format("%02d-%04d  "+getResources().getString(R.string.to)+"  %02d-%04d",
										cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR),
										calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.YEAR)));
							}else{
								numTv.setText(qujian_mYearEnergy);
								dateTv.setText(yearPeriod);
							}
							layoutParams.width = 1800;
							chartView.requestLayout();
							chartView.setMonthCount(yearMonth, false, isKwh(yearMonth),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,yearMonthPercent);
							chartView.setDate("year");
							chartView.invalidate();
						}
					}
				}
			}, 1000);
			
			break;

		// Switches to cost, shows the currency symbol instead of the kWh label, and redraws the
		// checked period with cost bars.
		case R.id.cost_rb://电费
			delayHandler=new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isChecked) {
						isOnclickEnergy = false;
						kwhTv.setVisibility(View.INVISIBLE);
						symbolTv.setVisibility(View.VISIBLE);
						symbolTv.setText(Config.CURRENCY_SYMBOL);
						if (dayRb.isChecked()) {
							if(!isqujian){
								// Day cost has two cached strings, chosen by the current valley
								// flag. The other periods have one cost string each, because their
								// formula already ignores the valley share when the valley tariff
								// is off.
								if (!Config.meters.get(Config.flagItem).valleyUsed) {
									numTv.setText(mDayNoNightCost);
								} else {
									numTv.setText(mDayNightCost);
								}
								cal.add(Calendar.HOUR_OF_DAY, -23);
								dateTv.setText(String.format("%02d:00 %02d-%02d  "+getResources().getString(R.string.to)+"  %02d:00 %02d-%02d",
										cal.get(Calendar.HOUR_OF_DAY),
										cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,//不把月份写成MONTH+1不是实际的月份，比当前月份少一个月
										calnow.get(Calendar.HOUR_OF_DAY),
										calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
							}else{
                                numTv.setText(qujian_mDayCost);
                                dateTv.setText(dayPeriod);
							}

							layoutParams.width = 3600;
							chartView.requestLayout();
							chartView.setDayCount(dayHour, true, isKwh(dayHour), Config.meters.get(Config.flagItem).valleyUsed,Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyStart,Config.meters.get(Config.flagItem).valleyEnd);
							chartView.setDate("day");
							chartView.invalidate();
							
						} else if (weekRb.isChecked()) {
							if(!isqujian){
								numTv.setText(mWeekCost);
								cal.add(Calendar.DAY_OF_MONTH, -6);
								dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
										cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH)+1,
										calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.MONTH)+1));
							}else{
                                numTv.setText(qujian_mWeekCost);
                                dateTv.setText(weekPeriod);
							}

							layoutParams.width = 1050;
							chartView.requestLayout();
							chartView.setMonthCount(weekDay,true,isKwh(weekDay), Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,weekDayPercent);
							chartView.setDate("week");
							chartView.requestLayout();
							chartView.invalidate();

						} else if (monthRb.isChecked()) {
							if (!isqujian) {
								numTv.setText(mMonthCost);
								cal.add(Calendar.DAY_OF_MONTH, -29);
								dateTv.setText(String.format("%02d-%02d  " + getResources().getString(R.string.to) + "  %02d-%02d",
										cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1,
										calnow.get(Calendar.DAY_OF_MONTH), calnow.get(Calendar.MONTH) + 1));
							} else {
								numTv.setText(qujian_mMonthCost);
								dateTv.setText(monthPeriod);
							}


							layoutParams.width = 4500;
							chartView.requestLayout();
							chartView.setMonthCount(monthDay, true, isKwh(monthDay), Config.meters.get(Config.flagItem).valleyPrice, Config.meters.get(Config.flagItem).ordinaryPrice, Config.meters.get(Config.flagItem).valleyUsed, monthDayPercent);
							chartView.setDate("month");
							chartView.invalidate();
						} else if (yearRb.isChecked()) {
							if(!isqujian){
								numTv.setText(mYearCost);
								cal.add(Calendar.MONTH, -11);
								dateTv.setText(String.format("%02d-%04d  "+getResources().getString(R.string.to)+"  %02d-%04d",
										cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR),
										calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.YEAR)));
							}else{
                                numTv.setText(qujian_mYearCost);
                                dateTv.setText(yearPeriod);
							}

							layoutParams.width = 1800;
							chartView.requestLayout();
							chartView.setMonthCount(yearMonth,true,isKwh(yearMonth),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,yearMonthPercent);
							chartView.setDate("year");
							chartView.invalidate();
						}
					}
				}
			}, 1000);
		
			break;

		default:
			break;
		}
	}
	  
	/**
	 * 初始化
	 */
	private void inits() {
		// The title text and icon come from the meter at Config.flagItem; the icon is found by
		// resource name, the meter's iconName with "_white" appended.
		titleNameTv.setText(Config.meters.get(Config.flagItem).name);
		titleRightIv.setImageResource(R.drawable.ic_export);
		// Registers this fragment's handler in Config.energyHandler.
		Config.energyHandler=handler;
		
		int resId= StaticUtil.getIdByName(getActivity(), "drawable", Config.meters.get(Config.flagItem).iconName+"_white");
		titleImageIv.setImageResource(resId);

		//默认选择用电量和日
		chartRg.check(R.id.energy_rb);
		groupRg.check(R.id.energy_day_rb);

		setTariffBtn.setText(Config.CURRENCY_SYMBOL);
	}

	@Override
	public void onResume() {
		// Refreshes the currency symbol on the tariff button, for example after returning from
		// TariffActivity.
		super.onResume();
		setTariffBtn.setText(Config.CURRENCY_SYMBOL);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void initEvents() {
		// The period and energy/cost buttons share onCheckedChanged; the title icons, tariff
		// button and date label share onClick.
		titleLeftIv.setOnClickListener(this);
		titleRightIv.setOnClickListener(this);
		dayRb.setOnCheckedChangeListener(this);
		weekRb.setOnCheckedChangeListener(this);
		monthRb.setOnCheckedChangeListener(this);
		yearRb.setOnCheckedChangeListener(this);
		energyRb.setOnCheckedChangeListener(this);
		costRb.setOnCheckedChangeListener(this);
		setTariffBtn.setOnClickListener(this);
		dateTv.setOnClickListener(this);

		// Forces a refetch of the checked period. Its first-load flag is set and both checked
		// buttons are replayed through onCheckedChanged, because checking an already checked
		// button fires nothing. The click goes through NoDoubleClickListener's onNoDoubleClick.
		mRefresh.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {
				Config.sendMsg(handler, Config.REMOVE_PROCMD);
				if(groupRg.getCheckedRadioButtonId()==dayRb.getId()){//重新获取当前选中的时间段
					if(chartRg.getCheckedRadioButtonId()==energyRb.getId()){//选中的是用电量
						isFirstGetEnergyDay = true;
						onCheckedChanged(dayRb, true);
						onCheckedChanged(energyRb, true);
					}else if(chartRg.getCheckedRadioButtonId()==costRb.getId()){//选中的是电费
						isFirstGetEnergyDay = true;
						onCheckedChanged(dayRb, true);
						onCheckedChanged(costRb, true);
					}
				}else if(groupRg.getCheckedRadioButtonId()==weekRb.getId()){
					if(chartRg.getCheckedRadioButtonId()==energyRb.getId()){
						isFirstGetEnergyWeek = true;
						onCheckedChanged(weekRb, true);
						onCheckedChanged(energyRb, true);
					}else if(chartRg.getCheckedRadioButtonId()==costRb.getId()){
						isFirstGetEnergyWeek = true;
						onCheckedChanged(weekRb, true);
						onCheckedChanged(costRb, true);
					}
				}else if(groupRg.getCheckedRadioButtonId()==monthRb.getId()){
					if(chartRg.getCheckedRadioButtonId()==energyRb.getId()){
						isFirstGetEnergyMonth = true;
						onCheckedChanged(monthRb, true);
						onCheckedChanged(energyRb, true);
					}else if(chartRg.getCheckedRadioButtonId()==costRb.getId()){
						isFirstGetEnergyMonth = true;
						onCheckedChanged(monthRb, true);
						onCheckedChanged(costRb, true);
					}
				}else if(groupRg.getCheckedRadioButtonId()==yearRb.getId()){
					if(chartRg.getCheckedRadioButtonId()==energyRb.getId()){
						isFirstGetEnergyYear = true;
						onCheckedChanged(yearRb, true);
						onCheckedChanged(energyRb, true);
					}else if(chartRg.getCheckedRadioButtonId()==costRb.getId()){
						isFirstGetEnergyYear = true;
						onCheckedChanged(yearRb, true);
						onCheckedChanged(costRb, true);
					}
				}
			}
		});
	}

	private void initViews(View view) {
		// Only looks up views; all listener wiring happens in initEvents.
		titleLeftIv = (ImageView) view.findViewById(R.id.fragment_title_left);
		titleRightIv = (ImageView) view.findViewById(R.id.fragment_title_right);
		titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
		titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
		groupRg = (RadioGroup) view.findViewById(R.id.energy_date_rg);
		dayRb = (RadioButton) view.findViewById(R.id.energy_day_rb);
		weekRb = (RadioButton) view.findViewById(R.id.energy_week_rb);
		monthRb = (RadioButton) view.findViewById(R.id.energy_month_rb);
		yearRb = (RadioButton) view.findViewById(R.id.energy_year_rb);
		symbolTv = (TextView) view.findViewById(R.id.energy_sign_tv);
		numTv = (TextView) view.findViewById(R.id.energy_num_tv);
		kwhTv = (TextView) view.findViewById(R.id.energy_kwh_tv);
		chartView = (EnergyBarChartView) view.findViewById(R.id.energy_chartview);
		dateTv = (TextView) view.findViewById(R.id.energy_date);
		scroView=(HorizontalScrollView) view.findViewById(R.id.energy_chartview_Sv);
		chartRg = (RadioGroup) view.findViewById(R.id.energy_cost_rg);
		energyRb = (RadioButton) view.findViewById(R.id.energy_rb);
		costRb = (RadioButton) view.findViewById(R.id.cost_rb);
		setTariffBtn = (Button) view.findViewById(R.id.btn_choose_tariff);
		mRefresh = (Button) view.findViewById(R.id.refresh);
	}



	/************获取电量数据*************/

	/**
	 * 获取电量
	 */
	private void getEnergy(String dateType) {
		// Sends a fixed 9-byte request, shows the progress dialog and schedules the 7000 ms
		// timeout message. Only bytes 2 and 6 depend on dateType: "month" and "year" set their own
		// pair, while "day" or any other string keeps the initial values. Nothing happens if the
		// activity is gone.
		if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
			// While the progress dialog is showing, a new request is dropped, so only one fetch is
			// pending at a time.
			if (!ProgressDialog.isshow()) {
				ProgressDialog.show(getActivity());
				byte[] data = {0x0F, 0x05, 0x0A, 0x00, 0x00, 0x00, 0x0B, (byte) 0xFF, (byte) 0xFF};
				if (dateType.equals("month")) {
					data[2] = 0x0B;
					data[6] = 0x0C;
				} else if (dateType.equals("day")) {
					data[2] = 0x0A;
					data[6] = 0x0B;
				} else if (dateType.equals("year")) {
					data[2] = 0x0C;
					data[6] = 0x0D;
				}
				Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
				// analyEnergy removes this message when a reply is parsed; otherwise handler case
				// 1 cleans up after 7 s.
				handler.sendEmptyMessageDelayed(1, 7000);
			}
		}
	}
	
	// Parses a reply frame by its byte 2, filling the matching arrays, totals and cached strings,
	// then updating the number and chart for the current energy or cost mode. Any other value
	// skips to the common tail, which cancels the timeout, closes the dialog and unlocks the
	// period buttons after 500 ms. Totals are only added to, so they must be zeroed before a
	// fetch.
	public void analyEnergy(byte[] data){
		switch (data[2]) {
		case 0x0a://日电量
			for(int i=0;i<24;i++){
				// Hour i is a big-endian 16-bit value at bytes 2i+4 and 2i+5; for example 0x01
				// 0x2C give 1×256 + 44 = 300. A pair of 0xFF bytes counts as 0. The last hour
				// reads byte 51, so the frame needs 52 bytes.
				float hourEnergy = (short) (data[2*i+4]&0xFF)==255&&(short)(data[2*i+5]&0xFF)==255?0:(short) (data[2*i+4]&0xFF)*256+(short)(data[2*i+5]&0xFF)	;
				dayHour[i] = hourEnergy;
			}
			for (int j = 0; j < dayHour.length; j++) {
				totalDay += dayHour[j];
			}
			mDayEnergy = String.format("%.3f", totalDay / 1000);
			if (!Config.meters.get(Config.flagItem).valleyUsed) {
				mDayNoNightCost =  String.format("%.3f",  totalDay/1000*Config.meters.get(Config.flagItem).ordinaryPrice);
			} else {
				float totalPrice = 0f;
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.HOUR_OF_DAY, -23);
				// Index 0 of dayHour is the hour 23 hours before now, as in showPop's day picker.
				int startHour = calendar.get(Calendar.HOUR_OF_DAY);
				// When start is greater than end the valley period crosses midnight, for example
				// 22 to 6, so hours from end up to start (6 to 21) take the ordinary price.
				if (Config.meters.get(Config.flagItem).valleyStart > Config.meters.get(Config.flagItem).valleyEnd) {
					// Hour s runs over 24 wall-clock hours from the oldest slot; s % 24 wraps past
					// midnight, and s - startHour maps back to index 0..23 in dayHour. With startHour = 15, s
					// = 30 is hour 6 at index 15.
					for (int s = startHour; s <= startHour + 23; s++) {
						if (s % 24 >= Config.meters.get(Config.flagItem).valleyEnd
								&& s % 24 < Config.meters.get(Config.flagItem).valleyStart) {

							float hourKwh = dayHour[s - startHour]/1000;
							totalPrice += (Config.meters.get(Config.flagItem).ordinaryPrice*hourKwh);
						} else {
							float hourKwh = dayHour[s - startHour]/1000;
							totalPrice += (hourKwh)*Config.meters.get(Config.flagItem).valleyPrice;
						}
					}
				} else {
					// The valley window stays within one day. Hour c % 24 takes the valley price
					// when valleyStart <= hour < valleyEnd; for example, a window of 1 to 7 prices
					// hours 1 through 6 at the valley rate.
					for (int c = startHour; c <= startHour + 23; c++) {
						if (Config.meters.get(Config.flagItem).valleyStart <= c % 24
								&& c % 24 < Config.meters.get(Config.flagItem).valleyEnd) {

							float hourKwh = dayHour[c - startHour]/1000;
							totalPrice += (hourKwh * Config.meters.get(Config.flagItem).valleyPrice);
						} else {

							float hourKwh = dayHour[c - startHour]/1000;
							totalPrice += (Config.meters.get(Config.flagItem).ordinaryPrice*hourKwh);
						}
					}
				}
				// Kept apart from mDayNoNightCost so the cost button can choose by the valley flag
				// without a refetch.
				mDayNightCost = String.format("%.3f", totalPrice);
			}
			if(isOnclickEnergy){
				numTv.setText(mDayEnergy);
				chartView.setDayCount(dayHour,false,isKwh(dayHour), Config.meters.get(Config.flagItem).valleyUsed,Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyStart,Config.meters.get(Config.flagItem).valleyEnd);
			}else{
				if (!Config.meters.get(Config.flagItem).valleyUsed) {
					numTv.setText(mDayNoNightCost);
				} else {
					numTv.setText(mDayNightCost);
				}
				chartView.setDayCount(dayHour,true,isKwh(dayHour), Config.meters.get(Config.flagItem).valleyUsed,Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyStart,Config.meters.get(Config.flagItem).valleyEnd);
			}
			
			chartView.invalidate();
			isFirstGetEnergyDay=false;
			break;
		case 0x0b://月电量
			for(int i=0;i<30;i++){
				// Each day is a 4-byte record from byte 4i+4: three big-endian value bytes, then a
				// valley percentage. For example, 0x00 0x07 0xD0 give 7×256 + 208 = 2000. Only the
				// first two bytes are tested for the 0xFF marker. The last record ends at byte
				// 123, so the frame needs 124 bytes.
				float dayEnergy = (short) (data[4*i+4]&0xFF)==255&&
						(short)(data[4*i+5]&0xFF)==255?0:(short) (data[4*i+4]&0xFF)*65536+(short)(data[4*i+5]&0xFF)*256+(short)(data[4*i+6]&0xFF);
				float monthPercent=(short)(data[4*i+7]&0xFF);
				monthDay[i]=dayEnergy;
				monthDayPercent[i]=monthPercent;
				totalMonth=totalMonth+monthDay[i];
			}
			//周电量
			weekDay=Arrays.copyOfRange(monthDay, 23, 30);
			weekDayPercent=Arrays.copyOfRange(monthDayPercent, 23, 30);
			for(float e:weekDay){
				totalWeek+=e;
			}
			
			// Which result is cached depends on the button checked when the reply arrives, not on
			// what was requested. Only that period's first-load flag is cleared.
			if(weekRb.isChecked()){
				mWeekEnergy = String.format("%.3f", totalWeek / 1000);
				chartView.setMonthCount(weekDay,false,isKwh(weekDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,weekDayPercent);

				float totalPrice=0f;
				for (int iw = 0; iw < 7; iw++) {
					if (Config.meters.get(Config.flagItem).valleyUsed) {
						float valleyCost = (weekDay[iw] * weekDayPercent[iw]) * Config.meters.get(Config.flagItem).valleyPrice;
						float ordinaryEnergy = weekDay[iw] * (100 - weekDayPercent[iw]);
						totalPrice += (valleyCost + ordinaryEnergy * Config.meters.get(Config.flagItem).ordinaryPrice) / 100;
					} else {
						// With the valley tariff off, raw units are multiplied by the ordinary
						// price; the /1000 below converts the total to a price per kWh.
						totalPrice += weekDay[iw]*Config.meters.get(Config.flagItem).ordinaryPrice ;
					}
				}
				mWeekCost = String.format("%.3f", totalPrice / 1000);
				if(isOnclickEnergy){
					numTv.setText(mWeekEnergy);
				}else{
					numTv.setText(mWeekCost);
					chartView.setMonthCount(weekDay,true,isKwh(weekDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,weekDayPercent);
				}
				
				chartView.invalidate();
				isFirstGetEnergyWeek=false;
			}else{
				mMonthEnergy = String.format("%.3f", totalMonth / 1000);
				chartView.setMonthCount(monthDay,false,isKwh(monthDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,monthDayPercent);

				float totalPrice=0f;
				for (int im = 0; im < 30; im++) {
					if (Config.meters.get(Config.flagItem).valleyUsed) {
						float valleyCost = (monthDay[im] * monthDayPercent[im]) * Config.meters.get(Config.flagItem).valleyPrice;
						float ordinaryEnergy = monthDay[im] * (100 - monthDayPercent[im]);
						totalPrice += (valleyCost + ordinaryEnergy * Config.meters.get(Config.flagItem).ordinaryPrice) / 100;
					} else {
						totalPrice += monthDay[im] * Config.meters.get(Config.flagItem).ordinaryPrice;
					}
				}
				mMonthCost = String.format("%.3f", totalPrice / 1000);
				if(isOnclickEnergy){
					numTv.setText(mMonthEnergy);
				}else{
					numTv.setText(mMonthCost);
					chartView.setMonthCount(monthDay,true,isKwh(monthDay),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,monthDayPercent);
				}
				
				chartView.invalidate();
				isFirstGetEnergyMonth=false;
			}
			
			
			break;
		case 0x0c://年电量
			for(int i=0;i<12;i++){
				// Same 4-byte records as the 30-day reply, twelve of them, so the frame needs 52
				// bytes.
				float monthEnergy = (short) (data[4*i+4]&0xFF)==255&&
						(short)(data[4*i+5]&0xFF)==255?0:(short) (data[4*i+4]&0xFF)*65536+(short)(data[4*i+5]&0xFF)*256+(short)(data[4*i+6]&0xFF);
				yearMonth[i]=monthEnergy;
				yearMonthPercent[i]=(short)(data[4*i+7]&0xFF);
			}
			for (int j = 0; j < yearMonth.length; j++) {
				totalYear += yearMonth[j];
			}
			mYearEnergy = String.format("%.3f", totalYear / 1000);
			float totalPrice = 0f;
			for (int iy = 0; iy < 12; iy++) {
				if (Config.meters.get(Config.flagItem).valleyUsed) {
					float valleyCost = (yearMonth[iy] * yearMonthPercent[iy]) * Config.meters.get(Config.flagItem).valleyPrice;
					float ordinaryEnergy = yearMonth[iy] * (100 - yearMonthPercent[iy]);
					totalPrice += (valleyCost + ordinaryEnergy * Config.meters.get(Config.flagItem).ordinaryPrice) / 100;
				} else {
					totalPrice += yearMonth[iy] * Config.meters.get(Config.flagItem).ordinaryPrice;
				}
			}
			mYearCost = String.format("%.3f", totalPrice / 1000);
			if(isOnclickEnergy){
				numTv.setText(mYearEnergy);
				chartView.setMonthCount(yearMonth,false,isKwh(yearMonth),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,yearMonthPercent);
			}else{
				numTv.setText(mYearCost);
				chartView.setMonthCount(yearMonth,true,isKwh(yearMonth),Config.meters.get(Config.flagItem).valleyPrice,Config.meters.get(Config.flagItem).ordinaryPrice,Config.meters.get(Config.flagItem).valleyUsed,yearMonthPercent);
			}
			
			chartView.invalidate();
			isFirstGetEnergyYear=false;
			break;
		}
		//获取完数据
		handler.removeMessages(1);
		ProgressDialog.dismiss(getActivity());
		// The buttons unlock 500 ms later, after the chart and text updates above.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 更新ui代码
				dayRb.setClickable(true);// 设置按钮可以继续点击
				weekRb.setClickable(true);// 设置按钮可以继续点击
				monthRb.setClickable(true);// 设置按钮可以继续点击
				yearRb.setClickable(true);// 设置按钮可以继续点击
			}
		}, 500);
	}



	private boolean isKwh(float[] list){
		// Sets kwhTv to the kwh string and returns true for any array. Every caller therefore
		// takes its kWh branch: value/1000 with three decimals.
		kwhTv.setText(R.string.kwh);
		return true;

	}
	 /**
	  * 滚到最后
	 * @param scroll
	 * @param inner
	 */
	public static void scrollToBottom(final View scroll, final View inner) {  
		  // Posted so that it runs after the pending layout pass and sees the new chart width. It
		  // scrolls to the right end: a 3600 px chart in a 1080 px view gives offset 2520, and a
		  // chart narrower than the view gives 0.
		  Handler mHandler = new Handler();  
		  mHandler.post(new Runnable() {  
		  public void run() {  
		   if (scroll == null || inner == null) { 
		    return;  
		   }  
		   int offset = inner.getMeasuredWidth() - scroll.getWidth();  
		   if (offset < 0) {  
		    offset = 0;  
		   }  
		   
		   scroll.scrollTo(offset, 0);  
		  }  
		  });  
		 }

	private String array2string(float[] arr) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (float f   : arr) {
			sb.append(f).append(',');
		}
		sb.deleteCharAt(sb.length()-1);
		sb.append(']');
		return sb.toString();
	}
	//获取本地的日期数组集合
	@SuppressLint("SimpleDateFormat")
	public  List<String> getDateList(int currentChoose) {
		// Returns one label per slot, oldest first, in the same order as the period arrays, each
		// with exactly one '/' for sendEmail to split. 0 gives "day-month-year/ h:00", 1 gives
		// "month-day/weekday", 2 gives "month-year/day", 3 gives "year/month". Fields use %2d, so
		// single digits get a leading space. Any other value returns an empty list.
		List<String>xChar = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		if(currentChoose == 0){
		    cal.add(Calendar.HOUR_OF_DAY, -23);
			int count = 24;
			for(int i = 0;i < count; i++){ //获取当前时分的前24个时刻的时间
				if(cal.get(Calendar.HOUR_OF_DAY) == 0) {
					xChar.add(String.format("%2d-%2d-%2d/%2d:00",//注意月份
							cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.YEAR),
							cal.get(Calendar.HOUR_OF_DAY)));

				} else {
					xChar.add(String.format("%2d-%2d-%2d/%2d:00",//注意月份
							cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.MONTH) + 1,cal.get(Calendar.YEAR),
							cal.get(Calendar.HOUR_OF_DAY)));

				}
				// Steps forward one slot at a time, so the last label is the current hour, day or
				// month.
				cal.add(Calendar.HOUR_OF_DAY, +1);
			}

		} else if(currentChoose == 1){
            cal.add(Calendar.DATE, -6);
			int count = 7;
			for(int i = 0;i < count; i++){ //获取当前时间的前7天的时间
				if(cal.get(Calendar.DAY_OF_MONTH) == 1){
					xChar.add(String.format("%2d-%2d/%2d",//注意月份
							cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.DAY_OF_WEEK)));
				}else {
					xChar.add(String.format("%2d-%2d/%2d",//注意月份
							cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.DAY_OF_WEEK)));
				}
				cal.add(Calendar.DATE, +1);
			}  
		} else if(currentChoose == 2){
            cal.add(Calendar.DATE, -29);
			int count = 30;
			for(int i = 0;i < count; i++){ //获取当前时间的前30天的时间
				if(cal.get(Calendar.DAY_OF_MONTH) == 1){
					xChar.add(String.format("%2d-%2d/%2d",//注意月份
							cal.get(Calendar.MONTH) + 1,cal.get(Calendar.YEAR),cal.get(Calendar.DAY_OF_MONTH)));
				}else {
					xChar.add(String.format("%2d-%2d/%2d",//注意月份
							cal.get(Calendar.MONTH) + 1,cal.get(Calendar.YEAR),cal.get(Calendar.DAY_OF_MONTH)));
				}
				cal.add(Calendar.DATE, +1);
			}
		} else if(currentChoose == 3){
            cal.add(Calendar.MONTH, -11);
			int count = 12;
			for(int i = 0;i < count; i++){ //获取当前时间的前12个月的时间
				if(cal.get(Calendar.MONTH) + 1 == 1){
					xChar.add(String.format("%04d/%2d",
							cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1));
				} else {
					xChar.add(String.format("%2d/%2d",
							cal.get(Calendar.YEAR),cal.get(Calendar.MONTH) + 1));
				}
				cal.add(Calendar.MONTH, +1);
			}

		}
		return xChar;
	}
	
	private String[] listToArray(List<String> list){
        // Copies the list into an array of the same length; an empty list gives an empty array.
        String[] result=new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
        	result[i]=list.get(i);
        }
		return result;
	}
	
	private List<String> floatArrayToStringList(float[] data){
		// String.valueOf turns 300f into "300.0", which sendEmail parses back with
		// Double.parseDouble.
		List<String> list = new ArrayList<String>();
		for(int i=0;i<data.length;i++){
			list.add(String.valueOf(data[i]));
		}
		return list;
	}

}
