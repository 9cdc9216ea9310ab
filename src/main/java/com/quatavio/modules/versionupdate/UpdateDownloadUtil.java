/*
 * Downloads a file over HTTP with OkHttp, resuming from a byte offset through a Range header, and
 * reports progress, success and failure to one listener on the main thread. download() runs on the
 * shared download executor: it prepares the target directory, deletes every other file in it and
 * calls doDownload. The async callback in doDownload either resumes from a file already on disk or
 * streams the body into the file starting at downloadLength. Results travel as Messages to the
 * main-looper handler, which reads the downloadProgress and file fields when each message is
 * handled. pause() cancels the call without a failure report, while clear() also drops pending
 * messages and the listener.
 */
package com.quatavio.modules.versionupdate;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quatavio.context.DispatcherTaskScope;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 断点续传下载
 */
public class UpdateDownloadUtil {
    /**
     * Values of msg.what that the handler switches on; each notification posts exactly one of
     * them.
     */
    public final int ACTION_DOWN_SUCCESS = 0x123;
    private final int ACTION_DOWN_LOADDING = 0x124;
    private final int ACTION_DOWN_FAILED = 0x125;

    private Handler handler;
    /**
     * One client shared by all instances and created lazily in getSharedClient.
     */
    private static OkHttpClient sharedClient;
    private final OkHttpClient okHttpClient;
    private File file;
    private Call call;
    /**
     * The call cancelled by pause(); failure paths compare against it to tell a pause from a real
     * error.
     */
    private volatile Call pausedCall;
    /**
     * Offset for both the Range header and the file write; set to 0 after success or failure.
     */
    private long downloadLength; // 已下载的长度
    /**
     * Last percent reported; the handler reads this field when the message runs, so no value
     * travels in the message itself.
     */
    private int downloadProgress;

    public OnDownloadListener listener = null;

