/*
 * Runs one scripted session against a RecordingWebView subclass that prints every native callback
 * instead of recording it. The WebView is driven through Robolectric's ShadowWebView in this
 * order: register a page message handler, load HTML, capture a frame, tap and navigate, post a
 * page message, then destroy. The main looper is idled after steps whose callbacks are posted
 * there, or their output would not appear. Nothing is asserted; the printed lines are the result.
 */
package com.pelrivia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the native host's part once, with Robolectric as the Android host: run it with
 * mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	/** The native side: each call that arrives is printed. */
	static class PrintingWebView extends RecordingWebView
	{
		PrintingWebView(Activity activity)
		{
			// The view captures to a 320 by 240 bitmap with monitors on. CPU buffer capture and
			// software textures are off.
			super(activity, 320, 240, true, false, true, false);
		}
		
		@Override public void OnHtmlLoaded() { System.out.println("OnHtmlLoaded"); }
		@Override public void OnEvaluateJavascriptResult(String value) { System.out.println("OnEvaluateJavascriptResult " + value); }
		@Override public void OnClicked(String data) { System.out.println("OnClicked " + data); }
		@Override public void OnCrashed() { System.out.println("OnCrashed"); }
		@Override public void OnHtmlLoadedTracked(int resourceSizeInKB, String pelriviaEnv) { System.out.println("OnHtmlLoadedTracked " + resourceSizeInKB + " KB, env " + pelriviaEnv); }
		/**
		 * pelriviaEnv is received here but not printed.
		 */
		@Override public void OnCPUUsageTracked(int slowFrames, int totalBlockedMs, String pelriviaEnv) { System.out.println("OnCPUUsageTracked " + slowFrames + " slow frames, " + totalBlockedMs + " ms blocked"); }
		@Override public void OnJavaScriptMessage(String data) { System.out.println("OnJavaScriptMessage " + data); }
		@Override public void OnReceivedError(int code, String data) { System.out.println("OnReceivedError " + code + " " + data); }
		@Override public void Log(String message) { System.out.println("Log " + message); }
	}
	
	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PrintingWebView view = new PrintingWebView(activity);
		ShadowWebView renderer = shadowOf(view.GetWebView());
		
		view.AddScriptMessageHandler("envoy");
		// This must come before LoadData. It makes the shadow call the client's page-start and
		// page-finish callbacks on later loads, which is what produces OnHtmlLoaded.
		renderer.performSuccessfulPageLoadClientCallbacks();
		view.LoadData("<html><body><a href=\"https://example.com/offer\">Play</a></body></html>", "https://example.com/");
		shadowOf(Looper.getMainLooper()).idle();
		
		// JNI calls the private capture directly, as RecordingWebView does.
		Bitmap frame = view.CaptureTexture();
		System.out.println("CaptureTexture " + frame.getWidth() + " x " + frame.getHeight());
		
		// The tap marks a click in progress. The shadow does not navigate on its own, so the next
		// line feeds the link's navigation to the client by hand, where it is reported as
		// OnClicked and cancelled.
		view.Touch(40, 20);
		renderer.getWebViewClient().shouldOverrideUrlLoading(view.GetWebView(), RecordingWebView.request("https://example.com/offer"));
		
		// This calls the "envoy" interface's postMessage by reflection, as the page would.
		// OnJavaScriptMessage prints only once the following idle runs the posted callback.
		RecordingWebView.callFromPage(renderer.getJavascriptInterface("envoy"), "postMessage", "hello from the page");
		shadowOf(Looper.getMainLooper()).idle();
		
		view.Destroy();
		System.out.println("Destroyed");
	}
}
