package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Stand-in for the share SDK's one-key share dialog. It collects the share content as the real one
 * does, but no share platform is reachable here, so show() only tells the person that sharing is
 * not available.
 */
public class OnekeyShare {

    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String comment;
    private String site;

    /** Share without single sign-on; the stand-in signs in to nothing either way. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void show(Context context) {
        Log.i("OnekeyShare", "not shared (no share platform): " + title + " " + titleUrl + " " + text
                + " " + imageUrl + " " + comment + " " + site);
        Toast.makeText(context, "Sharing is not available", Toast.LENGTH_SHORT).show();
    }
}
