package com.sina.radio.ui;

import android.view.View;
import android.view.ViewGroup;

import com.sina.radio.ui.views.SlidingMenu;

/**
 * 带有 {@link SlidingMenu} 的 Activity 需实现的方法
 */
public interface SlidingActivityBase {
	/**
	 * 关联 {@link SlidingMenu} 类到当前Activity布局
	 * 
	 * @param layoutResID
	 *            布局资源ID
	 */
	public void setBehindContentView(int layoutResID);

	/**
	 * 初始化 {@link SlidingMenu} 并添加自定义view,作为ContentView. 如果你想添加自己的 LayoutParams
	 * ,用这个方法
	 * 
	 * @param view
	 * The content to add
	 * @param params
	 * LayoutParams for the view
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams params);

	/**
	 * 初始化 {@link SlidingMenu} 并添加自定义view,作为ContentView. 如果你想添加自己的
	 * LayoutParams ,用另一个方法(设置布局参数)
	 * 
	 * @param view
	 * The content to add
	 */
	public void setBehindContentView(View view);

	/**
	 * @return The {@link SlidingMenu} associated with this activity
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 切换SlidingMenu。若它是打开的，则关闭它，若它是关闭的，则打开它
	 */
	public void toggle();

	/**
	 * 显示内容(参见{@link SlidingMenu#showContent()})
	 */
	public void showContent();

	/**
	 * 显示主要的SlidingMenu(参见{@link SlidingMenu#showMenu()})
	 */
	public void showMenu();

	/**
	 * 显示the secondary(or right) {@link SlidingMenu} (参见
	 * {@link SlidingMenu#showSecondaryMenu()})
	 */
	public void showSecondaryMenu();

	/**
	 * Controls whether the ActionBar slides along with the activity.
	 * 
	 * @param slidingActionBarEnabled
	 *            false disables the sliding, true re-enables it.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
}
