/*
 * Shared constants for the Piclear demo: rotation angles, storage paths, processing modes, photo
 * counts, capture sizes, extra keys, display states, undo limits and two lock objects used across
 * threads.
 */
package com.arcsoft.demo.piclear;

import android.os.Environment;

public class ArcGlobalDef {

	public static final int ROTATE_0 = 0;
	public static final int ROTATE_90 = 90; 
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	
	/**
	 * Each path is built once, when the class loads, from the external storage root; the first two
	 * name the same folder, and the third names a file inside it.
	 */
	public static final String CAMERA_PICUTRE_SAVING_PATH = Environment.getExternalStorageDirectory().toString()+"/DCIM/Piclear/";
	public static final String CAMERA_PICUTRE_PICLEAR_PATH = Environment.getExternalStorageDirectory().toString()+"/DCIM/Piclear/";
	public static final String CAMERA_PICUTRE_SO_PATH = Environment.getExternalStorageDirectory().toString()+"/DCIM/Piclear/libarcsoft_piclear.so";
	public static final int ARCPICLEAR_AUTO_MODE = 0;
	public static final int ARCPICLEAR_MUAUL_MODE = 1;
    /**
     * DEFALT_COUNT is the usual number of photos per run and MAX_COUNT is the upper bound.
     */
    public static final int DEFALT_COUNT = 5;
    public static final int MAX_COUNT = 8;
    
    public static class CamResDef {
    	/**
    	 * 2592 x 1944 gives 5,038,848 pixels, roughly five megapixels.
    	 */
    	public static final MSize VALUE_5M_SIZE = new MSize(2592,1944);
    	public static final MSize VALUE_VGA_SIZE = new MSize(1280, 960);
    }
    
    public static final int ARCPICLEAR_MUAUL_MASK_DO = 1;
    public static final int ARCPICLEAR_MUAUL_MASK_UNDO = 0;

    /**
     * These keys name values passed between screens, such as the orientation, the list of files,
     * the result path, the mode and the picture size.
     */
    public static final String ARCSOFT_PICLEAR_CAMERA_ORIENTATION_KEY = "Orientation";
    public static final String ARCSOFT_PICLEAR_FILE_LIST_KEY = "file_list_key";
    public static final String ARCSOFT_PICLEAR_RESULTFILEPATH_KEY = "ResultFilePath";
    public static final String ARCSOFT_PICLEAR_MODE_KEY = "mode_key";
    public static final String ARCSOFT_PICLEAR_PICTURE_SIZE_KEY = "size_key";
    
    public static final int SHOW_AUTO_NO_MASK_BITMAP= 1;
    public static final int SHOW_AUTO_WITH_MASK_BITMAP= 2;
    public static final int SHOW_MANUAL_BITMAP= 3;
    public static final int SHOW_RESULT_BITMAP= 4;
    
    public static final boolean DUG_NO = false;

    /**
     * PicClearEngine holds LOCK_OBJ2 while it posts its finish message.
     */
    public static final Object LOCK_OBJ1 = new Object();
    public static final Object LOCK_OBJ2 = new Object();
    
    public static final int TOUCH_TOLERANCE = 4;
    
    public static final int MAX_UNDO_TIMES = 10;
    /**
     * MOK matches the success code that PicClearEngine.processImage checks, where any non-zero
     * return is logged as an error.
     */
    public static final int MOK = 0;
}
