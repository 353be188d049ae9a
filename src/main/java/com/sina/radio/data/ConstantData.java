/*
 * Shared app constants: image size strings, durations, section ids, message codes, storage paths,
 * and subscription state and action codes.
 */
package com.sina.radio.data;

public class ConstantData {
    
    /**
     * Not final, so it can change at run time, unlike the other members.
     */
    public static boolean isDebug = false;

    public final static int IMAGE_SIZE_170 = 170;

    public final static String CONTENT_IMAGE_SIZE_MIDDLE = "300x300x75x0";
    
    public static final String CONTENT_WEIBO_IMAGE_SIZE_LARGE="large";

    public final static String COMPOSE_IMAGE_PIC_SIZE_SMALL = "114x114x75x0";
    public final static String COMPOSE_IMAGE_SIZE_SMALL = "90x66x75x0";

    public final static String COMPOSE_IMAGE_PIC_SIZE_NORMAL = "171x171x75x0";
    public final static String COMPOSE_IMAGE_SIZE_NORMAL = "135x99x75x0";
    
    /**
     * These durations are in seconds, not milliseconds: a day is 86400.
     */
    public final static long INNER_ONE_DAY = 60 * 60 * 24; // 1 a day
    public final static long INNER_ONE_HOUR = 60 * 60; // 1 a hours
    public final static long INNER_THREE_HOUR = 60 * 60 * 3; // 3 hours
    public final static long INNER_FIVE_MINUTES = 60 * 5; // 5 minutes
    
    /**
     * Section ids are strings, not ints.
     */
    public static final String SECTION_WEIBO_ID = "962";
    
    public static final String FRIENDS_READ_SECTION_ID = "1393";
    
    public static final String SECTION_HOT_ID = "1006";

    public static final int MESSAGE_FAILED = 0;
    public static final int MESSAGE_OK = 1;

    public static final int MAX_SUB = 40;

    public static final long MAX_PIC_SPACE = 3 * 1024;
    
    /**
     * PIC_OFFLINE and OFFLINE_DB_CACHE hold the same path string.
     */
    public static final String PIC_OFFLINE = "/sina/radio/offline/";
    
    public static final String OFFLINE_DB_CACHE ="/sina/radio/offline/";
    /**
     * 未订阅
     */
    public static final int SECTION_SUBSCRIBE_NO = 0;
    /**
     * 已订阅
     */
    public static final int SECTION_SUBSCRIBE_YES = 1;
    /**
     * 添加订阅
     */
    public static final int SECTION_SUBSCRIBE_ADD = 1;
    /**
     * 删除订阅
     */
    public static final int SECTION_SUBSCRIBE_DELETE = 0;
    /**
     * 重新排序
     */
    public static final int SECTION_SUBSCRIBE_REORDER = 2;
    /**
     * The state and action values overlap: YES and ADD are both 1, NO and DELETE are both 0,
     * REORDER and LOCAL are both 2. Compare a value only within the set it came from.
     */
    public static final int SECTION_SUBSCRIBE_LOCAL = 2;

    /**
     * Cover flags are strings, so compare them with equals, not ==.
     */
    public static final String COVER_WITHOUT_TEXT = "0";
    public static final String COVER_WITH_TEXT = "1";

    /**
     * Sort direction keywords as used in an SQL ORDER BY clause.
     */
    public static final String SQL_QUERY_ORDER_DESC = "desc";
    public static final String SQL_QUERY_ORDER_ASC = "asc";
}
