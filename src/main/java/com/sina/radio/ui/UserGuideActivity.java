/*
 * Shows the first-run guide pages in a MyScrollLayout, with one indicator image per page in a row.
 * Each page change reported by the layout's listener moves the disabled, highlighted indicator.
 * Page 2 shows the start button and records that the guide was seen, and reaching page 3 jumps to
 * the main screen. Both the start button and page 3 go through gotoHomePage, which shows a loading
 * dialog, starts MainActivity with clear-top and finishes.
 */
package com.sina.radio.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sina.radio.R;
import com.sina.radio.data.SharedPreferenceData;
import com.sina.radio.ui.views.MyScrollLayout;
import com.sina.radio.util.Utils;

public class UserGuideActivity extends Activity{
	private MyScrollLayout scrollLayout;
	private ImageView startBtn;
	private LinearLayout imgsLayout;
	private ImageView[] images;
	private int viewCount;
	private int curSel = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide_layout);
		init();
	}

	public void init() {
		scrollLayout = (MyScrollLayout) findViewById(R.id.myworkspace);
		imgsLayout=(LinearLayout)findViewById(R.id.llayout);
		startBtn = (ImageView) findViewById(R.id.guide_start_btn);
		scrollLayout.setPageListener(pageListener);
		
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoHomePage();
			}
		});
		
		// Expects the indicator row to have at least as many children as there are pages. The
		// first indicator starts disabled to mark page 0.
		viewCount = scrollLayout.getChildCount();
		images = new ImageView[viewCount];
		for (int i = 0; i < viewCount; i++) {
			images[i] = (ImageView) imgsLayout.getChildAt(i);
		}
		images[curSel].setEnabled(false);
	}
	MyScrollLayout.PageListener pageListener = new MyScrollLayout.PageListener() {

		@Override
		public void page(int page) {
			setCurPoint(page);
			// The seen flag is written as soon as page 2 is shown, so it is stored even if the
			// user never taps start.
			if( page == 2 ){
				startBtn.setVisibility(View.VISIBLE);
				setAppGuideFinishFlag();
			}else{
				startBtn.setVisibility(View.GONE);
			}

			if( page == 3 ){
				gotoHomePage();
			}
		}
	};

	private void gotoHomePage(){
		this.showLoadingDialog();
		Intent intent = new Intent(this.getApplicationContext(),MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}


	private void showLoadingDialog(){
		ProgressDialog proDialog = new ProgressDialog(this);
		proDialog.setMessage("数据加载中，请稍候...");
		proDialog.show();
	}

	protected void setAppGuideFinishFlag() {
		String appVersion = Utils.getAppVersionName(this);
		// Stores the version name, an underscore and true, so the saved value is tied to the
		// installed version.
		SharedPreferenceData.writeStringSp(this, R.string.key_guide_showed_flag,
				new StringBuilder(String.valueOf(appVersion)).append("_").append(true).toString());
	}

	/**
	 * 设置当前的引导页
	 */
	private void setCurPoint(int index) {
		// Ignores out-of-range pages and the current page. Otherwise the old indicator gets the
		// default image back and the new one gets its page image.
		if (index < 0 || index > viewCount - 1 || curSel == index) {
			return;
		}
		images[curSel].setEnabled(true);
		images[curSel].setImageResource(R.drawable.radio_default);

		images[index].setEnabled(false);
		images[index].setImageResource(getDrawableIdByPosition(index));

		curSel = index;
	}

	public int getDrawableIdByPosition(int position){
		// Positions 0 to 4 map to the five page images; any other position falls back to the first
		// image.
		int id = R.drawable.radio_first;
		switch(position)
		{
		case 0 :
		{
			id = R.drawable.radio_first;
			break;
		}
		case 1 :
		{
			id = R.drawable.radio_second;
			break;
		}
		case 2 :
		{
			id = R.drawable.radio_third;
			break;
		}
		case 3 :
		{
			id = R.drawable.radio_fourth;
			break;
		}
		case 4 :
		{
			id = R.drawable.radio_fifth;
			break;
		}
		default:
			break;
		}
		return id;
	}

}
