/*
 * Lets the user pick one image for a task, either from pictures on the device or from a new camera
 * shot, and returns its path to the caller. onCreate prepares folders and views and asks for
 * storage read permission (code 4). When that is granted, searchImages fills mList on a worker
 * thread, and mHandler then builds the grid adapter on the main thread. Tapping grid position 0
 * asks for camera permission (code 5), and a new photo is inserted at index 1 of mList. The
 * adapter reports the checked position through selectIndex, and confirm returns that mList entry
 * as "img_url".
 */
package com.galrobex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrobex.app.adapter.TaskPicsAdapter;
import com.galrobex.app.permission.PermissionFail;
import com.galrobex.app.permission.PermissionHelper;
import com.galrobex.app.permission.PermissionSucceed;
import com.galrobex.app.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择任务图片
 */
public class SelectTaskPicActivity extends com.easemob.chatuidemo.activity.BaseActivity implements TaskPicsAdapter.OnCheckIndexListener{
	private GridView mGridViewTask;						//图片列表控件
	private TaskPicsAdapter mAdapter;		//适配器
	private Context mContext;							//Context
	/**
	 * Message code the scanning thread sends to mHandler. It shares the value 0x01 with
	 * PHOTOHRAPH, but the two travel through different channels (Handler messages versus activity
	 * results), so they never collide.
	 */
	private static final int SCAN_SDCARD_OK = 0x01;		//查找接口扫描SDCard结束
	private Button mBtnConfirm;
	private Button mBtnCancel;
	private TextView mTxtTitle;
	private Resources mRes;
	private RelativeLayout layout_top;
	private RelativeLayout ok_first;
	private PopupWindow firstPopWindows;
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Kept as a field so onActivityResult can rebuild the same File the camera was told to write.
	 */
	private String cameraImgName = "";							//照相图像名，用于重命名SDCard图像
	private final int PHOTOHRAPH = 0x01;								//拍照
	private final int PHOTORESOULT = 0x02;
	/**
	 * Index into mList of the checked image, or -1 when nothing is checked. Confirm shows a toast
	 * instead of returning while it is -1.
	 */
	private int imgUrlPosition = -1 ;
	/**
	 * Index 0 always holds the "0000" entry for the camera tile, so real image paths start at
	 * index 1.
	 */
	private List<String> mList = new ArrayList<String>();
	private String mTitle = "";
	
