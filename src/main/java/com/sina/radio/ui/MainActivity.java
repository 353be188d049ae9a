/*
 * Runs the app's main screen: a sliding layout with a category menu on the left, a settings menu
 * on the right and the playing fragment in the centre. onCreate builds the menus and fragments and
 * hands any radio from the launching intent to the player by broadcast. It then queries the radio
 * list at once and, two seconds later, the chart, hot, favourite, appointment and version data,
 * all through one RadioAsyncHandler. Every result comes back to onQueryComplete, which dispatches
 * on the query token to fill RadioDataCache, refresh the main fragment or offer an update.
 * onDestroy saves favourites and releases the database, the exit receiver and pending callbacks,
 * so it relies on onCreate having set them all.
 */
package com.sina.radio.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.RadioApplication;
import com.sina.radio.controller.SignToServerTask;
import com.sina.radio.controller.TaskController;
import com.sina.radio.data.Constants;
import com.sina.radio.data.DataStorage;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.SharedPreferenceData;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.model.VersionInfo;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.service.AppointmentService;
import com.sina.radio.service.AudioPlayService;
import com.sina.radio.service.RadioAsyncHandler;
import com.sina.radio.service.UpdateService;
import com.sina.radio.ui.views.FlyinMenu;
import com.sina.radio.ui.views.SlidingMenu;
import com.sina.radio.util.AccessTokenKeeper;
import com.sina.radio.util.Logger;
import com.sina.radio.util.QueryParamsBuilder;
import com.sina.radio.util.Utils;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import io.vov.vitamio.Vitamio;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Receives category picks from CategoryFragment and query results from RadioAsyncHandler; the
 * insert, update and delete callbacks of that listener are left empty.
 */
public class MainActivity extends SlidingFragmentActivity implements AdapterView.OnItemClickListener, CategoryFragment.OnCategorySelectedListener, RadioAsyncHandler.AsyncHandlerListener{

	private static final String TAG = "MainActivity";

	/**
	 * The radio taken from the latest intent, or null; processIntent overwrites it each time.
	 */
	public Radio radio = null;
	private FlyinMenu mRootView;
	private SlidingMenu mSlidingMenu;

	private CategoryFragment mCategoryFragment;
	private SettingFragment mSettingFragment;
	private MainFragment mMainFragment; 
	public static final String CATEGORY_TAG="category_fragment";
	public static final String PLAY_TAG="main_fragment";
	public static final String SETTING_TAG="setting_fragment";
	private FragmentManager mFragmentManager;

	private Weibo mWeibo;  
	private SsoHandler mSsoHandler;  
	
	
	/**
	 * Main handler used only for the delayed startup queries; onDestroy removes all of its
	 * callbacks.
	 */
	private Handler handler;
    /**
     * Runs queries keyed by Constants.Query tokens and reports each result to onQueryComplete on
     * this activity.
     */
    private RadioAsyncHandler mHandler;
    /**
     * Copied from the intent's "flag_interupt_player" extra, which defaults to true, and forwarded
     * with the radio broadcast.
     */
    public boolean interuptFlag = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored access token is read before any query in this method is started.
        AccessTokenKeeper.readAccessToken(this);
		mSlidingMenu = getSlidingMenu();
		mFragmentManager=getSupportFragmentManager();

