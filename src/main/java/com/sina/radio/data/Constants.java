/*
 * App-wide constants: service URLs, category labels with matching category ids, three string keys,
 * client ids, and int tokens grouped into query, add and delete sets.
 */
package com.sina.radio.data;

public class Constants {
    /**
     * A compile-time constant, so code guarded by it is compiled out while it is false.
     */
    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "com.sina.radio";

    public static final String TOPLIST_URL = "http://api.example/proxy/radio/show_hot_radio.json?source=YOUR_APP_KEY&province_id=all";
    public static final String HOTLIST_URL = "http://api.example/proxy/radio/show_current_hot_program.json?province_id=all&source=YOUR_APP_KEY";
    public static final String STATISTICS_URL = "http://stats.example/api/t/art/index.php?from=6015298020&pos=pic_school&action=diantai&chwm=5492_0117";
    public static final String OPERATION_URL = "http://api.example/proxy/radio/show_recommend_pic.json?source=YOUR_APP_KEY";
    /**
     * UPDATE_URL and URL_DAU_COUNT end in "?" so query parameters can be appended directly.
     */
    public static final String UPDATE_URL = "http://mobile.example/mobile/radio/android/client_android_40012_0003.json?";
    public static final String URL_DAU_COUNT = "http://util.example/util/client_dau.json?";

    public static final int CATEGORY_TOP_PID = 400;
    public static final int CATEGORY_HOT_PID = 500;
    public static final int CATEGORY_FAVORITE_PID = 600;

    public static final int CATEGORY_NORMAL_PID = 0;
    public static final int CATEGORY_NETWORK_PID = 2;

    public static final String CATEGORY_TOP_TEXT = "全部排行";
    public static final String CATEGORY_HOT_TEXT = "热播电台";
    public static final String CATEGORY_SELECTED_TEXT = "收藏电台";
    public static final String CATEGORY_NORMAL_TEXT = "传统电台";
    public static final String CATEGORY_NETWORK_TEXT = "网络电台";
    
    public static final String SETTING_TEXT = "设置";

    /**
     * CATEGORYS and CATEGORY_PIDS are parallel: index i of one matches index i of the other, e.g.
     * index 2 pairs "收藏电台" with 600. Reordering or adding to one needs the same change in the
     * other.
     */
    public static final String[] CATEGORYS = new String[] {
            Constants.CATEGORY_TOP_TEXT, Constants.CATEGORY_HOT_TEXT,
            Constants.CATEGORY_SELECTED_TEXT,
            Constants.CATEGORY_NORMAL_TEXT,
            Constants.CATEGORY_NETWORK_TEXT 
            };

    public static final int[] CATEGORY_PIDS = new int[] {
            Constants.CATEGORY_TOP_PID, Constants.CATEGORY_HOT_PID,
            Constants.CATEGORY_FAVORITE_PID,
            Constants.CATEGORY_NORMAL_PID, 
            Constants.CATEGORY_NETWORK_PID
            };

    public static final String PARAMS = "params";

    public static final String ACTION = "action";

    public static final String DATA = "data";

    /**
     * Interface fields are implicitly public static final. The high hex digit groups tokens, 0x1_
     * for queries, 0x20 for add and 0x30 for delete, so no value is shared between sets.
     */
    public interface Query {
        final int TOKEN_GET_RADIO_BATCH = 0x10;
        final int TOKEN_GET_RADIO_BY_CITY = 0x11;
        final int TOKEN_GET_RADIOS = 0x12;
        final int TOKEN_GET_PROGRAMS = 0x13;
        final int TOKEN_GET_PROGRAM = 0x14;
        final int TOKEN_GET_LOCAL_RADIOS_BY_NAME = 0x15;
        final int TOKEN_GET_FAVORITE = 0x16;
        final int TOKEN_GET_OPERATIONS = 0x17;
        final int TOKEN_GET_TOP_RADIOS = 0x18;
        final int TOKEN_GET_APP_VERSION = 0x19;
        final int TOKEN_GET_HOT_RADIOS = 0x1A;
        final int TOKEN_GET_USER_INFO = 0x1B;
        final int TOKEN_GET_LOCAL_APPO_PROGRAMS = 0x1C;
    }

    public interface Add {
        final int TOKEN_ADD_FAVORITE = 0x20;
    }

    public interface Delete {
        final int TOKEN_DEL_FAVORITE = 0x30;
    }

    /**
     * Separate client ids for debug and release builds.
     */
    public static final String ID_FROM_DEBUG = "6310015010";

    public static final String ID_FROM_RELEASE = "6310095010";

    public static final String ID_WM = "40012_0003";

    /**
     * Non-final and starts as null.
     */
    public static String RADIO_HITFM_LIVEURL = null;
}
