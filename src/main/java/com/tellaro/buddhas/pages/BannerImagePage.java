/*
 * Reads the image list and start position from the intent, then fills a ViewPager through an inner
 * PagerAdapter that makes one ImageView per page and loads its URL with Glide. A page-change
 * listener keeps the "n/total" label in step with the swipes. The adapter and the label both read
 * the imagelist field, which is set once in onCreate before the adapter is attached and never
 * changed afterwards.
 */
package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.ImageData;

import java.util.ArrayList;

/**
 * 寺院图片: the pictures of a temple's banner, one a page, swiped left and right. It opens on the
 * "position" of the parcelable "imagelist" and counts "n/total"; a tap on a picture closes it.
 */
public class BannerImagePage extends BaseActivity {
    ViewPager imagePager = null;
    TextView currentText = null;

    ArrayList<ImageData> imagelist = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner_image_page);

        imagelist = getIntent().getParcelableArrayListExtra("imagelist");
        // A missing extra becomes an empty list, so getCount and size() below never see null and
        // the pager simply shows no pages.
        if (imagelist == null) imagelist = new ArrayList<>();
        int position = getIntent().getIntExtra("position", 0);

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imagePager = (ViewPager) findViewById(R.id.imagePager);
        currentText = (TextView) findViewById(R.id.currentText);

        imagePager.setAdapter(new ImageAdapter());
        imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so the third of five pictures reads "3/5".
                currentText.setText((position + 1) + "/" + imagelist.size());
            }
        });
        // A position outside the list falls back to the first picture.
        if (position < 0 || position >= imagelist.size()) position = 0;
        // Selecting page 0, which is already current, does not fire onPageSelected, so the label
        // is set by hand on the next line instead of being left to the listener.
        imagePager.setCurrentItem(position);
        // An empty list leaves the label blank rather than showing "1/0".
        currentText.setText(imagelist.isEmpty() ? "" : (position + 1) + "/" + imagelist.size());
    }

    private class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imagelist.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the ImageView itself as the page object, so identity is the
            // match.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A fresh view is made per page, because ViewPager keeps only the pages near the
            // current one and calls destroyItem for the rest.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            Glide.with(BannerImagePage.this)
                    .load(imagelist.get(position).getImageUrl())
                    .placeholder(R.drawable.image_default_scripture_recommend)
                    .error(R.drawable.image_default_scripture_recommend)
                    .into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Takes out the ImageView that instantiateItem added for this page.
            container.removeView((View) object);
        }
    }
}
