/* Stand-in for the Umeng analytics + share SDK (not served by a registry here): only the members the app calls; records and shares nothing. */
package com.umeng.socialize;

public class ShareContent {
    public String mTargetUrl;
    public String mText;
    public String mTitle;
}
