/*
 * Builds a horizontal popup toolbar of five fixed-size icons in a RelativeLayout, chained one
 * after another from the account icon to the exit icon. Every click handler does nothing while
 * listener is null; otherwise it casts listener to FloatBallWindow.ToolbarActionHandler, hides
 * that handler's window menu, and then opens a screen or exits through the static
 * FloatBallWindow.activity. Before each show, showAtLocation rewires the chain so the icons run
 * from the left edge for LEFT|TOP gravity or from the right edge for RIGHT|TOP. The three middle
 * icons start hidden, so at construction only the account and exit icons are visible.
 */
package login.popup;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galravex.lib.util.ProxyUtils;
import com.galravex.lib.util.deviceutils.GMSizeUtils;
import com.galravex.login.SDKLoginManager;
import com.galravex.login.view.CustomerServiceActivity;
import com.galravex.login.view.GiftBagActivity;
import com.galravex.login.view.UserAgreementActivity;

import sdk.common.core.login.helper.ProcessRestarter;

public class AccountToolbarPopup extends PopupWindow {

    /**
     * 46dp converted to pixels at field init; used as both width and height of every icon.
     */
    public final int iconSize = GMSizeUtils.dp2px(46.0F);
    /**
     * 2dp applied on the left and right of each icon, so two neighbouring icons sit 2 + 2 = 4dp
     * apart.
     */
    public final int iconMargin;

    public RelativeLayout container;
    public ImageView accountIcon, giftBagIcon, serviceIcon, agreementIcon, exitIcon;
    /**
     * Set from outside; while null, every icon click is ignored. Each handler casts it to
     * FloatBallWindow.ToolbarActionHandler, so any other implementation throws ClassCastException
     * on click.
     */
    public ToolbarActionListener listener;


    public AccountToolbarPopup(Context context) {
        super();

        GMSizeUtils.dp2px(4.0F);
        iconMargin = GMSizeUtils.dp2px(2.0F);

        container = new RelativeLayout(context);

        accountIcon = new ImageView(context);
        accountIcon.setImageResource(ProxyUtils.getDrawable(context, "xqhy_icon_account"));
        // Generated ids let later icons reference this one in RIGHT_OF and LEFT_OF rules.
        accountIcon.setId(View.generateViewId());
        RelativeLayout.LayoutParams accountIconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        // The account icon anchors the chain to a parent edge; every other icon is placed relative
        // to its predecessor.
        accountIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        accountIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        accountIconLayoutParams.setMargins(iconMargin, 0, iconMargin, 0);
        accountIcon.setLayoutParams(accountIconLayoutParams);
        container.addView(accountIcon);

        giftBagIcon = new ImageView(context);
        giftBagIcon.setImageResource(ProxyUtils.getDrawable(context, "xqhy_icon_gift_bag"));
        giftBagIcon.setId(View.generateViewId());
        RelativeLayout.LayoutParams giftBagIconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        giftBagIconLayoutParams.setMargins(iconMargin, 0, iconMargin, 0);
        // Placed right of the account icon, continuing the left-to-right chain.
        giftBagIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, accountIcon.getId());
        giftBagIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        giftBagIcon.setLayoutParams(giftBagIconLayoutParams);
        container.addView(giftBagIcon);

        serviceIcon = new ImageView(context);
        serviceIcon.setImageResource(ProxyUtils.getDrawable(context, "xqhy_icon_gamesdkservice"));
        serviceIcon.setId(View.generateViewId());

