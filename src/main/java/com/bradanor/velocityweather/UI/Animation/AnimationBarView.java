package com.bradanor.velocityweather.UI.Animation;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The default implementation of the {@link AnimationBarContracts.IAnimationBarView} contract.
 */
public class AnimationBarView extends BaseAnimationBarView {
    /**
     * The same object acts as both the public AnimationBar handle and the presenter the base view
     * talks to.
     */
    private AnimationBar animationBar = new AnimationBar();

    /**
     * For use when instantiating the view programmatically (not when inflating from XML).
     *
     * @param context the application's context.
     */
    public AnimationBarView(final Context context) {
        super(context);
    }

    /**
     * The attributes of XML tag that is inflating the view.
     *
     * @param context the application's context.
     * @param attrs the attributes of the XML tag that is inflating the view.
     */
    public AnimationBarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The attributes of XML tag and the default style attributes to apply to this view.
     * If this parameter is greater than 0, the view applies the einitial
     * style defined in <var>defStyle</var>, if any. Otherwise the view applies the einitial style in
     * defined in <var>attrs</var>, only.
     *
     * @param context the application's context.
     * @param attrs the attributes of the XML tag that is inflating the view.
     * @param defStyleAttr an attribute in the current theme that contains a reference to a style
     *        resource that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public AnimationBarView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gets the animation bar.
     *
     * @return the animation bar.
     */
    public AnimationBar getAnimationBar() {
        return animationBar;
    }

    /**
     * Called from the base view's listeners and attach/detach hooks; it must return a non-null
     * presenter from construction on.
     */
    @Override
    protected AnimationBarContracts.IAnimationBarPresenter getPresenter() {
        return animationBar;
    }
}
