package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.component.IObserver;

/**
 * Touches on a sticky banner at the bottom of the screen: a swipe down, toward the edge, dismisses
 * it (the factory's dismiss listener then tells the observer); a tap runs the banner's action.
 */
public class StickyBannerBottomTouchListener extends StickyBannerTopTouchListener {

    public StickyBannerBottomTouchListener(SlideUpMessageViewFactory factory, StickyBannerDialog dialog,
                                           IObserver<InAppMessageDialog> observer, Runnable defaultAction) {
        super(factory, dialog, observer, defaultAction);
    }

    /**
     * Screen y grows downward, so a positive dy beyond the slop is a swipe toward the bottom edge.
     */
    @Override
    protected boolean isTowardEdge(float dy, int touchSlop) {
        return dy > touchSlop;
    }
}
