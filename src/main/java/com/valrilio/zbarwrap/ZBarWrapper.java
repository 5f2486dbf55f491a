/*
 * Turns a caller-supplied RelativeLayout into a barcode-scanning screen. startScanner opens the
 * camera, configures a ZBar ImageScanner for the requested symbologies, and builds a header text,
 * a bottom bar with Cancel and, where available, Flash buttons, and a frame that holds a
 * CameraPreview. Each preview frame is scanned as a greyscale image. The first nonzero scan result
 * turns the flash off, releases the camera, joins the decoded data, destroys the scanner, empties
 * the parent and passes the string to ZBarWrapperI.barcodeRead. Cancel performs the same teardown
 * through killScanner and then calls barcodeCanceled. bPreviewing controls a focus loop that asks
 * for focus again one second after each focus attempt completes.
 */
package com.valrilio.zbarwrap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarWrapper {
	// Member variables
	private Handler autoFocusHandler = null;
	private Camera mCamera = null;
	private ImageScanner scanner = null;
	private CameraPreview mPreview = null;
	private RelativeLayout m_vParent = null;
	private ZBarWrapperI zBarCallback = null;
	/**
	 * Set to true once the preview is about to exist and cleared by every teardown path; the
	 * autofocus loop checks it so that it stops after scanning ends.
	 */
	private boolean bPreviewing = false;
	
	static {
		// Loads the native iconv library once, when the class is initialized, before any ZBar
		// object the methods create.
		System.loadLibrary("iconv");
	}
	
	/**
	 * iCodeFlags bits: 1 enables CODE39, 2 QRCODE, 4 EAN13. Color strings go to Color.parseColor,
	 * which throws on bad input.
	 */
	public void startScanner(Activity activity, RelativeLayout vParent, String sBackgroundRGB, String sTextRGB, int iCodeFlags, int iXDensity, int iYDensity, ZBarWrapperI callback) throws Exception
	{
		if (activity == null)
		{
			throw new Exception("The activity parameter must not be null!");
		}
		
		if (vParent == null)
		{
			throw new Exception("The RelativeLayout parent must not be null!");
		}
		
		if (callback == null)
		{
			throw new Exception("The ZBarWrapperI interface must not be null!");
		}
		
		if (!isCameraAvailable(activity))
		{
			throw new Exception("A suitable camera is not available on this device");
		}
		
		// The parent and callback are stored before the camera opens, because teardown
		// (killControls) and result delivery read these fields later.
		m_vParent = vParent;
		zBarCallback = callback;
		
		// Camera.open() opens the first back-facing camera and returns null when the device has
		// none, which is why the null check follows.
		mCamera = getCameraInstance();
		if (mCamera == null)
		{
			throw new Exception("Unable to retrieve an instance to the camera!");
		}
	
		autoFocusHandler = new Handler();
	
		try {
			setupScanner(iCodeFlags, iXDensity, iYDensity);
		}
		catch (Exception e)
		{
			// Only the message of the original exception is carried over into the new one.
			throw new Exception(e.getMessage());
		}
		
		if (scanner == null)
		{
			releaseCamera();
			throw new Exception("Unable to create an instance of the ZBar ImageScanner object!");
		}

		// Set before the preview is built, so the first focus completion, which surfaceChanged
		// triggers, already sees the flag and schedules the next focus.
		bPreviewing = true;
		mPreview = new CameraPreview(activity, mCamera, previewCb, autoFocusCb);
		if (mPreview == null)
		{
			bPreviewing = false;
			scanner.destroy();
			scanner = null;
			releaseCamera();
			throw new Exception("Unable to create a CameraPreview object!");
		}
		try {
			createControls(activity, vParent, sBackgroundRGB, sTextRGB);
		}
		catch (RuntimeException e)
		{
			// A colour string that Color.parseColor() rejects; nothing has been added to vParent yet.
			scanner.destroy();
			scanner = null;
			releaseCamera();
			throw e;
		}
		
		((FrameLayout) vParent.findViewById(9004)).addView(mPreview);
		// Tapping the preview area requests a focus with autoFocusCb, so while bPreviewing holds
		// the tap also restarts the one-second loop.
		vParent.findViewById(9004).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
			    if (mCamera != null)
			    mCamera.autoFocus(autoFocusCb);
			}
		});
	}

	/**
	 * Uses symbol type 0 to switch every symbology off, then enables only those whose bit is set.
	 * For example, iCodeFlags 5 (binary 101) enables CODE39 and EAN13 but not QRCODE, and 0 leaves
	 * nothing enabled. Type 0 also applies the X and Y densities to all symbologies.
	 */
	private void setupScanner(int iCodeFlags, int iXDensity, int iYDensity) throws Exception
	{
		scanner = new ImageScanner();
		if (scanner == null)
			throw new Exception("Unable to create an ImageScanner object");
		
        scanner.setConfig(0, Config.ENABLE, 0);										// Disable all symbologies
        
        if ((iCodeFlags & 1) == 1)
		{
            scanner.setConfig(Symbol.CODE39, Config.ENABLE, 1);
		}
		if ((iCodeFlags & 2) == 2)
		{
            scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
		}
		if ((iCodeFlags & 4) == 4)
		{
            scanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);
		}
		
        scanner.setConfig(0, Config.X_DENSITY, iXDensity);
        scanner.setConfig(0, Config.Y_DENSITY, iYDensity);
        // The disable-then-enable sequence is repeated after the densities are set, which leaves
        // the same set of symbologies enabled.
        scanner.setConfig(0, Config.ENABLE, 0);
        
        if ((iCodeFlags & 1) == 1)
		{
            scanner.setConfig(Symbol.CODE39, Config.ENABLE, 1);
		}
		if ((iCodeFlags & 2) == 2)
		{
            scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
		}
		if ((iCodeFlags & 4) == 4)
		{
            scanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);
		}
	}
	
	/**
	 * Removes every child of the parent, including views the caller added before startScanner, not
	 * only the ones createControls built.
	 */
	private void killControls()
	{
		if (m_vParent != null)
		{
			m_vParent.removeAllViews();
		}
	}
	
    /**
     * Checks only that the device declares a camera feature, not whether the camera can be opened
     * right now.
     */
    public static boolean isCameraAvailable(Context c) {
    	PackageManager pm = c.getPackageManager();
    	return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

	public Camera getCameraInstance(){
		return Camera.open();
	}

	/**
	 * Runs for each preview frame while it is attached to the camera. The frame is read as Y800
	 * (8-bit luminance), which matches the leading luminance plane of the default NV21 preview
	 * format.
	 */
	private PreviewCallback previewCb = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (mCamera == null)
				Log.d("Vanity", "onPreviewFrame() - Camera is NULL!");
			else
				Log.d("Vanity", "onPreviewFrame() - Camera is NOT NULL");

			// Frames that arrive after releaseCamera has cleared mCamera are ignored.
			if (mCamera == null)
			{
				Log.d("Vanity", "previewCb() - Camera is NULL, quitting");
				return;
			}

		    Camera.Parameters parameters = camera.getParameters();
		    if (parameters == null)
		    {
				Log.d("Vanity", "previewCb() - Camera.Parameters is null, quitting");
				return;
		    }
			    
		    int iWidth = 0;
			int iHeight = 0;
		    Camera.Size size = parameters.getPreviewSize();
		    if (size == null)
		    {
		    	Log.d("Vanity", "previewCb() - Camera preview size cannot be zero, quitting");
		    	return;
		    }
		    Log.d("Vanity", "previewCb() - Preview size=w:" + iWidth + ", h:" + iHeight);
		    // The image dimensions come from the current preview size, so data must hold a frame
		    // of exactly that size.
		    Image barcode = new Image(size.width, size.height, "Y800");
		    if (barcode == null)
		    {
		    	return;
		    }
		    Log.d("Vanity", "previewCb() - Image is " + barcode.getWidth() + "x" + barcode.getHeight());
		    barcode.setData(data);
		    if (scanner == null)
		    {
		    	Log.d("Vanity", "previewCb() - scanner is null, quitting here");
		    	return;
		    }
		    
		    Log.d("Vanity", "previewCb() - calling scanImage() on the image");
			int result = scanner.scanImage(barcode);
			// Only the image is destroyed here; the symbols stay in the scanner until getResults
			// reads them below.
			barcode.destroy();

			if (result != 0) 
			{
				Log.d("Vanity", "previewCb() - got a result, killing the camera");
				mCamera.cancelAutoFocus();
				bPreviewing = false;
				
				if (camera.getParameters().getFlashMode() != null)
				{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				}
				// The camera is released before the results are read, because the results come
				// from the scanner, not the camera.
				releaseCamera();

				//
				// Get the results 
				//
				SymbolSet syms = scanner.getResults();
				StringBuffer sb = new StringBuffer();
				// Symbol data is joined with no separator. For example, two symbols "123" and
				// "ABC" give "123ABC", and symbols with null data add nothing.
				for (Symbol sym : syms) {
					if (sym.getData() != null)
						sb.append(sym.getData());
				}
				scanner.destroy();
				scanner = null;
				
				// The parent is emptied before the callback runs, so the caller receives an empty
				// layout together with the result.
				killControls();
				
				if (zBarCallback != null)
				{
					zBarCallback.barcodeRead(sb.toString());
				}
			}
		}
	};
	
	/**
	 * Public teardown, also used by the Cancel button. It relies on a successful startScanner
	 * because it uses mCamera and scanner directly. mPreview is cleared only after releaseCamera,
	 * because releaseCamera calls mPreview.setCamera(null).
	 */
	public void killScanner()
	{
		mCamera.cancelAutoFocus();
		bPreviewing = false;
		if (mCamera.getParameters().getFlashMode() != null)
		{
			Camera.Parameters p = mCamera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(p); 
		}
		releaseCamera();		
		mPreview = null;
		scanner.destroy();
		scanner = null;
		killControls();
		System.gc();
	}

	// Mimic continuous auto-focusing
	private AutoFocusCallback autoFocusCb = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (bPreviewing)
				autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
	
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (bPreviewing && mCamera != null)
					mCamera.autoFocus(autoFocusCb);
		}
	};
	
	/**
	 * Running this on a camera that is already released does nothing, because mCamera is null
	 * afterwards. The frame callback is detached before stopPreview and release, so no frame
	 * reaches previewCb after the camera is gone.
	 */
	private void releaseCamera() {
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.cancelAutoFocus();
            
            bPreviewing = false;
    		if (mCamera.getParameters().getFlashMode() != null)
    		{
        		Camera.Parameters p = mCamera.getParameters();
        		p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        		mCamera.setParameters(p);
    		}
            
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
	
	/**
	 * Views get fixed ids: 9000 is the header text, 9001 the bottom bar, 9002 Cancel, 9003 Flash
	 * and 9004 the preview frame. The frame sits below 9000 and above 9001, so the preview fills
	 * the space between them, and startScanner looks it up by id 9004 afterwards.
	 */
	private void createControls(Activity a, RelativeLayout vParent, String sBackgroundRGB, String sTextRGB)
	{
		Log.d("Vanity", "createControls:backgroundColor=" + sBackgroundRGB + ", textColor=" + sTextRGB);
		TextView tView = new TextView(a);
		tView.setId(9000);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		tView.setLayoutParams(params); 
		tView.setPadding(2, 4, 2, 4);		
		tView.setBackgroundColor(Color.parseColor(sBackgroundRGB));
		tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tView.setTextColor(Color.parseColor(sTextRGB));
		tView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);

		tView.setText("Place the code within the viewing area, it will be scanned automatically. Use Flash if light is low.");
        vParent.addView(tView);

        RelativeLayout rl = new RelativeLayout(a);
        rl.setId(9001);
        params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.setLayoutParams(params); 
		rl.setPadding(4, 4, 4, 4);
		rl.setBackgroundColor(Color.parseColor(sBackgroundRGB));
        vParent.addView(rl);
        
        Button b = new Button(a);
        b.setId(9002);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(2, 0, 0, 0);
		b.setLayoutParams(params); 
		b.setBackgroundColor(Color.TRANSPARENT);
		b.setTextColor(Color.parseColor(sTextRGB));
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		b.setText("Cancel");
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View view) 
			{
				killScanner();
				if (zBarCallback != null)
				{
					zBarCallback.barcodeCanceled();
				}
			}
		});
		rl.addView(b);
	
		// Flash is offered only when the camera reports a flash mode, so the click handler below
		// can call equals on getFlashMode.
		if (mCamera.getParameters().getFlashMode() != null)
		{
	        b = new Button(a);
	        b.setId(9003);
	        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, 2, 0);
			b.setLayoutParams(params); 
			b.setBackgroundColor(Color.TRANSPARENT);
			b.setTextColor(Color.parseColor(sTextRGB));
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			b.setText("Flash");
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) 
				{
			        Camera.Parameters p = mCamera.getParameters();
			        // Any mode other than torch, including auto or on, switches to torch; torch
			        // switches to off.
			        if (!p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
			        {
			            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			        }
			        else 
			        {
			            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			        }
			        mCamera.setParameters(p); 				        
				}
			});
			rl.addView(b);
		}

        FrameLayout fl = new FrameLayout(a);
        fl.setId(9004);
        params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.BELOW, 9000);
        params.addRule(RelativeLayout.ABOVE, 9001);
		fl.setLayoutParams(params); 
		
        vParent.addView(fl);
	}
}
