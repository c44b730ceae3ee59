package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.widget.Toast;

public class Market57877
{
    public void runIntent(Context context)
    {
        String id = context.getApplicationContext().getResources().getString(R.string.Market57877_sublink);
        String url;

        if (AppUtils.isAmazon()) {
            String assetId = AppUtils.getAmazonId(id);
            if (assetId.length() > 0) {
                String appUri = "amzn://apps/" + assetId;
                url = "http://www.amazon.com/gp/mas/dl/" + assetId;
                AppUtils.openMarketLink(context, appUri, url);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (AppUtils.isMarketAvailable()) {
            url = AppUtils.resolveMarketLink(context, id);
            
            // A null or empty resolved link opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                AppUtils.openMarketLink(context, url, url);
            }
        } else {
            String appHost = "market://";
            String webHost = "";
            if (id.startsWith("details?") || id.startsWith("developer?")) {
                webHost = "http://play.google.com/store/apps/";
            } else if (id.startsWith("dev?")) {
                webHost = "https://play.google.com/store/apps/";
            } else {
                webHost = "http://play.google.com/store/";
            }

            url = appHost + id;
            String webUrl = webHost + id;
            AppUtils.openMarketLink(context, url, webUrl);
        }
    }

}
