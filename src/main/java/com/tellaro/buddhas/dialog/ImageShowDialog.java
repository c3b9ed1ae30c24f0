/*
 * Full-screen image viewer that pages through a list of ImageObject entries in a carousel, with an
 * indicator, an "n/total" counter and a button that saves the current image. setDataList must run
 * before any page is shown or changed, because the adapter and the page listener read datalist and
 * mAdapters from it. Local entries are decoded straight from their file; remote ones are
 * downloaded to a file through Glide and then decoded, with a spinner meanwhile and a default
 * drawable on failure. The back arrow, the back key and a tap on the image all close it through
 * dismissView, which also shows or hides the MusicUtils window according to statusType.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.GlideFileHelper;
import com.tellaro.buddhas.utils.MusicUtils;
import com.tellaro.buddhas.widget.CarouselIndicator;
import com.tellaro.buddhas.widget.CarouselPagerAdapter;
import com.tellaro.buddhas.widget.CarouselViewPager;
import com.shizhefei.view.largeimage.LargeImageView;
import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;
import com.shizhefei.view.largeimage.factory.InputStreamBitmapDecoderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class ImageShowDialog extends Dialog {

    ImageView appBack = null;
    FrameLayout rootFrame = null;
    CarouselViewPager buddhaPagerView = null;
    CarouselIndicator buddhaIndicator = null;
    TextView currentText = null;
    TextView loaderText = null;

    /**
     * Built by setDataList; its visual count is the list size used to fold carousel positions back
     * to list indices.
     */
    SimpleCarouselAdapter mAdapters = null;
    GlideFileHelper downHelper = null;
    List<ImageObject> datalist = null;
    /**
     * On close, 0 shows the music window, 1 hides it, and any other value leaves it untouched.
     */
    int statusType = 0;
    /**
     * Entry the save button acts on; set from showposition and updated on every page change.
     */
    ImageObject imageSelected = null;

    public ImageShowDialog(Context context) {
        this(context, 0);
    }

    public ImageShowDialog(Context context, int themeResId) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected ImageShowDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context) {
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dialog_image_show);

        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowLayoutParams);

        // Performs the save for the load button; created once per dialog.
        downHelper = new GlideFileHelper(context);

        appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissView();
            }
        });
        rootFrame = (FrameLayout) findViewById(R.id.rootFrame);
        buddhaPagerView = findViewById(R.id.buddhaPagerView);
        buddhaIndicator = findViewById(R.id.buddhaIndicator);
        buddhaPagerView.setLifeCycle(CarouselViewPager.LIFE_DESTROY);
        currentText = findViewById(R.id.currentText);
        loaderText = findViewById(R.id.loaderText);

        buddhaPagerView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Positions are reduced modulo the list size before use, so with 3 images a
                // position of 7 selects index 1, the indicator marks dot 1 and the counter reads
                // 2/3.
                imageSelected = datalist.get(position % mAdapters.getCountOfVisual());
                buddhaIndicator.setSelectPosition(position % mAdapters.getCountOfVisual());
                currentText.setText((position % mAdapters.getCountOfVisual() + 1) + "/" + datalist.size());
            }
        });
        loaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until setDataList has chosen an image.
                if (imageSelected != null) {
                    downHelper.savePicture(imageSelected.imagePath);
                }
            }
        });
    }

    /**
     * showposition must be a valid index into a non-empty list, since datalist.get(showposition)
     * runs at the end.
     */
    public void setDataList(List<ImageObject> datalist, int showposition, int statusType) {
        this.datalist = datalist;
        this.statusType = statusType;
        // The music window is hidden while the viewer is open; dismissView decides what happens to
        // it on close.
        MusicUtils.getIntance().hideWin();
        // A new adapter is built on every call, replacing any pages from a previous list.
        mAdapters = new SimpleCarouselAdapter(buddhaPagerView, datalist);
        buddhaPagerView.setAdapter(mAdapters);
        // showposition is passed to the pager as-is, while the indicator and counter treat it as a
        // list index.
        buddhaPagerView.setCurrentItem(showposition);
        buddhaIndicator.setCount(datalist.size(), showposition);
        currentText.setText((showposition + 1) + "/" + datalist.size());
        imageSelected = datalist.get(showposition);
    }

    /**
     * Holds the PNG bytes of the last bitmap given to setLargeImageView.
     */
    ByteArrayOutputStream baos = null;

    /**
     * Re-encodes the bitmap as lossless PNG in memory and hands those bytes to the LargeImageView
     * stream decoder; a null bitmap or any encoding error falls back to the default drawable.
     */
    private void setLargeImageView(LargeImageView imageView, Bitmap mBitmap) {
        if (mBitmap == null) {
            imageView.setImage(R.drawable.image_default_scripture_recommend);
        } else {
            try {
                baos = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                imageView.setImage(new InputStreamBitmapDecoderFactory(bais));
            } catch (Exception e) {
                e.printStackTrace();
                imageView.setImage(R.drawable.image_default_scripture_recommend);
            }
        }
    }

    private void dismissView() {
        // Dismisses first, then adjusts the music window according to statusType.
        dismiss();
        if (statusType == 0) {
            MusicUtils.getIntance().showWin();
        } else if(statusType==1) {
            MusicUtils.getIntance().hideWin();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event acts; auto-repeats from a held key fall through to the base
        // handler instead of calling dismissView again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dismissView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Supplies one page per list entry; position in instantiateRealItem is used directly as a list
     * index.
     */
    private class SimpleCarouselAdapter extends CarouselPagerAdapter<CarouselViewPager> {

        private List<ImageObject> datalist = null;

        public SimpleCarouselAdapter(CarouselViewPager carouselViewPager, List<ImageObject> datalist) {
            super(carouselViewPager);
            this.datalist = datalist;
            // Refreshes the pager once the list is stored, so the first layout sees the right
            // count.
            notifyDataSetChanged();
        }

        @Override
        public int getCountOfVisual() {
            return datalist.size();
        }

        @Override
        public Object instantiateRealItem(ViewGroup container, int position) {
            // Inflated without a parent and then added filling the container; the root view itself
            // is returned as the page object.
            View mRootView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_dialog_image_show, null);
            container.addView(mRootView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

            LargeImageView largeImageView = (LargeImageView) mRootView.findViewById(R.id.largeImageView);
            final ImageView loadImage = (ImageView) mRootView.findViewById(R.id.loadImage);
            // The spinner starts hidden; only the remote path shows it, while a download is
            // running.
            loadImage.setVisibility(View.GONE);

            ImageObject object = datalist.get(position);
            if (object.isLocal) {// 本地的图片
                largeImageView.setImage(new FileBitmapDecoderFactory(new File(object.imagePath)));
            } else {
                // downloadOnly makes Glide deliver the downloaded file rather than a bitmap, so
                // LargeImageView decodes the file itself just as in the local branch.
                Glide.with(ImageShowDialog.this.getContext())
                        .load(object.imagePath)
                        .downloadOnly(new SimpleTarget<File>() {
                            @Override
                            public void onLoadStarted(@Nullable Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                                if (loadImage != null) {
                                    loadImage.setVisibility(View.VISIBLE);
                                    // The cast requires ic_loading to be an animation drawable,
                                    // and starting it makes the spinner move.
                                    AnimationDrawable animationDrawable = (AnimationDrawable) ImageShowDialog.this.getContext().getResources().getDrawable(R.drawable.ic_loading);
                                    loadImage.setImageDrawable(animationDrawable);
                                    animationDrawable.start();
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                if (loadImage != null) {
                                    loadImage.setImageDrawable(null);
                                    loadImage.setVisibility(View.GONE);
                                }
                                // A failed download shows the same default drawable used for empty
                                // bitmaps.
                                largeImageView.setImage(R.drawable.image_default_scripture_recommend);
                            }

                            @Override
                            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                                if (loadImage != null) {
                                    loadImage.setImageDrawable(null);
                                    loadImage.setVisibility(View.GONE);
                                }
                                // Files of 10 bytes or fewer count as unusable, so a 0-byte
                                // download shows the default image instead of being decoded.
                                if (resource != null && resource.exists() && resource.length() > 10) {
                                    largeImageView.setImage(new FileBitmapDecoderFactory(resource));
                                } else {
                                    largeImageView.setImage(R.drawable.image_default_scripture_recommend);
                                }
                            }
                        });
            }

            // Tapping the image closes the viewer, applying the same music-window handling as the
            // back arrow.
            largeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView();
                }
            });

            return mRootView;
        }

    }

}
