/*
 * Hosts an off-screen WebView for a native peer, produces its frames for capture and forwards
 * page, click, error, crash and script events to native methods. The constructor fixes one of
 * three capture paths: a virtual display that renders a Presentation into an ImageReader
 * (CaptureAsCPUBuffer), drawing into a reusable Bitmap (CaptureTexture), or drawing into an
 * attached WebSurface. The WebViewClient tracks load state, and Touch arms isUnderClickProcessing
 * so that the next navigation is reported as a click instead of followed. Script bridges hand
 * their work to the UI thread and check isDestroying before calling native code. Destroy raises
 * that flag before it releases the capture resources and the view.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelriviaWebView
{
	// Private static.
	private static int displayID = 0;
	
	// Private.
	private long peer;
	
	/**
	 * Supplies the system services, the window for SetVisible and the UI thread that script-bridge
	 * callbacks are posted to.
	 */
	private Activity mainActivity;
	
	private WebView webView;
	private WebViewClient webViewClient;
	
	/**
	 * Drawing target for the path that captures neither a bitmap nor a CPU buffer; it stays null
	 * until AttachWebSurface is called.
	 */
	private WebSurface webSurface;
	
	/**
	 * Chosen once in the constructor; Resize and Destroy branch on the same flags.
	 */
	private boolean isCapturingBitmap;
	private boolean isCapturingCPUBuffer;
	
	// CPU capture fields
	private ImageReader imageReader;
	/**
	 * Only created when isCapturingCPUBuffer is set; its surface belongs to imageReader, so what
	 * the Presentation shows becomes ImageReader frames.
	 */
	private VirtualDisplay virtualDisplay;
	private Presentation presentation;
	private Context displayContext;
	
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	
	private int width; 
	private int height;
	
	// Safety flags to prevent callbacks after destruction
	private final AtomicBoolean isDestroying = new AtomicBoolean(false);
	
	/**
	 * True between onPageStarted and onPageFinished; while true, handleUrlLoading lets navigations
	 * proceed unreported.
	 */
	private boolean isLoading = false;
	
	/**
	 * Reset by each onPageStarted, so only the first onPageFinished after a start reaches
	 * OnHtmlLoaded.
	 */
	private boolean isAlreadyLoaded = false;
	
	/**
	 * Set by Touch and cleared by the first navigation it causes, or by ResetClickProcessing.
	 */
	boolean isUnderClickProcessing = false;
	
	/**
	 * URL that a real touch reports through OnClicked; set on page finish and on each intercepted
	 * click navigation.
	 */
	private String lastUrl = "";
	private ResourceMonitorInterface resourceMonitor = null;
	private CPUMonitorInterface cpuMonitor = null;

	/**
	 * Used only when SetVisible adds the view to the activity's window; Resize keeps its size in
	 * step.
	 */
	WindowManager.LayoutParams layoutParams;
	
	/**
	 * Reused across CaptureAsCPUBuffer calls, so the returned buffer is overwritten by the next
	 * capture.
	 */
	private ByteBuffer persistentBuffer = null; 
	
	public PelriviaWebView(Activity mainActivity, int textureWidth, int textureHeight,
						  boolean isCapturingBitmap, boolean isCapturingCPUBuffer,
						  long peer, boolean enableResourceMonitor, boolean enableCPUMonitor,
						  boolean softwareTextureForCreatives)
	{
		this.peer = peer;
		this.mainActivity = mainActivity;
		this.isCapturingBitmap = isCapturingBitmap;
		this.isCapturingCPUBuffer = isCapturingCPUBuffer;
		width = textureWidth;
		height = textureHeight;
		
		// CPU capture renders the WebView on its own virtual display, so it must be built with
		// that display's context.
		if (isCapturingCPUBuffer) {
			// Create ImageReader for GPU→CPU transfer
			imageReader = ImageReader.newInstance(textureWidth, textureHeight, 
												  PixelFormat.RGBA_8888, 3);
			
			DisplayManager displayManager = (DisplayManager) mainActivity.getSystemService(Context.DISPLAY_SERVICE);

			virtualDisplay = displayManager.createVirtualDisplay(
							 "WebViewDisplay" + displayID, textureWidth, textureHeight, DisplayMetrics.DENSITY_DEFAULT,
							 imageReader.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);

			// Gives each instance's virtual display a distinct name, e.g. "WebViewDisplay0" then
			// "WebViewDisplay1".
			displayID++;

			Display display = virtualDisplay.getDisplay();

			displayContext = mainActivity.createDisplayContext(display);

			presentation = new Presentation(displayContext, display);
			
			// A WebView built from the Presentation's context draws to the virtual display rather
			// than the activity's screen.
			webView = new WebView(presentation.getContext());
		}
		else {
			webView = new WebView(mainActivity);

			// Software rendering only applies when bitmap capture is requested together with
			// softwareTextureForCreatives.
			if (this.isCapturingBitmap && softwareTextureForCreatives)
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// Gives the view a size to draw at even though it is not yet attached to any window.
		webView.layout(0, 0, textureWidth, textureHeight);

		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Fixed 100% scale, with overview mode and wide viewport both off, so content is laid out
		// at the texture's size.
		webView.setInitialScale(100);
		
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		webViewClient = new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/PelriviaWebView$1;->onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V");
				BrandSafetyUtils.onWebViewPageStarted("com.pelrivia", view, url);
				
			    // A new load starts: mark it in progress and allow the next onPageFinished to be
			    // reported.
			    isLoading = true;
				isAlreadyLoaded = false;
			    super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			    isLoading = false;

			    super.onPageFinished(view, url);

			    // Repeated finish callbacks for one load stop here, so cookies are flushed and
			    // native code is notified once per start.
			    if (isAlreadyLoaded) {
					return;
				}
			    
			    isAlreadyLoaded = true;
			    
				CookieManager.getInstance().flush();
			    
			    lastUrl = url;
			    
			    OnHtmlLoaded();
			}
			
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			    if (errorResponse != null) {
			    	int errorCode = errorResponse.getStatusCode();
			    	String errorDescription = errorResponse.getReasonPhrase();
			    	
			    	// The URL is appended to the reason phrase; a 404 "Not Found" reaches native
			    	// as code 404 with "Not Found", a newline, "Url: " and the request URL.
			    	errorDescription += "\nUrl: " + request.getUrl().toString();
			        OnReceivedError(errorCode, errorDescription);
			    }
			}
			
			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			    // Returning true tells the WebView the crash is handled, so the app process is not
			    // killed; the dead view is destroyed and native code told through OnCrashed.
			    if (webView != null) {
			        webView.destroy();
			    }
			    
			    OnCrashed();

			    return true;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/PelriviaWebView$1;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z");
				
				// The decision is made first so the analytics hook can be told whether the
				// navigation was handled.
				boolean handled = handleUrlLoading(request);
				
				BrandSafetyUtils.onShouldOverrideUrlLoading("com.pelrivia", view, request, handled);
				
				return handled;
			}
			
			private boolean handleUrlLoading(WebResourceRequest request)
			{
			    // Navigations during a load, such as redirects, proceed in the WebView and are
			    // never reported as clicks.
			    if (isLoading) {
			        return false;
			    }

			    // A navigation triggered by a simulated touch is reported as a click
			    if (isUnderClickProcessing) {
			        // Cleared here so only the first navigation after a Touch is reported.
			        isUnderClickProcessing = false;

			        lastUrl = request.getUrl().toString();
			        
			        OnClicked(request.getUrl().toString());

			        // Returning true cancels the navigation in the WebView; native code receives
			        // the target URL instead.
			        return true;
			    }

			    return false;
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				CreativeInfoManager.onResourceLoaded("com.pelrivia", view, url);
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
				// The default response is passed through the analytics hook, and whatever it
				// returns is served to the page.
				return CreativeInfoManager.onWebViewResponseWithHeaders("com.pelrivia", view, webResourceRequest, super.shouldInterceptRequest(view, webResourceRequest));
			}
			
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				BrandSafetyUtils.onWebViewReceivedError("com.pelrivia", view, errorCode, description, failingUrl);
			}
		};

		webView.setWebViewClient(webViewClient);
		
		// Real touches reaching the view report lastUrl as a click on ACTION_DOWN and are
		// consumed, so the page never sees them; Touch feeds onTouchEvent directly, which bypasses
		// this listener.
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{	
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{	
					OnClicked(lastUrl);
				}
		
				return true;
			}
		});

		// Not focusable and not touch-modal, so touches outside the view still go to the windows
		// behind it.
		layoutParams = new WindowManager.LayoutParams(textureWidth, textureHeight,
													  WindowManager.LayoutParams.TYPE_APPLICATION,
													  WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
													  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
													  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
													  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
													  PixelFormat.TRANSLUCENT);

		layoutParams.gravity = Gravity.START | Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 0;
		
		// The names are the global objects page scripts call, e.g.
		// resourceMonitor.onResourceEvent(json).
		if (enableResourceMonitor) {
			resourceMonitor = new ResourceMonitorInterface();
			webView.addJavascriptInterface(resourceMonitor, "resourceMonitor");
		}
		
		if (enableCPUMonitor) {
			cpuMonitor = new CPUMonitorInterface();
			webView.addJavascriptInterface(cpuMonitor, "cpuMonitor");
		}
		
		// The Presentation is shown only after the WebView is its content, which starts rendering
		// into the ImageReader.
		if (isCapturingCPUBuffer) {
			presentation.setContentView(webView);
			presentation.show();
		}
	}
	
	public void SetWebContentsDebuggingEnabled(boolean isEnabled)
	{
		if (webView != null)
		{
			// This setting is static, so it applies to every WebView in the process, not just this
			// one.
			WebView.setWebContentsDebuggingEnabled(isEnabled);
		}
	}
	
	// Copies the latest frame of the virtual display into a reusable RGBA buffer
	private ByteBuffer CaptureAsCPUBuffer() {
		if (isDestroying.get() || webView == null || !isCapturingCPUBuffer) {
			return null;
		}
		
		// Get the latest available image
		Image image = imageReader.acquireLatestImage();
		if (image == null) {
			return null;
		}
		
		try {
			Image.Plane[] planes = image.getPlanes();
			ByteBuffer buffer = planes[0].getBuffer();
			// The row stride may exceed width*4 because of padding; rows are copied individually
			// so the output is packed.
			int rowStride = planes[0].getRowStride();
			
			// 4 bytes per RGBA pixel
			int rowSize = width * 4;
			int totalSize = rowSize * height;
			
			// Reuse the same buffer - allocate once, clear and reuse each frame
			if (persistentBuffer == null) {
				persistentBuffer = ByteBuffer.allocateDirect(totalSize);
			}
			persistentBuffer.clear();
			
			// Copy row by row, skipping any row padding
			for (int row = 0; row < height; ++row) {
				int rowOffset = row * rowStride;
				// The limit is set before the position because position() throws if it exceeds the
				// current limit; with width 100 and stride 416, row 2 copies bytes 832 to 1231.
				buffer.limit(rowOffset + rowSize);
				buffer.position(rowOffset);
				persistentBuffer.put(buffer);
			}
			
			// Ready for reading
			persistentBuffer.flip();
			return persistentBuffer;
			
		} finally {
			// Always close image to return it to ImageReader's queue
			image.close();
		}
	}
	
	/**
	 * In bitmap mode it returns the same Bitmap each time, created lazily at the current size; the
	 * WebSurface path posts the frame to the surface and returns null.
	 */
	private Bitmap CaptureTexture() {
		if (!isDestroying.get() && webView != null) {
			
			if (isCapturingBitmap) {
				
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				
				if (bitmapCanvas == null) {
					bitmapCanvas = new Canvas(bitmap);
				}
				
				webView.draw(bitmapCanvas);
				return bitmap;
			}
			else {
			
				if (webSurface != null) {
					Canvas canvas = webSurface.GetCanvas();
					
					if (canvas != null) {
						webView.draw(canvas);
						webSurface.UnlockAndPostCanvas(canvas);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Must be called before the non-bitmap capture path can draw anything.
	 */
	public void AttachWebSurface(WebSurface webSurface)
	{
		this.webSurface = webSurface;
	}
	
	public void LoadData(String data, String baseUrl) {
		try {
			// Relative URLs in the HTML resolve against baseUrl; failures go to the native Log
			// instead of propagating.
			webView.loadDataWithBaseURL(baseUrl, data, "text/html; charset=utf-8", "UTF-8", null);
		} catch (Exception e) {
			Log(e.toString());
		}
	}
	
	public void LoadUrl(String url) {
		try {
			webView.loadUrl(url);
		} catch (Exception ex) {
			Log(ex.toString());
		}
	}
	
	public void EvaluateJavascript(String script) {
		// The callback receives the script result as a JSON string and passes it to native code
		// unparsed.
		webView.evaluateJavascript(script, value -> OnEvaluateJavascriptResult(value));
	}
	
	// Simulates a tap at the given point inside the WebView
	public void Touch(int x, int y)
	{
		try {
			// Armed before the events are sent, so the navigation they cause is treated as a click
			// in handleUrlLoading.
			isUnderClickProcessing = true;
		
			long downTime = SystemClock.uptimeMillis();
			// Both events share the same down time and event time, which makes the tap appear to
			// last 100 ms.
			long eventTime = SystemClock.uptimeMillis() + 100;

			if (this.webView != null) 
			{
				// A down then an up at the same point forms a tap inside the page.
				this.webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
				this.webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
			}
		} catch (Exception e) {
			Log(e.toString());
		}
	}
	
	public void SetVisible(boolean visible) {
		try {
			// Visibility changes first, so a view inside the Presentation is only shown or hidden.
			webView.setVisibility(visible ? View.VISIBLE : View.GONE);
			ViewParent parent = webView.getParent();
			
			// The view is added only when it has no parent. Hiding removes it only when it is the
			// root of the activity's window that SetVisible added, whose parent is no View; inside
			// the Presentation the view is just set to GONE.
			if (visible && parent == null)
			{
				WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(webView, layoutParams);
			}
			else if (!visible && parent != null && !(parent instanceof View))
			{
				WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
				windowManager.removeViewImmediate(webView);
			}
		} catch (Exception e) {
			Log(e.toString());
		}
	}
	
	@SuppressWarnings("deprecation")
	public void Resize(int width, int height) {
		this.width = width;
		this.height = height;
		
		layoutParams.width = width;
		layoutParams.height = height;
		
		// Relayout is needed because the view draws at the size of its last layout.
		webView.layout(0, 0, width, height);
		
		if (isCapturingBitmap) {
			// Dropping both makes CaptureTexture recreate them at the new size on its next call.
			bitmapCanvas = null;
			bitmap = null;
		}
		
		if (isCapturingCPUBuffer) {
			
			// Close existing ImageReader and recreate with new dimensions
			if (imageReader != null) {
				// The old reader is closed and replaced because an ImageReader's size cannot
				// change.
				imageReader.close();
			}
			
			imageReader = ImageReader.newInstance(width, height, 
												  PixelFormat.RGBA_8888, 3);
			
			// Resize virtual display
			if (virtualDisplay != null) {
				virtualDisplay.resize(width, height, DisplayMetrics.DENSITY_DEFAULT);
				// The display is pointed at the new reader's surface so frames come out at the new
				// size.
				virtualDisplay.setSurface(imageReader.getSurface());
			}
			
			// Update Presentation size
			if (presentation != null) {
				presentation.getWindow().setLayout(width, height);
			}
			
			// Reallocate persistent buffer
			if (persistentBuffer != null) {
				persistentBuffer = ByteBuffer.allocateDirect(width * height * 4);
			}
		}
	}
	
	public void ResetClickProcessing()
	{
		this.isUnderClickProcessing = false;
	}
	
	public boolean IsUnderClickProcessing()
	{
		return this.isUnderClickProcessing;
	}
	
	public WebView GetWebView() 
	{
		return this.webView;
	}
	
	/**
	 * JavascriptInterface methods run on a WebView background thread, so each message is handed to
	 * the UI thread, and the destroy check is made when it runs.
	 */
	private class JavaScriptMessengerInterface
	{
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void postMessage(String message)
		{
			mainActivity.runOnUiThread(() ->
			{
				// Check if already destroying or destroyed
				if (!isDestroying.get() && webView != null) {
					OnJavaScriptMessage(message);
				}
			});
		}
	}
	
	public void AddScriptMessageHandler(String handlerName)
	{
		// The name becomes a global object in the page, which scripts call as
		// name.postMessage(text); null or empty names are ignored.
		if (handlerName != null && !handlerName.isEmpty()) {
			JavaScriptMessengerInterface messengerInterface = new JavaScriptMessengerInterface();
			webView.addJavascriptInterface(messengerInterface, handlerName);
		}
	}
	
	public void Destroy() {
		
		try {
			// Set destroying flag first to stop all callbacks
			isDestroying.set(true);
			
			// Clear native pointer
			peer = 0;
			
			if (isCapturingCPUBuffer) {
				// Dismiss presentation first
				presentation.dismiss();
				
				// Release virtual display
				virtualDisplay.release();
				
				// Close ImageReader
				imageReader.close();
				
				persistentBuffer = null;
			}
			
			if (isCapturingBitmap) {
				bitmapCanvas = null;
				bitmap = null;
			}
			
			if (webSurface != null) {
				// Destroy WebSurface first
				webSurface.Destroy();
				webSurface = null;
			}
			
			if (webView != null) {
				// Remove JavaScript interfaces before destroying WebView
				if (cpuMonitor != null) {
					webView.removeJavascriptInterface("cpuMonitor");
					cpuMonitor = null;
				}
				
				if (resourceMonitor != null) {
					webView.removeJavascriptInterface("resourceMonitor");
					resourceMonitor = null;
				}
				
				// Take the view off the activity's window, then destroy WebView
				SetVisible(false);
				webView.destroy();
				webView = null;
			}
		} catch (Exception e) {
			// Log but don't throw - we're destroying anyway
			Log.e("PelriviaWebView", "Error during Destroy: " + e.getMessage());
		}
	}
	
	
	/**
	 * Callbacks implemented in native code; the Java side calls them from the UI thread or WebView
	 * callbacks.
	 */
	public native void OnHtmlLoaded();
	public native void OnEvaluateJavascriptResult(String value);
	
	public native void OnClicked(String data);
	
	public native void OnCrashed();
	
	public native void OnHtmlLoadedTracked(int resourceSizeInKB, String pelriviaEnv);
	
	public native void OnCPUUsageTracked(int slowFrames,
										 int totalBlockedMs,
										 String pelriviaEnv);
	
	public native void OnJavaScriptMessage(String data);
	
	public native void OnReceivedError(int code, String data);
	
	public native void Log(String message);
	
	/**
	 * Reports the total size of the page's script libraries once a resource event lists them.
	 */
	private class ResourceMonitorInterface {
		// Last pelriviaEnv received from JavaScript
		private String storedPelriviaEnv = null;
		
		@JavascriptInterface
		public void onResourceEvent(String json) {
			try {
				JSONObject resourceData = new JSONObject(json);
				
				// Store the latest pelriviaEnv reported by JavaScript
				if (resourceData.has("pelriviaEnv")) {
					// Kept across events, so a later event without this key still reports the last
					// value seen.
					storedPelriviaEnv = resourceData.getString("pelriviaEnv");
				}
				
				// Extract JS library information
				if (!resourceData.has("jsLibraries")) {
					Log.e("ResourceMonitor", "No jsLibraries data found!");
					// An event without jsLibraries sends no report, but any pelriviaEnv it carried
					// has already been stored.
					return;
				}
				
				JSONArray jsLibs = resourceData.getJSONArray("jsLibraries");
				double totalKB = 0;
				
				// Each size is rounded before summing: 1.4 and 2.6 KB become 1 and 3, for a total
				// of 4.
				for (int i = 0; i < jsLibs.length(); i++) {
					JSONObject lib = jsLibs.getJSONObject(i);
					double kb = lib.getDouble("size");
					
					// Round to nearest KB
					double roundedKb = Math.round(kb);
					totalKB += roundedKb;
				}
				
				final int finalTotalKB = (int) totalKB;
				// An empty string is sent when no pelriviaEnv has been seen yet.
				final String finalPelriviaEnv = (storedPelriviaEnv != null) ? storedPelriviaEnv : "";
				
				mainActivity.runOnUiThread(() -> {
					// Check if already destroying or destroyed
					if (!isDestroying.get() && webView != null) {
						OnHtmlLoadedTracked(finalTotalKB, finalPelriviaEnv);
					}
				});
				
			} catch (JSONException e) {
				Log.e("ResourceMonitor", "Error parsing resource data: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Exposes a method named onResourceEvent as well, but acts only on events whose type is
	 * "cpuMetrics" and ignores others.
	 */
	private class CPUMonitorInterface {
		// Not set by CPU events, so reports use an empty string
		private String storedPelriviaEnv = null;
		
		@JavascriptInterface
		public void onResourceEvent(String json) {
			// Track JavaScript load usage
			try {
				JSONObject resourceData = new JSONObject(json);
				String type = resourceData.optString("type");
				
				// Check if this is a CPU metrics event
				if ("cpuMetrics".equals(type)) {
					// A missing slowFrames reads as 0.
					final int slowFrames = resourceData.optInt("slowFrames");
					// Fractions are dropped, so 12.9 becomes 12; a missing value reads as NaN,
					// which casts to 0.
					final int totalBlockedMs = (int)resourceData.optDouble("totalBlockedMs");
					
					// Use the stored pelriviaEnv or empty string if not yet received
					final String finalPelriviaEnv = (storedPelriviaEnv != null) ? storedPelriviaEnv : "";
					
					mainActivity.runOnUiThread(() -> {
						// Check if already destroying or destroyed
						if (!isDestroying.get() && webView != null) {
							OnCPUUsageTracked(slowFrames, totalBlockedMs, finalPelriviaEnv);
						}
					});
				}
				
			} catch (JSONException e) {
				Log.e("CPUMonitor", "Error parsing resource data: " + e.getMessage());
			}
		}
	}
}
