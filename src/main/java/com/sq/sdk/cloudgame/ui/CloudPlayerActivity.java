/*
 * Runs one cloud phone session screen. onCreate chooses the start config, sets the orientation,
 * shows the loading view and the float button, asks for the phone's classification, starts the
 * payment action and then launches on a background thread. That thread posts the resulting stream
 * Bundle to a main-thread Handler, which either replaces the loading view with a PlayerFragment or
 * passes the error to the loading view. onDestroy stops the listeners and interrupts the launch
 * thread.
 */
package com.sq.sdk.cloudgame.ui;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.widget.PlayerFragment;
import com.galravex.cloudphone.R;
import com.ixdevia.client.playerextra.PlayerExtraAction;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.DialogUIConfig;
import com.sq.sdk.cloudgame.FloatUIConfig;
import com.sq.sdk.cloudgame.IFloatUIEventListener;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SpConst;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.widget.CloudPlayLoadingView;
import com.sq.sdk.cloudgame.widget.helper.ViewHelper;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.request.RequestManager;
import com.zallevan.client.widget.BaseStartLoadingView;

/**
 * The cloud phone's player screen. It shows the loading view while the streaming client launches
 * the cloud phone (RequestManager, with the intent's launch bundle), then the player
 * (PlayerFragment) with the launch's streaming bundle. Its float button opens the menu: the host's
 * own views go to the host's listener, the player's panel buttons (restart, leave, resolution) are
 * handled here. The back key asks whether to leave; the cloud phone's payment requests go to the
 * host's listener.
 */
public class CloudPlayerActivity extends FragmentActivity {

    /** The resolution dialog's choice (a RadioButton id of the dialog). */
    public interface ResolutionListener extends ResolutionDialog.Listener {
        void onResolutionSelected(int id);
    }

    public String tag = "CloudPlayerActivity";
    /**
     * Taken from the intent's userPhoneId extra and possibly null. It is also the key for the
     * stored classification.
     */
    public String phoneId;
    /**
     * Either the SDK's current start config or one built from the intent. It is set in onCreate
     * before any other method here reads it.
     */
    public StartConfig config;
    /**
     * The intent's extras, or an empty Bundle. The launch thread reads it, while the
     * classification request and reboot receive copies.
     */
    public Bundle launchBundle;
    public View loadingView;
    /**
     * Holds the inflated menu while it is shown and null otherwise; the float button toggles on
     * this.
     */
    public View menu;
    public PipOrientationListener pipListener;
    /** The resolution chosen last (-1 before any). */
    public int resolutionId = -1;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept so that onDestroy can interrupt it.
     */
    private Thread launch;
    /** The cloud phone's payment requests (extend messages of type "payment") go to the host. */
    private final PlayerExtraAction payment = new PlayerExtraAction(message -> { }) {
        @Override
        public void onPartReceived(JSONObject data) {
            // A config built from the intent has no listener, so payment requests from such a
            // launch are dropped.
            if (config.listener != null) {
                config.listener.onPayment(CloudPlayerActivity.this, data.toString());
            }
        }
    };

    public final ResolutionListener resolutionListener = id -> {
        // The id is stored first. Any id other than the 720 button, including an unexpected one,
        // requests profile 0.
        resolutionId = id;
        // the engine's stream profile: 1 the 720p one, 0 the cloud phone's full resolution
        AcsPlayer.nativeReqProfile(id == R.id.sq_cloudplay_ctrl_dialog_rs_type_720 ? 1 : 0);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ViewHelper.hideNavigation(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unisdk_activity_cloud_player);
        // getExtras is null when the intent carries none; the empty Bundle lets the later
        // getString calls return null instead of failing.
        launchBundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        phoneId = launchBundle.getString("userPhoneId");
        config = CloudSdk.getInstance().getStartConfig();
        // The SDK's config is used only for the same phone id. Example: an intent for phone B
        // while the SDK holds phone A's config builds a new one from the intent's token, secret,
        // id and package, with no listener.
        if (config == null || !TextUtils.equals(phoneId, config.userPhoneId)) {
            // a launch of its own (a launcher shortcut): the default UI
            config = new StartConfig.Builder(launchBundle.getString("accessToken"), launchBundle.getString("secretKey"))
                    .setUserPhoneId(phoneId).setPkgName(launchBundle.getString("pkgName")).create();
        }
        // Uses a classification stored earlier; for a phone with none stored, only the start
        // orientation decides.
        onClassifyChanged(config);
        showLoading();
        setUpFloatButton();
        pipListener = new PipOrientationListener(this, this);
        // A copy, so keys the request adds or removes don't reach launchBundle.
        Bundle classify = new Bundle(launchBundle);
        HttpApiDispatch.reqGetCloudPhoneClassify(classify, new CloudPhoneClassifyListener(this, config));
        payment.actionType = "payment";
        payment.start();
        // Comes last because both launch outcomes use loadingView, which showLoading has set by
        // now.
        launch();
    }

