package so.eliu.hy.widget;

import com.common.view.WheelView;

/**
 * Reports the old and new item values of a wheel whenever its current item changes.
 */
public interface OnWheelChangedListener {

    /**
     * Callback method to be invoked when current item changed
     * @param wheel the wheel view whose state has changed
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
