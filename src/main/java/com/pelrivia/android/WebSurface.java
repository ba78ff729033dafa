package com.pelrivia.android;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Canvas drawing on the Surface lands in a SurfaceTexture, and each new frame is signalled to
 * native code until Destroy runs.
 */
public class WebSurface implements SurfaceTexture.OnFrameAvailableListener {
	
	private SurfaceTexture texture;
	private Surface surface;
	private long peer;
	private int textureWidth;
	private int textureHeight;
	
	// Safety flag to prevent operations after release
	private final AtomicBoolean isDestroying = new AtomicBoolean(false);
	
	public WebSurface(int textureWidth, int textureHeight, long peer)
	{
		this.peer = peer;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
		
		texture = new SurfaceTexture(0);
		surface = new Surface(texture);
		texture.setOnFrameAvailableListener(this);
		texture.setDefaultBufferSize(textureWidth, textureHeight);
	}
	
	@Override 
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		// Check if we're still valid before notifying native code
		if (!isDestroying.get())
		{
			NotifyFrameAvailable();
		}
	}
	
	void AttachToGLContext(int texName)
	{
		try 
		{
			texture.attachToGLContext(texName);
		} 
		catch (Exception e) 
		{
			Log(e.toString());
		}
	}
	
	void DetachFromGLContext()
	{
		try 
		{
			texture.detachFromGLContext();
		} 
		catch (Exception e) 
		{
			Log(e.toString());
		}
	}
	
	public void Destroy()
	{
		// Mark as destroying immediately to prevent any callbacks
		isDestroying.set(true);
		
		// Stop calling out to native
		texture.setOnFrameAvailableListener(null);
		
		// Release the texture
		texture.release();
		
		// Release surface
		surface.release();
		
		// Null references
		texture = null;
		surface = null;
	}
	
	public void UpdateTexImage()
	{
		try
		{
			// Only update if not marked for destruction
			if (!isDestroying.get())
			{
				// updateTexImage must run on the thread that holds the GL context the texture was
				// attached to through AttachToGLContext.
				texture.updateTexImage();
			}
		} 
		catch (Exception e) 
		{
			Log(e.toString());
		}
	}
	
	public void Resize(int textureWidth, int textureHeight)
	{
		// The size is stored even after Destroy, so getWidth and getHeight report the last
		// requested size.
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
		
		try 
		{
			// Only resize if not marked for destruction
			if (!isDestroying.get())
			{
				texture.setDefaultBufferSize(this.textureWidth, this.textureHeight);
			}
		} 
		catch (Exception e) 
		{
			Log(e.toString());
		}
	}
	
	public Canvas GetCanvas()
	{
		// Check if we're valid and surface is ready
		if (!isDestroying.get() && surface != null && surface.isValid())
		{
			// Every canvas returned here must go back through UnlockAndPostCanvas before the
			// surface can be locked again.
			return surface.lockCanvas(null);
		}
		
		return null;
	}
	
	public void UnlockAndPostCanvas(Canvas canvas)
	{
		// Check if we're valid before unlocking
		if (!isDestroying.get() && canvas != null && surface != null && surface.isValid())
		{
			surface.unlockCanvasAndPost(canvas);
		}
	}
	
	public int getWidth() {
		return textureWidth;
	}
	
	public int getHeight() {
		return textureHeight;
	}
	
	public native void NotifyFrameAvailable();
	public native void Log(String message);
}
