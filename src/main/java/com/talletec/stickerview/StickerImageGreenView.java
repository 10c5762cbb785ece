/*
 * Shows an image from a file path after running it through an off-screen GL renderer. getMainView
 * creates the ImageView and the ImageRenderer. setImagePath decodes the file, stores it in the
 * volatile showBitMap and starts a FilterTask. That task renders on a background thread with an
 * EGL surface sized to the bitmap and posts the result to the ImageView. One renderer is shared by
 * every task.
 */
package com.talletec.stickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.talletec.stickerview.Filter.image.ImageEglSurface;
import com.talletec.stickerview.Filter.image.ImageRenderer;

public class StickerImageGreenView extends StickerView {
    private ImageRenderer mImageRenderer;
    private ImageView mImageView;
    private FilterTask mFilterTask;
    private volatile Bitmap showBitMap;

    public StickerImageGreenView(Context context) {
       super(context);
    }

    private void startFilterTask() {
        // A new task starts only when none is running, so a path set during a run is stored but
        // not rendered until a later call starts a task.
        if (mFilterTask == null || mFilterTask.getStatus() != AsyncTask.Status.RUNNING) {
            mFilterTask = new FilterTask(getContext(), mImageRenderer);
            mFilterTask.execute();
        }
    }

    @Override
    public View getMainView() {
        mImageView =new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageRenderer = new ImageRenderer(getContext());
        return mImageView;
    }

    public void setImagePath(String url){
        Bitmap bitmap= BitmapFactory.decodeFile(url);
        // An undecodable file keeps the current image and starts no task.
        if(bitmap==null){
            return;
        }
        showBitMap =bitmap;
        startFilterTask();
    }


    public void onPause() {
    }

    public void onResume() {

    }

    public class FilterTask extends AsyncTask<Void, Void, Bitmap> {
        private Context mContext;
        private ImageRenderer mRenderer;

        public FilterTask(Context context, ImageRenderer render) {
            mContext = context;
            mRenderer = render;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Reads the field once, so the surface is sized from the bitmap it renders even when
            // setImagePath runs meanwhile.
            Bitmap source = showBitMap;
            ImageEglSurface imageEglSurface = new ImageEglSurface(source.getWidth(),source.getHeight());
            imageEglSurface.setRenderer(mRenderer);
            // 传入滤镜输入图片
            mRenderer.setImageBitmap(source);
            // 渲染
            imageEglSurface.drawFrame();
            // 获取滤镜后输出图片
            Bitmap filteredBitmap = imageEglSurface.getBitmap();
            // The surface is released once its output is read; each task makes its own.
            imageEglSurface.release();
            return filteredBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null render result leaves the ImageView unchanged.
            if(bitmap==null){
                return;
            }
            mImageView.setImageBitmap(bitmap);
        }
    }

}