    /** Portrait for a phone, landscape for a tablet (as classified) or a landscape start. */
    public void onClassifyChanged(StartConfig startConfig) {
        // Example: a tablet with orientation 0 gives sensor landscape, and a mobile or
        // unclassified phone with orientation 1 also gives landscape. Only a non-tablet with
        // orientation 0 stays in portrait.
        boolean tablet = "tablet".equals(SpConst.getCloudPhoneClassify(this, phoneId));
        setRequestedOrientation(tablet || startConfig.orientation != 0
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void showLoading() {
        // A host view may already have a parent, so it is detached before it is added to the
        // container.
        loadingView = config.loadingUIConfig.startLoadingView != null ? config.loadingUIConfig.startLoadingView : new CloudPlayLoadingView(this);
        if (loadingView.getParent() instanceof ViewGroup) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        ((ViewGroup) findViewById(R.id.cloud_player_loading_container)).addView(loadingView);
        if (loadingView instanceof BaseStartLoadingView) {
            ((BaseStartLoadingView) loadingView).startLoading();
        }
    }

    private void launch() {
        RequestManager rm = RequestManager.getInstance();
        // RequestManager is a shared instance. The bundle is put and start is called on this
        // thread, then its bundle is copied before posting, so the main thread gets its own copy.
        launch = new Thread(() -> {
            try {
                rm.putBundle(launchBundle);
                rm.start(this);
                Bundle stream = new Bundle(rm.getBundle());
                main.post(() -> onLaunched(stream));
            } catch (Throwable e) {
                Log.w(tag, "launch failed " + e);
                main.post(() -> onLaunchFailed(String.valueOf(e.getMessage())));
            }
        }, "cloud-launch");
        launch.start();
    }

    private void onLaunched(Bundle stream) {
        // The result can arrive after the screen has closed, and then the views and fragments are
        // left alone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A launch that returns without an address, such as an empty bundle, is treated as a
        // failure.
        if (TextUtils.isEmpty(stream.getString("address"))) {
            onLaunchFailed("no stream address");
            return;
        }
        if (loadingView instanceof BaseStartLoadingView) {
            ((BaseStartLoadingView) loadingView).finishLoading();
        }
        loadingView.setVisibility(View.GONE);
        PlayerFragment player = new PlayerFragment();
        player.setArguments(stream);
        // The commit goes through even if the activity's state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.cloud_player_fragment_player, player).commitAllowingStateLoss();
    }

    /**
     * Only a BaseStartLoadingView shows the error; any other loading view stays on screen
     * unchanged.
     */
    private void onLaunchFailed(String message) {
        if (loadingView instanceof BaseStartLoadingView) {
            ((BaseStartLoadingView) loadingView).onError(message);
        }
    }

    private void setUpFloatButton() {
        FloatUIConfig ui = config.floatUIConfig;
        ImageView button = findViewById(R.id.floatIconLayout);
        // Hidden unless the host asked for the float window, so a default FloatUIConfig leaves it
        // hidden.
        button.setVisibility(ui.isAutoOpenFloatWindow ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (ui.floatBtnSize != null) {
            // The size is applied as raw pixels, whereas the location is converted from dp.
            lp.width = ui.floatBtnSize.getWidth();
            lp.height = ui.floatBtnSize.getHeight();
        }
        // Needs exactly two entries. For example, {16, 80} becomes a left margin of 16dp and a top
        // margin of 80dp, converted for screen density.
        if (ui.floatIconLocation != null && ui.floatIconLocation.length == 2) {
            lp.leftMargin = dp(ui.floatIconLocation[0]);
            lp.topMargin = dp(ui.floatIconLocation[1]);
        }
        button.setLayoutParams(lp);
        applyIcon();
        button.setOnClickListener(v -> {
            applyIcon();
            // A shown menu is removed; otherwise a new one is inflated.
            if (menu == null) {
                showMenu();
            } else {
                hideMenu();
            }
        });
    }

    /** The host's icon arrives when its load ends, so it is taken again on each use. */
    private void applyIcon() {
        FloatUIConfig ui = config.floatUIConfig;
        ImageView button = findViewById(R.id.floatIconLayout);
        // The drawable wins over the resource id; with neither set, the layout's own image stays.
        if (ui.floatIconDrawable != null) {
            button.setImageDrawable(ui.floatIconDrawable);
        } else if (ui.floatIconResId != 0) {
            button.setImageResource(ui.floatIconResId);
        }
    }

    private int dp(int value) {
        // Example: 16dp at density 2.0 gives 32 pixels; the fractional part is dropped by the
        // cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void showMenu() {
        FloatUIConfig ui = config.floatUIConfig;
        FrameLayout container = findViewById(R.id.float_menu_container);
        // Falls back to the built-in menu layout when no layout id is set. Each show inflates a
        // new view, since hideMenu discards the old one.
        menu = LayoutInflater.from(this).inflate(ui.floatMenuLayoutResId != 0 ? ui.floatMenuLayoutResId : R.layout.cp_menu_live, container, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, ui.floatMenuGravity);
        container.addView(menu, lp);
        // Host ids and the player's panel ids share one click handler; ids missing from the
        // inflated layout are skipped.
        if (ui.customizeViewIds != null) {
            for (int id : ui.customizeViewIds) {
                View item = menu.findViewById(id);
                if (item != null) {
                    item.setOnClickListener(this::onMenuItemClick);
                }
            }
        }
        for (int id : new int[]{R.id.sq_cloudplay_ctrl_panel_btn_reboot, R.id.sq_cloudplay_ctrl_panel_btn_exit, R.id.sq_cloudplay_ctrl_panel_btn_resolution}) {
            View item = menu.findViewById(id);
            if (item != null) {
                item.setOnClickListener(this::onMenuItemClick);
            }
        }
    }

    public void hideMenu() {
        if (menu != null) {
            ((ViewGroup) findViewById(R.id.float_menu_container)).removeView(menu);
            menu = null;
        }
    }

    /** The host's listener first; what it leaves, the player's own panel buttons do. */
    private void onMenuItemClick(View v) {
        // A host that returns true takes over the click, including clicks on the player's own
        // panel buttons.
        if (config.listener != null && config.listener.onMenuClick(this, v)) {
            hideMenu();
            return;
        }
        int id = v.getId();
        if (id == R.id.sq_cloudplay_ctrl_panel_btn_reboot) {
            CloudSdk.getInstance().reboot(new Bundle(launchBundle));
        } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_exit) {
            CloudSdk.getInstance().stop(this);
        } else if (id == R.id.sq_cloudplay_ctrl_panel_btn_resolution) {
            new ResolutionDialog(this, R.layout.unisdk_dialog_select, resolutionListener);
        }
        // The menu closes after every click that reaches this point, whichever button was pressed.
        hideMenu();
    }

    /** Asks whether to leave, in the host's dialog; the choice goes to the float UI's listener. */
    @Override
    public void onBackPressed() {
        DialogUIConfig ui = config.dialogUIConfig;
        // Each back press inflates a new dialog. A custom layout needs the title, cancel and
        // confirm ids used below.
        View view = LayoutInflater.from(this).inflate(ui.customizeDialogXmlId != 0 ? ui.customizeDialogXmlId : R.layout.cp_dialog_default_sdk, null);
        Dialog dialog = new Dialog(this, R.style.cpSDKCustomDialog);
        dialog.setContentView(view);
        TextView title = view.findViewById(R.id.sq_cloudplay_msg_dialog_title);
        TextView cancel = view.findViewById(R.id.sq_cloudplay_msg_dialog_cancel);
        TextView ok = view.findViewById(R.id.sq_cloudplay_msg_dialog_confirm);
        if (ui.titleAlert != null) {
            title.setText(ui.titleAlert);
        }
        if (ui.cancelColor != null) {
            // Must be a colour string that Color.parseColor accepts, such as #FF0000.
            cancel.setTextColor(Color.parseColor(ui.cancelColor));
        }
        if (ui.alertTextDefine != null && ui.alertTextDefine.btn_exit != null) {
            // Only the first entry of btn_exit is used.
            ok.setText(ui.alertTextDefine.btn_exit[0]);
        }
        // Both buttons report their shown text to the float UI listener; only confirm also stops
        // the session.
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            exitChosen(cancel.getText().toString());
        });
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            exitChosen(ok.getText().toString());
            CloudSdk.getInstance().stop(this);
        });
        dialog.show();
    }

    private void exitChosen(String choice) {
        IFloatUIEventListener listener = config.floatUIConfig.floatUIEventListener;
        if (listener != null) {
            listener.onFloatUIEvent(IFloatUIEventListener.EVENT_EXIT_CHOSEN, choice);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The orientation listener runs only while the activity is in picture-in-picture.
        if (isInPictureInPictureMode) {
            pipListener.enable();
        } else {
            pipListener.disable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the launch thread only signals it. A success it still posts is dropped by
        // onLaunched's finishing check.
        pipListener.disable();
        payment.stop();
        if (launch != null) {
            launch.interrupt();
        }
    }
}
