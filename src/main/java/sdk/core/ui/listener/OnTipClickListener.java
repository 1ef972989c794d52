package sdk.core.ui.listener;

/** A tap on the tip next to the float ball. */
public interface OnTipClickListener {
    /**
     * Called with no arguments; the listener keeps whatever it needs.
     */
    void onTipClick();
}
