package com.renvoria.rosommotaharika;

import android.content.Context;
import android.widget.Toast;

//This class controls what occurs when the app launches into the market for one (or many) more
//apps from the developer
public class Market40549 {

    /**
     * The Amazon check runs first, so a device that passes both checks opens the Amazon store. Any
     * other device falls through to Google Play.
     */
    public void runIntent(Context context) {

        //Query the market item id from xml file
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market40549_sublink);

        if (AppStoreLauncher.isAmazonDevice()) {

            //Open from the Amazon store
            String id = AppStoreLauncher.extractAmazonId(sublink);
            // An empty id shows a toast. The Samsung branch instead does nothing when no link
            // resolves.
            if (id.length() > 0) {
                AppStoreLauncher.openStoreLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (AppStoreLauncher.isSamsungDevice()) {

            //Resolve and open a direct store link
            String url = AppStoreLauncher.findSamsungAppUrl(context, sublink);
            if (url != null && !url.equals("")) {
                AppStoreLauncher.openStoreLink(context, url, url);
            }
        } else {

            //Open the marketlink
            String marketLink = "market://" + sublink;

            //Create a web link
            String httpLink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {

                httpLink = "http://play.google.com/store/apps/" + sublink;
            } else {
                httpLink = "http://play.google.com/store/" + sublink;
            }
            AppStoreLauncher.openStoreLink(context, marketLink, httpLink);
        }
    }
}
