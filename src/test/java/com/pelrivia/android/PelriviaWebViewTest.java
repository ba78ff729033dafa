/*
 * Exercises PelriviaWebView through RecordingWebView, whose calls list records each native
 * callback in order, on a fresh Robolectric activity per test. ShadowPaddedImageReader stands in
 * for ImageReader so CPU buffer capture has frames to read. Other renderer behaviour comes from
 * ShadowWebView, and WebViewClient callbacks are often invoked directly. The tests cover bitmap,
 * CPU buffer and web surface capture, load, click, error and crash reporting, the JavaScript
 * bridges, visibility and teardown. Many steps idle the main looper because the view posts its
 * reports there before they reach calls.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrivia.android.RecordingWebView.RecordingWebSurface;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPaddedImageReader.class)
public class PelriviaWebViewTest
{
	private Activity activity;
	
	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}
	
	/**
	 * This helper builds a 320 by 240 view with bitmap capture and monitors on and the software
	 * texture off, the setup most tests need.
	 */
	private RecordingWebView bitmapView()
	{
		return new RecordingWebView(activity, 320, 240, true, false, true, false);
	}
	
	private static ShadowWebView renderer(PelriviaWebView view)
	{
		return shadowOf(view.GetWebView());
	}
	
	private static WebViewClient client(PelriviaWebView view)
	{
		return renderer(view).getWebViewClient();
	}
	
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void bitmapCaptureDrawsOneSharedBitmapAtTheCurrentSize() throws Exception
	{
		// The last flag, softwareTextureForCreatives, puts the WebView on a software layer here.
		// The final assertion shows it leaves LAYER_TYPE_NONE when bitmap capture is off.
		RecordingWebView view = new RecordingWebView(activity, 320, 240, true, false, false, true);
		assertEquals(View.LAYER_TYPE_SOFTWARE, view.GetWebView().getLayerType());
		
		Bitmap first = view.CaptureTexture();
		assertEquals(Arrays.asList(320, 240, Bitmap.Config.ARGB_8888),
					 Arrays.asList(first.getWidth(), first.getHeight(), first.getConfig()));
		// The same Bitmap object is returned while the size stays the same; after Resize a new one
		// of the new size comes back.
		assertSame(first, view.CaptureTexture());
		
		view.Resize(100, 50);
		Bitmap resized = view.CaptureTexture();
		assertEquals(Arrays.asList(100, 50), Arrays.asList(resized.getWidth(), resized.getHeight()));
		assertEquals(View.LAYER_TYPE_NONE, new RecordingWebView(activity, 8, 8, false, false, false, true).GetWebView().getLayerType());
	}
	
	@Test
	public void cpuBufferCaptureCopiesRowsWithoutPaddingAndFollowsResize() throws Exception
	{
		RecordingWebView view = new RecordingWebView(activity, 2, 2, false, true, false, false);
		// In CPU buffer mode the WebView's context belongs to a display other than the default
		// one.
		assertNotEquals(Display.DEFAULT_DISPLAY, view.GetWebView().getContext().getDisplay().getDisplayId());
		// No frame has been queued yet, so acquireLatestImage returns null and the capture returns
		// null too.
		assertNull(view.CaptureAsCPUBuffer());
		
		// Rows of 8 bytes padded to a stride of 12.
		ShadowPaddedImageReader.queueFrame(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, -1, -1, -1, -1,
														 9, 10, 11, 12, 13, 14, 15, 16, -1, -1, -1, -1 }, 12);
		// closedImages is static and never reset, so the expected count is taken relative to this
		// value.
		int closedBefore = ShadowPaddedImageReader.closedImages;
		// Two rows of 2 pixels × 4 bytes = 8 bytes each are copied out of the 12-byte stride. The
		// 4 padding bytes per row are dropped, giving 16 bytes in a direct buffer, and the image
		// is closed exactly once.
		ByteBuffer buffer = view.CaptureAsCPUBuffer();
		assertTrue(buffer.isDirect());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, remaining(buffer));
		assertEquals(closedBefore + 1, ShadowPaddedImageReader.closedImages);
		// A queued frame is handed out only once, so without a new queueFrame there is nothing to
		// copy.
		assertNull("no new frame", view.CaptureAsCPUBuffer());
		
		ShadowPaddedImageReader.queueFrame(new byte[16], 8);
		// With the same 2 by 2 size and a stride of 8 (no padding), the earlier direct buffer is
		// reused rather than reallocated.
		assertSame(buffer, view.CaptureAsCPUBuffer());
		
		view.Resize(1, 3);
		// After Resize(1, 3), each row is 1 × 4 = 4 bytes in a stride of 5. The 15 bytes hold 3
		// rows, and dropping one padding byte per row leaves 12.
		ShadowPaddedImageReader.queueFrame(new byte[] { 1, 2, 3, 4, 0, 5, 6, 7, 8, 0, 9, 10, 11, 12, 0 }, 5);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, remaining(view.CaptureAsCPUBuffer()));
	}
	
	/**
	 * This reads from the buffer's position to its limit and advances the position, so the buffer
	 * is consumed.
	 */
	private static byte[] remaining(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
	
	@Test
	public void surfaceCaptureFeedsTheWebSurfaceUntilItIsDestroyed() throws Exception
	{
		// With every capture flag false the view renders into an attached WebSurface instead.
		RecordingWebView view = new RecordingWebView(activity, 64, 32, false, false, false, false);
		RecordingWebSurface surface = new RecordingWebSurface(64, 32);
		view.AttachWebSurface(surface);
		
		// In surface mode the capture draws onto the surface and returns null.
		// NotifyFrameAvailable reaches the surface only after the looper idles.
		assertNull(view.CaptureTexture());
		idle();
		assertEquals(Collections.singletonList("NotifyFrameAvailable"), surface.calls);
		
		surface.Destroy();
		// After the surface is destroyed, capture still returns null, the surface has no canvas
		// and no further notification is recorded.
		assertNull(view.CaptureTexture());
		idle();
		assertNull(surface.GetCanvas());
		assertEquals(1, surface.calls.size());
		
		// Resize still updates the reported size of a destroyed surface.
		surface.Resize(10, 20);
		assertEquals(Arrays.asList(10, 20), Arrays.asList(surface.getWidth(), surface.getHeight()));
		
		// Without a texture, GL attach and detach fail and the failure goes to Log.
		surface.AttachToGLContext(1);
		surface.DetachFromGLContext();
		// The three calls are the earlier NotifyFrameAvailable plus one Log line each for the
		// attach and detach failures.
		assertEquals(3, surface.calls.size());
		assertTrue(surface.calls.get(1), surface.calls.get(1).startsWith("Log java.lang.NullPointerException"));
	}
	
	@Test
	public void loadsReportOnHtmlLoadedOncePerStartedLoad()
	{
		RecordingWebView view = bitmapView();
		renderer(view).performSuccessfulPageLoadClientCallbacks();
		view.LoadData("<p>hi</p>", "https://game.example/");
		// LoadData goes through loadDataWithBaseURL, and OnHtmlLoaded is recorded only after the
		// idle.
		idle();
		assertEquals("<p>hi</p>", renderer(view).getLastLoadDataWithBaseURL().data);
		assertEquals(Collections.singletonList("OnHtmlLoaded"), view.calls);
		
		view.LoadUrl("https://game.example/next");
		idle();
		assertEquals("https://game.example/next", renderer(view).getLastLoadedUrl());
		assertEquals(Arrays.asList("OnHtmlLoaded", "OnHtmlLoaded"), view.calls);
		
		// A second onPageFinished of the same load is not reported.
		client(view).onPageFinished(view.GetWebView(), "https://game.example/next");
		assertEquals(2, view.calls.size());
	}
	
	@Test
	public void aTapsNavigationIsReportedAsAClickAndCancelled()
	{
		RecordingWebView view = bitmapView();
		// Touch marks a click in progress, which the next navigation consumes.
		view.Touch(10, 10);
		assertTrue(view.IsUnderClickProcessing());
		
		// Returning true cancels the navigation; its URL is reported through OnClicked and the
		// click flag is cleared.
		assertTrue(client(view).shouldOverrideUrlLoading(view.GetWebView(), RecordingWebView.request("https://ad.example/")));
		assertEquals(Collections.singletonList("OnClicked https://ad.example/"), view.calls);
		assertFalse(view.IsUnderClickProcessing());
		
		// A real touch reports the last URL and is consumed.
		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN at (1, 1) is consumed by the view and reports the last clicked URL again.
		assertTrue(view.GetWebView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertEquals(Arrays.asList("OnClicked https://ad.example/", "OnClicked https://ad.example/"), view.calls);
	}
	
	@Test
	public void navigationsWithoutATapOrWhileLoadingGoAhead()
	{
		RecordingWebView view = bitmapView();
		WebView webView = view.GetWebView();
		// With no tap pending, navigation is allowed.
		assertFalse(client(view).shouldOverrideUrlLoading(webView, RecordingWebView.request("https://a.example/")));
		
		// onPageStarted without a matching onPageFinished leaves a load in progress. A tapped
		// navigation during it is allowed, and the click flag stays set until ResetClickProcessing
		// clears it.
		client(view).onPageStarted(webView, "https://a.example/", null);
		view.Touch(5, 5);
		assertFalse(client(view).shouldOverrideUrlLoading(webView, RecordingWebView.request("https://redirect.example/")));
		assertTrue(view.IsUnderClickProcessing());
		view.ResetClickProcessing();
		assertFalse(view.IsUnderClickProcessing());
		assertEquals(Collections.emptyList(), view.calls);
	}
	
	@Test
	public void httpErrorsAndRendererCrashesAreReported()
	{
		RecordingWebView view = bitmapView();
		WebView webView = view.GetWebView();
		WebResourceResponse response = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found",
															   Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
		// The 404 is reported as OnReceivedError with the status code, the reason phrase, a
		// newline, "Url: " and the request URL.
		client(view).onReceivedHttpError(webView, RecordingWebView.request("https://game.example/x"), response);
		
		// With null details, the renderer loss is still handled: the client returns true, destroys
		// the WebView and reports OnCrashed.
		assertTrue(client(view).onRenderProcessGone(webView, null));
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertEquals(Arrays.asList("OnReceivedError 404 Not Found\nUrl: https://game.example/x", "OnCrashed"), view.calls);
	}
	
	@Test
	public void javascriptResultsAndPageMessagesReachTheNativeSide() throws Exception
	{
		RecordingWebView view = bitmapView();
		view.EvaluateJavascript("1 + 1");
		// The shadow keeps the last evaluation callback; calling it with "2" plays the renderer's
		// reply.
		renderer(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		
		view.AddScriptMessageHandler("envoy");
		// Empty and null names are ignored, so no interface is registered under them.
		view.AddScriptMessageHandler("");
		view.AddScriptMessageHandler(null);
		assertNull(renderer(view).getJavascriptInterface(""));
		assertNull(renderer(view).getJavascriptInterface(null));
		
		RecordingWebView.callFromPage(renderer(view).getJavascriptInterface("envoy"), "postMessage", "7");
		idle();
		assertEquals(Arrays.asList("OnEvaluateJavascriptResult 2", "OnJavaScriptMessage 7"), view.calls);
	}
	
	@Test
	public void resourceEventsReportRoundedSizesWithTheLastEnvironment() throws Exception
	{
		RecordingWebView view = bitmapView();
		// The resourceMonitor interface exists because monitors are enabled for this view.
		Object monitor = renderer(view).getJavascriptInterface("resourceMonitor");
		// The expected numbers match each size being rounded on its own: 1.4 and 1.4 give 1 + 1 =
		// 2, and the later 0.6 gives 1. No environment has arrived yet, so the first report ends
		// in a blank env.
		RecordingWebView.callFromPage(monitor, "onResourceEvent", "{\"jsLibraries\":[{\"size\":1.4},{\"size\":1.4}]}");
		// An event without jsLibraries only stores the environment and reports nothing. The
		// unparsable event that follows is dropped, and the next report carries "staging".
		RecordingWebView.callFromPage(monitor, "onResourceEvent", "{\"pelriviaEnv\":\"staging\"}");
		RecordingWebView.callFromPage(monitor, "onResourceEvent", "not json");
		RecordingWebView.callFromPage(monitor, "onResourceEvent", "{\"jsLibraries\":[{\"size\":0.6}]}");
		idle();
		assertEquals(Arrays.asList("OnHtmlLoadedTracked 2 ", "OnHtmlLoadedTracked 1 staging"), view.calls);
	}
	
	@Test
	public void cpuEventsReportOnlyCpuMetrics() throws Exception
	{
		RecordingWebView view = bitmapView();
		Object monitor = renderer(view).getJavascriptInterface("cpuMonitor");
		// Events whose type is not cpuMetrics are ignored.
		RecordingWebView.callFromPage(monitor, "onResourceEvent", "{\"type\":\"memory\",\"slowFrames\":9}");
		// totalBlockedMs of 12.9 is reported as 12, so the fraction is dropped rather than
		// rounded.
		RecordingWebView.callFromPage(monitor, "onResourceEvent", "{\"type\":\"cpuMetrics\",\"slowFrames\":3,\"totalBlockedMs\":12.9,\"pelriviaEnv\":\"prod\"}");
		idle();
		assertEquals(Collections.singletonList("OnCPUUsageTracked 3 12 []"), view.calls);
	}
	
	@Test
	public void setVisibleAddsToTheWindowAndResizeFollows()
	{
		RecordingWebView view = bitmapView();
		WebView webView = view.GetWebView();
		// Showing the view adds the WebView to the activity's window.
		view.SetVisible(true);
		assertNotNull(webView.getParent());
		
		// The WebView's own frame belongs to the renderer, so the window's params tell the size.
		view.Resize(200, 100);
		assertEquals(Arrays.asList(200, 100), Arrays.asList(view.layoutParams.width, view.layoutParams.height));
		
		// Hiding sets the WebView to GONE and takes it off the window; showing it again puts it
		// back.
		view.SetVisible(false);
		assertEquals(View.GONE, webView.getVisibility());
		assertNull(webView.getParent());
		view.SetVisible(true);
		assertNotNull(webView.getParent());
		// None of the visibility or resize steps reach the native side.
		assertEquals(Collections.emptyList(), view.calls);
	}
	
	@Test
	public void destroyReleasesEverythingAndDropsLateReports() throws Exception
	{
		// CPU buffer capture, monitors and a web surface are all set up here so that teardown
		// releases every one of them.
		RecordingWebView view = new RecordingWebView(activity, 4, 4, false, true, true, false);
		RecordingWebSurface surface = new RecordingWebSurface(4, 4);
		view.AttachWebSurface(surface);
		view.AddScriptMessageHandler("envoy");
		WebView webView = view.GetWebView();
		// The bridge objects are fetched before Destroy so that late page calls can still be made
		// on them afterwards.
		Object messenger = shadowOf(webView).getJavascriptInterface("envoy");
		Object resourceMonitor = shadowOf(webView).getJavascriptInterface("resourceMonitor");
		Object cpuMonitor = shadowOf(webView).getJavascriptInterface("cpuMonitor");
		
		view.Destroy();
		assertTrue(shadowOf(webView).wasDestroyCalled());
		// After Destroy the view no longer hands out its WebView, and the monitor interfaces are
		// removed from it.
		assertNull(view.GetWebView());
		assertNull(shadowOf(webView).getJavascriptInterface("resourceMonitor"));
		assertNull(shadowOf(webView).getJavascriptInterface("cpuMonitor"));
		assertNull(surface.GetCanvas());
		
		// A frame queued after teardown is never read, and both captures return null.
		ShadowPaddedImageReader.queueFrame(new byte[64], 16);
		assertNull(view.CaptureAsCPUBuffer());
		assertNull(view.CaptureTexture());
		// Late calls on the kept bridge objects produce no native reports.
		RecordingWebView.callFromPage(messenger, "postMessage", "late");
		RecordingWebView.callFromPage(resourceMonitor, "onResourceEvent", "{\"jsLibraries\":[]}");
		RecordingWebView.callFromPage(cpuMonitor, "onResourceEvent", "{\"type\":\"cpuMetrics\"}");
		idle();
		assertEquals(Collections.emptyList(), view.calls);
	}
	
	@Test
	public void destroyTakesAShownViewOffTheWindow()
	{
		RecordingWebView view = bitmapView();
		WebView webView = view.GetWebView();
		view.SetVisible(true);
		view.Destroy();
		// Destroying a shown view also takes it off the window.
		assertNull(webView.getParent());
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}
}
