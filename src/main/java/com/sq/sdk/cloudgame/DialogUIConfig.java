package com.sq.sdk.cloudgame;

/** The player's own dialogs: their layout (ids title, message, cancel, ok), title, cancel colour and texts. */
public class DialogUIConfig {
    public int customizeDialogXmlId;
    public String titleAlert;
    /**
     * Read with Color.parseColor, e.g. "#FF0000"; a malformed string throws when the exit dialog
     * opens.
     */
    public String cancelColor;
    public AlertTextDefine alertTextDefine;

    /** Texts as {Chinese, English}. */
    public static class AlertTextDefine {
        public String[] btn_exit;
        public String[] idle_foreground_tips;
    }
}
