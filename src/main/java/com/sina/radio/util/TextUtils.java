/*
 * String helpers for in-place trimming and sorting, a control-character dump, character counting
 * and temp-file naming. It also rewrites image URLs into size variants chosen by screen density or
 * display type. The URL rewriters expect a non-null url and a non-null type or displayType.
 */
package com.sina.radio.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TextUtils {
    private static StringComparatorIgnoreCase stringComparatorIgnoreCase = new StringComparatorIgnoreCase();
    private static StringComparator stringComparator = new StringComparator();

    /**
     * Trims every element in place and returns the same array. A null element throws
     * NullPointerException.
     */
    public static String[] trim(String[] strings) {
        for (int i = 0, length = strings.length; i < length; i++) {
            strings[i] = strings[i].trim();
        }
        return strings;
    }

    /**
     * Each sort method reorders the given array or list in place and returns it for chaining. A
     * null element throws NullPointerException inside the comparator.
     */
    public static String[] sortIgnoreCase(String[] strings) {
        Arrays.sort(strings, stringComparatorIgnoreCase);
        return strings;
    }

    public static List<String> sortIgnoreCase(List<String> stringlist) {
        Collections.sort(stringlist, stringComparatorIgnoreCase);
        return stringlist;
    }

    public static String[] sort(String[] strings) {
        Arrays.sort(strings, stringComparator);
        return strings;
    }

    public static List<String> sort(List<String> stringlist) {
        Collections.sort(stringlist, stringComparator);
        return stringlist;
    }

    public static String showControlCharacters(String input) {
        char[] chs = input.toCharArray();
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0, length = chs.length; i < length; i++) {
            if (chs[i] == 127 || (chs[i] >= 0 && chs[i] <= 32)) {
                sb.append("[\\u").append(String.format("%04x", (int) chs[i])).append("]");
            } else {
                sb.append("[").append(chs[i]).append("]");
            }
        }
        return sb.toString();
    }

    public static int showCharNum(String input, char find) {
        int num = 0;
        // Null or empty input gives a count of 0.
        if (!TextUtils.isEmpty(input)) {
            char[] chs = input.toCharArray();
            for (int i = 0, len = chs.length; i < len; i++) {
                if (find == chs[i]) {
                    num++;
                }
            }

        }
        return num;
    }

    private static class StringComparatorIgnoreCase implements Comparator<String>, Serializable {
        public int compare(String object1, String object2) {
            return object1.compareToIgnoreCase(object2);
        }

        private static final long serialVersionUID = -7885288744567606076L;

    }

    private static class StringComparator implements Comparator<String>, Serializable {
        public int compare(String object1, String object2) {
            return object1.compareTo(object2);
        }

        private static final long serialVersionUID = 4900701236481733031L;

    }

    /**
     * Returns true if the string is null or 0-length.
     * 
     * @param str
     *            the string to be examined
     * @return true if str is null or zero length
     */
    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.toString().length() == 0);
    }

    /**
     * Returns true for null, empty or whitespace-only input. isEmpty runs first, so str is never
     * null when trim is reached.
     */
    public static boolean isEmptyOrBlank(CharSequence str) {
        return isEmpty(str) || str.toString().trim().length() == 0;
    }

    public static String getTempFileName(String url) {

        String tempFileName = null;
        if (url != null && !("").equals(url.trim())) {
        	url = url.replace("_2.jpg", "_1.jpg");
            tempFileName = url
                    .replace('/', '_').replace(':', '_').replace(',', '_')
                    .replace('?', '_');
            if (tempFileName.contains(".jpg") || tempFileName.contains(".png")
                    || tempFileName.contains(".gif")) {
                tempFileName = tempFileName + ".tmp";
            }
        }
        return tempFileName;

    }

    public static String getAdaptiveUrl(Activity context, String url,
            String type) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        return getAdaptiveUrl(density, url, type);
    }

    public static String getAdaptiveUrl(float density, String url, String type) {
        // Keeps everything up to and including the last '/'. If there is no '/', lastIndexOf gives
        // -1, so the prefix is empty.
        String adaptiveUrl = url.substring(0, url.lastIndexOf("/") + 1);
        if (density == 1.0) {
            if (type.equals("photo"))
                adaptiveUrl = adaptiveUrl + "114x114x75x0";
            else
                adaptiveUrl = adaptiveUrl + "90x66x75x0";
        } else {
            if (type.equals("photo")) {
                adaptiveUrl = adaptiveUrl + "171x171x75x0";
            }
            else
                adaptiveUrl = adaptiveUrl + "135x99x75x0";
        }
        // Only URLs containing ".jpg" or ".png" are rewritten. Any other url is returned unchanged
        // and the size string is discarded.
        if (url.contains(".jpg")) {
            adaptiveUrl = adaptiveUrl + ".jpg";
        } else if (url.contains(".png")) {
            adaptiveUrl = adaptiveUrl + ".png";
        } else {
            adaptiveUrl = url;
        }
        return adaptiveUrl;
    }

    public static String getContentAdaptiveUrl(String url, String displayType) {
        String adaptiveUrl = null;
        // Types other than "weibo" get the fixed 300x300x75x0 name, using the same jpg/png rule as
        // above. "weibo" URLs instead have every "thumbnail", or failing that every "bmiddle",
        // replaced with "large", and the rest of the URL is kept.
        if (!displayType.equals("weibo")) {
            adaptiveUrl = url.substring(0, url.lastIndexOf("/") + 1);
            adaptiveUrl = adaptiveUrl + "300x300x75x0";
            if (url.contains(".jpg")) {
                adaptiveUrl = adaptiveUrl + ".jpg";
            } else if (url.contains(".png")) {
                adaptiveUrl = adaptiveUrl + ".png";
            } else {
                adaptiveUrl = url;
            }
        } else {
            if (url.contains("thumbnail")) {
                url = url.replace("thumbnail", "large");
            } else if (url.contains("bmiddle")) {
                url = url.replace("bmiddle", "large");
            }
            adaptiveUrl = url;
        }
        return adaptiveUrl;
    }
}
