/*
 * Downloads the image at the task's URL, or reuses a stored copy, and hands the resulting Bitmap
 * to the task's listener. run(HttpClient) tries getBitmapFromLocal first unless the type is
 * TYPE_UPDATE. On a miss it fetches the URL, retrying once on an I/O failure, decodes the whole
 * body and, for TYPE_SMALL_PIC, scales it into width by height. It then clears cache files when
 * storage is low and saves the image to the icon or cache directory that mPicType selects. Before
 * the listener is called the bitmap is put in the ImageViewUtils cache; when there is no listener
 * it is recycled. setWidth and setHeight only take effect if called before run.
 */
package com.sina.radio.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.sina.radio.net.ApnUtil;
import com.sina.radio.net.NetUtil;
import com.sina.radio.util.Logger;
import com.sina.radio.util.TextUtils;
import com.sina.radio.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class GetImageTask extends ATask {

    public static final String PIC_ICON = "icon";

    /**
     * Only PIC_ICON is compared against mPicType, so this value, like any other that is not
     * PIC_ICON, reads and saves through the cache-file directory.
     */
    public static final String PIC_CONTENT = "content";

    // 默认宽高为80*80的图片，若是想改变，请自己设置width, height字段
    public static final String PIC_DEFAULT = "default";

    public static final int TYPE_SHOW = 1001;

    public static final int TYPE_SAVE = 1002;

    /**
     * Of the TYPE_ values, only this one makes the downloaded bitmap pass through scaleImage
     * before it is saved and delivered.
     */
    public static final int TYPE_SMALL_PIC = 1003;
    
    /**
     * 支持更新图片
     */
    public static final int TYPE_UPDATE = 1004;
    
    /**
     * log tag
     */
    private static final String TAG_LOG = "*GetImageTask";

    /**
     * Used to build the HTTP client, to look up proxy authorization and to locate the cache
     * directory; both constructors set it.
     */
    private Context mContext = null;

    /**
     * Compared only with PIC_ICON, in getBitmapFromLocal and saveImageFile, to choose between the
     * icon directory and the cache directory.
     */
    private String mPicType = PIC_DEFAULT;

    /**
     * Together with height, this is the box that scaleImage fits the image into; neither field is
     * read unless the type is TYPE_SMALL_PIC.
     */
    private int width = 80;

    private int height = 80;

    /**
     * 必传参数，因为下载图片需要上下文
     * @param url 图片地址
     * @param context 上下文
     */
    public GetImageTask(String url, Context context) {
        setUrl(url);
        // TYPE_LOAD_PIC matches none of this class's TYPE_ constants, so until setType is called
        // the local copy is tried first and no scaling happens.
        setType(TYPE_LOAD_PIC);
        mContext = context;
    }

    /**
     * 
     * @param url 图片地址
     * @param context 上下文
     * @param picType 图片类型，PIC_ICON时使用图标目录
     */
    public GetImageTask(String url, Context context, String picType) {
        setUrl(url);
        setType(TYPE_LOAD_PIC);
        mContext = context;
        // A null picType is kept as given and behaves like PIC_DEFAULT, because
        // PIC_ICON.equals(null) is false.
        mPicType = picType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Does nothing; the task only does its work when called through run(HttpClient).
     */
    @Override
    public void run() {

    }

    @Override
    public void run(HttpClient httpclient) {
        try {
            // 如果传进来的网络请求为空，则重新创建，因为默认是传null进来的
            if (httpclient == null) {
                httpclient = NetUtil.initHttpClient(mContext);
            }
            String url = getUrl();
            // 非更新类型时，先检查是否能从本地取出图片
            if (url != null && (getType() == TYPE_UPDATE || !getBitmapFromLocal(url))) {
                HttpGet request = new HttpGet(url);
                // 处理wap网络需要用户代理
                String proxyAuth = ApnUtil.userProxy(mContext);
                // The header is added only when userProxy returns a non-null value.
                if (proxyAuth != null) {
                    request.setHeader("Proxy-Authorization", proxyAuth);
                }

                // Status passed to the listener, together with a null result, by each of the catch
                // branches below.
                final int errorCode = 400;
                HttpResponse httpResponse = null;
                InputStream inputStream = null;
                HttpEntity entity = null;
                Bitmap bitmap = null;
                try {
                    try {
                        httpResponse = httpclient.execute(request);
                    } catch (ClientProtocolException e) {
                        // ClientProtocolException is a subclass of IOException. Rethrowing it here
                        // keeps it out of the retry branch below and sends it to its own catch
                        // further down.
                        throw e;
                    } catch (IOException e) {
                        // 经常触发请求超时，所以加上一次的重试机制
                        httpclient = NetUtil.initHttpClient(mContext);
                        // The retry uses a fresh client. A second IOException is not caught here
                        // and reaches the outer IOException catch, which reports errorCode.
                        httpResponse = httpclient.execute(request);
                    }
                    // 获取返回状态值
                    int status = httpResponse.getStatusLine().getStatusCode();
                    // The entity is taken whatever the status is, so the finally block can consume
                    // it.
                    entity = httpResponse.getEntity();
                    // For any status other than 200 the body is not decoded. bitmap stays null,
                    // and the listener later receives that status with a null result.
                    if (status == HttpStatus.SC_OK) {
                        inputStream = entity.getContent();

                        try {
                            // The whole response is read into memory before decoding;
                            // decodeByteArray needs the complete byte array.
                            byte[] imgByte = getBytes(inputStream);
                            bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                        } catch (IOException e) {
                            Logger.DATA.error("GetImageTask IOException:" + e.getMessage());
                            // A read or decode failure returns without calling the listener; the
                            // finally block still closes the stream and consumes the entity.
                            return;
                        } catch (Exception e) {
                            Logger.DATA.error("GetImageTask Exception:" + e.getMessage());
                            return;
                        }

                        // decodeByteArray returns null when the bytes are not a decodable image.
                        // Either way this path returns without a listener callback from here; only
                        // a local hit for TYPE_UPDATE notifies the listener, and that happens
                        // inside getBitmapFromLocal.
                        if (bitmap == null) {
                            Logger.DATA.error("GetImageTask null：" + url);
                            
                            // 更新本地图片
                            if(getType() == TYPE_UPDATE){
                                if (getBitmapFromLocal(url)) {
                                    return;
                                }
                            }
                            return;
                        }

                        if (getType() == TYPE_SMALL_PIC) {
                            // scaleImage recycles the original whenever it returns a different
                            // bitmap, so only the returned reference may be used after this line.
                            bitmap = scaleImage(bitmap);
                        }

                        if (bitmap != null) {
                            // 若检测到有外部存储媒体(sd卡)，就检查sd卡的可用空间
                            String sdCardStatus = Environment.getExternalStorageState();
                            if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
                                // The limit is compared with the value Utils reports. Below it,
                                // every cache file whose name contains neither ".apk" nor ".html"
                                // is deleted before the image is saved.
                                if (Utils.getSDCardAvailableSpace() <= 3 * 1024) {
                                    // 当sd卡存储空间不足时，需先清理缓存目录
                                    File targetDir = TaskController.getCacheFilesDirectory(mContext);
                                    File[] tempFiles = targetDir.listFiles(new FilenameFilter() {
                                        public boolean accept(File dir, String filename) {
                                            // 删除除了.apk和.html类型以外的缓存文件
                                            return !filename.contains(".apk") && !filename.contains(".html");
                                        }
                                    });
                                    if (tempFiles == null) {
                                        // listFiles returns null when the directory cannot be
                                        // listed; the task then returns without saving and without
                                        // calling the listener.
                                        return;
                                    }
                                    int tempFilesCount = tempFiles.length;
                                    if (tempFilesCount > 0) {
                                        for (int i = 0; i < tempFilesCount; i++) {
                                            tempFiles[i].delete();
                                        }
                                    }
                                }
                            } else if (Utils.getSystemAvailableSpace() <= 3 * 1024) {
                                // 当手机自带存储空间不足时，需先清理缓存目录
                                File targetDir = TaskController.getCacheFilesDirectory(mContext);
                                File[] tempFiles = targetDir.listFiles(new FilenameFilter() {
                                    public boolean accept(File dir, String filename) {
                                        // 删除除了.apk和.html类型以外的缓存文件
                                        return !filename.contains(".apk") && !filename.contains(".html");
                                    }
                                });
                                if (tempFiles == null) {
                                    return;
                                }
                                int tempFilesCount = tempFiles.length;
                                if (tempFilesCount > 0) {
                                    for (int i = 0; i < tempFilesCount; i++) {
                                        tempFiles[i].delete();
                                    }
                                }
                            }

                            // An IOException from saving goes to the IOException catch below,
                            // which reports errorCode even though the image was decoded, because
                            // the listener has not yet been called.
                            saveImageFile(bitmap);

                        }

                    }

                    ITaskListener listener = getListener();
                    // 检查如果listener为空，则表示主页面没有需要设置图片的控件
                    if (listener != null) {
                        // The bitmap is cached under the same URL key that getBitmapFromLocal
                        // uses, so later lookups can find it.
                        ImageViewUtils.getInstance(null).addBitmapToCache(getUrl(), bitmap);
                        listener.OnTaskFinished(status, this, bitmap);
                    } else {
                        if (bitmap != null) {
                            // Without a listener nobody displays the bitmap, so its pixel memory
                            // is freed at once.
                            bitmap.recycle();
                        }
                    }

                } catch (OutOfMemoryError e) {
                    Logger.IMAGE.error("GetImageTask...OutOfMemoryError", e);
                    // abort releases the connection, so the client can be used for other requests.
                    request.abort();
                    
                    // 更新本地图片
                    if(getType() == TYPE_UPDATE){
                        // For TYPE_UPDATE a stored copy is the fallback. When one is found,
                        // getBitmapFromLocal has already reported 200 with it, and errorCode is
                        // not sent.
                        if (getBitmapFromLocal(url)) {
                            return;
                        }
                    }
                    
                    ITaskListener listener = getListener();
                    if (listener != null) {
                        listener.OnTaskFinished(errorCode, this, null);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    request.abort();
                    
                    // 更新本地图片
                    if(getType() == TYPE_UPDATE){
                        if (getBitmapFromLocal(url)) {
                            return;
                        }
                    }
                    
                    ITaskListener listener = getListener();
                    if (listener != null) {
                        listener.OnTaskFinished(errorCode, this, null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    request.abort();
                    
                    // 更新本地图片
                    if(getType() == TYPE_UPDATE){
                        if (getBitmapFromLocal(url)) {
                            return;
                        }
                    }
                    
                    ITaskListener listener = getListener();
                    if (listener != null) {
                        listener.OnTaskFinished(errorCode, this, null);
                    }
                } finally {
                    // This also runs on every early return above, so the stream is closed on the
                    // decode-failure and null-bitmap paths too.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        inputStream = null;
                    }

                    if (entity != null) {
                        try {
                            // consumeContent reads out whatever is left of the body, which lets
                            // HttpClient reuse the connection.
                            entity.consumeContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        entity = null;
                    }
                }

            }
        } catch (Exception e) {
            // Anything not handled above, such as a RuntimeException, is only printed here; the
            // listener is not called.
            e.printStackTrace();
        }
    }

    /**
     * 获得本地的bitmap
     * @param url
     * @return
     */
    private boolean getBitmapFromLocal(String url) {
        // Looks in the icon directory or the file cache, depending on mPicType, then falls back to
        // getBitmapFromSD. The name comes from TextUtils.getTempFileName(url), the same name
        // saveImageFile writes, so a saved image is found on the next run. A true result means the
        // listener, if there is one, has already been given the bitmap with SC_OK.
        boolean isFile = false;

        Bitmap bitmap = null;
        // 此种情况下，支持从ICON图标目录读入
        if (PIC_ICON.equals(mPicType)) {
            bitmap = ImageViewUtils.getInstance(null).getBitmapFromIcon(url, TextUtils.getTempFileName(url));
        } else {
            bitmap = ImageViewUtils.getInstance(null).getBitmapFromFile(url, TextUtils.getTempFileName(url));
        }
        if (bitmap != null) {
            isFile = true;
        } else {
            // 检查从其它目录获得
            Bitmap bitmapTmp = ImageViewUtils.getInstance(null).getBitmapFromSD(url, TextUtils.getTempFileName(url));
            if (bitmapTmp != null) {
                isFile = true;
            }

            bitmap = bitmapTmp;
        }

        if (bitmap != null) {
            ITaskListener listener = getListener();
            if (listener != null) {
                ImageViewUtils.getInstance(null).addBitmapToCache(url, bitmap);
                listener.OnTaskFinished(HttpStatus.SC_OK, this, bitmap);
            } else {
                bitmap.recycle();
            }
        }

        return isFile;
    }

    /**
     * 图片压缩
     * @param bm
     * @return
     */
    private Bitmap scaleImage(Bitmap bm) {

        // Takes the smaller of the two ratios, so the aspect ratio is kept and the result fits the
        // box. Example: 200x100 into 80x80 gives ratios 0.4 and 0.8, both become 0.4, and the
        // result is 80x40. A 40x40 source uses a ratio of 2.0 and is enlarged to 80x80.
        int width = bm.getWidth();
        int height = bm.getHeight();
        int newWidth = this.width;
        int newHeight = this.height;

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        if (scaleWidth < scaleHeight) {
            scaleHeight = scaleWidth;
        } else {
            scaleWidth = scaleHeight;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Passing true turns on filtering while the pixels are resampled.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        // 尺寸不变时createBitmap返回原图，不能回收
        if (resizedBitmap != bm) {
            bm.recycle();
        }

        return resizedBitmap;

    }

    /**
     * 将图片保存到本地目录
     * @param bm
     * @throws IOException
     */
    private void saveImageFile(Bitmap bm) throws IOException {

        File file;
        if (PIC_ICON.equals(mPicType)) {
            // Both directories use the same file name, derived from the URL.
            file = new File(TaskController.getIconDirectory(), TextUtils.getTempFileName(getUrl()));
        } else {
            file = new File(TaskController.getCacheFilesDirectory(mContext), TextUtils.getTempFileName(getUrl()));
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            String url = getUrl();

            // The format follows whether "png" appears anywhere in the URL, ignoring case;
            // everything else is written as JPEG at quality 100. PNG ignores the quality value.
            if (url.toLowerCase().contains("png")) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            // 修改文件权限
            java.lang.Process p = Runtime.getRuntime().exec(new String[] { "chmod", "644", file.getPath() });
            // Blocks until chmod exits; its exit code is not checked.
            p.waitFor();
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is only logged. No exception reaches run, so the
            // listener is still given the bitmap.
            Log.d(TAG_LOG, e.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // A failure to close is passed up to run's IOException catch.
                throw e;
            }
        }
    }

    /**
     * 把InputStream转换成byte Array
     * @param inputStream
     * @return
     * @throws IOException
     */
    private byte[] getBytes(InputStream inputStream) throws IOException {
        // Reads 1024 bytes at a time until end of stream, so the whole response is held in memory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;

        while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
            baos.write(buffer, 0, len);
            baos.flush();
        }

        byte[] bytes = baos.toByteArray();
        baos.close();
        return bytes;
    }
}
