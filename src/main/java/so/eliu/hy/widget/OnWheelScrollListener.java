package so.eliu.hy.widget;

import com.common.view.WheelView;

/**
 * Started and finished calls come in pairs around each scroll, letting a listener act only when
 * the wheel comes to rest.
 */
public interface OnWheelScrollListener {

    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
