/*
 * Shows a camera's live preview on a SurfaceView and connects the camera to a preview-frame
 * callback and an autofocus callback supplied by the caller. The constructor switches the camera
 * to continuous-picture focus when the camera lists that mode, and in that case drops the
 * autofocus callback. When the surface is created the camera is pointed at it. On each surface
 * change the preview is stopped, rotated, re-attached, given the frame callback and restarted, and
 * then one autofocus request is made. Every callback uses whatever camera setCamera last stored.
 */
package com.valrilio.zbarwrap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    
    private PreviewCallback previewCallback;
    private AutoFocusCallback autoFocusCallback;

    @SuppressLint("InlinedApi")
    public CameraPreview(Context context, Camera camera,
            PreviewCallback previewCb,
            AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;
        Log.d("Vanity", "ZBarWrapper:CameraPreview - checking camera parameters for autofocus");
        // Walks the supported focus modes and stops at the first continuous-picture entry that it
        // manages to apply; every other mode is skipped.
        Camera.Parameters p = camera.getParameters();
        List<String> modes = p.getSupportedFocusModes();
        for (String s : modes)
        {
        	if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(s))
        		continue;
        	
    		Log.d("Vanity", "ZBarWrapper:CameraPreview - Camera supports continuous picture focus, getting setFocusMode() function");
    		try {
    			// The method is looked up by reflection, so a lookup or invoke failure is caught
    			// below instead of escaping the constructor.
    			Method m = Camera.Parameters.class.getMethod("setFocusMode", String.class);
    			Log.d("Vanity", "ZBarWrapper:CameraPreview - setFocusMode() supported...calling it");
    			m.invoke(p, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    			camera.setParameters(p);
 	        	Log.d("Vanity", "ZBarWrapper:CameraPreview - setting autoFocusCallback to null");
				// With a null callback, the autoFocus call in surfaceChanged focuses once and
				// reports nothing, so the caller's repeating focus logic is not started from here.
				autoFocusCallback = null;
    		}
    		catch (Exception e) {
    			Log.d("Vanity", "ZBarWrapper:CameraPreview - Exception getting setFocusMode()...too bad.");
    			// On failure the loop moves on to the remaining modes; on success the break below
    			// ends it.
    			continue;
			}
    		break;
        }
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        Log.d("Vanity", "ZBarWrapper:CameraPreview() - Getting SurfaceView holder");
        mHolder = getHolder();
        Log.d("Vanity", "ZBarWrapper:CameraPreview() - Setting callback");
        mHolder.addCallback(this);
        // Older Android versions require this push-buffer type for a camera preview surface; newer
        // versions ignore it.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    public void setCamera(Camera camera)
    {
        mCamera = camera;
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	Log.d("Vanity", "ZBarWrapper:surfaceCreated() called");
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // This only binds the camera to the surface. The preview itself starts in
            // surfaceChanged, which the system calls after creation.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
        	Log.d("Vanity", "ZBarWrapper:surfaceCreated() exception: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.d("Vanity", "ZBarWrapper:surfaceDestroyed() called");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	Log.d("Vanity", "ZBarWrapper:surfaceChanged() called");
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null){
            // preview surface does not exist
        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - Surfaceholder.getSurface() returned NULL...quitting");
            return;
        }

        // stop preview before making changes
        try {
        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - stopping preview");
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - Exception stopping preview: " + e.getMessage());
        }

        // start preview with new settings
        try {
            // Rotates the on-screen preview by 90 degrees to suit a portrait screen; the byte
            // arrays passed to previewCallback keep the sensor orientation.
            mCamera.setDisplayOrientation(90);
        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - setting preview display again");
            mCamera.setPreviewDisplay(mHolder);
        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - setting preview callback again");
            // The frame callback is attached while the preview is stopped, so frames delivered
            // after the restart go to previewCallback.
            mCamera.setPreviewCallback(previewCallback);
        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - starting preview");
            mCamera.startPreview();

        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - setting autoFocus callback");
            // Autofocus is only valid while a preview is running, so this request comes after
            // startPreview.
            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e){
        	Log.d("Vanity", "ZBarWrapper:surfaceChanged() - exception: " + e.getMessage());
        }
    }
}
