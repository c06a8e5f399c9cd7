package com.torvenia.o2player.brand;

import android.content.Context;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.valdanor.common.file.DeviceUtil;

/**
 * Base of the brands: the texts, images and string ids that differ between O2Brand and
 * BlankBrand. The application context and the version are read here, before a brand's
 * constructor runs and fills in the rest, so a brand can only be built once the application has
 * been created. The screens read some values under other names than the brands set them; join
 * copies them across.
 */
public abstract class BrandBase {

    /**
     * Field initializers run in order before the brand's constructor body, so context must stay
     * declared above the two lines that read it.
     */
    protected Context context = O2PlayerApplication.getInstance();
    protected String versionName = DeviceUtil.getVersionName(context);
    protected int buildNumber = DeviceUtil.getVersionCode(context);

    // Set by the brands.
    protected int logoRes;
    protected int launcherRes;
    protected int aboutLogoRes;
    protected int aboutDeviceRes;
    protected int electricQualityRes;
    protected String meName;
    protected String versionText;
    protected String noMoreDeviceText;
    protected String addServiceOrdersText;
    protected String makeSureWifiText;
    public String appName;
    public String slogan;
    public String changeDeviceText;
    public String searchingText;
    public String baiduNoteText;

    // Read by the screens, filled by join.
    public int launcherImageId;
    public int logoResId;
    public int aboutText;
    public int checkPowerTitle;
    public int notificationIcon;
    public String splashTitle;
    public String splashSubtitle;
    public String version;
    public String myDeviceTitle;
    public String titleText;
    public String singleDeviceText;
    public String searchingWarnText;
    public String notificationTitle;
    public String notificationText;
    public String shareTitle;
    /**
     * Also read at construction, so it is in the locale current when the brand is built.
     */
    public String loadingText = context.getString(R.string.wait_please);

    /**
     * Copies the values the brand's constructor set onto the names the screens read: the app
     * name is also the splash, notification and share title, the slogan the splash subtitle and
     * notification text, the launcher image the notification icon, and the "me" name the title of
     * the device pages.
     */
    void join() {
        // Call only after the brand's constructor has set its fields. A field the brand leaves
        // unset copies as 0 or null.
        splashTitle = appName;
        splashSubtitle = slogan;
        launcherImageId = launcherRes;
        // The about screen's logo comes from aboutLogoRes, not logoRes.
        logoResId = aboutLogoRes;
        aboutText = aboutDeviceRes;
        checkPowerTitle = electricQualityRes;
        version = versionText;
        myDeviceTitle = meName;
        titleText = meName;
        singleDeviceText = noMoreDeviceText;
        searchingWarnText = makeSureWifiText;
        notificationIcon = launcherRes;
        notificationTitle = appName;
        notificationText = slogan;
        shareTitle = appName;
    }
}
