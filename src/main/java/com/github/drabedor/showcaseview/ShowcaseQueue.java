/*
 * Shows a sequence of showcase overlays in an activity one at a time, with the head of the list as
 * the one on screen. show builds the head item's view, keeps that view's own listener in
 * tempListener, installs the queue itself as listener and passes each event on. When the view
 * hides, or reports isRedundant when built or at a check one second later, removeTop drops the
 * head and calls show again for the next item. Items are added before show is called, and show on
 * an empty queue does nothing.
 */
package com.github.drabedor.showcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class ShowcaseQueue extends ArrayList<ShowcaseQueue.ShowcaseItem> implements ShowcaseView.OnShowcaseEventListener {
    /**
     * Declared because ArrayList implements Serializable.
     */
    private static final long serialVersionUID = 1;
    private Activity activity;
    private ShowcaseView currentShowCase;
    /**
     * Bound to the main looper, so the delayed redundancy check runs on the UI thread whatever
     * thread calls show.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The item's original listener, held while the queue stands in as listener of currentShowCase;
     * removeTop clears it.
     */
    private ShowcaseView.OnShowcaseEventListener tempListener;

    public interface ShowcaseItem {
        ShowcaseView buildView(Activity activity);
    }

    public ShowcaseQueue(Activity activity) {
        this.activity = activity;
    }

    public static class ShowcaseViewItem implements ShowcaseItem {
        private ShowcaseView.OnShowcaseEventListener eventListener;
        private int showcaseId;
        private ShowcaseView.ConfigOptions options;
        private String title;
        private String detailText;
        private int viewId;

        public ShowcaseViewItem(int showcaseId, ShowcaseView.ConfigOptions options, int viewId, String title, String detailText, ShowcaseView.OnShowcaseEventListener eventListener) {
            this.showcaseId = showcaseId;
            // The options are copied before showcaseId is set, so one ConfigOptions object passed
            // to several items is not changed and each item keeps its own id. A null options
            // argument fails inside cloneConfigOptions.
            this.options = ShowcaseQueue.cloneConfigOptions(options);
            this.options.showcaseId = showcaseId;
            this.viewId = viewId;
            this.title = title;
            this.detailText = detailText;
            this.eventListener = eventListener;
        }

        @Override
        public ShowcaseView buildView(Activity activity) {
            ShowcaseView sv = ShowcaseView.insertShowcaseView(this.viewId, activity, this.title, this.detailText, this.options);
            sv.setOnShowcaseEventListener(this.eventListener);
            return sv;
        }

        public ShowcaseView.OnShowcaseEventListener getEventListener() {
            return this.eventListener;
        }
    }

    public static class ShowcaseActionItem implements ShowcaseItem {
        private ShowcaseView.OnShowcaseEventListener eventListener;
        private int itemId;
        private int showcaseId;
        private ShowcaseView.ConfigOptions options;
        private String title;
        private String detailText;

        public ShowcaseActionItem(int showcaseId, ShowcaseView.ConfigOptions options, int itemId, String title, String detailText, ShowcaseView.OnShowcaseEventListener eventListener) {
            this.showcaseId = showcaseId;
            // Copied for the same reason as in ShowcaseViewItem.
            this.options = ShowcaseQueue.cloneConfigOptions(options);
            this.options.showcaseId = showcaseId;
            this.itemId = itemId;
            this.title = title;
            this.detailText = detailText;
            this.eventListener = eventListener;
        }

        @Override
        public ShowcaseView buildView(Activity activity) {
            ShowcaseView sv = ShowcaseView.insertShowcaseViewWithType(ShowcaseView.ITEM_ACTION_ITEM, this.itemId, activity, this.title, this.detailText, this.options);
            sv.setOnShowcaseEventListener(this.eventListener);
            return sv;
        }
    }

    public void addView(int showcaseId, ShowcaseView.ConfigOptions options, int viewId, String title, String detailText, ShowcaseView.OnShowcaseEventListener eventListener) {
        add(new ShowcaseViewItem(showcaseId, options, viewId, title, detailText, eventListener));
    }

    public void addActionBarItem(int showcaseId, ShowcaseView.ConfigOptions options, int itemId, String title, String detailText, ShowcaseView.OnShowcaseEventListener eventListener) {
        add(new ShowcaseActionItem(showcaseId, options, itemId, title, detailText, eventListener));
    }

    /**
     * Copies only these six fields onto a fresh ConfigOptions; any other field keeps the value the
     * no-argument constructor gives it. The argument must not be null, since its fields are read
     * directly.
     */
    public static ShowcaseView.ConfigOptions cloneConfigOptions(ShowcaseView.ConfigOptions old) {
        ShowcaseView.ConfigOptions newOp = new ShowcaseView.ConfigOptions();
        newOp.block = old.block;
        newOp.hideOnClickOutside = old.hideOnClickOutside;
        newOp.insert = old.insert;
        newOp.noButton = old.noButton;
        newOp.shotType = old.shotType;
        newOp.showcaseId = old.showcaseId;
        return newOp;
    }

    public void show() {
        if (size() != 0) {
            ShowcaseItem item = get(0);
            this.currentShowCase = item.buildView(this.activity);
            // A redundant view is skipped at once: removeTop drops it and calls show again, so a
            // run of redundant items is passed over in one chain.
            if (this.currentShowCase.isRedundant()) {
                removeTop();
                return;
            }
            // Swapping the listener routes the view's hide event back to the queue, and that event
            // is what advances it.
            this.tempListener = this.currentShowCase.getOnShowcaseEventListener();
            this.currentShowCase.setOnShowcaseEventListener(this);
            // After one second, whichever view is current by then is dropped if it reports
            // isRedundant.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ShowcaseQueue.this.currentShowCase != null && ShowcaseQueue.this.currentShowCase.isRedundant()) {
                        ShowcaseQueue.this.removeTop();
                    }
                }
            }, 1000L);
        }
    }

    private void removeTop() {
        if (size() > 0) {
            remove(0);
        }
        this.currentShowCase = null;
        this.tempListener = null;
        // runOnUiThread runs the task at once when already on the UI thread and otherwise posts
        // it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowcaseQueue.this.show();
            }
        });
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        // The item's listener hears the hide before the queue advances, so the item is still at
        // the head when it is called.
        if (this.tempListener != null) {
            this.tempListener.onShowcaseViewHide(showcaseView);
        }
        removeTop();
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        if (this.tempListener != null) {
            this.tempListener.onShowcaseViewShow(showcaseView);
        }
    }
}