        //main content; the behind view is the left sliding menu with the categories
        setContentView(R.layout.main_content_frame);
		setBehindContentView(R.layout.main_menu_frame);
		//this is the right sliding menu, including settings 
		mSlidingMenu.setSecondaryMenu(R.layout.main_menu_frame_two);
		mSlidingMenu.setMode(2);//左右两侧菜单
		mSlidingMenu.setTouchModeAbove(1);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.menu_shadow);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.menu_shadowright);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(1);
		// With a scroll scale of zero the menu behind does not move while the content slides; the
		// shrinking of the content is done by mTransformer.
		mSlidingMenu.setBehindScrollScale(0.0f);
		mSlidingMenu.setBehindCanvasTransformer(mTransformer);
		mSlidingMenu.setOnOpenedListener(onOpenedListener);
		mSlidingMenu.setOnClosedListener(onClosedListener);
		handler = new Handler();
		mHandler = new RadioAsyncHandler(this);
		mHandler.setAsyncHandlerListener(this);
		
		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://radio.example","");
		// The SSO handler must stay alive, because onActivityResult hands login results back to
		// it.
		mSsoHandler = new SsoHandler(MainActivity.this, mWeibo);  
		// A failed Vitamio setup only shows a toast; startup carries on regardless.
		initLibs();
		
		mCategoryFragment = new CategoryFragment();
		mCategoryFragment.setOnCategorySelectedListener(this);
		
		mSettingFragment = new SettingFragment();
        mMainFragment = new MainFragment();
		
		mFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.add(R.id.menu_frame, mCategoryFragment, CATEGORY_TAG);
		ft.add(R.id.content_frame, mMainFragment,PLAY_TAG);
		ft.add(R.id.menu_frame_two,mSettingFragment,SETTING_TAG);
		ft.commit();
		// Running the adds now attaches the fragments before processIntent broadcasts a radio and
		// before any query result calls into mMainFragment.
		mFragmentManager.executePendingTransactions();
        
		processIntent(getIntent());
		startAppointmentService();
        //判断当前网络是否打开，并作出相对应的提示
        alertNetworkState();
        //请求获取数据
        getRadios();//获取电台数据
		// Any component can broadcast "EXIT_PROGRAM" to stop playback and close this activity; the
		// receiver is unregistered in onDestroy.
		IntentFilter itFilter = new IntentFilter("EXIT_PROGRAM");
		registerReceiver(exitReceiver, itFilter);
		// The flag is stored as the version name plus "_true", so with version name 2.1 only
		// "2.1_true" matches; after an upgrade the guide shows once more.
		if (!(Utils.getAppVersionName(this) + "_true").equals(SharedPreferenceData.getStringSp(this, R.string.key_guide_showed_flag))) {
			startActivity(new Intent(this, UserGuideActivity.class));//首次启动该版本：显示引导页
		}
		// Secondary queries wait two seconds after startup; favourites are fetched only while the
		// Weibo authorisation is valid.
		handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								getTopRadios();//排行榜
								getHotRadios();//热门榜
								if(WeiBoInfo.xauth.isValid()) {
                                    getFavourites();
								}
								getAppointment();
	                            checkUpdate();
	                            signToServer();
							}
		}, 2000);
        }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 判断当前的网络状态，如果处于移动网络状态。并且弹出提示框
     */
    private void alertNetworkState() {
        //获取网络状态
        boolean isNetworkConnected = Utils.isNetworkConnected(getApplicationContext());
        boolean isWifiConnected = Utils.isWifiConnected(getApplicationContext());
        boolean isNotToShowWifiSetAgain = SharedPreferenceData.getBooleanSp(getApplicationContext(),R.string.alert_wlan_set_flag);
        // The prompt appears only on a non-Wi-Fi connection, and only until the user ticks the box
        // not to see it again.
        if(isNetworkConnected && !isWifiConnected) {
            //是否显示过
            if(!isNotToShowWifiSetAgain) {
                // The dialog is shown first, then its window content is replaced by the custom
                // layout, whose views are looked up on that window.
                AlertDialog dlg = new AlertDialog.Builder(this).create();
                dlg.show();
                Window window = dlg.getWindow();
                // 设置窗口的内容页面,alert_dialog.xml文件中定义view内容
                window.setContentView(R.layout.alert_dialog);
                CheckBox checkbox = (CheckBox)window.findViewById(R.id.dialog_checkbox);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each change is written at once; true suppresses the prompt on later
                        // launches.
                        SharedPreferenceData.writeBooleanSp(getApplicationContext(),R.string.alert_wlan_set_flag, isChecked);
                    }
                });
                Button setWifi = (Button)window.findViewById(R.id.dialog_btn_setwifi);
                setWifi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.cancel();
                        Intent intent = new Intent();
                        // Above API 10 the public wireless settings action is used; older systems
                        // target the settings app's WirelessSettings component directly.
                        if (Build.VERSION.SDK_INT > 10) {
                            intent = new Intent("android.settings.WIRELESS_SETTINGS");
                        } else {
                            ComponentName comp = new ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.WirelessSettings");
                            intent.setComponent(comp);
                            intent.setAction("android.intent.action.VIEW");
                        }
                        startActivity(intent);
                    }
                });
                Button ok = (Button)window.findViewById(R.id.dialog_btn_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.cancel();
                    }
                });
            }
        }
    }


    private void signToServer() {
        // The task's result is never read here.
        new SignToServerTask(getApplicationContext()).execute();
    }

    private void checkUpdate() {
        Bundle args = new Bundle();
        // The answer comes back to onQueryComplete under TOKEN_GET_APP_VERSION with a VersionInfo
        // cookie.
        mHandler.startQuery(Constants.Query.TOKEN_GET_APP_VERSION, args);//检查更新
    }

    public void onClick(View v) {
				// Title bar taps: the left icon opens the category menu and the right icon opens
				// the settings menu.
				switch (v.getId()) {
				case R.id.iv_title_left:
					mSlidingMenu.showMenu();
					break;

				case R.id.iv_title_right:
					mSlidingMenu.showSecondaryMenu();
					break;
				case R.id.tv_title:
					Toast.makeText(this, "title", 3000).show();
					break;

				default:
					break;
				}
            }
	
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Playback is stopped through the main fragment before the activity finishes.
			mMainFragment.stopPlayerService();
			MainActivity.this.finish();
		}
	};


	private void changeFragment(Fragment fragment) {
		mSlidingMenu.showContent();
		// commitAllowingStateLoss lets the replace run even after state has been saved, at the
		// cost of losing it if the activity is restored.
		mFragmentManager.beginTransaction().replace(R.id.content_frame,fragment).commitAllowingStateLoss();
	}
	private void initLibs(){
		try {
            boolean isInit = Vitamio.initialize(getApplicationContext());
            // A false result from Vitamio.initialize means the library cannot be used here, so the
            // user is told.
            if(!isInit) {
            	Toast.makeText(getApplicationContext(), R.string.error_libs_not_sopported, Toast.LENGTH_LONG).show();
            }
		}catch (Exception e) {
            if(e != null ) {
                String message = e.getMessage();
                if( message != null ) {
                    // Only a "No space left" message gets its own toast; any other exception is
                    // swallowed.
                    if(message.contains("No space left") ){
                    	Toast.makeText(getApplicationContext(), R.string.error_libs_memory_low, Toast.LENGTH_LONG).show();
                    }
                }
            }
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reaching this existing instance is parsed exactly like the launch intent.
		processIntent(intent);
	}
	private void processIntent(Intent intent) {
		// A serialized radio extra takes priority; the data URI is parsed only when that extra is
		// absent.
		radio = (Radio)intent.getSerializableExtra("radio");
		if (radio == null) {
			String scheme = intent.getScheme();
			String paramsStr = intent.getDataString();
			if(paramsStr != null) {
				int index = paramsStr.indexOf("//");
				if(index != -1) {
					// rid/domain/info/provinceId/liveUrl
					paramsStr = paramsStr.substring(index + 2);
					String[] arr = paramsStr.split("/");
					// Fewer than five fields leaves radio null; fields past the fifth are ignored.
					if(arr.length >= 5) {
						try {
							Radio parsed = new Radio();
							parsed.rid = Integer.parseInt(arr[0]);
							parsed.domain = arr[1];
							parsed.info = URLDecoder.decode(arr[2]);
							parsed.provinceId = Integer.parseInt(arr[3]);
							parsed.liveUrl = URLDecoder.decode(arr[4]);
							radio = parsed;
							
							Log.d("", "##### MainActivity radio: " + radio.toString());
						} catch (IllegalArgumentException e) {
							radio = null;
							Logger.d("", "##### MainActivity invalid radio data: " + paramsStr);
						}
					}
				}
			}
			Logger.d("", "##### MainActivity scheme: " + scheme + " , paramsStr: " + paramsStr);
		}
		if (radio != null) {
			Logger.d("", "##### processIntent rid: " + radio.rid + " ,liveUrl: " + radio.liveUrl);
			// The radio goes out as a "noti_action" broadcast together with the interrupt flag
			// rather than by a direct call on the player.
			Intent mIntent = new Intent("noti_action");
			mIntent.putExtra("radio", radio);
			interuptFlag = intent.getBooleanExtra("flag_interupt_player", true);
			mIntent.putExtra("flag_interupt_player", interuptFlag);
			Logger.d("", "##### processIntent rid: " + radio.rid + " ,liveUrl: " + radio.liveUrl + ", interuptFlag" + interuptFlag);
			sendBroadcast(mIntent);
			// Menus are closed so that the content with the player is visible.
			mSlidingMenu.showContent();
		}
	}
	
	
	
	private void startAppointmentService() {
		Intent intent = new Intent(getApplicationContext(), AppointmentService.class);
		// Called on every onCreate; starting a service that already runs only delivers another
		// start request.
		this.startService(intent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		Logger.d(TAG, "##### MainActivity onDestroy");
		RadioDataCache cache = RadioDataCache.getInstance();
		// Favourites are saved before the database is closed; a JSONException is only printed and
		// teardown continues.
		try {
			DataStorage.saveRadioList(this, "save", cache.getFavouriteRadios());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RadioApplication.closeDataBase();
		// Cancels the two-second startup task if it has not run yet, so no queries start after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
	private SlidingMenu.CanvasTransformer mTransformer = new SlidingMenu.CanvasTransformer() {
		public void transformCanvas(Canvas canvas, float percentOpen) {
			// The scale runs from 0.97 when closed to 1.0 when fully open, about the canvas
			// centre; half open gives 0.985.
			float scale = (float) (percentOpen * 0.03 + 0.97);
			canvas.scale(scale,scale,canvas.getWidth() / 2,canvas.getHeight() / 2);
		}
	};

	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	}

	@Override
	public void onRadioSelected(Radio radio,int categoryId) {
		mSlidingMenu.showContent();
		mMainFragment.playCategoryRadio(radio,categoryId,true);
	}

	@Override
	public void onQueryComplete(int token, Object cookie) {
		// The cookie type follows the token: VersionInfo for the version check, a list of Radio
		// for radio queries, a list of ProgramInfo for appointments.
		switch(token) {
		case Constants.Query.TOKEN_GET_APP_VERSION: {//检查更新
			VersionInfo info = (VersionInfo)cookie;
			if(info != null) {
				String version = info.version;
					if(version != null && version.length() != 0) {
						String mAppVersion = getAppVersionCode();
						// Integer version codes are compared: installed 12 with offered "13" leads
						// to a prompt unless it was postponed.
						if (Integer.parseInt(mAppVersion) < Integer.parseInt(version)){
							if (isNeedShowUpdateNoti(version)){
								// The dialog is posted through mHandler rather than shown inline.
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										showUpdateDialog(getApplicationContext(),info, version);
									}
								});
							}
						}
					}
			}
			break;
		}
		case Constants.Query.TOKEN_GET_RADIOS://电台数据
			Log.i("MainActivity", "onQueryComplete...");
			if (mMainFragment != null) {
				// The main fragment redraws its layout with the new radio data.
				mMainFragment.updateScrollLayout();
			}
			//Save hitfm_liveurl
	        if (null != Constants.RADIO_HITFM_LIVEURL){
	            SharedPreferenceData.writeStringSp(getApplicationContext(), R.string.key_hitfm_liveurl, Constants.RADIO_HITFM_LIVEURL);
	        }
			break;
		case Constants.Query.TOKEN_GET_FAVORITE://收藏
			if(cookie !=null) {
				@SuppressWarnings("unchecked")
				ArrayList<Radio> radioList = (ArrayList<Radio>)cookie;
				RadioDataCache cache = RadioDataCache.getInstance();
				// Favourites are added to the cache without clearing it first, unlike the top and
				// hot lists.
				for(Radio r:radioList){
					cache.addFavouriteRadios(r);
				}
			}
			break;
		case Constants.Query.TOKEN_GET_TOP_RADIOS:{//排行榜
			// Only a failed top-chart query shows a network error; a failed hot query is silent.
			if(cookie == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_network_connect), Toast.LENGTH_SHORT).show();
			} else {
				
			@SuppressWarnings("unchecked")
			ArrayList<Radio> topRadiolist = (ArrayList<Radio>)cookie;
			RadioDataCache cache = RadioDataCache.getInstance();
				// Clearing before refilling leaves only the latest chart in the cache.
				cache.clearTopRadios();//clear old data
				for(Radio r:topRadiolist)
				cache.addTopRadios(r);
				}
            break;
			}
		case Constants.Query.TOKEN_GET_HOT_RADIOS://热门榜
			if(cookie!=null){
				
			ArrayList<Radio> radioList = (ArrayList<Radio>)cookie;
			RadioDataCache cache = RadioDataCache.getInstance();
			cache.clearHotRadios();  //clear old data
				for(Radio r:radioList)
				cache.addHotRadios(r);
			}
            break;
        case Constants.Query.TOKEN_GET_LOCAL_APPO_PROGRAMS://预约
			//得到显示在itemList中的数据项
        	ArrayList<ProgramInfo> proList = (ArrayList<ProgramInfo>)cookie;
        	//遍历每个数据项中对应的所有预约情况
        	if(proList != null && proList.size() > 0) {
        		RadioDataCache cache = RadioDataCache.getInstance();
        		for(int i = 0;i < proList.size();i++) {
        			ProgramInfo info = proList.get(i);
					// Rid 5 with program "News" gives the key "5News"; a key already present keeps
					// its entry, and a null map means nothing is added.
					String alarmId = info.rid + info.name;//用电台Id和直播节目名作为预约闹钟Id
					// 检查该预约闹钟是否已经存在于已定闹钟列表MAP中
					HashMap<String, ProgramInfo> mMap = cache.getAppointment();
					if (mMap != null) {
						if (!mMap.containsKey(alarmId)) {
							// 添加预约闹钟信息
							cache.setAppointment(alarmId, info);
						}
					} 
				}
        	}
			break;
		}
	}
	
	private void showUpdateDialog(final Context context, final VersionInfo info, final String offeredVersion){
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   // A download starts only with an SD card present; UpdateService gets the URL in
	        	   // the "update_url" extra.
	        	   if (TaskController.hasSDCard(context)){
	        		   Intent intent = new Intent();
	        		   intent.putExtra("update_url", info.url);
	        		   intent.setClass(context,UpdateService.class);
	        		   startService(intent);
	        		   Toast.makeText(context, R.string.loading, Toast.LENGTH_SHORT).show();
	        	   } else {
	        		   Toast.makeText(context, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
	        	   }
	           }
		};
		
		DialogInterface.OnClickListener noClick = new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   Calendar calendar = Calendar.getInstance();
	        	   long mCurrentMills = calendar.getTimeInMillis();
	        	   // Seven days is 604,800,000 ms; the record saved is the offered version, an
	        	   // underscore and this due time.
	        	   long mDueToMills = mCurrentMills + 1000*60*60*24*7;
                   SharedPreferences mSp = MainActivity.this.getSharedPreferences("app_info",Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = mSp.edit();
                   editor.putString("version_info", offeredVersion + "_" + mDueToMills);
                   editor.commit();
	           }
		};
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.new_version).setMessage(R.string.will_update)
		.setPositiveButton(R.string.yes, okClick)
		.setNegativeButton(R.string.no, noClick)
		.show();
	}
	
	/**
	 * Reads the postponement record: a newer stored version hides the prompt, the same version
	 * hides it until its due time, and an older one or no record shows it. With "13_1000" stored
	 * and "13" offered, time 900 gives false and time 1000 gives true.
	 */
	private boolean isNeedShowUpdateNoti(String offeredVersion){
		boolean isNeedShow = true;
		SharedPreferences mSp = getSharedPreferences("app_info",Context.MODE_PRIVATE);
		String strSp = mSp.getString("version_info", "");
		if (!strSp.equals("")){
			String[] strArray = strSp.split("_");
			if (Integer.parseInt(strArray[0]) > Integer.parseInt(offeredVersion)){
				//postponed version is newer than the offered one
				isNeedShow = false;
			} else if (strArray[0].equals(offeredVersion)) {
				//same version was postponed, wait until the due time
				Calendar calendar = Calendar.getInstance();
				Long mCurrentMills = calendar.getTimeInMillis();
				long mDueToMills = Long.parseLong(strArray[1]);
				if (mCurrentMills < mDueToMills){
					isNeedShow = false;
				}
			}
		}
		return isNeedShow;
	}
	
	private String getAppVersionCode(){
		// Returns the versionCode as text, or an empty string when the package is not found.
		String mVersionCode = "";
		PackageManager mPackageManager = this.getApplicationContext().getPackageManager();
		PackageInfo mPackageInfo;
		try {
			mPackageInfo = mPackageManager.getPackageInfo(this.getApplicationContext().getPackageName(), 0);
			mVersionCode = mPackageInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("setAppGuideFinishFlag", e.getMessage());
		}
		return mVersionCode;
	}
	@Override
	public void onInsertComplete(int token, Object cookie, int result) {}
	
	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {}
	
	@Override
	public void onDeleteComplete(int token, Object cookie) {}
	
	private SlidingMenu.OnClosedListener onClosedListener = new SlidingMenu.OnClosedListener() {
		public void onClosed() {
		}
	};

	private SlidingMenu.OnOpenedListener onOpenedListener = new SlidingMenu.OnOpenedListener() {
		public void onOpened() {
			if(mSlidingMenu.isSecondaryMenuShowing()){//为右边的slidingmenu
			}else if(mSlidingMenu.isMenuShowing()){//为左边的slidingmenu
				if(mSlidingMenu.isSecondaryMenuShowing()){
				}
			}
		}
	};

	private View.OnClickListener mOnclick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				return;
			}
		}
	};

	private void getAppointment() {
		// Results are merged into the cache's appointment map in onQueryComplete.
		mHandler.startQuery(Constants.Query.TOKEN_GET_LOCAL_APPO_PROGRAMS,new Bundle());
	}
	private void changeCategoryFragment() {
		// Reuses the category fragment registered under CATEGORY_TAG, shows it and runs the
		// transaction at once.
		mCategoryFragment = (CategoryFragment)mFragmentManager.findFragmentByTag(CATEGORY_TAG);
		if(mCategoryFragment == null)
			mCategoryFragment = new CategoryFragment();
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.show(mCategoryFragment);
		ft.commit();
		mFragmentManager.executePendingTransactions();
	}
	
	private void getRadios() {
		QueryParamsBuilder builder = new QueryParamsBuilder();
		// The builder's params travel to the handler under the "params" key.
		builder.add("source", "YOUR_WEIBO_SOURCE_KEY");
        String[] mParams = builder.getParams();
        Bundle args = new Bundle();
        args.putStringArray("params", mParams);
        mHandler.startQuery(Constants.Query.TOKEN_GET_RADIOS,args);
	}
	private void getTopRadios() {
		Bundle args = new Bundle();
		mHandler.startQuery(Constants.Query.TOKEN_GET_TOP_RADIOS,args);
	}
	
	private void getHotRadios() {
		Bundle args = new Bundle();
		mHandler.startQuery(Constants.Query.TOKEN_GET_HOT_RADIOS,args);
	}
	
	private void getFavourites() {
		// 查询收藏的电台数据
		 String uid = WeiBoInfo.xauth.mWeiboUid;
		// Without a non-empty uid no favourites query is sent.
		if (uid != null && uid.length() != 0) {
			QueryParamsBuilder builder = new QueryParamsBuilder();
			builder.add("source", "YOUR_WEIBO_SOURCE_KEY").add("uid",uid);
			String[] mParams = builder.getParams();
			Bundle args = new Bundle();
			args.putStringArray("params", mParams);
			mHandler.startQuery(Constants.Query.TOKEN_GET_FAVORITE, args);
		}
	}
	
	public void toggleHostRight() {
		// Shows the category fragment first, then starts the root view's right toggle animation.
		changeCategoryFragment();
		mRootView.animateToggleRight(false);
	}
	
	public void reboundHost(int direction) {
		mRootView.animateOpenHostFromRightRebound(direction);
	}

	public void showSettings(boolean isShow){
		mMainFragment.showSettingView(isShow);
	}

	public boolean isShowSettings(){
		return mMainFragment.isShowSettings();
	}

	public SsoHandler getSsoHandler(){
		return mSsoHandler;
	}
	
   @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
            if (mSsoHandler != null) {  
                // Passes the result to the SSO handler so a Weibo login can finish.
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);  
            }  
    }  

	public void playRadio(Radio radio, int categoryId, boolean interuptFlag) {
		Radio playingRadio = mMainFragment.getPlayingRadio();
		// A radio with the same rid as the one playing is not restarted; with rid 7 playing, a
		// request for rid 7 only closes the menus.
		if (null == playingRadio || playingRadio.rid != radio.rid){
			mMainFragment.playRadio(radio,categoryId,interuptFlag);
		}
		mSlidingMenu.showContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handled here only when both menus are closed. While playing, the dialog
			// offers the home screen, keeping playback, or stopping and finishing; when idle, the
			// service leaves the foreground, all notifications are cancelled and the activity
			// finishes.
			if (!mSlidingMenu.isMenuShowing() && !mSlidingMenu.isSecondaryMenuShowing()) {
            	Logger.d("", "### MainActivity onKeyDown");
            	AudioPlayService service = mMainFragment.getAudioPlayService();
            	if(service != null) {
            		if(service.isPlaying()) {
            			new AlertDialog.Builder(this)
            			.setTitle("请选择操作")
            			.setMessage("你正在收听广播 \n退出后将不能收听")
            			.setNegativeButton("后台播放",new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {   
            					Intent i = new Intent(Intent.ACTION_MAIN);   
            					i.addCategory(Intent.CATEGORY_HOME);   
            					startActivity(i);   
            				}   
            			})
            			.setPositiveButton("退出",new DialogInterface.OnClickListener() {   
            				public void onClick(DialogInterface dialog, int which) {  
            					if (null != mMainFragment) {
            						mMainFragment.stopPlayerService();
            					}
            					finish();
            				}   
            			})
            			.show();   
            		} else {
            			service.stopForeground(true);
            		    NotificationManager nm = (NotificationManager)getApplication().getSystemService(Context.NOTIFICATION_SERVICE);  
            		    nm.cancelAll(); 
            		    finish();
            		}
            	}
			}
        }
		// The event always reaches the superclass afterwards, whichever branch ran.
		return super.onKeyDown(keyCode, event);
	}
	
	public void executeKeyDown(int keyCode ,KeyEvent event) {
		// Lets callers reach the superclass key handling without the back-key dialog of onKeyDown.
		super.onKeyDown(keyCode, event);
	}
}
