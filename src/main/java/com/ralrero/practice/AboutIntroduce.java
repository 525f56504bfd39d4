/*
 * Shows a three-page introduction in a ViewPager, with a row of dot indicators kept in step with
 * it. A swipe calls onPageSelected, which marks that dot. A dot tap sends the dot's tag index to
 * setCurView, which moves the pager. Each page has a title, some text and two square images sized
 * from the screen. The current dot is the one that is disabled.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrero.practice.adapter.IntroPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AboutIntroduce extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private List<View> views;
	private ImageView[] dots;
	private IntroPagerAdapter vpAdapter;
	private ViewPager viewPager;
	private int width;
	/**
	 * Must match the three pages built in initPagerView and the number of dot children in the
	 * indicator layout.
	 */
	private final int PagerCount = 3;
	private int height;
	private int curIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about_introduce);
		
		// The screen size is read before the pages are built, because the image side comes from
		// it.
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        views = initPagerView(this,width,height);
        
        viewPager = (ViewPager)findViewById(R.id.intro_viewPager);
        vpAdapter = new IntroPagerAdapter(views);
        viewPager.setAdapter(vpAdapter);
        viewPager.setOnPageChangeListener(this);
        initDots();
	}
	public void back(View v)
	{
		finish();
	}
	private ArrayList<View> initPagerView(Context context,int winWidth,int winHeight) {
		ArrayList<View> viewList = new ArrayList<View>();
		
		// The image side is the smaller of two thirds of the width and 30% of the height. On a 720
		// by 1280 screen, 720 / 3 * 2 = 480 and 1280 * 0.3 = 384, so each image is 384 pixels
		// square. Dividing first truncates, so a width of 700 gives 233 * 2 = 466.
		int width = winWidth / 3 * 2;
		int height = (int)(winHeight * 0.3);
		if (width > height) {width = height;}
		
		View one = initSinglePager(context,width,R.drawable.introduce_chat1,R.drawable.introduce_chat2,1);
		viewList.add(one);
		View two = initSinglePager(context,width,R.drawable.introduce_map1,R.drawable.introduce_map2,2);
		viewList.add(two);
		View three = initSinglePager(context,width,R.drawable.introduce_note1,R.drawable.introduce_note2,3);
		viewList.add(three);
		return viewList;
	}
	
    private View initSinglePager(Context context,int width,int imageId1,int imageId2,int flag) {
		View page = LayoutInflater.from(this).inflate(R.layout.about_introduce_single, null);
    	LinearLayout ll_page = (LinearLayout)page.findViewById(R.id.rl_introduce_single);
    	TextView introduce_title = (TextView)page.findViewById(R.id.introduce_title);
    	TextView introduce_content = (TextView)page.findViewById(R.id.introduce_content);
    	// Any other flag keeps the title and content text from the layout.
    	switch (flag) {
		case 1:
			introduce_title.setText(getResources().getString(R.string.txt_one_title));
			introduce_content.setText(getResources().getString(R.string.txt_one_content));
			break;
		case 2:
			introduce_title.setText(getResources().getString(R.string.txt_two_title));
			introduce_content.setText(getResources().getString(R.string.txt_two_content));
			break;
		case 3:
			introduce_title.setText(getResources().getString(R.string.txt_three_title));
			introduce_content.setText(getResources().getString(R.string.txt_three_content));
			break;
		default :
			break;
		}
    	// One params object serves both images, so each is width by width with a 10-pixel top
    	// margin.
    	LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width,width);
    	para.topMargin = 10;
    	ImageView imageOne = new ImageView(context);
    	imageOne.setImageResource(imageId1);
    	ll_page.addView(imageOne,para);
    	ImageView imageTwo = new ImageView(context);
    	imageTwo.setImageResource(imageId2);
    	ll_page.addView(imageTwo,para);
    	return page;
	}
    
	private void initDots() {
		LinearLayout l = (LinearLayout)findViewById(R.id.ll_about_introduce);
		
		// Assumes the indicator layout has at least three ImageView children; the first three
		// become the dots, each tagged with its index for onClick.
		dots = new ImageView[PagerCount];
		for (int i = 0; i < PagerCount; ++i)
		{
			dots[i] = (ImageView)l.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setOnClickListener(this);
			dots[i].setTag(Integer.valueOf(i));
		}
		curIndex = 0;
		dots[curIndex].setEnabled(false);
	}
	
	/**
	 * Called only from onPageSelected, so the dots follow both swipes and dot taps, since
	 * setCurView only moves the pager.
	 */
	private void setCurDot(int position) {
		if (position < 0 || position > PagerCount-1)
		{
			return;
		}
		dots[position].setEnabled(false);
		dots[curIndex].setEnabled(true);
		curIndex = position;
		
	}
	private void setCurView(int position)
	{
		if (position < 0 || position >= PagerCount)
		{
			return;
		}
		viewPager.setCurrentItem(position);
	}
	public void onPageScrollStateChanged(int index)
	{
		
	}
	public void onPageScrolled(int index,float f,int i)
	{
		
	}
	public void onPageSelected(int position)
	{
		setCurDot(position);
	}
	public void onClick(View v)
	{
		// The tag set in initDots is the dot's index, so tapping the second dot moves to page 1.
		int position = (Integer)v.getTag();
		setCurView(position);
	}
}
