/*
 * Wraps one ArcPiClear instance: it configures it, feeds it image files and reports to a
 * ProcessListener. Callers set a listener, call initPiclearEngine, then processImage, then read
 * the mark or result images or run manual edits, and end with unInit. processImage blocks the
 * calling thread, calls getProcessResult directly and then posts a message, so onProcessImgFinish
 * runs later on the Handler's thread.
 */
package com.arcsoft.demo.piclear;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.demo.utils.ArcLog;
import com.arcsoft.piclear.ArcPiClear;

import java.util.ArrayList;

public class PicClearEngine {
	
	private static final String TAG = "ArcPicClearEngine";
	
	private ProcessListener mProcessListener;
	
	private ArcPiClear mPiclear = null;
	
	private static final int PROCESS_IMG_FINISH = 2;
	private static final int PROCESS_IMG_GETRESULT = 3;
	
	public static final int HANDLER_BASIC = 1;

	public PicClearEngine() {
		mPiclear = new ArcPiClear();
		mProcessListener =  null;
	}
	
	public void setProcessListener(ProcessListener listener) {
		mProcessListener = listener;
	}
	
	/**
	 * The native calls run in a fixed order: init, photo count, photo size, mark size, then mode.
	 * The caller's markImageSize is changed in place, because its height is recomputed from its
	 * width.
	 */
	public void initPiclearEngine(int photoNum, int mode, MSize realImageSize, MSize markImageSize) {
		
		ArcLog.e(TAG, "initPiclearEngine in ");
		long initPiclearEnginetime = System.currentTimeMillis();
		
		long time = System.currentTimeMillis();
		mPiclear.ArcPiClear_Init();
		ArcLog.e(TAG, "mPiclear.ArcPiClear_Init() cost time is " + (System.currentTimeMillis() - time));
		
		time = System.currentTimeMillis();
		mPiclear.ArcPiClear_SetPhotoCount(photoNum);
		ArcLog.e(TAG, "mPiclear.ArcPiClear_SetPhotoCount() cost time is " + (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		mPiclear.ArcPiClear_SetPhotoSize(realImageSize.width, realImageSize.height);
		ArcLog.e(TAG, "mPiclear.ArcPiClear_SetPhotoSize() cost time is " + (System.currentTimeMillis() - time));

		
		time = System.currentTimeMillis();
		// keep the mark image at the aspect ratio of the real image
		markImageSize.height = (int) ((double)realImageSize.height / (double)realImageSize.width * markImageSize.width);
		// With a 2592x1944 photo and a mark width of 640, the height is 1944/2592*640 = 480, and
		// 480 is also left in the caller's MSize.
		mPiclear.ArcPiClear_SetMarkImageSize(markImageSize.width, markImageSize.height);
		ArcLog.e(TAG, "mPiclear.ArcPiClear_SetMarkImageSize() cost time is " + (System.currentTimeMillis() - time));

		time = System.currentTimeMillis();
		mPiclear.ArcPiClear_SetMode(mode);		
		ArcLog.e(TAG, "mPiclear.ArcPiClear_SetMode() cost time is " + (System.currentTimeMillis() - time));
		
		ArcLog.e(TAG, "initPiclearEngine cost time is " + (System.currentTimeMillis() - initPiclearEnginetime));
		
	}
	
	public void unInitPiclearEngine() {
		
		if(mPiclear != null ) {
			
			mPiclear.ArcPiClear_UnInit();		
		}
		
	}
	
	public ArcPiClear getArcPiClear() {
		return mPiclear;
	}
	
	
	public int[] getRealImageSize() {
		
		// ArcPiClear_GetCropImageSize is called once for each dimension, and the result is
		// returned as {width, height}.
		return new int[] {mPiclear.ArcPiClear_GetCropImageSize().width, mPiclear.ArcPiClear_GetCropImageSize().height};
	}
	
	public byte[] getResult() {
		return mPiclear.ArcPiClear_GetResult();	
	}
	
	
	/**
	 * Paths are handled in list order. A null entry or a non-zero return code is only logged and
	 * never stops the loop, and an empty list still fires both callbacks. A listener must be set
	 * first, because it is used without a check.
	 */
	public void processImage(ArrayList<String> fileList) {
		
		long ImageProcesstime = System.currentTimeMillis();
		
		for(String filePath : fileList) {

			ArcLog.d(TAG, "file path = " + filePath);		
			int ret = 0;
			
			if(filePath != null ) {
				
				ret = mPiclear.ArcPiClear_ImageProcess(filePath);
				
				if(ret != ArcGlobalDef.MOK) {
					
					ArcLog.e(TAG, "error in ArcPiClear_ImageProcess() : " + filePath);
				}
				
			}else{
				
				ArcLog.e(TAG, "read file failed");
				
			}
		}
		
		ArcLog.e(TAG, "cost_time decode time = " + (System.currentTimeMillis() - ImageProcesstime));
		// This callback runs on the calling thread before the finish message is posted.
		mProcessListener.getProcessResult();
		
		synchronized (ArcGlobalDef.LOCK_OBJ2) {
			mHandler.sendEmptyMessage(PROCESS_IMG_FINISH);
		}
	
	}
	
	
	public Bitmap getMarkImage() {
		return mPiclear.ArcPiClear_GetMarkImage();
	}
	
	public byte[] getNoMarkImage() {
		return mPiclear.ArcPiClear_GetNoMaskImage();
	}
	
	public Bitmap getProcessObjectInMarkImage(int uiX,int uiY){
		return mPiclear.ArcPiClear_ProcessObjectInMarkImage(uiX, uiY);

	}
	
	public int getProcessResult() {
		return mPiclear.ArcPiClear_GetProcessResult();
	}
	
	public Bitmap ProcessManualObjectInMarkImage(byte[] pbyMask, int iFlag) {
		
		return mPiclear.ArcPiClear_ProcessManualObjectInMarkImage(pbyMask, iFlag);		
	}

	public void unInit() {
		unInitPiclearEngine();
	}	
	
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * created the engine. PROCESS_IMG_GETRESULT calls getProcessResult and then queues the finish
	 * message, the same order that processImage uses.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case PROCESS_IMG_GETRESULT:
				
				mProcessListener.getProcessResult();
				mHandler.sendEmptyMessage(PROCESS_IMG_FINISH);
				
				break;
				
			case PROCESS_IMG_FINISH:
				
				mProcessListener.onProcessImgFinish();
				break;

			default:
				break;
			}
		}
	};
}
