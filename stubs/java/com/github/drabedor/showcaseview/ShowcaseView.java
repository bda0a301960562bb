// Stand-in for com.github.drabedor.showcaseview.ShowcaseView of the ShowcaseView library (not served
// by any Maven registry); written from this project's caller, ShowcaseQueue.
package com.github.drabedor.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dimmed overlay over the activity that rings a target view and shows a title, a text and an OK
 * button. The button hides it and tells the listener. A one-shot showcase, once hidden, is
 * redundant from then on (kept per showcase id in SharedPreferences).
 */
public class ShowcaseView extends FrameLayout implements View.OnClickListener {
    public static final int ITEM_ACTION_ITEM = 2;
    public static final int INSERT_TO_DECOR = 0;
    public static final int INSERT_TO_VIEW = 1;
    public static final int TYPE_NO_LIMIT = 0;
    public static final int TYPE_ONE_SHOT = 1;
    private static final String PREFS = "showcase_internal";

    public static class ConfigOptions {
        /** Touches outside the showcase do not reach the views under it. */
        public boolean block = true;
        /** A tap outside the ringed target hides the showcase. */
        public boolean hideOnClickOutside = false;
        /** INSERT_TO_DECOR covers the action bar too; INSERT_TO_VIEW only the content. */
        public int insert = INSERT_TO_DECOR;
        public boolean noButton = false;
        /** TYPE_NO_LIMIT or TYPE_ONE_SHOT. */
        public int shotType = TYPE_NO_LIMIT;
        public int showcaseId = 0;
    }

    public interface OnShowcaseEventListener {
        void onShowcaseViewHide(ShowcaseView showcaseView);

        void onShowcaseViewShow(ShowcaseView showcaseView);
    }

    private final ConfigOptions options;
    private final int targetId;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float targetX = -1, targetY = -1;
    private OnShowcaseEventListener listener;

    private ShowcaseView(Context context, int targetId, String title, String detailText, ConfigOptions options) {
        super(context);
        this.options = options;
        this.targetId = targetId;
        float density = getResources().getDisplayMetrics().density;
        radius = 48 * density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.WHITE);
        setBackgroundColor(0xB0000000);
        setWillNotDraw(false);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * density);
        box.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        TextView textView = new TextView(context);
        textView.setText(detailText);
        textView.setTextColor(Color.WHITE);
        box.addView(titleView);
        box.addView(textView);
        if (!options.noButton) {
            Button button = new Button(context);
            button.setText(android.R.string.ok);
            button.setOnClickListener(this);
            box.addView(button);
        }
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Showcases the view with the given id. */
    public static ShowcaseView insertShowcaseView(int viewId, Activity activity, String title, String detailText, ConfigOptions options) {
        return insert(activity, viewId, title, detailText, options);
    }

    /** Showcases an action bar element; for ITEM_ACTION_ITEM the menu item with id itemId. */
    public static ShowcaseView insertShowcaseViewWithType(int type, int itemId, Activity activity, String title, String detailText, ConfigOptions options) {
        // The library can also ring other action bar elements. Here every type other than
        // ITEM_ACTION_ITEM gets no target, so only the dim and the text show.
        return insert(activity, type == ITEM_ACTION_ITEM ? itemId : View.NO_ID, title, detailText, options);
    }

    /**
     * A redundant showcase is built but never added. The show event is posted, so listeners set
     * right after insertion still receive it.
     */
    private static ShowcaseView insert(Activity activity, int targetId, String title, String detailText, ConfigOptions options) {
        final ShowcaseView sv = new ShowcaseView(activity, targetId, title, detailText, options);
        if (!sv.isRedundant()) {
            ViewGroup parent = (ViewGroup) (options.insert == INSERT_TO_VIEW
                    ? activity.findViewById(android.R.id.content) : activity.getWindow().getDecorView());
            parent.addView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            sv.post(new Runnable() {
                @Override
                public void run() {
                    if (sv.listener != null) {
                        sv.listener.onShowcaseViewShow(sv);
                    }
                }
            });
        }
        return sv;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True for a one-shot showcase whose id was already shown and hidden. */
    public boolean isRedundant() {
        return options.shotType == TYPE_ONE_SHOT && prefs().getBoolean("hasShot" + options.showcaseId, false);
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        this.listener = listener;
    }

    public OnShowcaseEventListener getOnShowcaseEventListener() {
        return listener;
    }

    /** Removes the overlay, records a one-shot as shown and tells the listener. */
    private void hide() {
        if (options.shotType == TYPE_ONE_SHOT) {
            prefs().edit().putBoolean("hasShot" + options.showcaseId, true).apply();
        }
        // The library fades the overlay out before removing it; this stub removes it at once.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onShowcaseViewHide(this);
        }
    }

    @Override
    public void onClick(View v) {
        hide();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The target is looked up at each draw: action bar items may be laid out after insertion.
        View target = targetId == View.NO_ID ? null : getRootView().findViewById(targetId);
        if (target != null && target.getWidth() > 0) {
            int[] at = new int[2];
            int[] own = new int[2];
            target.getLocationInWindow(at);
            getLocationInWindow(own);
            targetX = at[0] - own[0] + target.getWidth() / 2f;
            targetY = at[1] - own[1] + target.getHeight() / 2f;
            // The library cuts a clear hole over the target and draws its showcase image; this
            // stub only strokes a white ring over the uniform dim.
            canvas.drawCircle(targetX, targetY, radius, ringPaint);
        } else {
            targetX = targetY = -1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (options.hideOnClickOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean onTarget = targetX >= 0 && Math.hypot(event.getX() - targetX, event.getY() - targetY) <= radius;
            if (!onTarget) {
                hide();
                return true;
            }
        }
        return options.block;
    }
}
