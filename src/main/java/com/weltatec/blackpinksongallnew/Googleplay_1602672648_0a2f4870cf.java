package com.weltatec.blackpinksongallnew;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

//1602672648_0a2f4870cf, simple open market URL with sub-URL.
public class Googleplay_1602672648_0a2f4870cf
{
	public void runIntent(Context context)
	{
		final Resources resources = context.getApplicationContext().getResources();
		final String subUrl = resources.getString(R.string.Googleplay_1602672648_0a2f4870cf_sublink);
		// The Amazon store needs an id taken from the sub-URL; without one, only a toast is shown.
		if(MarketLauncher.isAmazon()) {
			String amazonId = MarketLauncher.getAmazonId(subUrl);
			if(amazonId.length() > 0) {
				MarketLauncher.openLink(context, "amzn://apps/"+amazonId, "http://www.amazon.com/gp/mas/dl/"+amazonId);
			}else{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(MarketLauncher.isAlternateStore()) {
			String resolvedUrl = MarketLauncher.resolveStoreLink(context, subUrl);
			// A null or empty resolved link opens nothing and shows no message.
			if(resolvedUrl != null && !resolvedUrl.equals("")) {
				MarketLauncher.openLink(context, resolvedUrl, resolvedUrl);
			}
		} else {
			String playUrl = "market://"+subUrl;
			String webSubLink = null;
			if(subUrl.startsWith("details?") || subUrl.startsWith("developer?")) {
				webSubLink = "http://play.google.com/store/apps/";
			} else if(subUrl.startsWith("dev?")) {
				webSubLink = "https://play.google.com/store/apps/";
			} else {
				webSubLink = "http://play.google.com/store/";
			}
			String webUrl = webSubLink+subUrl;
			MarketLauncher.openLink(context, playUrl, webUrl);
		}
	}
}
