package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import io.selvedex.sdk.component.IObserver;

/**
 * Touches on a sticky banner at the top of the screen: a swipe up, toward the edge, dismisses
 * it (the factory's dismiss listener then tells the observer); a tap runs the banner's action.
 */
public class StickyBannerTopTouchListener implements View.OnTouchListener {

    public SlideUpMessageViewFactory factory;
    public StickyBannerDialog dialog;
    public IObserver<InAppMessageDialog> observer;
    public Runnable defaultAction;
    private float downX;
    private float downY;

    public StickyBannerTopTouchListener(SlideUpMessageViewFactory factory, StickyBannerDialog dialog,
                                        IObserver<InAppMessageDialog> observer, Runnable defaultAction) {
        this.factory = factory;
        this.dialog = dialog;
        this.observer = observer;
        this.defaultAction = defaultAction;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are relative to the screen, so the distance stays right even if the
            // banner moves during the gesture.
            downX = event.getRawX();
            downY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The slop scales with density. A move shorter than it on both axes counts as a tap.
            int touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            if (isTowardEdge(dy, touchSlop)) {
                dialog.dismiss();
            } else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                defaultAction.run();
            }
        }
        // Every event is consumed. Returning false on ACTION_DOWN would keep ACTION_UP from
        // reaching this listener.
        return true;
    }

    /** Whether a vertical move of dy pixels is a swipe up, toward the top edge. */
    protected boolean isTowardEdge(float dy, int touchSlop) {
        return dy < -touchSlop;
    }
}
