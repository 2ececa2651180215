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
        String sharable = context.getApplicationContext().getResources().getString(R.string.Market40550_sublink);

        if (AppStoreLauncher.isAmazonDevice()){

            String id = AppStoreLauncher.extractAmazonId(sharable);
            
            //Open from the Amazon store
            if (id.length() > 0) {
                AppStoreLauncher.openStoreLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (AppStoreLauncher.isSamsungDevice()) {

            //Resolve and open a direct store link
            String id = AppStoreLauncher.findSamsungAppUrl(context, sharable);
            // A null or empty result opens nothing and shows no message, unlike the Amazon branch.
            if (id != null && !id.equals("")) {
                AppStoreLauncher.openStoreLink(context, id, id);
            }
        } else {
            //Open the marketlink
            String marketLink = "market://" + sharable;

            //Create a web link
            String httpLink;
            // Only details? and developer? sublinks get the /apps/ path segment. Anything else is
            // appended directly after /store/.
            if (sharable.startsWith("details?") || sharable.startsWith("developer?")){

                httpLink = "http://play.google.com/store/apps/" + sharable;
            } else {
                httpLink = "http://play.google.com/store/" + sharable;
            }
            AppStoreLauncher.openStoreLink(context, marketLink, httpLink);
        }
    }
}
