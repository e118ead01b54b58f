/*
 * Decodes thumbnails on short-lived threads for a MediaPickerGrid and posts each bitmap to the
 * given handler as a ThumbnailResult under msgWhat. A range task walks positions inclusively and
 * asks the picker which item at each position still lacks a cached thumbnail, while a single task
 * decodes one known item. Only the most recently started task is held, so cancelTask stops just
 * that one; loadRange cancels it first, loadSingle does not, so several single tasks can run side
 * by side.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.graphics.Bitmap;
import android.os.Handler;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.BitmapUtils;

/**
 * Decode thumbnail asynchronously in separate thread.
 * 加载图片的线程
 */
public class ThumbnailLoader {
    private MediaPickerGrid picker;//所属的图片选择器
    private Handler handler;
    private int mediaType;
    private int thumbWidth, thumbHeight;//设置缩略图的宽高
    private int msgWhat;//消息标识
    /**
     * Most recently started task, the only one cancelTask can reach.
     */
    private ThumbnailTask task;

    public ThumbnailLoader(int mediaType, MediaPickerGrid picker, Handler handler, int msgWhat, int thumbWidth, int thumbHeight) {
        this.mediaType = mediaType;
        this.picker = picker;
        this.handler = handler;
        this.msgWhat = msgWhat;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
    }

    //按照范围加载一组图片
    public synchronized void loadRange(int start, int end) {
        cancelTask();
        task = new ThumbnailTask(start, end);
        task.start();
    }

    //加载一个图片
    public synchronized void loadSingle(ModelItem gallery) {
        task = new ThumbnailTask(gallery);
        task.start();
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel();
        }
    }

    //图片加载线程
    class ThumbnailTask extends Thread {
        private int startIndex;
        private int endIndex;
        private ModelItem singleItem;//单张图片数据
        /**
         * Checked between positions and after each decode, so a decode already under way finishes
         * but its bitmap is dropped.
         */
        private boolean cancelled = false;

        //加载多张图片
        public ThumbnailTask(int start, int end) {
            startIndex = start;
            endIndex = end;
            singleItem = null;
        }

        //加载单张图片
        public ThumbnailTask(ModelItem gallery) {
            singleItem = gallery;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Type 1 decodes an image file and type 2 extracts a video frame, both sized to the
         * thumbnail box; any other type produces nothing, and a null or recycled bitmap sends no
         * message.
         */
        private void decodeAndSend(ModelItem gallery) {
            Bitmap bitmap = null;
            if (mediaType == 1) {
                bitmap = BitmapUtils.decodeThumbnail(gallery.getPackageName(), thumbWidth, thumbHeight);
            } else if (mediaType == 2) {
                bitmap = BitmapUtils.videoThumbnail(gallery.getPackageName(), thumbWidth, thumbHeight);
            }

            if (cancelled) {//取消图片加载
                return;
            }

            if (bitmap != null && !bitmap.isRecycled()) {
                ThumbnailResult result = new ThumbnailResult();
                result.item = gallery;
                result.bitmap = bitmap;
                handler.sendMessage(handler.obtainMessage(msgWhat, result));
            }
        }

        //加载图片
        @Override
        public void run() {
            if (singleItem != null) {
                decodeAndSend(singleItem);//加载单个图片
            } else {
                // Bounds are inclusive: loadRange(0, 15) visits 16 positions, skipping those the
                // picker reports as already cached.
                for (int idx = startIndex; idx <= endIndex; idx++) {
                    if (cancelled) {
                        return;
                    }
                    ModelItem gallery = picker.findItemNeedingThumb(idx);//获取需要加载缩略图
                    if (cancelled) {
                        return;
                    }

                    if (gallery != null) {//加载多个图片
                        decodeAndSend(gallery);
                    }
                }
            }
        }
    }

    //返回解码后的图片
    public class ThumbnailResult {
        public ModelItem item;
        public Bitmap bitmap;
    }
}
