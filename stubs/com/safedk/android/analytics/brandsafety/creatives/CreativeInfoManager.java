// Stand-in for the ad-monitoring service's creative tracker, which no registry here serves: the
// reports do nothing, and a response is handed back as given, so requests load as without it.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class CreativeInfoManager
{
	public static void onResourceLoaded(String sdkPackage, WebView view, String url)
	{
	}
	
	public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view, WebResourceRequest request, WebResourceResponse response)
	{
		return response;
	}
}