        RelativeLayout.LayoutParams serviceIconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        serviceIconLayoutParams.setMargins(iconMargin, 0, iconMargin, 0);
        serviceIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, giftBagIcon.getId());
        serviceIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        serviceIcon.setLayoutParams(serviceIconLayoutParams);
        container.addView(serviceIcon);

        agreementIcon = new ImageView(context);
        agreementIcon.setImageResource(ProxyUtils.getDrawable(context, "xqhy_icon_agreement"));
        agreementIcon.setId(View.generateViewId());
        RelativeLayout.LayoutParams agreementIconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        agreementIconLayoutParams.setMargins(iconMargin, 0, iconMargin, 0);
        agreementIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, serviceIcon.getId());
        agreementIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        agreementIcon.setLayoutParams(agreementIconLayoutParams);
        container.addView(agreementIcon);


        setContentView(container);
        setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The popup wraps its icons horizontally and takes the floating ball's height, so the
        // toolbar lines up with the ball.
        setHeight(FloatBallWindow.BALL_SIZE);


        // The exit icon closes the chain, placed after the agreement icon.
        exitIcon = new ImageView(context);
        exitIcon.setImageResource(ProxyUtils.getDrawable(context, "xqhy_icon_gamesdk_exit"));
        exitIcon.setId(View.generateViewId());
        RelativeLayout.LayoutParams exitIconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        exitIconLayoutParams.setMargins(iconMargin, 0, iconMargin, 0);
        exitIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, agreementIcon.getId());
        exitIconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        exitIcon.setLayoutParams(exitIconLayoutParams);
        container.addView(exitIcon);


        setContentView(container);
        setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        setHeight(FloatBallWindow.BALL_SIZE);

        accountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The menu is hidden before the account screen opens, using the window held by
                    // the handler.
                    FloatBallWindow.hideMenu(((FloatBallWindow.ToolbarActionHandler) listener).window);
                    SDKLoginManager.INSTANCE.gameAccount(FloatBallWindow.activity);
                }
            }
        });
        giftBagIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FloatBallWindow.ToolbarActionHandler handler = (FloatBallWindow.ToolbarActionHandler) listener;
                    FloatBallWindow.hideMenu(handler.window);
                    // The gift bag address comes from the handler's window, not from this popup.
                    GiftBagActivity.Companion.toAct(FloatBallWindow.activity, handler.window.giftBagUrl);
                }
            }
        });
        serviceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FloatBallWindow.ToolbarActionHandler handler = (FloatBallWindow.ToolbarActionHandler) listener;
                    FloatBallWindow.hideMenu(handler.window);
                    // Opens the customer service screen with the address held by the handler's
                    // window.
                    CustomerServiceActivity.Companion.toAct(FloatBallWindow.activity, handler.window.customerServiceUrl);
                }
            }
        });
        agreementIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FloatBallWindow.hideMenu(((FloatBallWindow.ToolbarActionHandler) listener).window);
                    // Starts the agreement screen with an explicit intent from the shared
                    // activity.
                    FloatBallWindow.activity.startActivity(new Intent(FloatBallWindow.activity, UserAgreementActivity.class));
                }
            }
        });
        exitIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    FloatBallWindow.hideMenu(((FloatBallWindow.ToolbarActionHandler) listener).window);
                    // Hides the menu first, then leaves the app through ProcessRestarter.
                    ProcessRestarter.exitApp(FloatBallWindow.activity);
                }
            }
        });
        //隐藏第二层图标
        hideSecondaryIcons();
    }

    /**
     * Has no methods; clicks depend on the object also being a
     * FloatBallWindow.ToolbarActionHandler.
     */
    public interface ToolbarActionListener {
    }

    /**
     * Rewires the icon chain before every show; an open popup is dismissed first so the show below
     * starts fresh at the new position.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // 在显示前检查弹窗是否已经在显示，并重新设置图标位置
        if (isShowing()) {
            dismiss();
        }

        // 重新设置图标位置
        RelativeLayout.LayoutParams accountIconLayoutParams = (RelativeLayout.LayoutParams) accountIcon.getLayoutParams();
        // The layout params are edited in place on the objects already attached to the icons.
        RelativeLayout.LayoutParams giftBagIconLayoutParams = (RelativeLayout.LayoutParams) giftBagIcon.getLayoutParams();
        RelativeLayout.LayoutParams serviceIconLayoutParams = (RelativeLayout.LayoutParams) serviceIcon.getLayoutParams();
        RelativeLayout.LayoutParams agreementIconLayoutParams = (RelativeLayout.LayoutParams) agreementIcon.getLayoutParams();
        RelativeLayout.LayoutParams exitIconLayoutParams = (RelativeLayout.LayoutParams) exitIcon.getLayoutParams();

        // 根据弹窗的对齐方向确定图标的位置
        if (gravity == (Gravity.LEFT | Gravity.TOP)) {
            // 如果弹窗在左侧，将图标从左到右排列
            accountIconLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Removing the opposite rule before adding the new one leaves each icon with a single
            // horizontal anchor, since rules from the previous call would otherwise remain.
            accountIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            giftBagIconLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            giftBagIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, accountIcon.getId());
            serviceIconLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            serviceIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, giftBagIcon.getId());
            agreementIconLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            agreementIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, serviceIcon.getId());
            exitIconLayoutParams.removeRule(RelativeLayout.LEFT_OF);
            exitIconLayoutParams.addRule(RelativeLayout.RIGHT_OF, agreementIcon.getId());
        } else if (gravity == (Gravity.RIGHT | Gravity.TOP)) {
            // 如果弹窗在右侧，将图标从右到左排列
            accountIconLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Mirror case: the account icon sits at the right edge and each following icon goes
            // left of its predecessor, so exit ends up furthest left.
            accountIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            giftBagIconLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            giftBagIconLayoutParams.addRule(RelativeLayout.LEFT_OF, accountIcon.getId());
            serviceIconLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            serviceIconLayoutParams.addRule(RelativeLayout.LEFT_OF, giftBagIcon.getId());
            agreementIconLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            agreementIconLayoutParams.addRule(RelativeLayout.LEFT_OF, serviceIcon.getId());
            exitIconLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
            exitIconLayoutParams.addRule(RelativeLayout.LEFT_OF, agreementIcon.getId());
        }
        // For any other gravity, the rules from construction or from the previous call stay as
        // they are.
        super.showAtLocation(parent, gravity, x, y);
    }


    /**
     * GONE takes the three middle icons out of the layout, not just out of sight; the null checks
     * matter only if these public fields are later reassigned.
     */
    public final void hideSecondaryIcons() {
        if (giftBagIcon != null) {
            giftBagIcon.setVisibility(View.GONE);
        }
        if (serviceIcon != null) {
            serviceIcon.setVisibility(View.GONE);
        }
        if (agreementIcon != null) {
            agreementIcon.setVisibility(View.GONE);
        }
    }

}
