/*
 * Downloads an image straight into the cache-file directory, then decodes it with progressively
 * cheaper bitmap settings. run(HttpClient) first asks ImageViewUtils for a stored copy. When there
 * is none and no cache file exists, it streams the response body to that file and deletes the file
 * if the transfer fails. An existing file is then decoded by decodeFile, which retries with
 * ARGB_4444 and then with a power-of-two sample size. The listener receives SC_OK with the bitmap,
 * or TASK_ERR with null when there is no file; with no listener the bitmap is recycled.
 */
package com.sina.radio.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sina.radio.net.NetUtil;
import com.sina.radio.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class GetLargeImageTask extends ATask {

    /**
     * Used to build a client when none is passed in, and to locate the cache directory.
     */
    private Context mContext;

    public GetLargeImageTask(String url, Context context) {
        setUrl(url);
        mContext = context;
    }

    @Override
    public void run() {
    }

    @SuppressWarnings({ "deprecation", "unused" })
    @Override
    public void run(HttpClient httpclient) {
        Bitmap mBitmap = null;

        // 如果传进来的网络请求为空，则重新创建，因为默认是传null进来的
        final boolean newClient = httpclient == null;
        if (newClient) {
            httpclient = NetUtil.initHttpClient(mContext);
        }
        final String url = getUrl();
        if (url != null) {
            // 先检查是否能从本地取出图片
            if (getBitmapFromLocal(url)) {
                return;
            }

            // 下载图片
            File file = new File(TaskController.getCacheFilesDirectory(mContext), TextUtils.getTempFileName(url));
            // When the file exists but the lookup above returned null, no download happens and the
            // existing file is decoded directly below.
            if (!file.exists()) {
                InputStream inputStream = null;
                OutputStream output = null;
                try {
                    HttpGet getData = new HttpGet(url);
                    // Unlike GetImageTask there is no retry; any IOException goes straight to the
                    // catch, which deletes the file.
                    HttpResponse response = httpclient.execute(getData);
                    inputStream = response.getEntity().getContent();
                    // 出错的返回内容不作为图片保存
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        // This is thrown before openOutputStream, so the error body never reaches
                        // the file; the catch then deletes a file that was not created.
                        throw new IOException("HTTP " + response.getStatusLine());
                    }

                    // Creates any missing parent directories, and fails if the path is a directory
                    // or cannot be written.
                    output = openOutputStream(file);

                    process(inputStream, output);
                } catch (IOException e) {
                    e.printStackTrace();
                    // 删除未下载完的文件，下次重新下载
                    file.delete();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Shuts down only a client made above; the pool's client passed in stays usable
                    // for the worker's later tasks.
                    if (newClient) {
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            }

            ITaskListener listener = getListener();
            if (file.exists()) {
                // 本地取图
                try {
                    // A decode exception leaves mBitmap null, and the listener still receives
                    // SC_OK with that null.
                    mBitmap = decodeFile(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 没有监听者时回收图片
                if (listener != null) {
                    ImageViewUtils.getInstance(null).addBitmapToCache(url, mBitmap);
                    listener.OnTaskFinished(HttpStatus.SC_OK, this, mBitmap);
                } else if (mBitmap != null) {
                    mBitmap.recycle();
                }
            } else {
                if (listener != null) {
                    // No file (an error status, or the download failed): the listener gets TASK_ERR
                    // with a null result.
                    getListener().OnTaskFinished(TASK_ERR, this, null);
                }
            }
        }

    }

    /**
     * 本地取图
     *
     * @param url
     * @return
     */
    private boolean getBitmapFromLocal(String url) {
        // Checks only getBitmapFromFile; unlike GetImageTask, there is no icon-directory or
        // SD-card fallback.
        boolean isFile = false;

        Bitmap bitmap = null;

        bitmap = ImageViewUtils.getInstance(null).getBitmapFromFile(url, TextUtils.getTempFileName(url));
        if (bitmap != null) {
            isFile = true;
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
     * 打开OutputStream
     *
     * @param file
     * @return
     * @throws IOException
     */
    private FileOutputStream openOutputStream(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (file.canWrite() == false) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            // mkdirs runs only when a parent path exists but the directory does not; a failure
            // ends the download through the caller's catch.
            if (parent != null && parent.exists() == false) {
                if (parent.mkdirs() == false) {
                    throw new IOException("File '" + file + "' could not be created");
                }
            }
        }
        return new FileOutputStream(file);
    }

    /**
     * 将InputStream写入OutputStream
     *
     * @param input
     * @param output
     * @throws IOException
     */
    private void process(InputStream input, OutputStream output) throws IOException {
        // n first sets the buffer size, then holds each read count; -1 marks the end of the
        // stream.
        int n = 512;
        byte[] buffer = new byte[n];
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }

    /**
     * 将本地图片路径转换为Bitmap
     *
     * @param localImagePath
     * @return
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    private Bitmap decodeFile(String localImagePath) throws Exception {
        // Up to three decode attempts, each used only if the one before returned null: full size
        // in ARGB_8888, then ARGB_4444 at half the bytes per pixel, then a sampled-down version.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inDither = false;
        opts.inPurgeable = true;
        Bitmap bitmap = decodeImageFile(localImagePath, opts);
        if (bitmap == null) {
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;// 转码
            bitmap = decodeImageFile(localImagePath, opts);
            if (bitmap == null) {
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localImagePath, opts);
                int scale = 1;
                int imgWidth = opts.outWidth;
                int imgHeight = opts.outHeight;
                // Example: 1200x900 halves to 600x450, 300x225, then 150x112, the first within
                // 240*180 pixels and 300x180, so inSampleSize is 8. An unreadable file leaves
                // outWidth and outHeight at -1, so the scale stays 1.
                while (imgWidth * imgHeight > 240 * 180 || imgWidth > 300 || imgHeight > 180) {
                    scale *= 2;
                    imgWidth /= 2;
                    imgHeight /= 2;
                }
                // The power of two found by the loop; the final decode reads every scale-th pixel
                // in each direction.
                opts.inSampleSize = scale;
                opts.inJustDecodeBounds = false;
                bitmap = decodeImageFile(localImagePath, opts);
            }
        }
        return bitmap;
    }

    /**
     * 尝试创建Bitmap，捕获异常
     *
     * @param localImagePath
     * @param opts
     * @return
     * @throws Exception
     */
    private Bitmap decodeImageFile(String localImagePath, BitmapFactory.Options opts) throws Exception {
        // Only OutOfMemoryError is turned into null here. BitmapFactory.decodeFile also returns
        // null for a file it cannot decode, and either null moves decodeFile on to its next
        // attempt.
        try {
            return BitmapFactory.decodeFile(localImagePath, opts);
        } catch (OutOfMemoryError e) {
            // 内存不足时返回null，由decodeFile换用更小的配置再试
            return null;
        } finally {
            // Runs after every attempt, successful or not, so memory from the previous allocation
            // can be reclaimed before the next one.
            System.gc();
        }
    }

}
