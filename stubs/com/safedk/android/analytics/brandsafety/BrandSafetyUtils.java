// Stand-in for the ad-monitoring service's brand-safety hooks, which no registry here serves:
// the reports that the WebView client makes to it do nothing.
package com.safedk.android.analytics.brandsafety;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class BrandSafetyUtils
{
	public static void onWebViewPageStarted(String sdkPackage, WebView view, String url)
	{
	}
	
	public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, WebResourceRequest request, boolean handled)
	{
	}
	
	public static void onWebViewReceivedError(String sdkPackage, WebView view, int errorCode, String description, String failingUrl)
	{
	}
}
