package sdk.core.ui.listener;

/** A tap on a tip of the cloud phone's TipManager. */
public interface OnTipClickListener {
    void onTipClick();
}
