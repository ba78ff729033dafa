/*
 * Tests build PelriviaWebView through this subclass with a fixed native handle of 1L. The
 * reflective helpers reach the private captures and JavaScript interface methods, and request
 * builds a minimal main-frame GET request for WebViewClient callbacks. RecordingWebSurface keeps
 * its own calls list, so surface callbacks never mix with the view's.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays the native peer: each native call is recorded as one line, and the private captures are
 * called as JNI calls them.
 */
class RecordingWebView extends PelriviaWebView
{
	final List<String> calls = new ArrayList<>();
	
	RecordingWebView(Activity activity, int width, int height, boolean isCapturingBitmap, boolean isCapturingCPUBuffer,
					 boolean enableMonitors, boolean softwareTextureForCreatives)
	{
		// One flag fills two constructor arguments. With it true, both the resourceMonitor and
		// cpuMonitor interfaces are registered, as the tests find.
		super(activity, width, height, isCapturingBitmap, isCapturingCPUBuffer, 1L, enableMonitors, enableMonitors,
			  softwareTextureForCreatives);
	}
	
	Bitmap CaptureTexture() throws Exception
	{
		return (Bitmap) callPrivate("CaptureTexture");
	}
	
	ByteBuffer CaptureAsCPUBuffer() throws Exception
	{
		return (ByteBuffer) callPrivate("CaptureAsCPUBuffer");
	}
	
	private Object callPrivate(String name) throws Exception
	{
		// The lookup uses PelriviaWebView.class because getDeclaredMethod finds only methods
		// declared on that exact class, not inherited private ones.
		Method method = PelriviaWebView.class.getDeclaredMethod(name);
		method.setAccessible(true);
		// Anything the capture throws comes back wrapped in InvocationTargetException.
		return method.invoke(this);
	}
	
	/** Calls a method of a JavaScript interface object with one string, as the page does. */
	static void callFromPage(Object javascriptInterface, String method, String argument) throws Exception
	{
		// Only a method declared on the interface object's own class with a single String
		// parameter is found; any other name throws NoSuchMethodException.
		Method target = javascriptInterface.getClass().getDeclaredMethod(method, String.class);
		target.setAccessible(true);
		target.invoke(javascriptInterface, argument);
	}
	
	static WebResourceRequest request(String url)
	{
		// Every answer except the URL is fixed: main frame, no redirect, no gesture, GET and no
		// headers.
		return new WebResourceRequest()
		{
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
	
	@Override public void OnHtmlLoaded() { calls.add("OnHtmlLoaded"); }
	@Override public void OnEvaluateJavascriptResult(String value) { calls.add("OnEvaluateJavascriptResult " + value); }
	@Override public void OnClicked(String data) { calls.add("OnClicked " + data); }
	@Override public void OnCrashed() { calls.add("OnCrashed"); }
	/**
	 * The env is appended after a space, so a blank env leaves a trailing space in the recorded
	 * line.
	 */
	@Override public void OnHtmlLoadedTracked(int resourceSizeInKB, String pelriviaEnv) { calls.add("OnHtmlLoadedTracked " + resourceSizeInKB + " " + pelriviaEnv); }
	/**
	 * The env is wrapped in brackets, so a blank env shows as "[]".
	 */
	@Override public void OnCPUUsageTracked(int slowFrames, int totalBlockedMs, String pelriviaEnv) { calls.add("OnCPUUsageTracked " + slowFrames + " " + totalBlockedMs + " [" + pelriviaEnv + "]"); }
	@Override public void OnJavaScriptMessage(String data) { calls.add("OnJavaScriptMessage " + data); }
	@Override public void OnReceivedError(int code, String data) { calls.add("OnReceivedError " + code + " " + data); }
	@Override public void Log(String message) { calls.add("Log " + message); }
	
	/** The native side of a WebSurface. */
	static class RecordingWebSurface extends WebSurface
	{
		final List<String> calls = new ArrayList<>();
		
		RecordingWebSurface(int width, int height)
		{
			// The native handle passed here is a fixed 2L.
			super(width, height, 2L);
		}
		
		@Override public void NotifyFrameAvailable() { calls.add("NotifyFrameAvailable"); }
		@Override public void Log(String message) { calls.add("Log " + message); }
	}
}
