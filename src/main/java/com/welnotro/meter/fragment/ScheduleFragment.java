/*
 * Shows the timer rules stored on the selected meter in a swipe list, and handles their paged
 * download, deletion and editing over BLE through Config.sendMsg. On resume, or when shown again,
 * it clears the shared Config.rules list, and 500 ms later getSchedulle sends the first page
 * request and arms a 6-second timeout (message 327). Each reply arrives on handler as
 * BLE_GET_RULE, which cancels the timeout and passes the frame to analyRule. That method appends
 * the decoded rules and calls getRule for the next page until the total reported by the device is
 * reached. Adding and editing hand a rule to EditRulesActivity through Config.newRule.
 */
package com.welnotro.meter.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.activity.EditRulesActivity;
import com.welnotro.meter.adapter.RuleListAdapter;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.ActionSheetDialog;
import com.welnotro.meter.view.CustomToast;
import com.welnotro.meter.view.ProgressDialog;
import com.welnotro.meter.view.swipemenu.SwipeMenu;
import com.welnotro.meter.view.swipemenu.SwipeMenuCreator;
import com.welnotro.meter.view.swipemenu.SwipeMenuItem;
import com.welnotro.meter.view.swipemenu.SwipeMenuListView;

import java.util.Calendar;

/**
 * 功能:显示定时规则列表界面
 *
 */
@SuppressLint("HandlerLeak")
public class ScheduleFragment extends Fragment implements View.OnClickListener{

