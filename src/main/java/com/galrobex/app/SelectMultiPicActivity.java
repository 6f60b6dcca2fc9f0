/*
 * Shows the device's images in a grid so the user can pick several, take a new photo, and then
 * either upload the picks as one zip or hand them to PublishPrintDetailActivity. Storage-read and
 * camera permissions use request codes 4 and 5; results return through onRequestPermissionsResult
 * and reach the annotated success and fail methods. A background scan fills mList, and mHandler
 * then builds the adapter on the main thread. mList and imgUrlSet are shared state: the set holds
 * positions into mList, so any insert into mList must shift the stored positions to match.
 */
package com.galrobex.app;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrobex.app.adapter.MultiPicsAdapter;
import com.galrobex.app.bean.BaseObject;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;
import com.galrobex.app.permission.PermissionFail;
import com.galrobex.app.permission.PermissionHelper;
import com.galrobex.app.permission.PermissionSucceed;
import com.galrobex.app.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the adapter's check listener so that every check or uncheck in the grid reaches
 * selectIndex, which keeps imgUrlSet and the title counter up to date.
 */
public class SelectMultiPicActivity extends BaseActivity implements MultiPicsAdapter.OnCheckIndexListener {
	private GridView mGridViewMulti;
	private final String IMAGE_UNSPECIFIED = "image/*";
	private MultiPicsAdapter mAdapter;
	private Context mContext;
	private Button mBtnConfirm;
	private Resources mRes;
	private String cameraImgName = "";
	private Button mBtnCancel;
	private TextView mTxtTitle;
	private final int PHOTOHRAPH = 1;// 拍照
	private final int PHOTORESOULT = 2;// 结果
	/**
	 * Positions into mList, not paths; a HashSet, so it keeps no selection order and holds no
	 * duplicates.
	 */
	private Set<Integer> imgUrlSet = new HashSet<Integer>();
	/**
	 * Index 0 holds the placeholder "0000" for the camera cell, and real image paths start at
	 * index 1.
	 */
	private List<String> mList = new ArrayList<String>();
	private boolean isTouxiangAlbumActivity_flag;
	private boolean isPlayFriendsActivity;
	private String mTitle = "";
	private boolean isShiShiPaiMingActivity;
	private int touxiangAlblum_Tuce_Num;
	private final static int SCAN_SDCARD_OK = 1;
	private boolean isPlayHomeActivity;
	private boolean isActionAlbumActivity=false;
	private int actionRequireImgs=0;
	private PopupWindow firstPopWindows;
	private RelativeLayout ok_first;
	private RelativeLayout layout_top;
	private int eventId=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_multi_pic);
		FileUtils.createPicDir();
		try {
			// mPrintDir already has its value here because field initializers run before onCreate.
			FileUtils.createSDDir(mPrintDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mTitle = getResources().getString(R.string.str_select_pics);
		mContext = this;
		mRes = mContext.getResources();
		// These extras choose the mode: avatar album, ranking, action album, or plain publish.
		// They also set the selection limit shown in the title.
		isTouxiangAlbumActivity_flag = getIntent().getBooleanExtra("TOUXIANGALBLUMACTIVITY_FLAG", false);
		isPlayFriendsActivity= getIntent().getBooleanExtra("isPlayFriendsActivity", false);
		isShiShiPaiMingActivity = getIntent().getBooleanExtra("SHISHIPAIMINGACTIVITY_FLAG", false);
		touxiangAlblum_Tuce_Num = getIntent().getIntExtra("touxiangAlblum_Tuce_Num", 0);
		isPlayHomeActivity = getIntent().getBooleanExtra("isFromHomeActivity", false);
		isActionAlbumActivity=getIntent().getBooleanExtra("from_action_album_ac",false);
		actionRequireImgs=getIntent().getIntExtra("last_require_num", 0);
		eventId=getIntent().getIntExtra("from_action_eventid", 0);
		initView();
		initfirstPopWindows();
	}

	/**
	 * Shows the tip popup under the top bar when the message has arg1 equal to 3, which only
	 * onResume sends.
	 */
	Handler mTipHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.arg1 == 3) {
				firstPopWindows.showAsDropDown(layout_top);
			}
		}
	};

	private void initView() {
		layout_top=(RelativeLayout) findViewById(R.id.layout_top);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnCancel = (Button) findViewById(R.id.btn_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_view_title);
		mGridViewMulti = (GridView) findViewById(R.id.gridview_multi_pic);
		mGridViewMulti.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the camera placeholder; a tap there first asks for the camera
				// permission, and the camera opens only once it is granted.
				if (position == 0) {
					PermissionHelper.with(SelectMultiPicActivity.this).requestCode(5)
							.requestPermission(Manifest.permission.CAMERA).request();
				}
			}
		});
		mBtnCancel.setOnClickListener(mViewClickListener);
		mBtnConfirm.setOnClickListener(mViewClickListener);
		
		// Scanning waits for the storage permission: a grant calls canSearchImages, and a refusal
		// closes the activity.
		checkCanSearchImages();
	}
	@PermissionSucceed(requestCode = 5)
	private void canStartCamera() {
		Log.e("xinplusLog", "赋予了开启相机权限！");
		targetCamera();
	}
	@PermissionFail(requestCode = 5)
	private void canNotStartCamera() {
		ToastHelper.showLongInfo("您拒绝了相机权限！");
	}
	private void targetCamera() {
		ToastHelper.showLongInfo("打开摄像头");
		// The name is kept in a field because onActivityResult rebuilds the photo's path from it;
		// the camera does not report the path back.
		cameraImgName = "camera_" + System.currentTimeMillis() + ".JPEG";
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径
		intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FileUtils.PIC_PATH, cameraImgName)));
		startActivityForResult(intentCamera, PHOTOHRAPH);
	}
	private void checkCanSearchImages(){
		PermissionHelper.with(this).requestCode(4)
		.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE).request();
	}
	@PermissionSucceed(requestCode = 4)
	private void canSearchImages() {
		Log.e("xinplusLog", "赋予了相册读取权限！");
		searchImages();
		// This runs right after the scan thread starts, so any old selection is dropped before the
		// new adapter exists.
		imgUrlSet.clear();
	}
	@PermissionFail(requestCode = 4)
	private void canNotSearchImages() {
		ToastHelper.showLongInfo("您拒绝了读取相册权限！");
		finish();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the grant result to PermissionHelper with the same code, so it can pick the
		// @PermissionSucceed or @PermissionFail method for that code.
		switch (requestCode) {
			case 4:
				Log.e("xinplusLog", "正在赋予相册读取权限！");
				
				PermissionHelper.requestPermissionsResult(this, 4, permissions);
				break;
			case 5:
				Log.e("xinplusLog", "正在赋予打开相机权限！");
				PermissionHelper.requestPermissionsResult(this, 5, permissions);
				break;
		}

	}
	
	private void searchImages() {
		DialogHelper.loadingDialog(mContext, mContext.getString(R.string.str_loading_sdcard_pics),
				false, null);
		// Resets the list and puts the camera placeholder back at index 0 before the thread
		// appends paths.
		mList.clear();
		mList.add("0000");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Asks for id, path, width and height, newest modified first; the loop reads
				// columns 1 to 3 by position.
				Cursor cursor = getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
								MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT },
								null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC ");
				while (cursor.moveToNext()) {
					int w = cursor.getInt(2);
					int h = cursor.getInt(3);
					// Skips small images: a 1080x300 picture is dropped because its height is
					// under 400.
					if (w < 400 || h < 400)
						continue;
					String str = cursor.getString(1);
					File file = new File(str);
					// Images whose parent folder is named xinjia (any case) go to index 1, just
					// after the camera cell. Each later one goes in front of the earlier ones, so
					// these images end up oldest first.
					if (file.getParentFile().getName()
							.equalsIgnoreCase("xinjia")) {
						mList.add(1, str);
					} else {
						mList.add(str);
					}
				}
				// The adapter is built on the main thread through mHandler, since only that thread
				// may touch the grid.
				mHandler.sendEmptyMessage(SCAN_SDCARD_OK);
				cursor.close();
			}
		}).start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SCAN_SDCARD_OK:
					DialogHelper.removeLoadingDialog();
					// A new adapter is built after each scan from the current list, the mode flags
					// and the existing count.
					mAdapter = new MultiPicsAdapter(SelectMultiPicActivity.this,
							mList,
							isTouxiangAlbumActivity_flag,isShiShiPaiMingActivity,touxiangAlblum_Tuce_Num);
					mAdapter.updateAlbumSourceData(isActionAlbumActivity,actionRequireImgs);
					mAdapter.setListener(SelectMultiPicActivity.this);
					mGridViewMulti.setAdapter(mAdapter);
					break;
			}
			super.handleMessage(msg);
		}
	};
	private View.OnClickListener mViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					finish();
					break;
				case R.id.btn_confirm:
					// Each stored position is mapped back to its path. The list follows HashSet
					// iteration order, not the order of selection.
					if (imgUrlSet.size() > 0) {
						Log.d("xinplus", " isPlayHomeActivity 000: " + isPlayHomeActivity);
						ArrayList<String> resultList = new ArrayList<String>();
						for (Integer in : imgUrlSet) {
							resultList.add(mList.get(in));
						}
						// Avatar uploads pass event id 0 and action-album uploads pass eventId;
						// any other mode forwards the paths and flags to the publish screen.
						if (isTouxiangAlbumActivity_flag) { // 头像
							sendUploadImages(0,resultList);
						} else {
							if (isActionAlbumActivity) {// 活动晒图
								sendUploadImages(eventId,resultList);
							}else{
								Intent intent = new Intent(mContext,
										PublishPrintDetailActivity.class);
								intent.putStringArrayListExtra("result_pic_list", resultList);
								intent.putExtra("SHISHIPAIMINGACTIVITY_FLAG",
										isShiShiPaiMingActivity);
								intent.putExtra("isPlayFriendsActivity",
										isPlayFriendsActivity);
								intent.putExtra("isFromHomeActivity", isPlayHomeActivity);
								startActivity(intent);
								finish();
							}
						}
					} else {
						Toast.makeText(mContext, R.string.str_unselect_pic, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	private final String FILE_PRE = "image";
	/**
	 * Gives each activity instance its own folder and zip name: "image" followed by the creation
	 * time in milliseconds.
	 */
	private String mPrintDir = FILE_PRE + System.currentTimeMillis();

	/**
	 * 上传本地相册照片
	 * 
	 * @param resultList
	 */
	private void sendUploadImages(final int eventId,final ArrayList<String> resultList) {
		// An event id of 0 marks the avatar-publish path; it changes the loading text, the result
		// sent back and the toasts.
		if(eventId==0){
			DialogHelper.loadingDialog(mContext,
					mContext.getString(R.string.str_publish_loading_txt), false, null);
		}else{
			DialogHelper.loadingDialog(mContext,
					mContext.getString(R.string.str_uploading), false, null);
		}
		
		// Zips the chosen files under APP_PATH plus mPrintDir. The zip path is built from the same
		// name twice, for example APP_PATH + "image123/image123.zip".
		boolean flag = FileUtils.fileToZip(resultList, FileUtils.APP_PATH + mPrintDir, mPrintDir);
		if (flag) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(FileUtils.APP_PATH).append(mPrintDir).append("/").append(mPrintDir)
					.append(".zip");
			final File zipFile = new File(strBuilder.toString());
			try {
				String pbTxt = mRes.getString(R.string.str_publish_tip);
				HttpRequest.uploadActivityAlbum(pbTxt,zipFile,eventId,
						new ResponseXListener<BaseObject>() {
							@Override
							public void onSuccess(BaseObject t) {
								DialogHelper.removeLoadingDialog();
								// The work directory is deleted only after a successful upload.
								FileUtils.deleteDir();
								if(eventId==0){
									// Avatar mode returns result code 1 with no data. Event mode
									// returns RESULT_OK and the local paths under "native_list".
									setResult(1);
									Toast.makeText(mContext, R.string.str_publish_pic_success, Toast.LENGTH_SHORT)
									.show();
								}else{
									Intent intent = new Intent();
									intent.putExtra("native_list", resultList);
									setResult(RESULT_OK, intent);
									Toast.makeText(mContext, R.string.str_upload_success, Toast.LENGTH_SHORT)
									.show();
								}
								finish();
							}

							@Override
							public void onError(BaseObject t) {
								// On error the activity stays open with the selection kept; only a
								// toast appears and the dialog is removed.
								if(eventId==0){
									Toast.makeText(mContext, R.string.str_publish_pic_fail, Toast.LENGTH_SHORT)
									.show();
								}else{
									Toast.makeText(mContext, R.string.str_upload_fail, Toast.LENGTH_SHORT).show();
								}
								DialogHelper.removeLoadingDialog();
							}

							@Override
							public void onFail(BaseObject t) {
								if(eventId==0){
									Toast
											.makeText(mContext, R.string.str_publish_pic_fail,
													Toast.LENGTH_SHORT)
											.show();
								}else{
									Toast.makeText(mContext, R.string.str_upload_fail, Toast.LENGTH_SHORT).show();
								}
								DialogHelper.removeLoadingDialog();
							}
						});

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// If zipping fails, the loading dialog is closed and nothing is uploaded.
			DialogHelper.removeLoadingDialog();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PHOTOHRAPH:
				if (resultCode == RESULT_CANCELED) {

				} else if (resultCode == RESULT_OK) {// 拍照成功
					// Rebuilds the photo file from the name chosen in targetCamera.
					File picture = new File(FileUtils.PIC_PATH, cameraImgName);
					// The media-scan broadcast lets the system media index pick up the new file.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(picture);
					intent.setData(uri);
					mContext.sendBroadcast(intent);
					
					// The new photo goes in right after the camera placeholder, which moves every
					// later path down one place.
					mList.add(1, picture.getAbsolutePath());
					// 修改索引
					if (imgUrlSet.size() > 0) {
						Set<Integer> tempSet = new HashSet<Integer>();
						List<Integer> oldIndexes = new ArrayList<Integer>();
						for (Integer value : imgUrlSet) {
							oldIndexes.add(value);
							value += 1;
							tempSet.add(value);
						}
						imgUrlSet.removeAll(oldIndexes);
						imgUrlSet.addAll(tempSet);
					}
					// Uses mAdapter, which exists only after the scan finished and mHandler ran.
					mAdapter.updateDataView(mList, imgUrlSet);
					if (data != null) {
						if (data.getExtras() != null) {
							// If the camera also sent a thumbnail Bitmap in the extras, it is
							// added to MediaStore under the same name.
							Bitmap bitmap = (Bitmap) data.getExtras().get("data");
							MediaStore.Images.Media
									.insertImage(getContentResolver(), bitmap, cameraImgName, "");
						}
					}


				}
		}

	}

	@Override
	public void selectIndex(boolean checked, int position) {
		if (checked) {
			if (!imgUrlSet.contains(position))
				imgUrlSet.add(position);
		} else {
			if (imgUrlSet.contains(position))
				imgUrlSet.remove(position);
		}
		if (imgUrlSet.size() > 0) {
			StringBuilder str = new StringBuilder();
			// The title becomes "title(count/limit)". In avatar mode the limit is 4 minus the
			// existing count: with 1 existing and 2 picked it reads "(2/3)". Ranking mode allows
			// 1, action mode uses last_require_num, and all other modes allow 9.
			if (isTouxiangAlbumActivity_flag) {
				str.append(mTitle).append("(").append(imgUrlSet.size()).append("/"+(4-touxiangAlblum_Tuce_Num)+")");
			} else if (isShiShiPaiMingActivity) {
				str.append(mTitle).append("(").append(imgUrlSet.size()).append("/1)");
			} else if(isActionAlbumActivity){
				str.append(mTitle).append("(").append(imgUrlSet.size()).append("/"+actionRequireImgs+")");
			}else{
				str.append(mTitle).append("(").append(imgUrlSet.size()).append("/9)");
			}
			mTxtTitle.setText(str.toString());
		} else {
			mTxtTitle.setText(mTitle);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tip popup is scheduled only in ranking mode.
		if (isShiShiPaiMingActivity) {
			Message message = Message.obtain();
			message.arg1 = 3;
			// The popup is shown through mTipHandler 100 ms later instead of directly from onResume,
			// so it is anchored after the activity's views are up.
			mTipHandler.sendMessageDelayed(message, 100);
		}

	}

	/**
	 * Builds a full-screen, focusable popup that ignores outside touches, so the ok_first button
	 * is the only way to close it.
	 */
	private void initfirstPopWindows() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View top = inflater.inflate(R.layout.selectpicspoptishi, null);

		ok_first = (RelativeLayout) top.findViewById(R.id.ok_first);

		ok_first.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstPopWindows.dismiss();
			}
		});

		firstPopWindows = new PopupWindow(top, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, true);
		firstPopWindows.setBackgroundDrawable(mRes.getDrawable(R.color.light_transparent));
		firstPopWindows.setOutsideTouchable(false);
	}
}
