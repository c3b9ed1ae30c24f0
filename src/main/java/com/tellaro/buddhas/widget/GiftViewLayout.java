package com.tellaro.buddhas.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;
import com.tellaro.common.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The live room's gift bars: one bar per sender and gift (the key), stacked top down, each showing
 * the sender, the gift and a combo count "xN". A bar slides in, counts up to the number sent,
 * stays showDuration ms and goes (with the hide animation when mustAnimHide). A gift of the same
 * key while its bar is up adds to that bar's count. At most maxShowCount bars show at once; a
 * further gift waits in a queue for a free bar, or, with thanQueueClearFirstAndNotAddQueue, takes
 * the place of the oldest bar at once. The GiftCallBack gives the bar views and is told of each
 * step.
 */
public class GiftViewLayout extends LinearLayout {

    public static final String TAG = "GiftViewLayout";

    /** Time between two steps of a bar's count. */
    private static final long REPEAT_DELAY = 150;
    private static final long ENTER_DURATION = 300;

    /** How long a bar stays after its count is reached, in ms. */
    int showDuration = 3000;

    private GiftCallBack callBack;
    private KeyGenerationRuleHolder keyGenerationRuleHolder;
    private int maxShowCount = 2;
    private boolean mustAnimHide;
    private boolean allowAcrossAnimBug;
    private boolean thanQueueClearFirstAndNotAddQueue;
    private boolean thanMaxShowClearZero;
    private int acrossDValue = 1;
    private int hidenAnim;
    private boolean paused;

    /** The bars on screen by key, oldest first. */
    private final Map<String, GiftHolder> showingMap = new LinkedHashMap<>();
    /** Gifts waiting for a free bar, oldest first. */
    private final LinkedList<Pair<GiftModel, UserInfo>> waitQueue = new LinkedList<>();

    public GiftViewLayout(Context context) {
        this(context, null);
    }

    public GiftViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setGiftAdapterAndCallBack(GiftCallBack callBack) {
        this.callBack = callBack;
    }

    public void setKeyGenerationRuleHolder(KeyGenerationRuleHolder keyGenerationRuleHolder) {
        this.keyGenerationRuleHolder = keyGenerationRuleHolder;
    }

    public void setMaxShowCount(int maxShowCount) {
        this.maxShowCount = maxShowCount;
    }

    /**
     * true: a bar leaves with the hide animation; false: it is removed at once.
     */
    public void setMustAnimHide(boolean mustAnimHide) {
        this.mustAnimHide = mustAnimHide;
    }

    /**
     * true: a repeat of a bar's gift counts on while the bar is still sliding in; false: the
     * count waits until the bar is in place.
     */
    public void setAllowAcrossAnimBug(boolean allowAcrossAnimBug) {
        this.allowAcrossAnimBug = allowAcrossAnimBug;
    }

    /**
     * true: when all bars are up, a new gift removes the oldest bar and shows at once instead of
     * waiting in the queue.
     */
    public void setThanQueueClearFirstAndNotAddQueue(boolean thanQueueClearFirstAndNotAddQueue) {
        this.thanQueueClearFirstAndNotAddQueue = thanQueueClearFirstAndNotAddQueue;
    }

    /**
     * true: a gift that had to wait for a free bar counts up from zero when it shows; false: its
     * bar shows the final count at once, to catch up.
     */
    public void setThanMaxShowClearZero(boolean thanMaxShowClearZero) {
        this.thanMaxShowClearZero = thanMaxShowClearZero;
    }

    /**
     * The step of a bar's count, e.g. 1 shows every number.
     */
    public void setAcrossDValue(int acrossDValue) {
        this.acrossDValue = acrossDValue;
    }

    /**
     * The view animation resource that hides a bar.
     */
    public void setHidenAnim(int hidenAnim) {
        this.hidenAnim = hidenAnim;
    }

