/*
 * Settings panel shown over the player, with buttons, a spinner of test actions and three switches
 * that send room or engine commands. When the view is created, the audio and video switches are
 * initialised from PlayTracks. Each switch then writes back the current track mask with one bit
 * set or cleared. Spinner positions map to admin transfer, kicking, granting control, clipboard
 * and chat messages, a file submission and a JSON extension message. Tapping the panel background
 * hides the fragment. The test button needs a PlayerFragment passed through setPlayerFragment.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayTracks;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.helper.RoomCommand;
import com.cylara.utils.StringUtils;
import com.cylara.utils.AsyncRunner;
import com.galravex.cloudphone.R;

import org.json.JSONObject;

/**
 * 设置界面
 */
public final class SettingsFragment extends Fragment {
    public PlayerFragment mPlayerFragment;
    /**
     * Kept only locally and flipped by toggleTransferAdmin; each flip sends the new value rather
     * than reading the room's state back.
     */
    public boolean mTransferAdmin;            //是否转交管理员权限
    /**
     * Cycles through 1..4 and then a custom ratio; since it starts at 1, the first click sends 2.
     */
    public int mFrameAspectIndex = 1;        //画面比例档位

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupUI(view);
        // The switch listeners are attached in setupUI before the setChecked calls below, so
        // initialising the switches can fire them and call setPlayTracks.
        setRetainInstance(true); // 重建时保留fragment实例
        //读取状态做UI初始化
        int type = PlayTracks.get();
        ((Switch) view.findViewById(R.id.swAudio)).setChecked(AcsCore.hasAudio(type));
        ((Switch) view.findViewById(R.id.swVideo)).setChecked(AcsCore.hasVideo(type));
    }

    private void setupUI(View view) {
        view.findViewById(R.id.btnTest).setOnClickListener(v -> {
            if (mPlayerFragment != null) {
                mPlayerFragment.triggerSoftInput();
            }
        });

        view.findViewById(R.id.btnFrameAspect).setOnClickListener(v -> {
            mFrameAspectIndex++;
            // Trace: at 4, a click makes it 5, which sends the 804 by 414 ratio and resets to 0;
            // the next click sends 1. The full sequence is 2, 3, 4, custom, 1, 2, 3, 4, custom.
            if (mFrameAspectIndex > 4) {
                RoomCommand.setFrameAspect(804, 414);
                mFrameAspectIndex = 0;
            } else {
                RoomCommand.setFrameAspect(mFrameAspectIndex);
            }
        });

        // Sends a single app-switch key press through the input adapter.
        view.findViewById(R.id.btnMultiTask).setOnClickListener(v -> AcsInputEx.sendKeyPress(KeyEvent.KEYCODE_APP_SWITCH));

        Spinner spinner = view.findViewById(R.id.spinnerTest);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 has no action, so the spinner's initial selection callback sends
                // nothing.
                if (position == 1) {
                    toggleTransferAdmin(view.getContext());
                } else if (position == 2) {
                    // The two kick options differ only in the index array passed.
                    RoomCommand.kickOut(new int[]{0, 1});

                } else if (position == 3) {
                    RoomCommand.kickOut(new int[]{0});
                } else if (position == 4) {
                    com.cylara.acsdk.adapter.EngineBridge.getInstance().grantControl(new int[]{0, 1});
                } else if (position == 5) {
                    sendClipboardMessage();
                } else if (position == 6) {
                    //发送自定义消息
                    RoomCommand.sendChatText("!efgh自定义消息测试" + StringUtils.randomAlphanumeric(5));
                } else if (position == 7) {
                    // This call is wrapped in a lambda and handed to AsyncRunner rather than run
                    // directly on the UI thread.
                    AsyncRunner.getInstance().run(() ->
                            com.cylara.acsdk.adapter.EngineBridge.getInstance().submitFile(2, "/sdcard/Download/libapptest.so", "{\"action\":\"privateUserData\",\"userId\":\"user-001\",\"filename\":\"libapptest.so\"}", 100));
                } else if (position == 8) {
                    try {
                        //发送 json 格式的自定义数据
                        String dat = "{\"action\":\"privateUserData\",\"userId\":\"user-001\",\"filename\":\"libapptest.so\"}";
                        // A parse or send failure is swallowed silently, so this option gives no
                        // feedback on error.
                        com.cylara.acsdk.adapter.EngineBridge.getInstance().sendExtend(new JSONObject(dat));
                    } catch (Exception e) {
                        //do nothing...
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        view.findViewById(R.id.layout_settings_panel).setOnClickListener(v -> {
            //点击外部隐藏本界面
            getFragmentManager().beginTransaction().hide(SettingsFragment.this).commit();
        });

        ((Switch) view.findViewById(R.id.swCodec)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            //软件编解码开关，暂不处理
        });

        ((Switch) view.findViewById(R.id.swAudio)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            //关闭/开启音频
            int value = PlayTracks.get();
            // The mask is read fresh on each change and only the audio bit is touched, leaving the
            // video bit as it was; the video switch mirrors this.
            if (isChecked) {
                com.cylara.acsdk.adapter.EngineBridge.getInstance().setPlayTracks(value | AcsCore.TRACK_AUDIO);
            } else {
                com.cylara.acsdk.adapter.EngineBridge.getInstance().setPlayTracks(value & ~AcsCore.TRACK_AUDIO);
            }
        });

        ((Switch) view.findViewById(R.id.swVideo)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            //关闭/开启视频
            int value = PlayTracks.get();
            if (isChecked) {
                com.cylara.acsdk.adapter.EngineBridge.getInstance().setPlayTracks(value | AcsCore.TRACK_VIDEO);
            } else {
                com.cylara.acsdk.adapter.EngineBridge.getInstance().setPlayTracks(value & ~AcsCore.TRACK_VIDEO);
            }
        });
    }

    /**
     * 切换是否转交管理员权限，仅管理员可修改
     */
    private void toggleTransferAdmin(Context ctx) {
        // Admin status is read from the engine's room on each selection, so it follows any change
        // since the last toggle.
        boolean isAdmin = com.cylara.acsdk.adapter.EngineBridge.getInstance().getRoom().admin;
        if (isAdmin) {
            mTransferAdmin = !mTransferAdmin;
            com.cylara.acsdk.adapter.EngineBridge.getInstance().transferAdmin(mTransferAdmin);
            // The application context is used, so the toast is not tied to the view's activity.
            ctx = ctx.getApplicationContext();
            Toast.makeText(ctx, "mTransferAdmin=" + mTransferAdmin, Toast.LENGTH_SHORT).show();
        } else {
            ctx = ctx.getApplicationContext();
            Toast.makeText(ctx, "你不是管理员，无权限修改!", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendClipboardMessage() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "onRemoteClipChanged");
            obj.put("part", "1/1");
            obj.put("message", "!efgh剪切板测试文本" + StringUtils.randomAlphanumeric(5));
            // Any failure building or sending the JSON is swallowed, as in the spinner's JSON
            // option.
            RoomCommand.sendExtend(obj);
        } catch (Exception e) {
            //do nothing...
        }
    }

    public void setPlayerFragment(PlayerFragment fragment) {
        // Without this call the test button does nothing, because its listener checks for null.
        this.mPlayerFragment = fragment;
    }
}
