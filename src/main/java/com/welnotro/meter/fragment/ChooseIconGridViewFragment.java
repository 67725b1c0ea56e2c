/*
 * Shows a grid of selectable icons and reports the tapped icon's resource name to a listener.
 * newInstance stores the icon list in the fragment arguments, and onCreateView reads it back into
 * the adapter. Each tap rewrites every item's choosedFlag so only the tapped one is marked, then
 * redraws the grid. clearState unmarks them all.
 */
package com.welnotro.meter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.ChooseIconImageInfo;
import com.welnotro.meter.adapter.ChooseIconGridViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 图标选择Fragment
 */
public class ChooseIconGridViewFragment extends Fragment implements AdapterView.OnItemClickListener{
	private GridView gridView;
	public static final String PRM_IAMGE_INFOS = "imageResId";
	private List<ChooseIconImageInfo> imageInfos;
	private ChooseIconGridViewAdapter adapter;
	private OnClickItemChoose onClickItemChoose;

    public interface OnClickItemChoose {
		void onItemChoose(Fragment fragment, String item);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_icon_gridview, container,false);

		initViews(view);
		initEvents();
		inits();
		
		return view;
	}
	
	private void inits() {
		// Reads the list stored by newInstance. A fragment created without arguments gets null
		// from getArguments here.
		imageInfos = getArguments().getParcelableArrayList(PRM_IAMGE_INFOS);
		adapter = new ChooseIconGridViewAdapter(getActivity(), imageInfos);
		gridView.setAdapter(adapter);
	}
	private void initEvents(){
		gridView.setOnItemClickListener(this);
	}
	
	private void initViews(View view) {
		gridView = (GridView)view.findViewById(R.id.fragment_choose_icon_gridview);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is not null-checked, so setOnClickItemChoose must be called before the
		// first tap.
		onClickItemChoose.onItemChoose(this, imageInfos.get(position).resName);
		// A tap at position 2 in a list of 5 sets item 2 to 1 and the other four to 0; the adapter
		// refresh then redraws the marks.
		setSelect(position);
		adapter.notifyDataSetChanged();
	}

	public void setOnClickItemChoose(OnClickItemChoose onClickItemChoose) {
		this.onClickItemChoose = onClickItemChoose;
	}
	
	private void setSelect(int position){
		for (int i = 0; i < imageInfos.size(); i++) {
			
			if(position == i){
				imageInfos.get(i).choosedFlag = 1;
			}else{
				imageInfos.get(i).choosedFlag = 0;
			}
		}
	}
	
	public void clearState(){
		// Before onCreateView has run, the list is still null and this does nothing.
		if(imageInfos != null){
			for (int i = 0; i < imageInfos.size(); i++) {
				imageInfos.get(i).choosedFlag = 0;
			}
			
			((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	public static ChooseIconGridViewFragment newInstance(ArrayList<ChooseIconImageInfo> imageInfos){
		ChooseIconGridViewFragment fragment = new ChooseIconGridViewFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(ChooseIconGridViewFragment.PRM_IAMGE_INFOS, imageInfos);
		fragment.setArguments(bundle);
		return fragment;
	}
}