    public void setShowDuration(int showDuration) {
        this.showDuration = showDuration;
    }

    /**
     * Shows a gift that userInfo sent. Nothing is shown once activity is finishing.
     */
    public void showGiftData(Activity activity, TCSimpleUserInfo userInfo, TCChatEntity entity) {
        if (activity.isFinishing()) {
            return;
        }
        UserInfo user = new UserInfo(userInfo.userid, userInfo.nickname, userInfo.headpic);
        GiftModel model = new GiftModel(entity.getGiftId(), entity.getGiftName(), entity.getGiftUrl(), entity.getGiftNumber(), entity);
        addGift(model, user);
    }

    private void addGift(GiftModel model, UserInfo user) {
        model.key = keyGenerationRuleHolder != null
                ? keyGenerationRuleHolder.onRequestGenerationRule(model, user)
                : model.getGiftUrl() + user.getUserid();
        GiftHolder showing = showingMap.get(model.key);
        if (showing != null) {
            // A repeat: the bar that is up counts on to the new total.
            callBack.onFindExistGiftAnim(model);
            showing.model.giftNumber += model.giftNumber;
            showing.model.entity = model.entity;
            if (!showing.entering || allowAcrossAnimBug) {
                startRepeat(showing);
            }
            return;
        }
        for (Pair<GiftModel, UserInfo> waiting : waitQueue) {
            if (waiting.first.key.equals(model.key)) {
                waiting.first.giftNumber += model.giftNumber;
                waiting.first.entity = model.entity;
                return;
            }
        }
        if (showingMap.size() >= maxShowCount) {
            if (!thanQueueClearFirstAndNotAddQueue) {
                waitQueue.add(Pair.create(model, user));
                callBack.onAddWaitUnique(model);
                return;
            }
            Iterator<GiftHolder> oldest = showingMap.values().iterator();
            if (oldest.hasNext()) {
                removeBar(oldest.next());
            }
        }
        callBack.onAddNewGift(model);
        showBar(model, user, false);
    }