    public UpdateDownloadUtil() {
        this.okHttpClient = getSharedClient();
        // Runs on the main thread; each message carries the download tag in its data Bundle.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                String tag = bundle.getString("tag");
                switch (msg.what) {
                    case ACTION_DOWN_LOADDING:
                        if (listener != null) {
                            listener.onDownloading(tag, downloadProgress);
                        }
                        break;
                    case ACTION_DOWN_FAILED:
                        if (listener != null) {
                            listener.onDownloadFailed(tag);
                        }
                        break;
                    case ACTION_DOWN_SUCCESS:
                        if (listener != null) {
                            // Reports the path held by the file field at the time the message is
                            // handled.
                            listener.onDownloadSuccess(tag, file.getPath());
                        }
                        break;
                }
            }
        };
    }

    public void download(String url, String strFilePath, String fileName, String tag, OnDownloadListener listener) {
        DispatcherTaskScope.INSTANCE.getDownloadTaskExecutor().execute(() -> {
            // 重置下载长度
            downloadLength = 0;
            this.listener = listener;

            String filePath = isExistDir(strFilePath);

            // 下载文件
            file = new File(filePath, TextUtils.isEmpty(fileName) ? getNameFromUrl(url) : fileName);
            // A partial file with the same name survives this step, so doDownload can resume it.
            deleteDirOtherFiles(file);//删除文件夹下不等于当前文件的所有文件
            try {
                doDownload(url, tag);// 下载
            } catch (Exception e) {
                downloadOnFailure(tag);
            }
        });
    }

    /**
     * 删除不是指定文件的其他文件
     *
     * @param file 保留的文件
     */
    private void deleteDirOtherFiles(File file) {
        File parentFile = file.getParentFile();
        File[] files = parentFile.listFiles();
        // Compares names only; File.delete on a non-empty subdirectory returns false and leaves it
        // in place.
        for (File f : files) {
            String name = f.getName();
            String name1 = file.getName();
            if (!name.equals(name1)) {
                f.delete();
            }
        }
    }

    /**
     * After this, messages that are still handled find no listener until download() sets a new
     * one.
     */
    public void clear() {
        if (call != null) {
            call.cancel();
        }
        handler.removeMessages(ACTION_DOWN_FAILED);
        handler.removeMessages(ACTION_DOWN_LOADDING);
        handler.removeMessages(ACTION_DOWN_SUCCESS);
        listener = null;
    }

    /**
     * Sends a new request on the executor that uses the downloadLength just set in onResponse.
     */
    private void continueDownload(String url, String tag) {
        DispatcherTaskScope.INSTANCE.getDownloadTaskExecutor().execute(() -> {
            try {
                doDownload(url, tag);
            } catch (Exception e) {
                downloadOnFailure(tag);
            }

        });
    }

    private void doDownload(String url, String tag) {
        // 断点续传时请求的总长度
        Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + downloadLength + "-")
                .addHeader("Accept-Encoding", "identity")
                .url(url).build();
        // Stored so pause() and clear() can cancel it; each request replaces it.
        call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {// 回调接口
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancel from pause() arrives here as a failure; matching pausedCall suppresses
                // the report, so the partial file is not deleted.
                if (call == pausedCall) {
                    return;
                }
                downloadOnFailure(tag);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    downloadOnFailure(tag);
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    downloadOnFailure(tag);
                    return;
                }
                long contentLength = body.contentLength();
                // A fresh download with a non-empty file on disk: the body is discarded and the
                // file's length decides the next step. For a 1000-byte file, contentLength 1000
                // means success, 800 means delete and restart from 0, and 3000 means resume with
                // "bytes=1000-".
                if (downloadLength == 0 && file.exists() && file.length() > 0) {
                    body.close();
                    //已存在文件的长度
                    downloadLength = file.length();
                    //文件下载已完成的状态
                    if (contentLength == downloadLength) {
                        //下载完成
                        downloadOnSuccess(tag);
                    } else if (contentLength < downloadLength) {
                        //已下载字节大于文件总字节，需要重新下载
                        downloadLength = 0;
                        // After the delete, downloadLength is 0, so the progress call below
                        // reports 0 percent.
                        file.delete();
                        //更新进度
                        updateDownloadProgress(tag, 0, contentLength);
                        //重新下载
                        continueDownload(url, tag);
                    } else {
                        //已下载字节小于文件总字节

                        //更新进度
                        updateDownloadProgress(tag, 0, contentLength - downloadLength);
                        //重新下载
                        continueDownload(url, tag);
                    }
                } else {
                    // A server that ignores Range answers 200 with the whole file, so writing
                    // restarts at offset 0 instead of appending after the old bytes.
                    if (downloadLength > 0 && response.code() != 206) {
                        downloadLength = 0;
                    }
                    downloadResponseBody(tag, contentLength, body);
                }
            }
        });
    }

    /**
     * The partial file and downloadLength are kept, because the cancelled call reports no failure.
     */
    public void pause() {
        if (call != null) {
            pausedCall = call;
            call.cancel();
        }
    }

    /**
     * Synchronized so that constructors running at the same time create only one client.
     */
    private static synchronized OkHttpClient getSharedClient() {
        if (sharedClient == null) {
            sharedClient = new OkHttpClient.Builder().build();
        }
        return sharedClient;
    }

    // 检查是否存在，不存在则创建
    private String isExistDir(String saveDir) {
        File downloadFile = new File(saveDir);

        if (!downloadFile.exists()) {
            if (!downloadFile.mkdirs()) {
                throw new RuntimeException("Failed to create directory: " + saveDir);
            }
        } else {
            if (!downloadFile.isDirectory()) {
                throw new RuntimeException("Path exists but is not a directory: " + saveDir);
            }
        }

        return downloadFile.getAbsolutePath();
    }

    /**
     * Bytes are written from offset downloadLength. An IOException while reading, unless the call
     * was paused, reports failure, which deletes the file, instead of propagating.
     */
    private void downloadResponseBody(String tag, long contentLenth, ResponseBody body) throws IOException {
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        try {
            // Uses a 4 KB buffer; writeLength counts only the bytes of this response, not the
            // earlier offset.
            byte[] bytes = new byte[1024 * 4];
            int len = 0;
            int writeLength = 0;
            // 随机访问文件，可以指定断点续传的起始位置
            inputStream = body.byteStream();
            randomAccessFile = new RandomAccessFile(file, "rw");
            // The offset is 0 for a fresh or restarted download, and the resume point after a 206
            // response.
            randomAccessFile.seek(downloadLength);
            while ((len = inputStream.read(bytes)) != -1) {
                writeLength = writeLength + len;
                randomAccessFile.write(bytes, 0, len);
                // 计算下载的进度并通知
                updateDownloadProgress(tag, writeLength, contentLenth);
            }
            // Reached only when the stream ends normally; downloadOnSuccess then resets the
            // offset.
            downloadOnSuccess(tag);
        } catch (IOException e) {
            if (call != pausedCall) {
                downloadOnFailure(tag);
            }
        } finally {
            // The body, stream and file are closed on every path, including after a reported
            // failure.
            body.close();
            if (inputStream != null) inputStream.close();
            if (randomAccessFile != null) randomAccessFile.close();
        }
    }

    private void updateDownloadProgress(String tag, long writeLength, long contentLenth) {
        // Percent of the whole file: bytes on disk before this response plus bytes written now,
        // over offset plus this response's length. Offset 1000, contentLength 3000 and 1500
        // written give 2500*100/4000 = 62.
        int percent = (int) ((writeLength + downloadLength) * 100 / (downloadLength + contentLenth));
        // An unchanged non-zero percent is not sent again; 0 always goes through, so the start of
        // a download is reported.
        if (percent == downloadProgress && percent != 0) {
            return;
        }
        downloadProgress = percent;
        downloadOnLoading(tag);
    }

    private void downloadOnLoading(String tag) {
        // Message.obtain takes a pooled message; the tag goes into its Bundle for the handler.
        Message msg = Message.obtain();
        msg.getData().putString("tag", tag);
        msg.what = ACTION_DOWN_LOADDING;
        handler.sendMessage(msg);
    }

    /**
     * The failure is posted before the file is deleted, and the offset is zeroed so the next
     * request starts from byte 0.
     */
    private void downloadOnFailure(String tag) {
        downloadLength = 0; // 重置下载长度
        Message msg = Message.obtain();
        msg.what = ACTION_DOWN_FAILED;
        msg.getData().putString("tag", tag);
        handler.sendMessage(msg);
        //下载失败，删除文件
        file.delete();
        downloadLength = 0;
    }

    private void downloadOnSuccess(String tag) {
        Message msg = Message.obtain();
        msg.what = ACTION_DOWN_SUCCESS;
        msg.getData().putString("tag", tag);
        handler.sendMessage(msg);
        //下载完成，清除下载长度
        downloadLength = 0;
    }

    /**
     * Query and fragment are removed first, so ".../a/b.apk?x=1" gives "b.apk". Any other dotted
     * URL not ending in "/" gives the part after the last "/". Otherwise the name is the current
     * time in milliseconds.
     */
    public String getNameFromUrl(String url) {
        int i = url.indexOf('?');// If it has parameters, remove it first
        if (i >= 0) url = url.substring(0, i);

        i = url.indexOf('#');// If it has a fragment, remove it as well
        if (i >= 0) url = url.substring(0, i);

        // If it has a specified suffix name, use all the characters after the last "/"
        if (url.endsWith(".jpg")
                || url.endsWith(".mp3")
                || url.endsWith(".png")
                || url.endsWith(".apk")
                || url.endsWith(".txt")
                || url.endsWith(".jpeg")
                || url.endsWith(".doc")) {
            int index = url.lastIndexOf("/");
            url = url.substring(index + 1);
            return url;
        } else if (url.contains(".") && url.lastIndexOf("/") < url.length() - 1) {
            // If there is a ".", it is considered to contain the suffix, and the last path segment is used as the name
            return url.substring(url.lastIndexOf("/") + 1);
        } else {
            return System.currentTimeMillis() + "";
        }
    }

    /**
     * Called on the main thread by the handler; tag is the value passed to download().
     */
    public interface OnDownloadListener {
        /**
         * 下载成功
         */
        void onDownloadSuccess(String tag, String fileStr);

        /**
         * 下载进度
         *
         * @param progress 下载百分比
         */
        void onDownloading(String tag, int progress);

        /**
         * 下载失败
         */
        void onDownloadFailed(String tag);
    }
}
