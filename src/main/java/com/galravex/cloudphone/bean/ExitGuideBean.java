package com.galravex.cloudphone.bean;

/** The exit guide's settings: on (1) or off, its daily cap and the page it shows. */
public class ExitGuideBean {
    /**
     * Boxed, so a field missing from the answer stays null.
     */
    public Integer isOpen;
    public Integer dailyMaxPopTimes;
    public String pageUrl;
    public String pageName;
}
