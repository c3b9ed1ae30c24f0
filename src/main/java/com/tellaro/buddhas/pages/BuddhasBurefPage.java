/*
 * Shows an introduction page built entirely from Intent extras: a cover image, a nickname and a
 * brief text. The cover is sized square to the screen width, and a spacer half that height lets
 * the text start partway down the cover. Scrolling past a fifth of the screen width switches the
 * header from transparent with white icons to an opaque bar with dark icons and a visible title.
 * pageType controls whether the share action is shown and how ancthorid is mapped into its
 * arguments. The back arrow and the hardware back key both return RESULT_OK.
 */
package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.MonitorScrollView;

public class BuddhasBurefPage extends BaseActivity {

    MonitorScrollView monitorScrollview = null;
    ImageView coverImage = null;
    View marginView = null;
    TextView nameText = null;
    TextView contentText = null;
    LinearLayout titleLayout = null;
    TextView appTitle = null;
    TextView shareTxet = null;

    int pageType = 0;
    String brife = "";
    String briefCover = "";
    String ancthorid = "";
    String nickName = "";

    /**
     * Placeholder width; onCreate replaces it with the real screen width before any layout math
     * uses it.
     */
    int widthPixels = 1080;

    long lastClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddhas_brief_page);
        RegHelper.setStatuBarPage(getApplication(), findViewById(R.id.statusBarView));

        widthPixels = getResources().getDisplayMetrics().widthPixels;

        // pageType defaults to 0, which hides the share action.
        pageType = getIntent().getExtras().getInt("pageType", 0);
        brife = getIntent().getExtras().getString("brife");
        briefCover = getIntent().getExtras().getString("briefCover");
        ancthorid = getIntent().getExtras().getString("ancthorid");
        nickName = getIntent().getExtras().getString("nickname");

        titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        // fully transparent white
        titleLayout.setBackgroundColor(0x00FFFFFF);
        final ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setImageResource(R.drawable.headbar_white_back);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setVisibility(View.GONE);
        shareTxet = (TextView) findViewById(R.id.appRightText);

        monitorScrollview = (MonitorScrollView) findViewById(R.id.monitorScrollview);
        coverImage = (ImageView) findViewById(R.id.coverImage);
        marginView = (View) findViewById(R.id.marginView);
        nameText = (TextView) findViewById(R.id.nameText);
        contentText = (TextView) findViewById(R.id.contentText);

        Glide.with(this).load(briefCover).into(coverImage);
        nameText.setText(nickName);
        contentText.setText(brife);
        // The title is filled in now but stays hidden until the scroll listener reveals it.
        appTitle.setText(nickName + "简介");

        // The cover's height equals the screen width, so a 1080 px wide screen gets a 1080 x 1080
        // cover.
        FrameLayout.LayoutParams coverLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, widthPixels);
        coverImage.setLayoutParams(coverLayout);

        // The spacer is half the width in integer math: 1080 * 5 / 10 = 540 px.
        LinearLayout.LayoutParams marginLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, widthPixels * 5 / 10);
        marginView.setLayoutParams(marginLayout);

        shareTxet.setVisibility(pageType > 0 ? View.VISIBLE : View.GONE);
        shareTxet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pageType 1 parses ancthorid into houseid with type 1; pageType 2 parses it into
                // anchor with type 18; any other value sends all zeros. For types 1 and 2
                // ancthorid must hold a decimal integer, or Integer.valueOf throws.
                int houseid = 0, type = 0, anchor = 0;
                if (pageType == 1) {
                    houseid = Integer.valueOf(ancthorid);
                    type = 1;
                } else if (pageType == 2) {
                    anchor = Integer.valueOf(ancthorid);
                    type = 18;
                }
                UserData userData = ((App) getApplication()).getUserData();
                setShareViewShow(userData, houseid, type, anchor, "", 0, 0, 4);
            }
        });

        monitorScrollview.setOnScrollListener(new MonitorScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                // The threshold is (widthPixels * 1) / 5, e.g. 1080 → 216 px. Above it the header
                // turns opaque, the back icon and share text turn dark, and the title appears; at
                // 216 or less the transparent look returns.
                titleLayout.setBackgroundResource(scrollY > widthPixels * 1 / 5 ?
                        R.drawable.head_base_bg : R.drawable.item_base_transparent);
                appBack.setImageResource(scrollY > widthPixels * 1 / 5 ?
                        R.drawable.headbar_base_back : R.drawable.headbar_white_back);
                shareTxet.setTextColor(getResources().getColor(scrollY > widthPixels * 1 / 5 ?
                        R.color.font_high_black : R.color.headbar_base_color));
                appTitle.setVisibility(scrollY > widthPixels * 1 / 5 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key mirrors the back arrow, setting RESULT_OK and consuming the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