	//图片变换存储主路径
	private final String FILE_PRE = "image";
	/**
	 * Folder name made of "image" plus the current millisecond count, so each launch gets its own
	 * distinct name. onCreate creates it through FileUtils.createSDDir.
	 */
	private String mPrintDir = FILE_PRE + System.currentTimeMillis();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_task_pic);
		//创建图片保存路径
		FileUtils.createPicDir();
		// A failure to create the folder is only printed, and the screen still opens.
		try {
			FileUtils.createSDDir(mPrintDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mTitle = this.getResources().getString(R.string.str_select_pics);
		mContext = this;
		mRes = mContext.getResources();
		// Must run after mContext and mRes are set, because initfirstPopWindows inflates with
		// mContext and reads a drawable from mRes.
		initView();
		initfirstPopWindows();
	}
	
	
	private void initView(){
		layout_top = (RelativeLayout) findViewById(R.id.layout_top);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnCancel = (Button) findViewById(R.id.btn_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_view_title);
		mGridViewTask = (GridView) findViewById(R.id.gridview_task_pic);
		mGridViewTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//点击第一个，标识调用系统相机
				if (position == 0) {
					// Request code 5 pairs with canStartCamera and canNotStartCamera. Other
					// positions do nothing here; selecting an image goes through the adapter's
					// selectIndex callback.
					PermissionHelper.with(SelectTaskPicActivity.this).requestCode(5).requestPermission(Manifest.permission.CAMERA).request();
				}
			}
		});
		mBtnCancel.setOnClickListener(mViewClickListener);
		mBtnConfirm.setOnClickListener(mViewClickListener);
		// The grid stays empty until this code-4 permission is granted, because searchImages is
		// only called from canSearchImages.
		PermissionHelper.with(this).requestCode(4).requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).request();
	}
	
	private void targetCamera(){
		cameraImgName = "camera_" + System.currentTimeMillis() + ".JPEG";
		//用于保存调用相机拍照后所生成的文件
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera app write the full-size image to
		// PIC_PATH/camera_<millis>.JPEG rather than only returning a thumbnail.
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.PIC_PATH, cameraImgName)));
		//跳转到调用系统相机
		startActivityForResult(intentCamera, PHOTOHRAPH);
	}

	@PermissionSucceed(requestCode = 5)
	private void canStartCamera(){
		Log.e("xinplusLog", "赋予了开启相机权限！");
		targetCamera();
	}
	
	@PermissionFail(requestCode = 5)
	private void canNotStartCamera(){
		ToastHelper.showLongInfo("您拒绝了相机权限！");
	}
	
	@PermissionSucceed(requestCode = 4)
	private void canSearchImages(){
		Log.e("xinplusLog", "赋予了相册读取权限！");
		// searchImages rebuilds mList from scratch, so any earlier selection index no longer
		// applies and is reset to -1.
		searchImages();
		imgUrlPosition = -1;
	}
	
	@PermissionFail(requestCode = 4)
	private void canNotSearchImages(){
		ToastHelper.showLongInfo("您拒绝了读取相册权限！");
		// Without storage access there is nothing to pick, so the screen closes.
		finish();
	}
	
	@Override
	 public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
		case 4:
			Log.e("xinplusLog", "正在赋予相册读取权限！");
			// Hands the code-4 result and its permission list to PermissionHelper. The annotated
			// methods above carry the matching request codes.
			PermissionHelper.requestPermissionsResult(this, 4, permissions);
			break;
		case 5:
			Log.e("xinplusLog", "正在赋予打开相机权限！");
			PermissionHelper.requestPermissionsResult(this, 5, permissions);
			break;
		default:
			break;
		}
    }

	private void searchImages(){
		// Modal loading dialog that stays up until mHandler receives SCAN_SDCARD_OK.
		DialogHelper.loadingDialog(mContext, mContext.getString(R.string.str_loading_sdcard_pics), false, null);
		mList.clear();
		// The camera tile entry is re-added after clearing so it stays at index 0.
		mList.add("0000");
        // The MediaStore query runs off the main thread. mList is only handed to an adapter after
        // the message arrives on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                String[] projection = new String[] { MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.WIDTH,
                        MediaStore.Images.Media.HEIGHT };
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null,
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC ");
                while (cursor.moveToNext()) {
                    int _width = cursor.getInt(2);
                    int _height = cursor.getInt(3);
                    // Keeps only images at least 400 pixels on both sides. For example, a 640x300
                    // image is skipped, while 400x400 is kept.
                    if (_width >= 400 && _height >= 400) {
                        String _path = cursor.getString(1);
                        File parentDir = new File(_path).getParentFile();
                        // "xinjia" 目录下的图片排在相机入口之后
                        if (parentDir.getName().equalsIgnoreCase("xinjia")) {
                            // Each match from a folder named "xinjia" (any case) is inserted at
                            // index 1, which pushes earlier matches down. If newer A is found
                            // before older B, B ends up at 1 and A at 2, so these images show
                            // oldest first, right after the camera tile.
                            mList.add(1,_path);
                        } else {
                            mList.add(_path);
                        }
                    }
                }
                mHandler.sendEmptyMessage(SCAN_SDCARD_OK);
                cursor.close();
            }
        }).start();
    }
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch the grid. Each finished scan builds a fresh adapter that reports checks back through
	 * selectIndex.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/**
			 * 扫描图片SDCard，已经完成
			 * 展示图片列表
			 */
			case SCAN_SDCARD_OK:
				DialogHelper.removeLoadingDialog();
				//初始化数据和控件
				mAdapter = new TaskPicsAdapter(SelectTaskPicActivity.this, mList);
				mAdapter.setListener(SelectTaskPicActivity.this);
				mGridViewTask.setAdapter(mAdapter);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 设置事件监听器
	 */
	private View.OnClickListener mViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			/**
			 * 返回，不保存
			 */
			case R.id.btn_back:
				finish();
				break;
				
			/**
			 * 确认保存
			 */
			case R.id.btn_confirm:
				if(imgUrlPosition !=-1){
					
					Intent intent = new Intent();
					// Sends back the stored path string of the selected entry.
					intent.putExtra("img_url", mList.get(imgUrlPosition));
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(mContext, R.string.str_unselect_pic_normal, Toast.LENGTH_SHORT).show();
					
				}
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		//拍照后的指标图片
		case PHOTOHRAPH:
			// A cancelled capture leaves the list and selection unchanged.
			if (resultCode == RESULT_OK) {
				//获取照相后存储文件
				File picture = new File(FileUtils.PIC_PATH, cameraImgName);
				// Asks the media scanner to index the new file so it appears in MediaStore
				// queries.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri localUri = Uri.fromFile(picture);
				intent.setData(localUri);
				mContext.sendBroadcast(intent);
				
				//添加到数据源
				mList.add(1, picture.getAbsolutePath());
				//更新选择项
				if(imgUrlPosition !=-1){
					imgUrlPosition++;
				}
				mAdapter.updateDataView(mList, imgUrlPosition);
				   			
				if (data != null) {
					//如果调用系统，系统会给出一个预览图片，此处对其进行处理
					if (data.getExtras() != null) {
						// The "data" extra, when present, is a Bitmap preview. It is stored in
						// MediaStore under the same file name.
						Bitmap b = (Bitmap) data.getExtras().get("data");
						MediaStore.Images.Media.insertImage(getContentResolver(), b, cameraImgName, "");
					}
				}
			}
			
			break;
		}
	}
	
	//checkbox选中的数据index
	@Override
	public void selectIndex(boolean checked,int position) {
		// Only the position is kept; the checked flag is not consulted.
		imgUrlPosition = position;
		
	}

	/**
	 * Full-screen, focusable tip popup on a translucent background. Only tapping ok_first
	 * dismisses it, since outside touches are disabled.
	 */
	@SuppressLint("InflateParams") private void initfirstPopWindows() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.selectpicspoptishi, null);
		ok_first = (RelativeLayout) view.findViewById(R.id.ok_first);
		ok_first.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				firstPopWindows.dismiss();
			}
		});
		firstPopWindows = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		firstPopWindows.setBackgroundDrawable(mRes.getDrawable(R.color.light_transparent));
		firstPopWindows.setOutsideTouchable(false);
	}
	
	private Handler mTipHandler = new Handler(){
		@Override
			public void handleMessage(Message msg) {
			        // Shows the tip popup below the top bar when a message arrives with arg1 equal
			        // to 3; other messages are ignored.
			        if(msg.arg1==3){
			            
			            	firstPopWindows.showAsDropDown(layout_top);
			            
			        }
					
			}
	};
}
