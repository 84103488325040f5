/*
 * Hosts one photo-cleanup session: it takes a list of source photos from the launching intent, has
 * a PicClearEngine process them on a worker thread, and shows the result in a pinch-zoom view. The
 * engine posts progress to mHandler, and the processed no-mask and mask bitmaps are kept in fields
 * and swapped into the view by setImageIndex. When the moving-object toggle is on, taps are mapped
 * from screen to full-resolution image coordinates and sent to the engine, which removes or
 * restores one object. Save, back and leaving the app write the engine result to mDstPath. Cancel,
 * save and finishing after an SD-card removal set the activity result and finish. mOperateEnable
 * is a shared gate that blocks new clicks, taps and saves while one action is running.
 */
package com.arcsoft.demo.piclear;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.demo.UI.ArcRelativeLayout;
import com.arcsoft.demo.UI.OutlineTextView;
import com.arcsoft.demo.utils.ArcLog;
import com.arcsoft.demo.utils.ImageExif;
import com.arcsoft.demo.utils.Utils;
import com.arcsoft.demo.zoom.ArcTouchListener;
import com.arcsoft.demo.zoom.ArcZoomControl;
import com.arcsoft.demo.zoom.EdgeView;
import com.arcsoft.demo.zoom.ImageZoomView;
import com.arcsoft.demo.zoom.ZoomState;
import com.arcsoft.piclear.ArcPiClear;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PiClearAppActivity extends Activity implements
		View.OnClickListener, ProcessListener {

	/**
	 * Log tag for every ArcLog and Log call in this activity.
	 */
	private static final String TAG = "ArcPicClearActivity";
	/**
	 * Package looked up in onCreate only to log its version name.
	 */
	private static final String PACKAGE_NAME = "com.arcsoft.demo.piclear";

	/**
	 * When false, source photos are deleted after saving, on HANDLER_DELETE and in onDestroy.
	 */
	private boolean mKeepSrcFiles = false;

	static {
		// Loads the native ArcPiClear library once per process, before any engine object can call
		// into it.
		System.loadLibrary("ArcPiClear");
	}

	private RelativeLayout mCancelButton;
	private ImageView mCancelImageView;

	private RelativeLayout mDoneButton;
	private ImageView mDoneImageView;

    private ArcTouchListener mPinchZoomListener;
	private ArcZoomControl mZoomControl;

	/**
	 * Gate checked by switchActionBar; it is never cleared in the code shown, so taps outside the
	 * toggle mode always show or hide the bar.
	 */
	private boolean mActionBarShow = true;

	/**
	 * Set once by finish(); it stops a second finish and stops the progress dialog being shown or
	 * dismissed after finishing starts.
	 */
	private boolean mIsActivityFinished = false;

	/**
	 * Display density, used to convert the dp constants for the long-press toast into pixels.
	 */
	public float mScreenDensity = 0;
	
	/**
	 * Fewest photos the intent must supply; with fewer, onCreate finishes at once.
	 */
	private static final int MIN_PHOTO_NUM = 5;
	public static final int HANDLER_DELETE = 1;
	public static final int HANDLER_IMAGEACTION = 2;
	public static final int HIDE_DESCRIPTION = 3;
	public static final int HIDE_MANUALFAILTEXTLAYOUT = 4;	
	public static final int HIDE_PROGRESS_BAR = 5;
	public static final int HANDLER_PROGRESS_INDEX = 6;
	public static final int HANDLER_INVALIDATE = 7;
	public static final int HANDLER_FINISH = 9;
	public static final int HANDLER_SDCARD_CHANGED = 10;
	public static final int HANDLER_SPEN_FINISH = 11;
	
	/**
	 * Toast padding and height in dp, multiplied by mScreenDensity in popUpToast.
	 */
	private static final int TextView_PADDING_LEFT = 24;
	private static final int TextView_PADDING_RIGHT = 24;
	private static final int TextView_HEIGHT = 47;

	private Resources mRes;

	/**
	 * EXIF orientation of the first source file in degrees, used to rotate displayed bitmaps and
	 * tap points.
	 */
	private int mCameraDegress = 0;

	/**
	 * Object count: taken from the engine result in getProcessResult, raised on each manual remove
	 * and lowered on each recover; zero triggers the no-objects messages.
	 */
	private int mMaskNum = 0;

	private int mPhotoNum = 0;
	private ArrayList<String> mFileList = null;
	/**
	 * Processing mode passed to the engine; it stays at manual mode in this class.
	 */
	private int mMode = ArcPiClear.ARCPICLEAR_MANUAL_MODE;
	private String mDstPath = null;
	private PicClearEngine mPicClearEngine = null;
	/**
	 * Full-resolution size that tap points are scaled to; onCreate overwrites its width and height
	 * from the intent when a size array is given.
	 */
	private MSize mRealImageSize = ArcGlobalDef.CamResDef.VALUE_5M_SIZE;
	/**
	 * Size of the smaller preview ("mark") image returned by the engine; decoded preview bytes use
	 * these dimensions.
	 */
	private MSize mMarkImageSize = ArcGlobalDef.CamResDef.VALUE_VGA_SIZE;

	/**
	 * True only when the intent gave enough files and all of them exist; it decides whether
	 * onCreate builds the session and whether onDestroy cleans up.
	 */
	private boolean mBisFileExist = false;
	/**
	 * Set after a successful save so setActivityResult returns RESULT_OK with the path.
	 */
	private boolean mIsSavaButtonPressed = false;

	private ImageZoomView mImageView = null;
	private PopupWindow mPopupWindow = null;

	private Bitmap mMaskBitmap = null;
	private Bitmap mNoMaskBitmap = null;

	private int mScreenWidthInitActivity = 0;
	private int mScreenHeightInitAcitivy = 0;

	private boolean mIsLandScape = false;

	private long mCostTimeTotal = 0;
	private long mProgressTime = 0;
	private static final int HIDE_DESCRIPTION_DELAY_TIME = 5000;//5s
	/**
	 * Marks the cached no-mask bitmap as stale after a manual edit, so updateNoMarkImage
	 * re-fetches it before the next switch back.
	 */
	private boolean mNoMaskBitmapNeedUpdate = true;
	private EdgeView mEdgeView = null;

	/**
	 * Tap callback from the pinch-zoom listener; a single tap in the mask view edits one object,
	 * and any other tap toggles the action bar.
	 */
	private ArcTouchListener.MySingleTapUpCallback mMySingleTapUpCallback = new ArcTouchListener.MySingleTapUpCallback() {
		
		@Override
		public void singleTapUp(int posX, int posY) {
			// Disabling operations around the tap keeps clicks from running at the same time as
			// the engine call.
			if(mOperateEnable)
			{
				if(mToast != null)
				{
					mToast.cancel();
				}
				setOperateEnable(false);
				// Converts the view coordinate to a full-resolution image point before the engine
				// sees it.
				Point point = formScreenToImage(posX,posY);
				dealTapEvent(point);
				setOperateEnable(true);
				ArcLog.e(TAG,"point.x = " + point.x + "point.y = " + point.y);
			}
		}

		@Override
		public void doubleTapUp(MotionEvent e) {
			if(mToast != null)
			{
				mToast.cancel();
			}		
		}
		
	};

	/**
	 * Worker that initializes the engine and runs processImage; it is joined before a restart and
	 * in unInit.
	 */
	private Thread mInitEngineThread = null;

	private ArcRelativeLayout mTapFaceView = null;
	private TextView mTapFaceTextView = null;
	
	private ArcRelativeLayout mManualFailTextLayout = null;

	private RelativeLayout mShowMovingObjectButton = null;
	private ImageView mShowObjectButtonImage = null;
	private RelativeLayout mShowMovingObjectTextLayout = null;
	private TextView mShowObjectButtonText = null;
	private OutlineTextView mTVShowMovingObjectStroke = null;

	private RelativeLayout mCancelTextLayout = null;

	private ImageView mShowMovingObjectGapLine = null;
	private View mShow_object_layout_gap1 = null;
	private View mShow_object_layout_gap2 = null;
	private TextView mTextview_gap3 = null;
	
	/**
	 * Volatile because the SD-card receiver and UI callbacks read it; false while a save, finish
	 * or tap is in progress.
	 */
	volatile private boolean mOperateEnable = true;//deal with show_object_layout click and touch listener
	
	/**
	 * True while the mask bitmap (objects marked) is shown; taps then edit objects instead of
	 * toggling the action bar.
	 */
	private boolean mbMoveObjectShow = false;

	/**
	 * Main-thread handler for delayed UI work and for progress messages the engine posts through
	 * ArcPiClear_SetProgressHandler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HANDLER_DELETE:
				if (!mKeepSrcFiles) {
					long ArcPiClear_deleteSourceFile = System
							.currentTimeMillis();
					Utils.deleteSourceFile(PiClearAppActivity.this,mFileList);
					ArcLog.e(TAG,
							"ArcPiClear_deleteSourceFile is "
									+ (System.currentTimeMillis() - ArcPiClear_deleteSourceFile));
				}
				break;
			// Sent 200 ms after saveResultFile; it closes the dialog, sets the result and ends the
			// activity.
			case HANDLER_IMAGEACTION:
				hideProgressDialog();
				setActivityResult();
				finish();
				break;
			// Has no break, so after finishing it also runs the HIDE_DESCRIPTION case.
			case HANDLER_SPEN_FINISH:
				finish();
			case HIDE_DESCRIPTION:
				hide_description();
				break;
			case HIDE_MANUALFAILTEXTLAYOUT:
				hide_ManualFailTextLayout();
				break;
			case HIDE_PROGRESS_BAR:
				hideProgressDialog();
				break;
			// Polls the native progress index each time the engine signals progress.
			case HANDLER_PROGRESS_INDEX:
				if(mProgressBar != null)
				{
					mProgressBar.setProgress(mPicClearEngine.getArcPiClear().ArcPiClear_GetProgressIndex());
				}
				break;
			// Redraws the image once the progress dialog is dismissed.
			case HANDLER_INVALIDATE:
				mImageView.invalidate();
				break;
			// Sent by the SD-card receiver when the save target's card goes away.
			case HANDLER_FINISH:
				hideProgressDialog();
				setActivityResult();
				finish();
				break;
			case HANDLER_SDCARD_CHANGED:
				// Undoes the FLAG_FORCE_NOT_FULLSCREEN that the receiver added 500 ms earlier.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				break;
			default:
				break;
			}
		}
	};

	private TranslateAnimation mShowTranslateAnimation = null;
	private TranslateAnimation mHideTranslateAnimation = null;

	private Dialog mProgressingDialog = null;

	private ProgressBar mProgressBar = null;

	// Save layout
	private RelativeLayout mSaveTextLayout = null;
	private TextView mGapTextView1 = null;

	private TextView mGapTextView2 = null;

	private TextView mGapTextviewSaveLeft = null;
	
	/**
	 * Set by switchShowMovingObjectButton; when false the toggle's touches are consumed and
	 * onClick ignores it.
	 */
	private boolean mbShowMovingObjectButtonEnabled = true;

	Toast mToast = null;

	/**
	 * Shared long-press handler, attached only in portrait by setActionBarLongClickable, where
	 * button labels are hidden.
	 */
	View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			return popUpToast(v);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ArcLog.e(TAG, "onCreate start");
		// Both timestamps start here: mProgressTime decides how fast the dialog hides,
		// mCostTimeTotal is for the total-time log.
		mProgressTime = System.currentTimeMillis();
		mCostTimeTotal = System.currentTimeMillis(); 
		super.onCreate(savedInstanceState);
		mRes = getResources();
		
		//Get APK Version Name
		String PiClear_Version_Name = "";
		// A missing package only leaves the version string empty; it is used only for logging.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			PiClear_Version_Name = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Log.e(TAG, "PiClear_Version_Name = " + PiClear_Version_Name);		

		Intent intent = getIntent();
		if (intent != null) {
			int[] pictureSize = intent.getIntArrayExtra(ArcGlobalDef.ARCSOFT_PICLEAR_PICTURE_SIZE_KEY);
			mFileList = intent
					.getStringArrayListExtra(ArcGlobalDef.ARCSOFT_PICLEAR_FILE_LIST_KEY);
			mDstPath = intent.getStringExtra(ArcGlobalDef.ARCSOFT_PICLEAR_RESULTFILEPATH_KEY);
			// The size array is read as {width, height}; shorter or absent arrays leave the
			// default size untouched.
			if (mRealImageSize != null && pictureSize != null
					&& pictureSize.length >= 2) {
				mRealImageSize.height = pictureSize[1];
				mRealImageSize.width = pictureSize[0];
				ArcLog.e(TAG, "onCreate mRealImageSize.height = "
						+ mRealImageSize.height + "mRealImageSize.width = "
						+ mRealImageSize.width);
			}

			// Existence is checked only when at least MIN_PHOTO_NUM paths arrived, so a short or
			// null list leaves mBisFileExist false.
			if (mFileList != null && mFileList.size() >= MIN_PHOTO_NUM) {
				mPhotoNum = mFileList.size();
				mBisFileExist = Utils.isFileListExist(mFileList, mPhotoNum);
			}
		}
		
		// Without a full valid file list the activity ends here and none of the engine or view
		// setup runs.
		if(!mBisFileExist)
		{
			finish();
		}
		else
		{
		// Only the first file's EXIF orientation is read and applied to every displayed bitmap and
		// tap point.
		mCameraDegress = ImageExif.getExifOrientation(mFileList.get(0));
		ArcLog.e(TAG, "mCameraDegress = " + mCameraDegress);

		mPicClearEngine = new PicClearEngine();
		// The listener and progress handler are set before the worker starts, so the engine can
		// report from its first step.
		mPicClearEngine.setProcessListener(this);
		mPicClearEngine.getArcPiClear().ArcPiClear_SetProgressHandler(mHandler);
		ArcLog.e(TAG, "onCreate startInitEngineThread");
		ArcLog.e(TAG, "cost_time  before start decode thread time = " + (System.currentTimeMillis() - mCostTimeTotal));

		// Processing starts before the layout is inflated, so decoding overlaps view setup;
		// without a destination path nothing is processed.
		if (mBisFileExist && mDstPath != null) {
			startInitEngineThread(mPhotoNum, mMode, mRealImageSize,
					mMarkImageSize);
		}
		
		// View setup runs under the shared ArcGlobalDef.LOCK_OBJ2 monitor, so it waits for any
		// other holder of that lock.
		synchronized (ArcGlobalDef.LOCK_OBJ2) {
			setContentView(R.layout.main);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			this.mScreenDensity = getResources().getDisplayMetrics().density;
			this.mScreenWidthInitActivity = dm.widthPixels;
			this.mScreenHeightInitAcitivy = dm.heightPixels;

			// Orientation is judged from the raw display size here; later changes come through
			// onConfigurationChanged.
			if (mScreenWidthInitActivity > mScreenHeightInitAcitivy) {
				mIsLandScape = true;
			} else {
				mIsLandScape = false;
			}

			initUI();
			initAnimation();
			inflateHorizontalProgressingView();
			arcActionBarChanged();
			
			// The zoom view stays hidden until onProcessImgFinish; the dialog starts at 20 so
			// progress shows at once.
			if (mBisFileExist && mDstPath != null) {
				initZoomView();
				
				showProgressDialog();
				if(mProgressBar != null)
				{
					mProgressBar.setProgress(20);
				}
				
			} else {
				// Without a destination path the view is still built so later calls find it, but
				// it stays hidden.
				ArcLog.e(TAG, "SrcImage input is not correct");
				initZoomView();
				mImageView.setVisibility(View.GONE);				
			}			
		}
		}
	}

	protected void onStart() 
	{
		// The SD-card receiver is registered here and unregistered in onStop, keeping the two
		// calls paired.
		initSDCardActionReceiver();
		super.onStart();
	}

	/**
	 * Wires the image view, zoom control and touch listener to one ZoomState, stored in mState for
	 * updateZoomState.
	 */
	private void initZoomView() {
		mImageView = (ImageZoomView) findViewById(R.id.imageview);
		mEdgeView = (EdgeView) findViewById(R.id.edgeview);
		mZoomControl = new ArcZoomControl(this);
		mPinchZoomListener = new ArcTouchListener(this);	
		this.mPinchZoomListener.setZoomControl(mZoomControl);	
		mPinchZoomListener.setMySingleTapUpCallback(mMySingleTapUpCallback);	
		mState = this.mZoomControl.getZoomState();
		this.mImageView.setZoomState(mState);
		

		this.mImageView.setEdgeView(mEdgeView);

		// The control needs the view's aspect quotient before the reset so zoom limits use the
		// view's shape.
		mZoomControl.setAspectQuotient(mImageView.getAspectQuotient());
		resetZoomState();

		this.mImageView.setOnTouchListener(this.mPinchZoomListener);
		// Hidden until processing finishes, so no taps reach the engine before results exist.
		this.mImageView.setVisibility(View.GONE);
	}

	/**
	 * Centers the pan at 0.5 and 0.5 with zoom 1, then notifies observers so the view redraws at
	 * the fitted size.
	 */
	private void resetZoomState() {
		this.mZoomControl.getZoomState().setPanX(0.5f);
		this.mZoomControl.getZoomState().setPanY(0.5f);
		this.mZoomControl.getZoomState().setZoom(1f);
		this.mZoomControl.getZoomState().notifyObservers();
	}

	/**
	 * In mask mode the engine toggles the object under the point; MOR_BLANK means nothing was hit
	 * and the bar is toggled as usual.
	 */
	private void dealTapEvent(Point point) {
		boolean mbOnlyActionBarShow = false;
		if (mbMoveObjectShow) {
			Bitmap manualMarkBitmap = mPicClearEngine
					.getProcessObjectInMarkImage(point.x, point.y);
			if (mPicClearEngine.getProcessResult() != ArcPiClear.MOR_BLANK) {
				if (mPicClearEngine.getProcessResult() == ArcPiClear.MOR_REMOVE) {
					mbOnlyActionBarShow = true;
					mMaskNum++; // for manual remove/add
					// An object was removed, so any "no objects" message is hidden and the toggle
					// is enabled again.
					removeHandlerMessageAndHideDescriptionMessage();
				} else if (mPicClearEngine.getProcessResult() == ArcPiClear.MOR_RECOVER) {
					mbOnlyActionBarShow = true;
					mMaskNum--; // for manual remove/add
					// When the last marked object is restored, the failure text returns and the
					// toggle is disabled by showDescriptionMessage.
					if (mMaskNum == 0) { // all masks have been removed
						showDescriptionMessage(false,
								R.string.new_fail_erase);
					}
				}
				mNoMaskBitmapNeedUpdate = true;
				// update maskbmp
				updateAutoModeBitmap(manualMarkBitmap, null);
				setImageIndex(ArcGlobalDef.SHOW_AUTO_WITH_MASK_BITMAP);
			}
			// If rotation by 0 degrees returned the same bitmap, it is now mMaskBitmap and must
			// not be recycled; any other copy is freed.
			if (manualMarkBitmap != null && manualMarkBitmap != mMaskBitmap
					&& !manualMarkBitmap.isRecycled()) {
				manualMarkBitmap.recycle();
			}
		}
		// Taps that changed an object keep the action bar as it is.
		if(!mbOnlyActionBarShow)
		{
			switchActionBar();
		}
	}

	/**
	 * Fetches and decodes the no-mask preview only when a manual edit has marked it stale, then
	 * clears the flag.
	 */
	private void updateNoMarkImage() {
		if (mNoMaskBitmapNeedUpdate) {
			byte[] noMarkImageByte = mPicClearEngine.getNoMarkImage();
			Bitmap noMaskBitmap = Utils.decodeBitmapFromArray(noMarkImageByte,
					mMarkImageSize.width, mMarkImageSize.height);
			updateAutoModeBitmap(null, noMaskBitmap);
			mNoMaskBitmapNeedUpdate = false;
		}
	}

	/**
	 * Either argument may be null to keep the current bitmap; each new one is rotated to
	 * mCameraDegress and replaces the cached one.
	 */
	public void updateAutoModeBitmap(Bitmap maskBmp, Bitmap noMaskBitmap) {
		ArcLog.e(TAG, "updateAutoModeBitmap() in");
		if (noMaskBitmap != null) {
			Bitmap rotatedBitmap = Utils.rotateBitmap(noMaskBitmap, mCameraDegress,
					Bitmap.Config.RGB_565);
			// The old bitmap is recycled only if rotation made a new object, so a bitmap returned
			// unchanged is not freed while in use.
			if (rotatedBitmap != mNoMaskBitmap && mNoMaskBitmap != null
					&& !mNoMaskBitmap.isRecycled()) {
				mNoMaskBitmap.recycle();
				mNoMaskBitmap = null;
			}
			mNoMaskBitmap = rotatedBitmap;
		}
		if (maskBmp != null) {
			Bitmap rotatedBitmap = Utils.rotateBitmap(maskBmp, mCameraDegress, Bitmap.Config.RGB_565);
			if (rotatedBitmap != mMaskBitmap && mMaskBitmap != null
					&& !mMaskBitmap.isRecycled()) {
				mMaskBitmap.recycle();
				mMaskBitmap = null;
			}
			mMaskBitmap = rotatedBitmap;
		}
		ArcLog.e(TAG, "updateAutoModeBitmap() out");
	}

	/**
	 * Shows a cached bitmap only if it exists and is not recycled; unknown indexes leave the view
	 * unchanged.
	 */
	public void setImageIndex(int index) {
		ArcLog.e(TAG, "setImageIndex = " + index);
		switch (index) {
		case ArcGlobalDef.SHOW_AUTO_NO_MASK_BITMAP:
			if (mNoMaskBitmap != null && !mNoMaskBitmap.isRecycled()) {
				mImageView.setImage(mNoMaskBitmap);
			}
			break;
		case ArcGlobalDef.SHOW_AUTO_WITH_MASK_BITMAP:
			if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
				mImageView.setImage(mMaskBitmap);
			}
			break;
		default:
		}
	}

	/**
	 * Joins any earlier worker first, so two threads never initialize the same engine at once.
	 */
	private void startInitEngineThread(final int FileNum, final int mode,
			final MSize realImageSize, final MSize markImageSize) {
		if (mInitEngineThread != null) {
			try {
				mInitEngineThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mInitEngineThread = null;
		}
		
		mInitEngineThread = new Thread() {
			public void run() {
				long InitPiclearEngineTime = System.currentTimeMillis();
				mPicClearEngine.initPiclearEngine(FileNum, mode,
						realImageSize, markImageSize);
				ArcLog.e(TAG, "cost_time initPiclearEngine() time = " + (System.currentTimeMillis() - InitPiclearEngineTime));
				// Runs on the worker, not the main thread; results come back through the engine's
				// listener calls.
				mPicClearEngine.processImage(mFileList);
			}
		};
		mInitEngineThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initUI() {
		mTextview_gap3 = (TextView)findViewById(R.id.textview_gap3);
		mShow_object_layout_gap2 = findViewById(R.id.show_object_layout_gap2);
		mShow_object_layout_gap1 = findViewById(R.id.show_object_layout_gap1);
		// Show Moving Object layout
		mShowMovingObjectGapLine = (ImageView) findViewById(R.id.setting_line);
		mShowMovingObjectButton = (RelativeLayout) findViewById(R.id.show_object_layout);
		mShowObjectButtonImage = (ImageView) findViewById(R.id.show_Object_Button_image);
		mShowMovingObjectTextLayout = (RelativeLayout) findViewById(R.id.show_Object_Button_TEXT_LAYOUT);
		mTVShowMovingObjectStroke = (OutlineTextView)findViewById(R.id.show_Object_Button_stroke_text);
		mShowObjectButtonText = (TextView) findViewById(R.id.show_Object_Button_text);
		mCancelTextLayout = (RelativeLayout) findViewById(R.id.cancel_Button_TEXT_LAYOUT);

		mTapFaceView = (ArcRelativeLayout) findViewById(R.id.description_piclear);
		mTapFaceTextView = (TextView) findViewById(R.id.text_view_description_piclear);
		
		mManualFailTextLayout = (ArcRelativeLayout) findViewById(R.id.manual_fail_text_layout);

		mArcActionBar = (RelativeLayout) findViewById(R.id.actionbar_layout);
		// Cancel Done button
		mDoneButton = (RelativeLayout) findViewById(R.id.save_layout);
		mDoneImageView = (ImageView) findViewById(R.id.save_imageview);
		mCancelButton = (RelativeLayout) findViewById(R.id.cancel_layout);
		mCancelImageView = (ImageView) findViewById(R.id.cancel_imageview);
		mGapTextView1 = (TextView) findViewById(R.id.textview_gap1);
		mSaveTextLayout = (RelativeLayout) findViewById(R.id.save_Button_TEXT_LAYOUT);

		mGapTextView2 = (TextView) findViewById(R.id.textview_gap2);
		mGapTextviewSaveLeft = (TextView) findViewById(R.id.textview_gap_save_left);

		// The bar stays invisible until processing ends; onProcessImgFinish makes it visible.
		mArcActionBar.setVisibility(View.INVISIBLE);
		if (mDoneButton != null) {
			mDoneButton.setOnClickListener(this);
			mDoneButton.setOnTouchListener(mButtonTouchListener);
		}
		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(this);
			mCancelButton.setOnTouchListener(mButtonTouchListener);
		}
		if (mShowMovingObjectButton != null) {
			mShowMovingObjectButton.setOnClickListener(this);
			mShowMovingObjectButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(mOperateEnable)
					{
						// Only the view that started the touch may continue while the lock is
						// held; other touches are consumed.
						if(!mIsTouchLocked || mCurTouchedId == v.getId())
						{
							if (MotionEvent.ACTION_DOWN == event.getAction()){
								mIsTouchLocked  = true;
								mCurTouchedId = v.getId();
							}
							
							if (MotionEvent.ACTION_UP == event.getAction()) {
								mIsTouchLocked = false;
								mCurTouchedId = 0;
							}
									
							// Returning false lets the click through; a disabled toggle returns
							// true and swallows it.
							return !mbShowMovingObjectButtonEnabled;
						}
					}
					return true;
				}
			});
		}
		// One Toast object is reused for every tooltip, so cancelling it dismisses whichever one
		// is showing.
		if(mToast == null)
		{
			mToast = new Toast(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void setOperateEnable(boolean operateEnable)
	{
		mOperateEnable = operateEnable;
	}
	
	public boolean getOperateEnable()
	{
		return mOperateEnable;
	}
	
	@Override
	public void onClick(View view) {
		ArcLog.d(TAG, "onClick in ");
		// All clicks are ignored while another action holds the gate.
		if(mOperateEnable)
		{
			switch (view.getId()) {
			case R.id.show_object_layout:
				// The gate is closed only for the switch itself and then reopened.
				if (mbShowMovingObjectButtonEnabled) {
					setOperateEnable(false);
					switchMoveObjectButton();
					setOperateEnable(true);
				}
				break;
			case R.id.cancel_layout:
				ArcLog.d(TAG, "press cancel button");
				if(mToast != null)
				{
					mToast.cancel();
				}
				// The gate stays closed after cancel and save, so nothing else runs while the
				// activity ends.
				setOperateEnable(false);
				setActivityResult();
				finish();
				break;
			case R.id.save_layout:
				ArcLog.d(TAG, "press save button");
				if(mToast != null)
				{
					mToast.cancel();
				}
				setOperateEnable(false);
				saveResultFile();
				break;
			default:
				break;
			}
			ArcLog.d(TAG, "onClick out ");
		}
	}

	/**
	 * Flips between the processed image (no marks) and the mask image, updating icon, label,
	 * outline label and accessibility text.
	 */
	private void switchMoveObjectButton() {
		if (mbMoveObjectShow) {
			mShowObjectButtonImage.setImageResource(R.drawable.showmovingicon);
            mShowObjectButtonText.setText(getResources().getString(R.string.icon_for_moving_objects));
            mShowObjectButtonText.setTextColor(getResources().getColorStateList(R.color.showmovingtext));
            mTVShowMovingObjectStroke.setText(getResources().getString(R.string.icon_for_moving_objects));
			mbMoveObjectShow = false;
			// A manual edit may have made the clean preview stale, so it is refreshed before being
			// shown.
			updateNoMarkImage();
			setImageIndex(ArcGlobalDef.SHOW_AUTO_NO_MASK_BITMAP);
			removeHandlerMessageAndHideTextView();
		} else {
			mShowObjectButtonImage
					.setImageResource(R.drawable.camera_moving_object_press);
            
            mShowObjectButtonText.setText(getResources().getString(R.string.toggle_icon_for_moving_objects));
            mShowObjectButtonText.setTextColor(getResources().getColorStateList(R.color.show_Object_Button_color_select));
            mTVShowMovingObjectStroke.setText(getResources().getString(R.string.toggle_icon_for_moving_objects));
			mbMoveObjectShow = true;
			setImageIndex(ArcGlobalDef.SHOW_AUTO_WITH_MASK_BITMAP);
			// Entering mask mode always shows the manual-hint layout, which hides after 5 seconds.
			showMessageIsManualSucceed();
		}
		
		setMoveObjectButtonTalkBack();
	}
	
    /**
     * A disabled toggle gets the dim style; an enabled one gets pressed or normal style from
     * mbMoveObjectShow.
     */
    public void switchMoveObjectButtonStyle(boolean moveObjectEnable)
    {   
    	if(!moveObjectEnable)
    	{
    		mShowObjectButtonImage.setImageResource(R.drawable.camera_moving_object_dim);
    		mShowObjectButtonText.setTextColor(getResources().getColorStateList(R.color.show_Object_Button_color_dim));
    	}
    	else 
    	{
    		if(mbMoveObjectShow)
    		{
    			mShowObjectButtonImage.setImageResource(R.drawable.camera_moving_object_press);
    			mShowObjectButtonText.setTextColor(getResources().getColorStateList(R.color.show_Object_Button_color_select));
    		}
    		else
    		{
    			mShowObjectButtonImage.setImageResource(R.drawable.camera_moving_object);
    			mShowObjectButtonText.setTextColor(getResources().getColorStateList(R.color.show_Object_Button_color_normal));
    		}
    	}
    }
    
    /**
     * A disabled toggle's content description gets the disable_btn string after its label, so
     * TalkBack reports the state.
     */
    public void setMoveObjectButtonTalkBack()
    {
    	if(mbShowMovingObjectButtonEnabled)
    	{
    		mShowMovingObjectButton.setContentDescription(mShowObjectButtonText.getText());
    	}
    	else
    	{
    		mShowMovingObjectButton.setContentDescription(mShowObjectButtonText.getText() + " " +getResources().getString(R.string.disable_btn));
    	}
    }

	/**
	 * Press lock shared by the buttons' touch listeners so only one button reacts until its finger
	 * lifts.
	 */
	private boolean mIsTouchLocked = false;
	private int mCurTouchedId = 0;
	/**
	 * On ACTION_DOWN the first button takes the lock; that button's ACTION_UP releases it, and
	 * other buttons' events get true (consumed) meanwhile.
	 */
	private View.OnTouchListener mButtonTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (mOperateEnable) {
				if (mIsTouchLocked) {
					if (mCurTouchedId == v.getId()) {
						if (MotionEvent.ACTION_UP == event.getAction()) {
							mIsTouchLocked = false;
							mCurTouchedId = 0;
						}
						return false;
					}
				} else {
					if (MotionEvent.ACTION_DOWN == event.getAction()) {
						mIsTouchLocked = true;
						mCurTouchedId = v.getId();
					}
					return false;
				}
			}
			return true;
		}
	};

	/**
	 * Writes the engine's result bytes to mDstPath, asks the media scanner to index the file,
	 * optionally deletes the sources, then ends the activity after 200 ms.
	 */
	private void saveResultFile() {
		ArcLog.e(TAG, "saveResultFile function in");
		long ArcPiClear_Save = System.currentTimeMillis();
		byte[] result = mPicClearEngine.getResult();
		// With no result nothing is saved, mIsSavaButtonPressed stays false, and the activity ends
		// with RESULT_CANCELED.
		if(result == null)
		{
			ArcLog.e(TAG,"mPicClearEngine.getResult() is null");
			mHandler.sendEmptyMessageDelayed(HANDLER_IMAGEACTION, 200);
			return;
		}
		ArcLog.e(TAG,
				"ArcPiClear_getResult is "
						+ (System.currentTimeMillis() - ArcPiClear_Save));


		Utils.saveImage(mDstPath, result);
		ArcLog.e(TAG, "ArcPiClear saveImage is " + mDstPath);
		// The file URI makes the media scanner index the new image so galleries can see it.
		Uri uri = Uri.parse("file://" + mDstPath);
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		mIsSavaButtonPressed = true;
		ArcLog.e(TAG, "ArcPiClear_Save is "
				+ (System.currentTimeMillis() - ArcPiClear_Save));

		if (!mKeepSrcFiles) {
			long ArcPiClear_deleteSourceFile = System.currentTimeMillis();
			Utils.deleteSourceFile(this,mFileList);
			ArcLog.e(TAG,
					"ArcPiClear_deleteSourceFile is "
							+ (System.currentTimeMillis() - ArcPiClear_deleteSourceFile));
			// The list is cleared after deletion, so later deletes in onDestroy get a null list.
			mFileList = null;
		}
		// The 200 ms delay lets the save finish its UI work before HANDLER_IMAGEACTION closes the
		// activity.
		mHandler.sendEmptyMessageDelayed(HANDLER_IMAGEACTION, 200);
		ArcLog.e(TAG, "saveResultFile function out");
	}

	public void hide_description() {
		if (mTapFaceView != null) {
			if (mTapFaceView.isShown()) {
				mTapFaceView.setVisibility(View.GONE);
			}
		}
	}

	public void hide_ManualFailTextLayout() {
		if (mManualFailTextLayout != null) {
			if (mManualFailTextLayout.isShown()) {
				mManualFailTextLayout.setVisibility(View.GONE);
			}
		}
	}

	public void show_ManualFailTextLayout() {
		if (mManualFailTextLayout != null) {
			if (!mManualFailTextLayout.isShown()) {
				mManualFailTextLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void showMessageIsManualSucceed() {
		ArcLog.e(TAG,
				"manual mode: ProcessManualObjectInMarkImage() result = "
						+ mPicClearEngine.getProcessResult());
		ArcLog.e(TAG,
				"manual mode: ArcPiClear.MOR_BLANK = 28672");
		show_ManualFailTextLayout();
		// The hint hides itself 5 seconds later unless removeHandlerMessageAndHideTextView cancels
		// it first.
		mHandler.sendEmptyMessageDelayed(HIDE_MANUALFAILTEXTLAYOUT, 5000);
	}

	public int getMaskNum() {
		return mMaskNum;
	}

	/**
	 * A true flag only logs; false shows the given text for HIDE_DESCRIPTION_DELAY_TIME and
	 * disables the toggle until the text is cleared.
	 */
	public void showDescriptionMessage(boolean moving_objs_detected,
			int string_id) {
		if (moving_objs_detected) {
			ArcLog.e(TAG, "no moving objects detected");
		} else {
			if(mTapFaceView != null)
			{
				// Hides the manual hint first so the two texts never show together.
				removeHandlerMessageAndHideTextView();
				mTapFaceTextView.setText(string_id);
				mTapFaceView.setVisibility(View.VISIBLE);
				mHandler.sendEmptyMessageDelayed(
						HIDE_DESCRIPTION, HIDE_DESCRIPTION_DELAY_TIME);
				switchShowMovingObjectButton(false);
			}
		}
	}
	
	/**
	 * Cancels the pending auto-hide so a later message is not cut short, hides the text and
	 * enables the toggle again.
	 */
	public void removeHandlerMessageAndHideDescriptionMessage()
	{
		mHandler.removeMessages(HIDE_DESCRIPTION);
		hide_description();
		switchShowMovingObjectButton(true);
	}
	
	public void removeHandlerMessageAndHideTextView()
	{
		mHandler.removeMessages(HIDE_MANUALFAILTEXTLAYOUT);	
		hide_ManualFailTextLayout();
	}

	/**
	 * Back saves the current result instead of simply closing, and is ignored while the gate is
	 * closed.
	 */
	@Override
	public void onBackPressed() {
		if (mOperateEnable) {
			setOperateEnable(false);
			saveResultFile();
		}
	}
	
	/**
	 * The result carries the saved path under "path" only after a save; otherwise it is
	 * RESULT_CANCELED with an empty intent.
	 */
	private void setActivityResult()
	{
		Intent res = new Intent();
    	if(mIsSavaButtonPressed)
    	{
    		ArcLog.e(TAG,"setResult(RESULT_OK, intent)");
    		res.putExtra("path", mDstPath);
    		setResult(RESULT_OK,res);
    	}
    	else
    	{
    		ArcLog.e(TAG,"setResult(RESULT_CANCELED, intent)");
    		setResult(RESULT_CANCELED,res);
    	}    	
	}

	public void switchActionBar() {
		if (mArcActionBar != null && mActionBarShow) {
			if (mArcActionBar.isShown()) {
				hideActionBar();
			} else {
				showActionBar();
			}
		}

	}

	private RelativeLayout mArcActionBar = null;

	/**
	 * Show slides the bar down from one bar height above; hide slides it up by its own height;
	 * both take 300 ms.
	 */
	private void initAnimation() {
		mShowTranslateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		mShowTranslateAnimation.setDuration(300);

		mHideTranslateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, -1);
		mHideTranslateAnimation.setDuration(300);
	}

	/**
	 * Builds a dialog with no title that cannot be cancelled and holds the horizontal progress
	 * bar; dismissing it posts a redraw.
	 */
	protected void inflateHorizontalProgressingView() {
		mProgressingDialog = new Dialog(this);
		mProgressingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mHandler.sendEmptyMessage(HANDLER_INVALIDATE);
			}
		});
		LayoutInflater factory = LayoutInflater.from(this);
		if (factory != null) {
			View v = factory.inflate(R.layout.progress_dialog, null);
			if(v != null)
			{
				mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);
				if(mProgressBar != null)
				{
					mProgressBar.setProgress(0);
				}
			}
			if (mProgressingDialog != null && v != null) {
				mProgressingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mProgressingDialog.setContentView(v);
				mProgressingDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_background);
				mProgressingDialog.setCancelable(false);
			}
		}
	}

	/**
	 * Both guards skip dialog calls after finish() and avoid showing twice or dismissing a hidden
	 * dialog.
	 */
	private void showProgressDialog() {
		if (!mIsActivityFinished && mProgressingDialog != null
				&& !mProgressingDialog.isShowing())
			mProgressingDialog.show();
	}

	private void hideProgressDialog() {
		if (!mIsActivityFinished && mProgressingDialog != null
				&& mProgressingDialog.isShowing())
			mProgressingDialog.dismiss();
	}

	/**
	 * Animation is started before the visibility change so the slide plays.
	 */
	private void hideActionBar() {
		if (mArcActionBar != null && mArcActionBar.isShown()) {
			mArcActionBar.startAnimation(mHideTranslateAnimation);
			mArcActionBar.setVisibility(View.INVISIBLE);
		}
	}

	private void showActionBar() {
		if (mArcActionBar != null && !mArcActionBar.isShown()) {
			if (mToast != null) {
				mToast.cancel();
			}
			mArcActionBar.startAnimation(mShowTranslateAnimation);
			mArcActionBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideManualGuide() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ArcLog.e(TAG, "onConfigurationChanged in");
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsLandScape = true;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mIsLandScape = false;
		}
		arcActionBarChanged();
	}

	/**
	 * Landscape shows text labels and a narrow first gap and has no long-press tooltips; portrait
	 * hides the labels and shows tooltips on long press.
	 */
	private void arcActionBarChanged() {
		// Does nothing until initUI has found the text layouts, so a call before the layout is
		// inflated is harmless.
		if(mSaveTextLayout != null && mCancelTextLayout != null)
		{
			if (mIsLandScape) {
				int gap_land = mRes.getDimensionPixelSize(R.dimen.show_object_layout_gap1_land);
				ViewGroup.LayoutParams param = mShow_object_layout_gap1
						.getLayoutParams();
				param.width = gap_land;
				mShow_object_layout_gap1.setLayoutParams(param);
				mShow_object_layout_gap2.setVisibility(View.GONE);
				mTextview_gap3.setVisibility(View.GONE);
				mSaveTextLayout.setVisibility(View.VISIBLE);
				mCancelTextLayout.setVisibility(View.VISIBLE);
				mDoneImageView.setVisibility(View.VISIBLE);
				mDoneImageView.setContentDescription("");
				mGapTextviewSaveLeft.setVisibility(View.GONE);

				mGapTextView1.setVisibility(View.VISIBLE);
				mGapTextView2.setVisibility(View.VISIBLE);

				mDoneButton.setEnabled(true);
				mShowMovingObjectTextLayout.setVisibility(View.VISIBLE);
				mShowObjectButtonImage.setVisibility(View.VISIBLE);
			} else {
				int gap_port = mRes.getDimensionPixelSize(R.dimen.show_object_layout_gap1_port);
				ViewGroup.LayoutParams param = mShow_object_layout_gap1
						.getLayoutParams();
				param.width = gap_port;
				mShow_object_layout_gap1.setLayoutParams(param);
				mShow_object_layout_gap2.setVisibility(View.VISIBLE);
				mTextview_gap3.setVisibility(View.VISIBLE);
				mGapTextView1.setVisibility(View.GONE);
				mDoneImageView.setVisibility(View.GONE);
				mGapTextView2.setVisibility(View.GONE);
				mGapTextviewSaveLeft.setVisibility(View.VISIBLE);
				mDoneButton.setEnabled(true);
				mDoneImageView.setContentDescription(getResources().getString(R.string.save_btn));
	
				mShowObjectButtonImage.setVisibility(View.VISIBLE);
				mShowMovingObjectTextLayout.setVisibility(View.GONE);
				mDoneImageView.setVisibility(View.VISIBLE);
				mSaveTextLayout.setVisibility(View.GONE);
				mCancelTextLayout.setVisibility(View.GONE);
			}
			
			setMoveObjectButtonTalkBack();
			setActionBarLongClickable(mIsLandScape);
		}

	}

	/**
	 * Pulls the processed data from the engine in order: mark image, process result as mask count,
	 * all objects' mask at (-1, -1), then the clean preview bytes decoded at mark size.
	 */
	public void getProcessResult() {
		ArcLog.e(TAG, "getProcessResult() ------  start");
		long GetMarkImage = System.currentTimeMillis();
		mPicClearEngine.getMarkImage();
		ArcLog.e(TAG, "cost_time getMarkImage() time = " + (System.currentTimeMillis() - GetMarkImage));
		long GetProcessResult = System.currentTimeMillis();
		mMaskNum = mPicClearEngine.getProcessResult();
		ArcLog.e(TAG, "cost_time getProcessResult() time = " + (System.currentTimeMillis() - GetProcessResult));
		
		long  getProcessObjectInMarkImage = System.currentTimeMillis();
		// Coordinates (-1, -1) are passed as the request for the whole mask rather than one tapped
		// object.
		Bitmap maskBmp = mPicClearEngine.getProcessObjectInMarkImage(-1, -1);
		ArcLog.e(TAG, "cost_time getProcessObjectInMarkImage(-1, -1) time = " + (System.currentTimeMillis() - getProcessObjectInMarkImage));
		
		long getNoMarkImageTime = System.currentTimeMillis();
		byte[] noMarkImageByte = mPicClearEngine
				.getNoMarkImage();
		ArcLog.e(TAG,  "cost_time getNoMarkImageTime = "+ (System.currentTimeMillis() - getNoMarkImageTime));
		long decodeNoMarkImageTime = System.currentTimeMillis();
		Bitmap noMaskBitmap = Utils.decodeBitmapFromArray(noMarkImageByte,
				mMarkImageSize.width, mMarkImageSize.height);
		ArcLog.e(TAG,  "cost_time decodeNoMarkImageTime = "+ (System.currentTimeMillis() - decodeNoMarkImageTime));
		updateAutoModeBitmap(maskBmp, noMaskBitmap);	
		
		ArcLog.e(TAG, "getProcessResult() ------  end");
	}
	
	/**
	 * Keeps the enabled flag, button style and accessibility text in step.
	 */
	private void switchShowMovingObjectButton(boolean b) {
		mbShowMovingObjectButtonEnabled = b;
		switchMoveObjectButtonStyle(b);
		setMoveObjectButtonTalkBack();
	}

	/**
	 * Runs once processing is done: it records the native full-size dimensions, shows the clean
	 * image and the bar, and closes progress.
	 */
	public void onProcessImgFinish() {
		
		ArcLog.e(TAG, "onProcessImgFinish() in");
		long updateImageTime = System.currentTimeMillis();

		int[] realImageSizeFromJni = mPicClearEngine.getRealImageSize();
		// The native array is read as {width, height} into mMSize.
		if (realImageSizeFromJni != null && mMSize != null) {

			mMSize.width = realImageSizeFromJni[0];
			mMSize.height = realImageSizeFromJni[1];
		}
		
		
		setImageIndex(ArcGlobalDef.SHOW_AUTO_NO_MASK_BITMAP);

		mImageView.setVisibility(View.VISIBLE);
		if(mProgressBar != null)
		{
			mProgressBar.setProgress(100);
		}		
		
		// With zero objects the toggle and its divider are removed and a failure text is shown.
		if (mMaskNum == 0) {
			mArcActionBar.setVisibility(View.VISIBLE);
			showDescriptionMessage(false,
					R.string.modified_pop_up_fail_to_detection);
			mShowMovingObjectGapLine.setVisibility(View.GONE);
			mShowMovingObjectButton.setVisibility(View.GONE);
		} else {
			mArcActionBar.setVisibility(View.VISIBLE);
		}
		
		// If the whole run took under 2 seconds, the dialog stays 200 ms longer so the full bar is
		// seen; otherwise it closes at once.
		if ((System.currentTimeMillis() - mProgressTime) < 2000) {
			mHandler.sendEmptyMessageDelayed(HIDE_PROGRESS_BAR, 200);
		} else {
			hideProgressDialog();
		}
		
		arcActionBarChanged();
		
		ArcLog.e(TAG, "cost_time  updateImageTime = " + (System.currentTimeMillis() - updateImageTime));
		ArcLog.e(TAG, "onProcessImgFinish() out");
		ArcLog.e(TAG, "cost_time  total_cost_time = " + (System.currentTimeMillis() - mCostTimeTotal));
	}
	
	/**
	 * Waits for the worker to end before releasing the engine, so native calls on the worker do
	 * not outlast the engine; then drops listeners and recycles both bitmaps.
	 */
	private void unInit()
	{
		if (mInitEngineThread != null) {
			try {
				mInitEngineThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mInitEngineThread = null;
		}
		mPicClearEngine.unInit();
		mImageView.setOnTouchListener(null);
		mZoomControl.getZoomState().deleteObservers();
		
		Utils.recycleBitmap(mMaskBitmap);
		Utils.recycleBitmap(mNoMaskBitmap);
	}

	@Override
	protected void onDestroy() 
	{
		// Cleanup is skipped when onCreate ended early, since the engine and views were never
		// created.
		if(mBisFileExist)
		{
			if (!mKeepSrcFiles) 
			{
				long ArcPiClear_deleteSourceFile = System.currentTimeMillis();
				Utils.deleteSourceFile(this,mFileList);
				ArcLog.e(TAG,
						"ArcPiClear_deleteSourceFile is "
								+ (System.currentTimeMillis() - ArcPiClear_deleteSourceFile));
			}
			unInit();
			ArcLog.e(TAG,"onDestroy()");
		}
		super.onDestroy();
	}

	/**
	 * Builds a label for the long-pressed button and shows it below that button, measured from the
	 * bar's right edge.
	 */
	private boolean popUpToast(View v) {

		// For Create Toast item
		TextView t = new TextView(getBaseContext());
		t.setTextSize(13.f);
		t.setHeight((int)(TextView_HEIGHT * mScreenDensity));
		t.setTextColor(getBaseContext().getResources().getColorStateList(R.color.toast_color));
		t.setBackgroundResource(R.drawable.tw_toast_frame_holo_dark);
		int pad_left = (int)(TextView_PADDING_LEFT*mScreenDensity);
		int pad_right = (int)(TextView_PADDING_RIGHT*mScreenDensity);
		t.setPadding(pad_left, 0, pad_right, 0);
		t.setGravity(Gravity.CENTER);				
			// If LongClick on the icon
		
		switch (v.getId()) {
		case R.id.show_object_layout:
			t.setText(mShowObjectButtonText.getText());
			mToast.setView(t);
			// X offset from the right: bar width minus the button's right edge plus half its width
			// centers the toast under the button.
			int offset_X_M =  mArcActionBar.getWidth() - mShowMovingObjectButton.getRight() + mShowMovingObjectButton.getWidth() / 2;
			int offset_Y_M =  mShowMovingObjectButton.getTop() + mShowMovingObjectButton.getHeight();
			if (mShowMovingObjectButton != null)
			{
				 mToast.setGravity(Gravity.TOP | Gravity.RIGHT, offset_X_M, offset_Y_M);
				mToast.show();
			}
			break;
		case R.id.cancel_layout:
			t.setText(R.string.cancel);
			mToast.setView(t);
			int offset_X_C =  mArcActionBar.getWidth() - mCancelButton.getRight() + mCancelButton.getWidth() / 2;
			int offset_Y_C = mCancelButton.getTop() + mCancelButton.getHeight();
			if (mCancelButton != null)
			{
				 mToast.setGravity(Gravity.TOP | Gravity.RIGHT, offset_X_C, offset_Y_C);
				mToast.show();
			}
			break;
		case R.id.save_layout:
			t.setText(R.string.save_btn);
			mToast.setView(t);
			int offset_X = mArcActionBar.getWidth() - mDoneButton.getRight() + mDoneButton.getWidth() / 2;
			int offset_Y = mDoneButton.getTop() + mDoneButton.getHeight();
			if(mDoneButton != null)
			{
				 mToast.setGravity(Gravity.TOP | Gravity.RIGHT, offset_X, offset_Y);
				mToast.show();
			}
			break;
		}
		return true;
	}

	/**
	 * Landscape already shows text labels, so long-press tooltips are turned on only in portrait.
	 */
	private void setActionBarLongClickable(boolean isLandScape) {
		if (isLandScape) {
			if (mShowMovingObjectButton != null) {
				mShowMovingObjectButton.setOnLongClickListener(null);
			}
			if (mDoneButton != null) {
				mDoneButton.setOnLongClickListener(null);
			}
			if (mCancelButton != null) {
				mCancelButton.setOnLongClickListener(null);
			}
		} else {
			if (mShowMovingObjectButton != null) {
				mShowMovingObjectButton.setOnLongClickListener(mOnLongClickListener);
			}
			if (mDoneButton != null) {
				mDoneButton.setOnLongClickListener(mOnLongClickListener);
			}
			if (mCancelButton != null) {
				mCancelButton.setOnLongClickListener(mOnLongClickListener);
			}
		}
	}
	
	/**
	 * Runs the parent finish once; later calls from the handler, buttons or receiver return
	 * without doing anything.
	 */
	@Override
	public void finish() {
		if(!mIsActivityFinished)
		{
			hideToast();
			mIsActivityFinished = true;
			super.finish();
		}
	}
	
	/**
	 * Uses reflection to read the Toast's private mTN field and call its hide method, so a visible
	 * tooltip closes with the activity; any failure is printed and ignored.
	 */
	private void hideToast()
	{
		@SuppressWarnings("rawtypes")
		Field field;
		try {
			field = mToast.getClass().getDeclaredField("mTN");
			field.setAccessible(true);
			Object object = field.get(mToast);
			@SuppressWarnings("unchecked")
			Method method = object.getClass().getDeclaredMethod("hide",null);
			method.invoke(object);
		} catch (Exception e)
        {
			e.printStackTrace();
        }
	}

	/**
	 * Full-size image dimensions reported by the engine after processing.
	 */
	private MSize mMSize = new MSize();
	/**
	 * Maps a view point into the visible mask bitmap, rotates it by the EXIF angle within mark
	 * size, then scales it to full size. Example: scale 0.5 and offset 0 turn x 1000 into 500;
	 * with a mark width of 640 and a real width of 2560, that becomes 2000.
	 */
	public Point formScreenToImage(int screenX,int screenY)
	{
		Point point = new Point(screenX,screenY);
		updateZoomState();
		point.x = (int)(m_ScaleX * (point.x) + m_OffsetX);
		point.y  = (int)(m_ScaleY * (point.y) + m_OffsetY);
		point = Utils.rotatePoint(point,mCameraDegress,mMarkImageSize);
		point.x = point.x * mRealImageSize.width /mMarkImageSize.width;
		point.y = point.y * mRealImageSize.height /mMarkImageSize.height;
		ArcLog.e(TAG,"real pointX = " + point.x + "real pointY = "+ point.y);
		return point;
	}
	
	/**
	 * Cached view-to-bitmap mapping and visible rectangles, recomputed by updateZoomState before
	 * each use.
	 */
	private ZoomState mState = null;
	private int m_OffsetX = 0;
	private int m_OffsetY = 0;
	private float m_ScaleX = 1;
	private float m_ScaleY = 1;
	/**
	 * Derives which part of mMaskBitmap is visible and where it lands in the view. zoomX is view
	 * pixels per bitmap pixel: with a 640-wide bitmap in a 1280-wide view and getZoomX returning
	 * 1, zoomX is 2, offset is 320 - 1280/4 = 0 and scale is 640/1280 = 0.5.
	 */
	public void updateZoomState(){
	    float aspectQuotient = mImageView.getAspectQuotient().get();
	    int imageViewWidth = mImageView.getWidth();
	    int imageViewHeight = mImageView.getHeight();
	    // The mask bitmap's size is used as the image size, so it must already exist when this
	    // runs.
	    int imageWidth = mMaskBitmap.getWidth();
	    int imageHeight = mMaskBitmap.getHeight();
	    float panX = mState.getPanX();
	    float panY = mState.getPanY();
	    float zoomX = mState.getZoomX(aspectQuotient) * imageViewWidth / imageWidth;
	    float zoomY = mState.getZoomY(aspectQuotient) * imageViewHeight / imageHeight;
	    
	    m_OffsetX = (int)(imageWidth * panX -  imageViewWidth / (2 * zoomX));
	    m_OffsetY =(int)(imageHeight * panY - imageViewHeight / (2 * zoomY));
	    
	    int srcWidth = (int)(imageViewWidth / zoomX);
	    int srcHeight = (int)(imageViewHeight / zoomY);
	    
	    m_ScaleX = (float)srcWidth / (float)imageViewWidth;
	    m_ScaleY = (float)srcHeight / (float)imageViewHeight;
	    
	    // mRectSrc is the visible bitmap area, centered at the pan fraction; mRectDst starts as
	    // the whole view.
	    mRectSrc.left = (int)(imageWidth * panX - imageViewWidth / (2 * zoomX));
	    mRectSrc.top = (int)(imageHeight * panY - imageViewHeight / (2 * zoomY));
	    mRectSrc.right = (int)(mRectSrc.left + imageViewWidth / zoomX);
	    mRectSrc.bottom = (int)(mRectSrc.top + imageViewHeight / zoomY);
	    
	    mRectDst.left = 0;
	    mRectDst.top = 0;
	    mRectDst.right = imageViewWidth;
	    mRectDst.bottom = imageViewHeight;
	
	    // If the left top position exceed the range of view, modify the left top to (0,0)
	    if (mRectSrc.left < 0) {
	      mRectDst.left += (-mRectSrc.left * zoomX);
	      mRectSrc.left = 0;
	    }
	    // If the right bottom position exceed the range of view, modify the right bottom
	    // to (right, bottom)
	    if (mRectSrc.right > imageWidth) {
	      mRectDst.right -= ((mRectSrc.right - imageWidth) * zoomX);
	      mRectSrc.right = imageWidth;
	    }
	
	    if (mRectSrc.top < 0) {
	      mRectDst.top += (-mRectSrc.top * zoomY);
	      mRectSrc.top = 0;
	    }
	
	    if (mRectSrc.bottom > imageHeight) {
	      mRectDst.bottom -= ((mRectSrc.bottom - imageHeight) * zoomY);
	      mRectSrc.bottom = imageHeight;
	    }
	}
	
	private Rect mRectSrc = new Rect();
	private Rect mRectDst = new Rect();
	
	/**
	 * Returns the tap as a 0 to 1 fraction of the full-size image; for example, x 1280 in a
	 * 2560-wide image gives 0.5.
	 */
	public PointF pointTransform(int screenX, int screenY) 
	{
		    PointF pointF = new PointF();
		    Point p = formScreenToImage(screenX,screenY);
		    pointF.x = (float)p.x/mRealImageSize.width;
		    pointF.y = (float)p.y/mRealImageSize.height;
		    return pointF;
	}	
	
	/**
	 * Two thirds of half the empty horizontal margin: a 1080-wide view with a 720-wide drawn image
	 * gives 180, then 120.
	 */
	public int updateZoomPointX() {
		int viewWidth = mImageView.getWidth();
        return (int) (0.6666667f * ((viewWidth - mRectDst.width()) / 2));
    }

    public int updateZoomPointY() {
    	int viewHeight = mImageView.getHeight();
        return (int) (0.6666667f * ((viewHeight - mRectDst.height()) / 2));
    }
    
    /**
     * Largest drawn width allowed: the current drawn width times ArcZoomControl.MAX_ZOOM.
     */
    public int getMaxWidth()
    {
    	int temp = 0;
    	if(mRectDst != null)
    	{
    		temp = (int)(ArcZoomControl.MAX_ZOOM * mRectDst.width());
    	}
    	return temp;
    }
    
    public int getMaxHeight()
    {
    	int temp = 0;
    	if(mRectDst != null)
    	{
    		temp =  (int)(ArcZoomControl.MAX_ZOOM * mRectDst.height());
    	}
    	return temp;
    }
    
    public Rect getRectDst()
    {
    	return mRectDst;
    }
    
    private Rect mFitInBitmapRect = null;
    private int bitmapDrawWidth = 0;
    private int bitmapDrawHeight = 0;
    /**
     * Finds a zoom-out anchor: the view center on any axis where the drawn bitmap fits, or a point
     * found from the fit-in rectangle and the current offset on an axis that overflows.
     */
    public Point getZoomOutPoint()
    {
    	Point point = new Point();
    	int bitmapWidth = mMaskBitmap.getWidth();
        int bitmapHeight = mMaskBitmap.getHeight();
        
        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        
        // The view's shape chooses the landscape or portrait fit-in rectangle.
        if (viewWidth > viewHeight)
		{
			 mFitInBitmapRect = mImageView.getLandscapeFitInBitmapRect();
		}
		else 
		{
			mFitInBitmapRect = mImageView.getPortraitFitInBitmapRect();
		}
        
        updateZoomState();
        // Size of the full bitmap at the current zoom, using the dst-to-src ratio from
        // updateZoomState.
        bitmapDrawWidth = bitmapWidth * mRectDst.width()/mRectSrc.width();
    	bitmapDrawHeight = bitmapHeight * mRectDst.height()/mRectSrc.height();
    	
    	int offset_x =  -getOffsetX(); 
    	int offset_y = -getOffsetY();
    	int x = (int)((float)(mFitInBitmapRect.width() * (mFitInBitmapRect.right + offset_x - bitmapDrawWidth))/(mFitInBitmapRect.width() - bitmapDrawWidth));
    	int y = (int)((float)(mFitInBitmapRect.height() * (mFitInBitmapRect.bottom + offset_y - bitmapDrawHeight))/(mFitInBitmapRect.height() - bitmapDrawHeight));
    	
    	if(bitmapDrawWidth <= viewWidth)
    	{
    		point.x =  viewWidth/2;
    	}
    	else
    	{
    		point.x = mFitInBitmapRect.right - x;
    	}
    	if(bitmapDrawHeight <= viewHeight)
    	{
    		point.y = viewHeight /2;
    	}
    	else 
    	{
    		point.y = mFitInBitmapRect.bottom - y;
    	}
    	
    	return point;
    }
    
    /**
     * If the bitmap starts inside the view, returns its left edge; otherwise returns minus the
     * hidden left part in view pixels, i.e. src left times the dst/src ratio.
     */
    public int getOffsetX()
    {
    	return mRectDst.left > 0 ? mRectDst.left :  (int)-(mRectSrc.left * ((float)mRectDst
               .width() / mRectSrc.width()));
    }
    
    public int getOffsetY()
    {
    	return mRectDst.top > 0 ? mRectDst.top :  (int)-(mRectSrc.top * ((float)mRectDst
                .height() / mRectSrc.height()));
    }
	
	/**
	 * Leaving the app saves the result unless processing is still showing its dialog; the parent
	 * call runs only while the gate is open.
	 */
	@Override
	protected void onUserLeaveHint() 
	{
	    if(mOperateEnable)
	    {
	    	ArcLog.d(TAG, "onUserLeaveHint in");
			if (mProgressingDialog == null || !mProgressingDialog.isShowing()) {
				setOperateEnable(false);
	    		saveResultFile();
			}
			ArcLog.d(TAG, "onUserLeaveHint out");
			super.onUserLeaveHint();
	    }
	}
	
	/**
	 * Cancelling the toast here keeps a tooltip from outliving the visible activity; the receiver
	 * from onStart is released.
	 */
	protected void onStop() {
		if(mToast != null)
		{
			mToast.cancel();
		}
		unregisterReceiver(mSDCardStateReceiver);
		super.onStop();
	}
	

	/**
	 * Listens for media removal, eject and checking; the "file" scheme is needed because these
	 * broadcasts carry the mount point as a file URI.
	 */
	private void initSDCardActionReceiver() {
		IntentFilter mExitSDCardFilter = new IntentFilter();
		// listen remove action
		mExitSDCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// listen sd-card eject action
		mExitSDCardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// listen sd-card checking action
		mExitSDCardFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		//for process mountpoint
		mExitSDCardFilter.addDataScheme("file");
		
		mSDCardStateReceiver = new SdcardStateChanageReceiver();
		registerReceiver(mSDCardStateReceiver, mExitSDCardFilter);
	}
	
	SdcardStateChanageReceiver mSDCardStateReceiver = null;
	
		/**
		 * Handles storage changes: if the save folder is on the removable card and the gate is
		 * open, the session ends; otherwise the window flag is added and cleared 500 ms later.
		 */
		class SdcardStateChanageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean operateEnabled = getOperateEnable();
			if( intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
					|| intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED))
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				// The check uses the directory part of mDstPath, up to and including the last
				// slash.
				if(mDstPath != null && Utils.isExSDCard(mDstPath.substring(0, mDstPath.lastIndexOf("/") + 1)) && operateEnabled)
				{
					setOperateEnable(false);
					mHandler.sendEmptyMessage(HANDLER_FINISH);

				}
				else
				{
					 mHandler.sendEmptyMessageDelayed(HANDLER_SDCARD_CHANGED, 500);
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_MEDIA_CHECKING)) 
			{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					 mHandler.sendEmptyMessageDelayed(HANDLER_SDCARD_CHANGED, 500);
			}
			
		}
	}
}