    private void showBar(GiftModel model, UserInfo user, boolean fromQueue) {
        final GiftHolder holder = new GiftHolder(callBack.getGiftLayout(this), model, user);
        callBack.onBindPic(user, model, holder, this);
        holder.nameText.setText(user.getNickname());
        holder.giftText.setText("送 " + model.getGiftName());
        model.setShowcount(fromQueue && !thanMaxShowClearZero ? Math.max(1, model.getGiftNumber()) : 1);
        holder.countText.setText("x" + callBack.onRequestShowGiftCount(model, holder.countText));
        holder.hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideBar(holder);
            }
        };
        showingMap.put(model.key, holder);
        addView(holder.itemView);

        holder.entering = true;
        ObjectAnimator enter = ObjectAnimator.ofFloat(holder.itemView, "translationX",
                -getResources().getDisplayMetrics().widthPixels, 0);
        enter.setDuration(ENTER_DURATION);
        // Runs before GiftAnimListener, which then counts the bar up to all gifts of its key so far.
        enter.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                holder.entering = false;
            }
        });
        enter.addListener(new GiftAnimListener(this, Pair.create(holder, holder.hideRunnable), model, user));
        enter.start();
    }

    /**
     * Counts the bar on from where it is to its gift's current total.
     */
    private void startRepeat(GiftHolder holder) {
        removeCallbacks(holder.hideRunnable);
        if (holder.repeatRunnale != null) {
            removeCallbacks(holder.repeatRunnale);
        }
        post(new RepeatRunnale(getContext(), holder.model, holder.userInfo,
                Pair.create(holder, holder.hideRunnable), holder.model.getGiftNumber()));
    }

    @Override
    public boolean post(Runnable action) {
        if (action instanceof RepeatRunnale) {
            RepeatRunnale repeat = (RepeatRunnale) action;
            ((GiftHolder) repeat.pair.first).repeatRunnale = repeat;
        }
        return super.post(action);
    }

    /**
     * Runs runnable delay ms from now, in place of an earlier post of it.
     */
    public void postDelayExecuteRunnable(Runnable runnable, int delay) {
        removeCallbacks(runnable);
        if (!paused) {
            postDelayed(runnable, delay);
        }
    }

    private void hideBar(final GiftHolder holder) {
        if (mustAnimHide && hidenAnim != 0) {
            Animation hide = AnimationUtils.loadAnimation(getContext(), hidenAnim);
            hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removed after this callback returns: the view is still drawing the animation.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            removeView(holder.itemView);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            releaseBar(holder);
            holder.itemView.startAnimation(hide);
        } else {
            removeBar(holder);
        }
    }

    private void removeBar(GiftHolder holder) {
        holder.itemView.clearAnimation();
        removeView(holder.itemView);
        releaseBar(holder);
    }

    /**
     * Frees the bar's place; a waiting gift takes it.
     */
    private void releaseBar(GiftHolder holder) {
        removeCallbacks(holder.hideRunnable);
        if (holder.repeatRunnale != null) {
            removeCallbacks(holder.repeatRunnale);
        }
        if (showingMap.get(holder.model.key) == holder) {
            showingMap.remove(holder.model.key);
        }
        holder.removed = true;
        LogUtils.d(TAG, "gift bar over: " + holder.model);
        callBack.onGiftAnimOver(holder.model);
        if (!waitQueue.isEmpty() && showingMap.size() < maxShowCount) {
            Pair<GiftModel, UserInfo> next = waitQueue.poll();
            callBack.onAddNewGift(next.first);
            showBar(next.first, next.second, true);
        }
    }

    /**
     * Holds every bar where it is, e.g. while the screen is away.
     */
    public void onPause() {
        paused = true;
        for (GiftHolder holder : showingMap.values()) {
            removeCallbacks(holder.hideRunnable);
            if (holder.repeatRunnale != null) {
                removeCallbacks(holder.repeatRunnale);
            }
        }
    }

    /**
     * Lets the bars held by onPause count on and go.
     */
    public void onResume() {
        paused = false;
        for (GiftHolder holder : new ArrayList<>(showingMap.values())) {
            if (holder.entering) {
                continue;
            }
            if (holder.model.getShowcount() < holder.model.getGiftNumber()) {
                startRepeat(holder);
            } else {
                postDelayExecuteRunnable(holder.hideRunnable, showDuration);
            }
        }
    }

    /**
     * Counts a bar up by acrossDValue every REPEAT_DELAY ms to count, then tells the
     * KeyGenerationRuleHolder that the number sent is reached and lets the bar go after
     * showDuration. pair.first is the GiftHolder, pair.second the Runnable that hides it.
     */
    public class RepeatRunnale implements Runnable {

        final Context context;
        final GiftModel giftModel;
        final UserInfo userInfo;
        final Pair pair;
        final int count;

        public RepeatRunnale(Context context, GiftModel giftModel, UserInfo userInfo, Pair pair, int count) {
            this.context = context;
            this.giftModel = giftModel;
            this.userInfo = userInfo;
            this.pair = pair;
            this.count = count;
        }

        @Override
        public void run() {
            GiftHolder holder = (GiftHolder) pair.first;
            if (holder.removed || paused) {
                return;
            }
            if (giftModel.getShowcount() < count) {
                giftModel.setShowcount(Math.min(count, giftModel.getShowcount() + Math.max(1, acrossDValue)));
                holder.countText.setText("x" + callBack.onRequestShowGiftCount(giftModel, holder.countText));
                postDelayed(this, REPEAT_DELAY);
                return;
            }
            holder.repeatRunnale = null;
            if (keyGenerationRuleHolder != null) {
                keyGenerationRuleHolder.onSpecifiedNum(giftModel.entity);
            }
            postDelayExecuteRunnable((Runnable) pair.second, showDuration);
        }
    }

    /**
     * The views of one bar.
     */
    public static class GiftHolder {

        final ViewGroup itemView;
        public final ImageView headImage;
        public final ImageView giftImage;
        final TextView nameText;
        final TextView giftText;
        final StrokeTextView countText;

        final GiftModel model;
        final UserInfo userInfo;
        Runnable hideRunnable;
        RepeatRunnale repeatRunnale;
        boolean entering;
        boolean removed;

        GiftHolder(ViewGroup itemView, GiftModel model, UserInfo userInfo) {
            this.itemView = itemView;
            this.model = model;
            this.userInfo = userInfo;
            headImage = itemView.findViewById(R.id.headImage);
            giftImage = itemView.findViewById(R.id.giftImage);
            nameText = itemView.findViewById(R.id.nameText);
            giftText = itemView.findViewById(R.id.giftText);
            countText = itemView.findViewById(R.id.countText);
        }

        public View getItemView() {
            return itemView;
        }
    }

    /**
     * A gift on a bar: what was sent, how many in all (giftNumber, growing with repeats) and how
     * many the bar shows so far (showcount).
     */
    public static class GiftModel {

        private final int giftId;
        private final String giftName;
        private final String giftUrl;
        int giftNumber;
        private int showcount;
        String key;
        /** The latest message of this gift. */
        TCChatEntity entity;

        GiftModel(int giftId, String giftName, String giftUrl, int giftNumber, TCChatEntity entity) {
            this.giftId = giftId;
            this.giftName = giftName;
            this.giftUrl = giftUrl;
            this.giftNumber = giftNumber;
            this.entity = entity;
        }

        public String getGiftName() {
            return giftName;
        }

        public String getGiftUrl() {
            return giftUrl;
        }

        public int getGiftNumber() {
            return giftNumber;
        }

        public int getShowcount() {
            return showcount;
        }

        public void setShowcount(int showcount) {
            this.showcount = showcount;
        }

        @Override
        public String toString() {
            return "GiftModel{giftId=" + giftId + ", giftName=" + giftName + ", giftNumber=" + giftNumber
                    + ", showcount=" + showcount + ", key=" + key + "}";
        }
    }

    /**
     * The sender of a gift.
     */
    public static class UserInfo {

        private final String userid;
        private final String nickname;
        private final String headpic;

        UserInfo(String userid, String nickname, String headpic) {
            this.userid = userid;
            this.nickname = nickname;
            this.headpic = headpic;
        }

        public String getUserid() {
            return userid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadpic() {
            return headpic;
        }
    }

    /**
     * Gives the bar views and hears of each step of the bars.
     */
    public interface GiftCallBack {
        /** A bar's gift has gone. */
        void onGiftAnimOver(GiftModel giftModel);

        /** A gift repeats one whose bar is up. */
        void onFindExistGiftAnim(GiftModel giftModel);

        /** A gift gets a new bar. */
        void onAddNewGift(GiftModel giftModel);

        /** A gift of a new key waits for a free bar. */
        void onAddWaitUnique(GiftModel giftModel);

        /** @return the count the bar shows now */
        int onRequestShowGiftCount(GiftModel giftModel, StrokeTextView textView);

        /** @return a new bar view, not yet added to parent */
        ViewGroup getGiftLayout(GiftViewLayout parent);

        /** Loads the sender's and the gift's pictures into the bar. */
        boolean onBindPic(UserInfo userInfo, GiftModel model, GiftHolder holder, GiftViewLayout parent);
    }

    public interface KeyGenerationRuleHolder {
        /** @return the key of the bar the gift goes to: one bar per key */
        String onRequestGenerationRule(GiftModel giftModel, UserInfo userInfo);

        /** A bar's count reached the number sent; entity is the latest message of its gift. */
        void onSpecifiedNum(TCChatEntity tcChatEntity);
    }
}
