package com.renvoria.rosommotaharika;

import android.content.Context;
import android.widget.Toast;

//This class controls what occurs when the app launches into the market for one (or many) more
//apps from the developer
public class Market40550 {

    /**
     * The order of checks decides the store. Amazon wins over Samsung, and Google Play is used
     * only when neither matches.
     */
    public void runIntent(Context context) {
        
        //Query the market item id from xml file
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market40550_sublink);

        if (AppStoreLauncher.isAmazonDevice()){

            String id = AppStoreLauncher.extractAmazonId(sublink);
            
            //Open from the Amazon store
            if (id.length() > 0) {
                AppStoreLauncher.openStoreLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (AppStoreLauncher.isSamsungDevice()) {

            //Resolve and open a direct store link
            String url = AppStoreLauncher.findSamsungAppUrl(context, sublink);
            // A null or empty result opens nothing and shows no message, unlike the Amazon branch.
            if (url != null && !url.equals("")) {
                AppStoreLauncher.openStoreLink(context, url, url);
            }
        } else {
            //Open the marketlink
            String marketLink = "market://" + sublink;

            //Create a web link
            String httpLink;
            // Only details? and developer? sublinks get the /apps/ path segment. Anything else is
            // appended directly after /store/.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")){

                httpLink = "http://play.google.com/store/apps/" + sublink;
            } else {
                httpLink = "http://play.google.com/store/" + sublink;
            }
            AppStoreLauncher.openStoreLink(context, marketLink, httpLink);
        }
    }
}