    private ImageView titleLeftIv, titleRightIv;
    private TextView titleNameTv;
    private ImageView titleImageIv;
    private SwipeMenuListView ruleLv;
    private RuleListAdapter ruleListAdapter;
    /**
     * Set by SETSUCCEEDRULE and consumed by the next RULE_START, so each success acknowledgement
     * covers one start message.
     */
    private boolean isSucceed;
    /**
     * Set when RULE_REMOVE arrives; the delayed message 1 reads it to decide whether the delete
     * got its confirmation.
     */
    private boolean isRemoveSucceed;
    /**
     * Index of the next page getRule will request; reset to 0 before every reload and incremented
     * after each request is sent.
     */
    private int page;
    /**
     * Total rule count reported in byte 4 of the last reply; analyRule compares the list size
     * against it to decide whether more pages are needed.
     */
    private int totle;
    private static final String TAG = "SchedulleFragment";
    private int GetSchedulleTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_schedule, container, false);

        initViews(view);
        initEvents();
        inits();
        initList();
        initswipeMenuCreator();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the dialog, resets the paging state and empties the shared list before the first
        // request, so a reload never mixes in rules from an earlier fetch.
        ProgressDialog.show(getActivity());
        GetSchedulleTime = 0;
        totle = 0;
        page = 0;
        Config.rules.clear();
        ruleListAdapter.notifyDataSetChanged();
        handler.postDelayed(getSchedulle, 500);
    }

    private void initList() {
        // The adapter shares Config.rules itself, so adding to or removing from that list followed
        // by notifyDataSetChanged is enough to redraw the rows.
        ruleListAdapter = new RuleListAdapter(getActivity(), Config.rules, handler);
        ruleLv.setAdapter(ruleListAdapter);
        ruleLv.setDivider(null);
        ruleLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped position is stored globally because analyEditRule and analyDelRule
                // read the rule through Config.flagruleItem, not through a parameter.
                Config.flagruleItem = position;
                analyEditRule();
            }
        });
        ruleLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                Config.flagruleItem = position;
                new ActionSheetDialog(getActivity()).builder()
                        .setCanceledOnTouchOutside(true)
                        .setCancelable(true).addSheetItem(getResources().getString(R.string.setting), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {

                            @Override
                            public void onClick(int which) {
                                analyEditRule();
                            }
                        }).addSheetItem(getResources().getString(R.string.delete), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        analyDelRule();
                        // Half a second after the delete frame is sent, message 1 checks whether
                        // RULE_REMOVE arrived in the meantime; if not, it dismisses the dialog and
                        // shows a failure toast.
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                }).show();
                return true;
            }
        });
    }

    private void initswipeMenuCreator() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());

                deleteItem.setBackground(new ColorDrawable(
                        Color.rgb(0xF9, 0x3F, 0x25)));
                // Each row gets exactly one delete button, one fifth of the screen width wide,
                // which is why only menu index 0 is handled below.
                deleteItem.setWidth((int) (Config.widthPixels / 5.0f));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        ruleLv.setMenuCreator(creator);
        ruleLv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu,
                                        int index) {
                switch (index) {
                    case 0:
                        Config.flagruleItem = position;
                        analyDelRule();
                        handler.sendEmptyMessageDelayed(1, 500);
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_title_left:
                getActivity().finish();
                StaticUtil.exitAnimation(getActivity());
                break;
            case R.id.fragment_title_right:
                // Caps the list at 12 rules: with 12 or more already present, the hint is shown
                // and no new rule is created.
                if (Config.rules.size() > 11) {
                    CustomToast.makeText(getActivity(), getResources().getString(R.string.schedulle_hint1));
                    return;
                }
                Config.newRule = new Config.rule();
                Calendar mCalendar = Calendar.getInstance();
                // The default rule is built from tomorrow's calendar values. The year is stored as
                // an offset from 2000, and the month has 1 added because Calendar months start at
                // 0. The day stored is tomorrow's day of month minus one.
                mCalendar.add(Calendar.DATE, 1);
                Config.newRule.date[0] = mCalendar.get(Calendar.YEAR) - 2000;
                Config.newRule.date[1] = mCalendar.get(Calendar.MONTH) + 1;
                Config.newRule.date[2] = mCalendar.get(Calendar.DAY_OF_MONTH) - 1;
                Config.newRule.time[0] = mCalendar.get(Calendar.HOUR_OF_DAY);
                Config.newRule.time[1] = mCalendar.get(Calendar.MINUTE);
                startActivity(new Intent(getActivity(), EditRulesActivity.class));
                StaticUtil.enterAnimation(getActivity());
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The superclass is always told the fragment is visible, whatever the real value of hidden
        // is; only this method's own branch uses hidden.
        super.onHiddenChanged(false);
        if (hidden) {
            // Hiding cancels both the pending first request and its timeout, so no late failure
            // toast appears for a list that is off screen.
            handler.removeMessages(327);
            handler.removeCallbacks(getSchedulle);
        } else {
            ProgressDialog.show(getActivity());
            GetSchedulleTime = 0;
            totle = 0;
            page = 0;
            Config.rules.clear();
            ruleListAdapter.notifyDataSetChanged();
            handler.postDelayed(getSchedulle, 500);
        }
    }

    private void inits() {
        titleNameTv.setText(Config.meters.get(Config.flagItem).name);
        // Registers this handler globally so replies decoded elsewhere (BLE_GET_RULE, RULE_REMOVE
        // and others) are delivered to this fragment.
        Config.schedulleHandler = handler;
        // The title icon is looked up by resource name, the meter's iconName with "_white"
        // appended.
        int resId = StaticUtil.getIdByName(getActivity(), "drawable", Config.meters.get(Config.flagItem).iconName + "_white");
        titleImageIv.setImageResource(resId);
    }

    private void initEvents() {
        titleLeftIv.setOnClickListener(this);
        titleRightIv.setOnClickListener(this);
    }

    private void initViews(View view) {
        titleLeftIv = (ImageView) view
                .findViewById(R.id.fragment_title_left);
        titleRightIv = (ImageView) view
                .findViewById(R.id.fragment_title_right);
        titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
        titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
        ruleLv = (SwipeMenuListView) view
                .findViewById(R.id.schedulle_listview);
    }

    private void analyRule(byte[] frame) {
        short[] data;
        data = new short[frame.length];
        // Bytes are widened to unsigned values from 0 to 255, so ids, dates and counts above 127
        // do not turn negative.
        for (int i = 0; i < frame.length; i++) {
            data[i] = (short) (((int) frame[i]) & 0x00ff);
        }
        int length = (int) data[1];
        totle = (int) data[4];
        // Each rule takes 12 bytes starting at index 5, after a 4-byte overhead counted in the
        // length. For example, a length of 28 gives (28-4)/12 = 2 rules, at offsets 5 to 16 and 17
        // to 28. Only the first 9 bytes of each record are read.
        int line = (length - 4) / 12;
        for (int i = 0; i < line; i++) {
            Config.rule item = new Config.rule();
            item.id = data[i * 12 + 5];
            item.isEnable = (data[i * 12 + 6] ==1);
            System.out.println("dont know true or false" + item.isEnable);
            item.isOpen = data[i * 12 + 7] == 1;
            item.weekday = data[i * 12 + 8];
            item.date[0] = data[i * 12 + 9];
            item.date[1] = data[i * 12 + 10];
            item.date[2] = data[i * 12 + 11];
            item.time[0] = data[i * 12 + 12];
            item.time[1] = data[i * 12 + 13];
            // A decoded rule is skipped if the list already holds an equal one, as judged by
            // Config.rule's equality.
            if (!Config.rules.contains(item)) {
                Config.rules.add(item);
            }
            System.out.println("hhhriqi```" + item.date[0] + "||" + item.date[1] + "||" + item.date[2]);
            System.out.println("hhhshijian````" + item.time[0] + "||" + item.time[1]);
        }
        // The list is redrawn with each page; if more rules remain, the next page is requested
        // here, and the dialog is dismissed only after the last page.
        ruleListAdapter.notifyDataSetChanged();
        if (Config.rules.size() < totle) {
            getRule();
        } else {
            ProgressDialog.dismiss(getActivity());
        }
    }

    private void analyDelRule() {
        // 每次删除只看自己的确认 (迟到的1039不算下一次的)
        isRemoveSucceed = false;
        byte[] order = new byte[20];
        int sum = 1;
        order[0] = 0x0F;
        order[1] = 0x10;
        order[2] = 0x13;
        order[3] = 0;
        order[4] = 2;
        // The rule's id is truncated to a byte; ids come from analyRule as 0 to 255, so they fit.
        order[5] = (byte) Config.rules.get(Config.flagruleItem).id;
        for (int i = 6; i < 18; i++) {
            order[i] = 0x00;
        }
        // The checksum starts at 1 and adds bytes 2 to 17, with byte 17 still 0 at this point. For
        // id 5 this gives 1+0x13+0+2+5 = 27, so byte 17 becomes 0x1B. Signed bytes leave the low
        // byte unchanged, so id 200 gives the same result as the unsigned sum, 222.
        for (int i = 2; i < 18; i++) {
            sum = sum + order[i];
        }
        order[18] = (byte) 0xff;
        order[19] = (byte) 0xff;
        order[17] = (byte) (sum & 0x00ff);

        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, order);
    }

    private void getRule() {
        byte[] order = new byte[10];
        order[0] = 0x0F;
        order[1] = 0x06;
        order[2] = 0x14;
        order[3] = 0x00;
        // The page index is truncated to one byte, so only pages 0 to 255 can be addressed.
        order[4] = (byte) page;
        order[5] = 0x00;
        order[6] = 0x00;
        order[7] = 0x09;
        order[8] = (byte) 0xff;
        order[9] = (byte) 0xff;
        int sum = 1;
        // The checksum is 1 plus bytes 2 to 6, which is 0x15 + page. Page 0 gives 0x15 and page 1
        // gives 0x16; it overwrites the placeholder 0x09 in byte 7.
        for (int i = 2; i < 7; i++) {
            sum += order[i];
        }
        order[7] = (byte) (sum & 0x00ff);

        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, order);
        // Incremented only after sending, so each call requests the page after the previous one;
        // analyRule relies on this when it calls getRule again.
        page += 1;
        System.out.println("schedule");
        for (int i = 0; i < order.length; i++) {
            System.out.printf("%x ", order[i]);
        }
        System.out.printf("\n");
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Config.BLE_GET_RULE:
                    // A reply arrived, so the 6-second timeout armed by getSchedulle is cancelled
                    // before parsing. Later pages requested from analyRule do not arm a new
                    // timeout.
                    handler.removeMessages(327);
                    analyRule(msg.getData().getByteArray("DATA"));
                    break;
                case Config.SETSUCCEEDRULE:
                    isSucceed = true;
                    break;
                case Config.RULE_START:
                    if (isSucceed) {
                        isSucceed = false;
                        // Forwarded to the list adapter's handler only when a success
                        // acknowledgement came first; otherwise a disconnect toast is shown, and
                        // only while the fragment is attached.
                        Config.ruleListAdapterHandler.sendEmptyMessage(Config.RULE_START);
                    } else {
                        if (isAdded()) {
                            CustomToast.makeText(getActivity(),
                                    getResources().getString(R.string.disconnect_msg));
                        }
                    }
                    ruleListAdapter.notifyDataSetChanged();
                    break;
                case 19:
                    getRule();
                    break;
                case Config.RULE_REMOVE:
                    isRemoveSucceed = true;
                    // Removes the entry at the index saved when the delete was chosen, so that
                    // index must still point at the same rule when the confirmation arrives.
                    Config.rules.remove(Config.flagruleItem);
                    ruleListAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    if (!isRemoveSucceed) {
                        ProgressDialog.dismiss(getActivity());
                        CustomToast.makeText(getActivity(), getResources().getString(R.string.request_failed));
                    } else {
                        // The flag is cleared so the next delete is judged only by its own
                        // confirmation.
                        isRemoveSucceed = false;
                    }
                    break;
                case 327:
                    // The timeout fired with no reply: it tells Config to drop the pending
                    // command, and it only touches the dialog and toast while an activity is still
                    // attached.
                    Config.sendMsg(handler, Config.REMOVE_PROCMD);
                    if (getActivity() != null) {
                        ProgressDialog.dismiss(getActivity());
                        CustomToast.makeText(getActivity(), getResources().getString(R.string.request_failed));
                    }
                    break;
            }
        }
    };

    Runnable getSchedulle = new Runnable() {
        @Override
        public void run() {
            getRule();
            // The 6-second failure timer is armed only for this first page request and is
            // cancelled by the first BLE_GET_RULE reply.
            handler.sendEmptyMessageDelayed(327, 6000);
       }
    };

    private  void analyEditRule(){
        Intent intent = new Intent();
        intent.setClass(getActivity(),EditRulesActivity.class);
        intent.putExtra("ISEDIT",true);
        // The list entry itself is handed to the editor through Config.newRule, and the ISEDIT
        // extra tells EditRulesActivity it is editing rather than adding.
        Config.newRule = Config.rules.get(Config.flagruleItem);
        startActivity(intent);
        StaticUtil.enterAnimation(getActivity());
    }
}
