/*
 * Shows one photo at a time from a list passed in the launching Intent, either downloaded by URL
 * from a server (NAS mode) or decoded from files on the phone. It offers previous and next, pinch
 * zoom, drag, swipe to flip, a timed slideshow, file info and sharing. onCreate reads the Intent
 * and builds the views; the first window focus loads the first image or, for a slideshow,
 * downloads a few images ahead into queuelist, and downloaded bitmaps come back through
 * onDownloadedImage. The slideshow advances by posting nasSlideRunnable or localSlideRunnable on
 * mHandler; when needMore() says the loaded part is running low, further pages are requested and
 * then appended in onDownloadSuccess or onLocalDataLoadSuccess. The methods share curPos,
 * curDownPos, standardPos and mSlideState, so a change to how one of them moves affects the
 * runnables, click handlers and download callbacks together.
 */
package com.torvato.ui.photo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvato.lib.R;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.common.EnumClass.MenuMode;
import com.torvato.lib.common.EnumClass.MenuType;
import com.torvato.lib.common.EnumClass.SortBrowserMode;
import com.torvato.lib.common.EnumClass.TransferMode;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.Header;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.net.DownloadImageManager;
import com.torvato.lib.core.net.OnDownloadedImage;
import com.torvato.lib.core.util.FileUtil;
import com.torvato.lib.core.util.Logger;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.core.widget.IDrawInterceptListener;
import com.torvato.lib.core.widget.NasInfoDialog;
import com.torvato.lib.core.widget.PhotoImageView;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.MediaSearchBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.OnLoadingCloseListener;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.share.FaceBookSend;
import com.torvato.share.KakaoSend;
import com.torvato.share.OEMSend;
import com.torvato.share.TwitterSend;
import com.torvato.ui.MDActivity;
import com.torvato.ui.MyData;
import com.torvato.ui.local.LocalTask;
import com.torvato.ui.local.LocalTaskManager;
import com.torvato.ui.local.OnLocalDataListener;
import com.torvato.ui.setting.SettingAccount;
import com.torvato.ui.vo.LocalData;
import com.torvato.ui.vo.PhotoData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PhotoDetail extends MDActivity implements OnDownloadedImage,
		OnBrowserListener<IHeader>, OnLocalDataListener, View.OnTouchListener, View.OnClickListener {

	private String mParentId = null;
	/**
	 * True when the Intent's BrowserMode extra is set; then pages are fetched with a search under
	 * mParentId, sorted by mSortBrowserMode, and totalcount follows the server's total.
	 */
	private boolean isBrowserMode = false;
	/**
	 * Set from the SortMode extra 0 to 3 in browser mode; any other value keeps SORT_SUBJECT.
	 * sortValue turns it into the SortCriteria string.
	 */
	private SortBrowserMode mSortBrowserMode = SortBrowserMode.SORT_SUBJECT;
	private String mSearchValueData = null;
	protected MenuMode mMenuMode = MenuMode.MODE_DEFAULT_LIST;
	/**
	 * Set in onCreate. A phone photo whose fileSize, as a number, is above it gets a resize prompt
	 * for Facebook and Twitter, and checkShareLimit hides its email button.
	 */
	private double mFacebookLimitSize = 0;
	/**
	 * Set in onCreate; phone photos with a larger fileSize get a resize prompt before MMS.
	 */
	private double mMMSLimitSize = 0;
	/**
	 * Filter and sort sent with non-browser page requests; sortCriteria may be replaced by the
	 * Intent's SortCriteria extra and is also used for phone pages.
	 */
	protected String searchFilter = "*";
	protected String sortCriteria = "+dc:title";

	protected ImageButton mBtnEmail;
	protected ImageButton mBtnFacebook;
	protected ImageButton mBtnTwitter;
	protected ImageButton mBtnMms;
	protected ImageButton mBtnKakao;

	protected Header browseHeader = null;
	private WindowManager mWindowManager;
	private GestureDetector mDoubleTapGesture;
	/**
	 * Request code passed to the account screen when a page is needed while logged out.
	 */
	private final int RESULT_CODE_ACCOUNT = 100;
	private Handler mHandler = new Handler();
	/**
	 * Display size in pixels, read in onCreate and again on each layout of the image view;
	 * getImageUrl picks the smaller image when both are at most 1000.
	 */
	private int height = 0;
	private int width = 0;
	/**
	 * curPos is the list index of the image on screen, except while a NAS show runs, where each
	 * tick leaves it one past that image; curDownPos is the next list index to download during a
	 * show.
	 */
	private int curPos = 0;
	private int curDownPos = 0;
	/**
	 * Total number of items reported for the list; mPhotoDataList may hold fewer until more pages
	 * arrive.
	 */
	private int totalcount = 0;
	/**
	 * How many images a NAS slideshow downloads before it starts; capped to totalcount when the
	 * Intent is read and to the remaining items when play is pressed.
	 */
	private int preDownCount = 3;
	/**
	 * List index that queuelist entry 0 belongs to, so entry i holds item standardPos + i.
	 */
	private int standardPos = 0;
	/**
	 * True while a page request started by the NAS tick or the next button is in flight.
	 */
	private boolean isStartDownload = false;

	/**
	 * SlideStoped is manual viewing, where downloads are shown at once; SlideStop is a halted
	 * show, where late downloads are not shown; SlideStart is a NAS show waiting for its first
	 * images; SlideStarting is a running show. Tests such as mSlideState >= SlideStart rely on
	 * this order.
	 */
	private final int SlideStoped = -1;
	private final int SlideStop = 0;
	private final int SlideStart = 1;
	private final int SlideStarting = 2;
	private int mSlideState = SlideStoped;

	/**
	 * needMore asks for another page once fewer than this many items are loaded beyond curPos.
	 */
	private final int moreDownCount = 10;
	/**
	 * Makes onWindowFocusChanged do its first load only once.
	 */
	private boolean isCalled = false;
	/**
	 * Bitmap last decoded from a phone file; getLocalImg recycles it before decoding the next.
	 */
	private Bitmap localBitmap = null;
	/**
	 * Items to show, taken from the Intent and appended to as pages load; curPos, curDownPos and
	 * standardPos index into it.
	 */
	private ArrayList<PhotoData> mPhotoDataList = new ArrayList<PhotoData>();
	private TransferMode mTransferMode = TransferMode.TRANSFER_NAS;
	private PhotoImageView mSlideView = null;
	private Bitmap tempBitmap = null;	// 이전 이미지 비트맵 메모리 해제를 위한 임시저장 객체.
	private LinearLayout mProgress;
	private ProgressBar mProgressBar;
	private TextView mTxtViewProgress;
	private ImageButton mBtnProgressCancel;
	private TextView mTitleView;
	private ImageButton mBtnTopCancel;
	private ImageButton mBtnTopBack;
	private ImageButton mBtnTopSetting;
	private ImageButton mBtnSend;
	private ImageButton mBtnPrev;
	private ImageButton mBtnPlay;
	private ImageButton mBtnNext;
	private ImageButton mBtnInfo;
	private LinearLayout mLayoutTop = null;
	private LinearLayout mLayoutBottom = null;
	/**
	 * One entry per image download started by startDownloadImg; during a NAS slideshow entry i
	 * holds the bitmap for list item standardPos + i.
	 */
	ArrayList<Queue> queuelist = new ArrayList<Queue>();
	/**
	 * mMatrix is the image matrix on screen, savedMatrix its copy at the start of a drag or pinch,
	 * and savedMatrix2 the last fitted or settled matrix that matrixTurning measures swipes
	 * against.
	 */
	private Matrix mMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();

	/**
	 * Touch mode: DRAG after one finger goes down, ZOOM once a second finger lands far enough
	 * away, NONE after a finger of two lifts.
	 */
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;

	/**
	 * Which side of the image is fitted to the view first.
	 */
	private final int WIDTH = 0;
	private final int HEIGHT = 1;
	private int mode = NONE;

	/**
	 * start is the drag's down point, mid the pinch center, oldDist the finger distance when the
	 * pinch began.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	/**
	 * Shown while a single image loads in manual viewing; onDownloadedImage dismisses it and sets
	 * it to null.
	 */
	private ProgressDialog mProgressDlg;
	/**
	 * Set by onConfigurationChanged; picks which view size setImagePosition uses and whether a
	 * single tap can hide the bars.
	 */
	private boolean bIsLandscapeMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_detail);
		// The detector needs an OnGestureListener; mNullListener ignores every event, so only the
		// double tap listener acts.
		mDoubleTapGesture = new GestureDetector(this, mNullListener);
		mDoubleTapGesture.setOnDoubleTapListener(mDoubleTapListener);

		// Facebook 가공 사이즈
		mFacebookLimitSize = 5 * 1000;
		// MMS 가공 사이즈
		mMMSLimitSize = 950;

		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		height = display.getHeight();
		width = display.getWidth();

		// getIntentData must run before setUI, since setUI's changeTitle reads mTransferMode,
		// mPhotoDataList and curPos.
		getIntentData();
		setUI();

		// Applies the current orientation at start; it runs after setUI, so the bars it hides or
		// shows have been found.
		Resources r = Resources.getSystem();
		Configuration config = r.getConfiguration();
		onConfigurationChanged(config);

		Logger.i("onCreate(");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mSlideState == SlideStart) {
			mSlideState = SlideStarting;
			curDownPos = curPos;
			getImage(curDownPos);
			mHandler.post(nasSlideRunnable);
		}
		// Brings the bars back and restores the current item's name as title: from the server
		// title in NAS mode, from the file path for phone photos.
		if (mLayoutTop != null) {
			mLayoutTop.setVisibility(View.VISIBLE);
		}
		if (mLayoutBottom != null) {
			mLayoutBottom.setVisibility(View.VISIBLE);
		}
		if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
			if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
				mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).title));
			}
		} else {
			if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
				mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).filePath));
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While the overlay is shown, runs whichever handler its cancel button currently has:
		// closing the screen, or stopping the show after the play button.
		if (mBtnProgressCancel != null && mProgress != null) {
			mBtnProgressCancel.performClick();
		}
		// With the state at SlideStop, onDownloadedImage neither queues nor shows a result that
		// still arrives.
		mSlideState = SlideStop;
		BrowserTaskManager.cancel();
		DownloadImageManager.cancelAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the slideshow queue and recycles the last shown bitmap, besides cancelling pending
		// page and image requests.
		queuelist.clear();
		mSlideState = SlideStop;
		BrowserTaskManager.cancel();
		DownloadImageManager.cancelAll();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (tempBitmap != null) {
			tempBitmap.recycle();
			tempBitmap = null;
		}
	}

	/**
	 * Landscape gives the image the full screen and hides the bars; portrait shows them again only
	 * while no show is waiting or running (mSlideState below SlideStart). The image view is then
	 * told of the change too.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bIsLandscapeMode = true;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			LinearLayout layout = (LinearLayout) findViewById(R.id.photo_detail_layout);
			layout.setLayoutParams(lp);
			if (mLayoutBottom != null) {
				mLayoutBottom.setVisibility(View.GONE);
				mLayoutTop.setVisibility(View.GONE);
			}
		} else {
			bIsLandscapeMode = false;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.BELOW, -1);
			LinearLayout layout = (LinearLayout) findViewById(R.id.photo_detail_layout);
			layout.setLayoutParams(lp);
			if (mLayoutBottom != null && mSlideState < SlideStart) {
				mLayoutBottom.setVisibility(View.VISIBLE);
				mLayoutTop.setVisibility(View.VISIBLE);
			}
		}
		super.onConfigurationChanged(newConfig);

		if (mSlideView != null) {
			mSlideView.onImageViewConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The first load waits for the first focus change and runs only once, as isCalled is set
		// nowhere else.
		if (!isCalled) {
			isCalled = true;
			if (mSlideState == SlideStart) {
				if (mTransferMode == TransferMode.TRANSFER_NAS) {
					// NAS show: the progress overlay appears and the first preDownCount images are
					// requested; onDownloadedImage starts the ticks once they are in.
					createProgressBar();
					standardPos = curDownPos;
					for (int i = 0; i < preDownCount; i++) {
						getImage(curDownPos++);
					}
				} else {
					if (mLayoutBottom != null) {
						mLayoutBottom.setVisibility(View.GONE);
					}
					if (mLayoutTop != null) {
						mLayoutTop.setVisibility(View.GONE);
					}
					mSlideState = SlideStarting;
					// In phone mode getImage decodes the item at curPos, and the runnable calls
					// getImage(curPos++), so curPos is already one higher inside the call;
					// stepping back first makes the first tick, posted without delay, show the
					// starting item.
					curPos--;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mHandler.post(localSlideRunnable);
				}
			} else {
				if (mTransferMode == TransferMode.TRANSFER_NAS) {
					// Manual viewing: a NAS image is fetched behind the progress dialog, while a
					// phone photo is decoded right away.
					mProgressDlg.show();
					getImage(curDownPos);
				} else {
					getImage(curDownPos);
				}
			}
		}
	}

	/**
	 * Copies mode, list, position and counts from the Intent into fields; called once from
	 * onCreate before any view is looked up.
	 */
	public void getIntentData() {
		Intent intent = getIntent();
		// 파라메터에 BrowserMode를 살펴서 탐색 기능을 적용하는지 구분을 한다.
		isBrowserMode = intent.getBooleanExtra("BrowserMode", false);

		// Browser mode always uses the server and ignores the isSlideStart extra, so the screen
		// opens in manual viewing.
		if (isBrowserMode == true) {
			mTransferMode = TransferMode.TRANSFER_NAS;
			totalcount = intent.getIntExtra("totalcount", 0);
			if (preDownCount > totalcount) {
				preDownCount = totalcount;
			}
			mSearchValueData = intent.getStringExtra("SerchValue");
			mParentId = intent.getStringExtra("parentId");

			switch (intent.getIntExtra("SortMode", 0)) {
				case 0:
					mSortBrowserMode = SortBrowserMode.SORT_SUBJECT;
					break;
				case 1:
					mSortBrowserMode = SortBrowserMode.SORT_DATE;
					break;
				case 2:
					mSortBrowserMode = SortBrowserMode.SORT_SIZE;
					break;
				case 3:
					mSortBrowserMode = SortBrowserMode.SORT_TYPE;
					break;
			}
			curPos = intent.getIntExtra("Slidepos", 0);
			curDownPos = curPos;
			mPhotoDataList = intent.getParcelableArrayListExtra("photoData");

			// Requests items from totalcount up to the next multiple of 20: totalcount 45 gives
			// StartingIndex 45 and RequestedCount 20 - 5 = 15, while 40 gives 20 items.
			startDownload(totalcount, (0x14 - (totalcount % 0x14)));
		} else {
			// Paging follows the list the user came from: its sort order and its search.
			sortCriteria = intent.getStringExtra("SortCriteria") != null ? intent.getStringExtra("SortCriteria") : sortCriteria;
			mSearchValueData = intent.getStringExtra("SerchValue");
			// A missing TransferMode extra counts as true, which selects NAS.
			Boolean mode = intent.getBooleanExtra("TransferMode", true);
			if (mode) {
				mTransferMode = TransferMode.TRANSFER_NAS;
			} else {
				mTransferMode = TransferMode.TRANSFER_PHONE;
			}

			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				curPos = intent.getIntExtra("Slidepos", 0);
				if (intent.getBooleanExtra("isSlideStart", false)) {
					mSlideState = SlideStart;
				}
				curDownPos = curPos;
				totalcount = intent.getIntExtra("totalcount", 0);
				mPhotoDataList = intent.getParcelableArrayListExtra("photoData");
				// Only NAS mode caps preDownCount, since only the NAS slideshow downloads ahead.
				if (preDownCount > totalcount) {
					preDownCount = totalcount;
				}
			} else {
				curPos = intent.getIntExtra("Slidepos", 0);
				if (intent.getBooleanExtra("isSlideStart", false)) {
					mSlideState = SlideStart;
				}
				curDownPos = curPos;
				totalcount = intent.getIntExtra("totalcount", 0);
				mPhotoDataList = intent.getParcelableArrayListExtra("photoData");
			}
		}
	}

	/**
	 * In NAS mode starts a download whose result arrives in onDownloadedImage, and does nothing
	 * for a pos past the loaded list; in phone mode decodes the item at curPos, not pos,
	 * synchronously and shows it at once.
	 */
	public void getImage(int pos) {
		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			if (mPhotoDataList != null && pos < mPhotoDataList.size()) {
				startDownloadImg(getImageUrl(pos));
			}
		} else if (mPhotoDataList != null) {
			localBitmap = getLocalImg(curPos);
			if (localBitmap != null) {

				// The bitmap shown before is recycled only once a replacement exists; the new one
				// becomes tempBitmap for the next swap.
				if (tempBitmap != null) {
					tempBitmap.recycle();
					tempBitmap = null;
				}
				tempBitmap = localBitmap;

				mSlideView.setImageBitmap(localBitmap);
				setImagePosition(mSlideView);
			}
		}
	}

	/**
	 * Requests the first page from index 0 with the default count and lines curDownPos up with
	 * curPos.
	 */
	public void setItemPosition(String itemId) {
		startDownload(0, 0);
		curDownPos = curPos;
	}

	/**
	 * Decodes the phone file at pos, subsampled by computeSampleSize, updates the title and
	 * records the decoded size in the item's largeResolution for the info dialog. A failed decode,
	 * including running out of memory, yields a copy of the icon_broken2 drawable, so the result
	 * is null only if that copy fails.
	 */
	public Bitmap getLocalImg(int pos) {
		PhotoData fileData = mPhotoDataList.get(pos);
		changeTitle();
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = computeSampleSize(fileData.filePath);
		option.inDither = false;
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// The previous decode is recycled first, so two full bitmaps are not held at once.
		if (localBitmap != null) {
			localBitmap.recycle();
			localBitmap = null;
		}
		try {
			localBitmap = BitmapFactory.decodeFile(fileData.filePath, option);
		} catch (OutOfMemoryError e) {
			localBitmap = null;
		}
		if (localBitmap != null) {
			fileData.largeResolution = localBitmap.getWidth() + "x" + localBitmap.getHeight();
		} else {
			BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_broken2);
			// A mutable copy is returned, so recycling it later leaves the drawable's own bitmap
			// untouched; 100x100 is recorded only if the copy is null.
			localBitmap = drawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
			int width = 100;
			int height = 100;
			if (localBitmap != null) {
				width = localBitmap.getWidth();
				height = localBitmap.getHeight();
			}

			fileData.largeResolution = width + "x" + height;
		}
		return localBitmap;
	}

	/**
	 * Renders a drawable resource into a new ARGB_8888 bitmap of its intrinsic size.
	 */
	private Bitmap getResBitmap(int bmpResId) {
		Bitmap bmp = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false; // disable dithering of images

		Drawable d = getResources().getDrawable(bmpResId);
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bmp);
		d.setBounds(0, 0, w - 1, h - 1);
		d.draw(canvas);
		return bmp;
	}

	/**
	 * Rounds the initial factor up to a power of two when it is at most 8, else up to a multiple
	 * of 8: 3 gives 4, 5 gives 8, 12 gives (12 + 7) / 8 * 8 = 16, and 0 or 1 give 1.
	 */
	public int computeSampleSize(String filePath) {
		// 큰 이미지 사용시 메모리 이슈 특정 사이즈를 넘어갈경우 번점처리.
		int initialSize = computeInitialSampleSize(filePath);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * Reads only the file's bounds and returns the smallest factor that brings the pixel count to
	 * at most 3145728, unless the side-based bound is at least as large. A 4000x3000 photo gives
	 * ceil(sqrt(12000000 / 3145728)) = ceil(1.95) = 2 against min(1, 1) = 1, so 2. An unreadable
	 * file reports -1 and is treated as 1x1, giving 1.
	 */
	private int computeInitialSampleSize(String filePath) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		double w = options.outWidth;
		double h = options.outHeight;
		if (-1 == w || -1 == h) {
			w = h = 1.0;
		}

		int lowerBound = (int) Math.ceil(Math.sqrt(w * h / 3145728.0));
		int upperBound = (int) Math.min(Math.floor(w / 2048.0), Math.floor(h / 2048.0));
		if (upperBound >= lowerBound) {
			return upperBound;
		}

		return lowerBound;
	}

	public String getImageUrl(int pos) {
		// 화면이 작은 단말은 중간 크기 이미지를 우선 사용한다.
		if (1000 >= height && 1000 >= width) {
			return mPhotoDataList.get(pos).middleImgUrl != null ? mPhotoDataList.get(pos).middleImgUrl : mPhotoDataList.get(pos).largeImgUrl;
		} else {
			// On larger screens the middle image is used only when lirgeImgSize, parsed as an
			// integer, is above the image_downsize_limit resource, else the large one; a missing
			// middle URL falls back to the large one in both branches.
			if (Integer.valueOf(mPhotoDataList.get(pos).lirgeImgSize) > getResources().getInteger(R.integer.image_downsize_limit)) {
				return mPhotoDataList.get(pos).middleImgUrl != null ? mPhotoDataList.get(pos).middleImgUrl : mPhotoDataList.get(pos).largeImgUrl;

			} else {
				return mPhotoDataList.get(pos).largeImgUrl;
			}

		}
	}

	/**
	 * During a slideshow callers have already moved curDownPos past the item
	 * (getImage(curDownPos++)), so curDownPos - 1 - standardPos is its queue index: standardPos 10
	 * and item 12 give 2. Index and URL travel in BrowserData (defaultResID, dcTitle), so
	 * onDownloadedImage can file the result and RedownloadDialog can retry it. Each call also
	 * appends a Queue entry, manual steps included.
	 */
	public void startDownloadImg(String url) {
		BrowserData browse = new BrowserData();
		browse.dcTitle = url;
		browse.defaultResID = curDownPos - 1 - standardPos;
		inputQueue(url, curDownPos - 1 - standardPos);
		DownloadImageManager.startDownload(this, browse, url);
	}

	/**
	 * True when fewer than curPos + 10 items are loaded and the list is not complete: curPos 12
	 * with 20 loaded of 50 gives 20 < 22 and 20 < 50, so a page is due.
	 */
	public boolean needMore() {
		return mPhotoDataList.size() < (curPos + moreDownCount) && mPhotoDataList.size() < totalcount;
	}

	@Override
	public void setUI() {

		// 타이들 영역
		mTitleView = (TextView) findViewById(R.id.top_title_view);
		mTitleView.setText(R.string.slide_show_title);
		// Replaces the default title with the current item's name when the list reaches curPos.
		changeTitle();

		// 타이들 영역 취소 버튼 (이미지 전송)
		mBtnTopCancel = (ImageButton) findViewById(R.id.top_btn_cancel);
		// 타이들 영역 이전 버튼
		mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);

		// 슬라이드 이미지
		mSlideView = (PhotoImageView) findViewById(R.id.flipper_image);
		// On each layout, such as after rotation, re-reads the display size and refits the image,
		// which also drops any zoom.
		mSlideView.setDrawInterceptListener(new IDrawInterceptListener() {
			@Override
			public boolean onLayout(boolean changed, int l, int t, int r, int b) {

				// 뷰의 사이즈가 변경될 때 호출.
				// 이미지를 보여주는 뷰의 경우 사이즈가 변경되면(가로/세로모드 변경) 이미지의 위치를 계산하여 변경해준다.
				WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				height = display.getHeight();
				width = display.getWidth();
				setImagePosition(mSlideView);
				return true;
			}

			@Override
			public boolean onDrawIntercept(Canvas canvas) {
				return false;
			}
		});

		// 공유 버튼
		mBtnSend = (ImageButton) findViewById(R.id.btn_send);
		// 이전 슬라이드,시작슬라이드,다음슬라이드,정보보기 버튼
		mBtnPrev = (ImageButton) findViewById(R.id.btn_slideshow_prev);
		mBtnPlay = (ImageButton) findViewById(R.id.btn_slideshow_play);
		mBtnNext = (ImageButton) findViewById(R.id.btn_slideshow_next);
		mBtnInfo = (ImageButton) findViewById(R.id.btn_slideshow_info);
		mLayoutBottom = (LinearLayout) findViewById(R.id.main_bottom_layout);
		mLayoutTop = (LinearLayout) findViewById(R.id.menu_top_layout);

		// 슬라이드 쇼 설정 버튼
		mBtnTopSetting = (ImageButton) findViewById(R.id.top_btn_search);
		// onClick handles the top_btn_search id by opening SlideSettingDialog.
		mBtnTopSetting.setBackgroundResource(R.drawable.group_title_slideshow);

		mBtnTopSetting.setVisibility(View.VISIBLE);
		mBtnSend.setVisibility(View.VISIBLE);
		mBtnPrev.setVisibility(View.VISIBLE);
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnNext.setVisibility(View.VISIBLE);
		mBtnInfo.setVisibility(View.VISIBLE);

		// Used for the first manual load in onWindowFocusChanged; cancelling it stops all image
		// downloads, and prev, next and retry build fresh ones.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getString(R.string.auto_search_loading));
		mProgressDlg.setCancelable(true);
		mProgressDlg.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				DownloadImageManager.cancelAll();
			}
		});

		// 이미지 전송 옵션버튼 email , facebook , twitter, mms, kakao talk
		mBtnEmail = (ImageButton) findViewById(R.id.btn_email);
		mBtnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
		mBtnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
		mBtnMms = (ImageButton) findViewById(R.id.btn_mms);
		mBtnKakao = (ImageButton) findViewById(R.id.btn_kakao);

		setEvent();
	}

	/**
	 * Top bar and share buttons go to onClick, the playback buttons to their own listeners and
	 * touches on the image to onTouch; each is wired only if its view was found.
	 */
	@Override
	public void setEvent() {

		if (mBtnTopCancel != null) {
			mBtnTopCancel.setOnClickListener(this);
		}

		if (mBtnTopBack != null) {
			mBtnTopBack.setOnClickListener(this);
		}
		// 설정버튼 -> 슬라이드 쇼 설정
		if (mBtnTopSetting != null) {
			mBtnTopSetting.setOnClickListener(this);
		}

		if (mBtnPrev != null) {
			mBtnPrev.setOnClickListener(mPrevClickEvent);
		}

		if (mBtnPlay != null) {
			mBtnPlay.setOnClickListener(mPlayClickEvent);
		}

		if (mBtnNext != null) {
			mBtnNext.setOnClickListener(mNextClickEvent);
		}

		if (mBtnInfo != null) {
			mBtnInfo.setOnClickListener(mInfoClickEvent);
		}

		if (mSlideView != null) {
			mSlideView.setOnTouchListener(this);
		}

		if (mBtnSend != null) {
			mBtnSend.setOnClickListener(this);
		}
		if (mBtnEmail != null) {
			mBtnEmail.setOnClickListener(this);
		}

		if (mBtnFacebook != null) {
			mBtnFacebook.setOnClickListener(this);
		}
		
		if (mBtnTwitter != null) {
			mBtnTwitter.setOnClickListener(this);
		}

		if (mBtnMms != null) {
			mBtnMms.setOnClickListener(this);
		}
		
		if (mBtnKakao != null) {
			mBtnKakao.setOnClickListener(this);
		}
		
	}

	/**
	 * Requests one page of list items from the server starting at startingIndex, handing the task
	 * this activity, which implements OnBrowserListener. Without a login it opens the account
	 * screen instead and requests nothing.
	 */
	protected void startDownload(int startingIndex, int requestCount) {

		if (application.isLoginState()) {
			if (isBrowserMode) {
				BrowserTask<IHeader> browseTask = new MediaSearchBrowserTask(this, 0, this, false);
				final HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("StartingIndex", String.valueOf(startingIndex)); //$NON-NLS-1$
				// Browser mode honours a positive requestCount; zero or less falls back to the
				// default page size.
				if (requestCount > 0) {
					hash.put("RequestedCount", String.valueOf(requestCount));
				} else {
					hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT));
				}
				hash.put("ContainerID", "11"); //$NON-NLS-1$
				if (mSearchValueData != null) {
					// The search is limited to image items under mParentId and, when a search
					// value was passed, to titles containing its escaped form.
					hash.put("SearchCriteria", "@parentID = \"" + mParentId + "\" and upnp:class derivedfrom \"object.item.imageItem\" and dc:title contains \"" + PhotoSearch.escapeSearchValue(mSearchValueData) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else {
					hash.put("SearchCriteria", "@parentID = \"" + mParentId + "\" and upnp:class derivedfrom \"object.item.imageItem\""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				hash.put("Filter", "*"); //$NON-NLS-1$
				hash.put("SortCriteria", sortValue()); //$NON-NLS-1$

				application.getRequestLoginData(hash);

				browseTask.genParams(hash);
				BrowserTaskManager.startDownload(browseTask);
			} else {
				// Outside browser mode a search value switches from browsing direct children to a
				// title search; the page size is always the default here.
				BrowserTask<IHeader> browseTask = mSearchValueData != null ? new MediaSearchBrowserTask(this, 0, this, false)
						: new MediaBrowserTask(this, 0, this, false);

				final HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("StartingIndex", String.valueOf(startingIndex)); //$NON-NLS-1$
				hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT)); //$NON-NLS-1$
				if (mSearchValueData != null) {
					hash.put("ContainerID", "50");
					hash.put("SearchCriteria", "dc:title contains \"" + PhotoSearch.escapeSearchValue(mSearchValueData) + "\"");
				} else {
					hash.put("ObjectID", "50"); //$NON-NLS-1$
					hash.put("BrowseFlag", "BrowseDirectChildren"); //$NON-NLS-1$
				}
				hash.put("Filter", searchFilter); //$NON-NLS-1$
				hash.put("SortCriteria", sortCriteria); //$NON-NLS-1$
				hash.put("UpdateID", "2"); //$NON-NLS-1$

				application.getRequestLoginData(hash);

				browseTask.genParams(hash);
				BrowserTaskManager.startDownload(browseTask);
			}
		} else {

			SettingAccount.startAccountForResult(this, RESULT_CODE_ACCOUNT);
		}
	}

	/**
	 * Maps mSortBrowserMode to its string resource; returns null for any other value.
	 */
	protected String sortValue() {
		String sortValue = null;

		switch (mSortBrowserMode) {
			case SORT_SUBJECT:
				sortValue = getResources().getString(R.string.SORT_SUBJECT);
				break;
			case SORT_SIZE:
				sortValue = getResources().getString(R.string.SORT_SIZE);
				break;
			case SORT_DATE:
				sortValue = getResources().getString(R.string.SORT_DATE);
				break;
			case SORT_TYPE:
				sortValue = getResources().getString(R.string.SORT_TYPE);
				break;
			default:
				break;
		}
		return sortValue;
	}

	/**
	 * Appends a not yet downloaded entry at the end, where startDownloadImg's id is meant to
	 * point.
	 */
	public void inputQueue(String url, int id) {
		Queue tempQue = new Queue();
		tempQue.id = id;
		tempQue.url = url;
		tempQue.bitmap = null;
		tempQue.isDownloaded = false;
		queuelist.add(tempQue);
	}

	/**
	 * Looks only at the first preDownCount entries, the ones requested when the show started, and
	 * stops at the first missing one.
	 */
	public boolean allQueueReady() {
		boolean allReady = true;
		for (int i = 0; i < preDownCount; i++) {
			if (queuelist.get(i).isDownloaded == false) {
				allReady = false;
				break;
			}
		}
		return allReady;
	}

	/**
	 * Requests the next page of phone photos from startingIndex with the sort and search the list
	 * came with; this activity is the OnLocalDataListener handed to the task.
	 */
	protected void getLocalData(int startingIndex) {

		LocalTask localTask = new LocalTask(this, startingIndex, false, MenuType.PHOTO, this);

		final HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("StartingIndex", String.valueOf(startingIndex)); //$NON-NLS-1$
		hash.put("RequestedCount", String.valueOf(ConnectInfo.REQUEST_CONTENTS_COUNT)); //$NON-NLS-1$
		hash.put("SortCriteria", sortCriteria); //$NON-NLS-1$
		hash.put("SearchCriteria", mSearchValueData);

		localTask.genParams(hash);
		LocalTaskManager.startDownload(localTask);
	}

	/**
	 * Adds the download progress bar as a separate window over the activity, built once until
	 * destroyProgressBar clears it. Its touches go to onTouch, which consumes them while the
	 * overlay shows. The default cancel action stops everything and closes the screen; the play
	 * button replaces it with one that only stops the show.
	 */
	protected void createProgressBar() {
		if (mProgress == null) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mProgress = (LinearLayout) vi.inflate(R.layout.download_progressbar, null);
			mProgressBar = (ProgressBar) mProgress.findViewById(R.id.progress_horizontal);
			mTxtViewProgress = (TextView) mProgress.findViewById(R.id.loading_progressbar_text);
			mBtnProgressCancel = (ImageButton) mProgress.findViewById(R.id.dialog_slideshow_buttonCancel);

			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);

			mWindowManager.addView(mProgress, lp);
			mProgress.setOnTouchListener(this);
			mBtnProgressCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mSlideState = SlideStoped;
					DownloadImageManager.cancelAll();
					destroyProgressBar();
					PhotoDetail.this.finish();
				}
			});
		}

	}

	/**
	 * Removes the overlay window and drops its views; with no overlay it only clears the fields.
	 */
	protected void destroyProgressBar() {
		if (mProgress != null) {
			mWindowManager.removeView(mProgress);
		}
		mProgress = null;
		mProgressBar = null;
		mTxtViewProgress = null;
	}

	/**
	 * Fits the whole image into the view and centers it, writing the result to mMatrix and
	 * savedMatrix2, which undoes any zoom or drag. A portrait image is fitted by height, others by
	 * width; if that overflows the other side, the scale is redone for that side. A 3000x1000
	 * image in a 1000x300 view: width fit 1/3 gives 1000x333, too tall, so 0.3 gives 900x300 and x
	 * offset 500 - 450 = 50.
	 */
	public void setImagePosition(ImageView view) {
		if (view != null) {
			// setTranslate resets the scale to 1; the offsets of 1 remain on an axis where the
			// scaled image is not narrower than the view.
			mMatrix.setTranslate(1f, 1f);
			float[] value = new float[9];
			mMatrix.getValues(value);

			Drawable d = view.getDrawable();
			if (d != null) {
				int height, width = 0;
				// Landscape uses the view's laid-out size, portrait its measured size.
				if (bIsLandscapeMode) {
					height = view.getHeight();
					width = view.getWidth();
				} else {
					height = view.getMeasuredHeight();
					width = view.getMeasuredWidth();
				}

				int imageWidth = d.getIntrinsicWidth();
				int imageHeight = d.getIntrinsicHeight();

				int prevScaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
				int prevScaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

				int target = 0;
				if (imageWidth < imageHeight) {
					target = HEIGHT;
				} else {
					target = WIDTH;
				}

				if (target == WIDTH) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = width / (float) imageWidth;
				}
				if (target == HEIGHT) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = height / (float) imageHeight;
				}

				int scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
				int scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

				if (scaleWidth > width) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = width / (float) imageWidth;
				}

				if (scaleHeight > height) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = height / (float) imageHeight;
				}

				scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
				scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

				if (scaleWidth < width) {
					value[Matrix.MTRANS_X] = width / 2f - scaleWidth / 2f;
				}

				if (scaleHeight < height) {
					value[Matrix.MTRANS_Y] = height / 2f - scaleHeight / 2f;
				}

				mMatrix.setValues(value);
				view.setImageMatrix(mMatrix);
				savedMatrix2.setValues(value);
			}
		}
	}

	/**
	 * Returns false from every callback, so the detector reports no plain gesture as handled.
	 */
	private final GestureDetector.OnGestureListener mNullListener = new GestureDetector.OnGestureListener() {
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

	};

	private final GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		// A single tap hides the bars only in landscape while they show; in portrait, or with them
		// hidden, it shows them.
		public boolean onSingleTapConfirmed(MotionEvent e) {

			if (bIsLandscapeMode && mLayoutTop.isShown()) {
				mLayoutTop.setVisibility(View.GONE);
				mLayoutBottom.setVisibility(View.GONE);
			} else {
				mLayoutTop.setVisibility(View.VISIBLE);
				mLayoutBottom.setVisibility(View.VISIBLE);
			}

			return false;
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		// A double tap refits the image, undoing zoom and drag.
		public boolean onDoubleTap(MotionEvent e) {
			setImagePosition(mSlideView);
			return false;
		}
	};

	/**
	 * Stops image downloads and removes the progress overlay before the check below.
	 */
	OnLoadingCloseListener loadingCloseListener = new OnLoadingCloseListener() {
		public void OnLoadingClose() {
			DownloadImageManager.cancelAll();
			destroyProgressBar();
			// 표시 중인 이미지가 없으면 화면을 닫는다.
			if (mSlideView.getDrawable() == null) {
				finish();
			}
		}
	};

	/**
	 * Switches the bottom bar between the default controls (send, prev, play, next, info,
	 * settings) and the share targets with the top cancel button; entering send mode then applies
	 * checkShareLimit to the current item.
	 */
	protected void menuModeChanage() {
		if (mMenuMode == MenuMode.MODE_DEFAULT_LIST) {
			if (mBtnSend != null) {
				mBtnSend.setVisibility(View.VISIBLE);
			}
			if (mBtnPrev != null) {
				mBtnPrev.setVisibility(View.VISIBLE);
			}
			if (mBtnPlay != null) {
				mBtnPlay.setVisibility(View.VISIBLE);
			}
			if (mBtnNext != null) {
				mBtnNext.setVisibility(View.VISIBLE);
			}
			if (mBtnInfo != null) {
				mBtnInfo.setVisibility(View.VISIBLE);
			}
			if (mBtnTopSetting != null) {
				mBtnTopSetting.setVisibility(View.VISIBLE);
			}

			if (mBtnTopCancel != null) {
				mBtnTopCancel.setVisibility(View.GONE);
			}
			if (mBtnEmail != null) {
				mBtnEmail.setVisibility(View.GONE);
			}
			if (mBtnFacebook != null) {
				mBtnFacebook.setVisibility(View.GONE);
			}
			if (mBtnTwitter != null) {
				mBtnTwitter.setVisibility(View.GONE);
			}

			if (mBtnMms != null) {
				mBtnMms.setVisibility(View.GONE);
			}
			if (mBtnKakao != null) {
				mBtnKakao.setVisibility(View.GONE);
			}
		} else if (mMenuMode == MenuMode.MODE_SEND_LIST) {
			if (mBtnSend != null) {
				mBtnSend.setVisibility(View.GONE);
			}
			if (mBtnPrev != null) {
				mBtnPrev.setVisibility(View.GONE);
			}
			if (mBtnPlay != null) {
				mBtnPlay.setVisibility(View.GONE);
			}
			if (mBtnNext != null) {
				mBtnNext.setVisibility(View.GONE);
			}
			if (mBtnInfo != null) {
				mBtnInfo.setVisibility(View.GONE);
			}
			if (mBtnTopSetting != null) {
				mBtnTopSetting.setVisibility(View.GONE);
			}

			if (mBtnTopCancel != null) {
				mBtnTopCancel.setVisibility(View.VISIBLE);
			}
			if (mBtnEmail != null) {
				mBtnEmail.setVisibility(View.VISIBLE);
			}
			if (mBtnFacebook != null) {
				mBtnFacebook.setVisibility(View.VISIBLE);
			}
			if (mBtnTwitter != null) {
				mBtnTwitter.setVisibility(View.VISIBLE);
			}

			if (mBtnMms != null) {
				mBtnMms.setVisibility(View.VISIBLE);
			}

			if (mBtnKakao != null) {
				mBtnKakao.setVisibility(View.VISIBLE);
			}

			checkShareLimit();
		}
	}

	/**
	 * In send mode shows all five targets, then for phone photos hides Kakao and hides email when
	 * fileSize is above mFacebookLimitSize: 7200 exceeds 5000 and hides it. NAS items keep all
	 * five. Prev and next call it too, so the buttons follow the item shown.
	 */
	private void checkShareLimit() {
		if (MenuMode.MODE_SEND_LIST == mMenuMode) {
			mBtnEmail.setVisibility(View.VISIBLE);
			mBtnFacebook.setVisibility(View.VISIBLE);
			mBtnTwitter.setVisibility(View.VISIBLE);
			mBtnMms.setVisibility(View.VISIBLE);
			mBtnKakao.setVisibility(View.VISIBLE);
			if (mTransferMode != TransferMode.TRANSFER_NAS) {
				mBtnKakao.setVisibility(View.GONE);
				if (mFacebookLimitSize < Double.valueOf(mPhotoDataList.get(curPos).fileSize)) {
					mBtnEmail.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Always returns true. NAS items send title and URL; phone items send the file's path, or the
	 * path of a smaller copy when resizing is asked for.
	 */
	public boolean putIntentData(Intent intent, boolean isResizing) {
		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			// 형식: 제목\nURL
			intent.putExtra("SocialData", mPhotoDataList.get(curPos).title + "\n" + mPhotoDataList.get(curPos).largeImgUrl);
			intent.putExtra("ViewMode", "nas");
		} else {
			String path = mPhotoDataList.get(curPos).filePath;
			// When resizePhoto fails the SocialData extra is null.
			intent.putExtra("SocialData", isResizing ? resizePhoto(path) : path);
			intent.putExtra("ViewMode", "photo");

		}
		return true;
	}

	/**
	 * Builds a one-element list for sendEmail: title and large URL on two lines for NAS items, the
	 * file path for phone photos.
	 */
	public ArrayList<String> makeEmailData() {
		ArrayList<String> sendList = new ArrayList<String>();
		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			sendList.add(mPhotoDataList.get(curPos).title + "\n" + mPhotoDataList.get(curPos).largeImgUrl);
		} else {
			sendList.add(mPhotoDataList.get(curPos).filePath);
		}
		return sendList;
	}

	/**
	 * Same content as makeEmailData as one string; a phone photo may first be swapped for a
	 * reduced copy, which is null if resizing fails.
	 */
	public String makeMMSData(boolean isResizing) {
		String send = null;
		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			send = mPhotoDataList.get(curPos).title + "\n" + mPhotoDataList.get(curPos).largeImgUrl;
		} else {
			if (isResizing) {
				send = resizePhoto(mPhotoDataList.get(curPos).filePath);
			} else {
				send = mPhotoDataList.get(curPos).filePath;
			}
		}
		return send;
	}

	// MMS resize 처리 .
	public String resizePhoto(String filePath) {
		// Writes a reduced PNG copy into the app's files directory under the photo's own file name
		// and returns its absolute path, or null when the file is missing, compress fails or any
		// exception is thrown. Facebook and Twitter reach it through putIntentData.
		File file = new File(filePath);
		boolean exists = file.exists();

		Bitmap resized_Bitmap = null;
		try {
			if (exists) {
				// 먼저 외부 저장소에서 읽어들일 이미지의 정보를 확인
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				FileInputStream boundsIn = new FileInputStream(file);
				try {
					BitmapFactory.decodeStream(boundsIn, null, option);
				} finally {
					boundsIn.close();
				}

				int tempWidth = option.outWidth;
				int tempHeight = option.outHeight;

				// If required_reSize were 640, a 4000x3000 photo halves to 2000x1500 and 1000x750,
				// ending at scale 4, because 500x375 is below it.
				int scale = 1;

				// 절반 크기가 required_reSize 이상인 동안 축소 배율을 키운다.
				while (true) {
					if (tempWidth / 2 < getApplicationContext().getResources().getInteger(R.integer.required_reSize) || tempHeight / 2 < getApplicationContext().getResources().getInteger(
							R.integer.required_reSize)) {
						break;
					}
					tempWidth /= 2;
					tempHeight /= 2;
					scale *= 2;
				}
				BitmapFactory.Options resize_option = new BitmapFactory.Options();
				resize_option.inSampleSize = scale; // scale 배율로 축소하여 읽음.

				// 축소된 사이즈로 비트맵 객체에 담아 두기
				FileInputStream resizeIn = new FileInputStream(file);
				try {
					resized_Bitmap = BitmapFactory.decodeStream(resizeIn, null, resize_option);
				} finally {
					resizeIn.close();
				}

				// The name is the part after the last slash, so a path ending in /a.jpg gives
				// a.jpg; an empty file of that name is also created in the cache directory.
				File fileExist = new File(application.getCacheDir(), filePath.substring(filePath.lastIndexOf('/')).substring(1));
				fileExist.createNewFile();
				// MODE_WORLD_READABLE makes the copy readable by other apps; the PNG is written at
				// quality 100.
				FileOutputStream out = application.openFileOutput(filePath.substring(filePath.lastIndexOf('/')).substring(1), Context.MODE_WORLD_READABLE);
				boolean result;
				try {
					result = resized_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				} finally {
					out.close();
				}

				if (result) {
					return application.getFileStreamPath(filePath.substring(filePath.lastIndexOf('/')).substring(1)).getAbsolutePath();
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}

	/**
	 * Shows the current item's file name, from the server title in NAS mode or the path for phone
	 * photos; does nothing when curPos is past the loaded list.
	 */
	public void changeTitle() {

		if (mTransferMode == TransferMode.TRANSFER_NAS) {
			if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
				mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).title));
			}
		} else {
			if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
				mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).filePath));
			}
		}
	}

	/**
	 * Receives each finished image download. During a NAS show (SlideStart or SlideStarting) the
	 * bitmap goes into its queue entry and the overlay progress advances; in manual viewing
	 * (SlideStoped) it replaces the shown image; after a halt (SlideStop) it is neither stored nor
	 * shown. In all states the image is then refitted and the title updated.
	 */
	@Override
	public void onDownloadedImage(Object item, Bitmap bitmap) {
		if (mSlideState >= SlideStart) {
			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				if (mSlideView != null) {
					BrowserData tempBrowseData = (BrowserData) item;

					// defaultResID is the queue index set in startDownloadImg; an index beyond the
					// queue is ignored.
					if (tempBrowseData.defaultResID < queuelist.size()) {
						if (queuelist.size() > 0) {
							queuelist.get(tempBrowseData.defaultResID).bitmap = bitmap;
							queuelist.get(tempBrowseData.defaultResID).isDownloaded = true;
						}
					}
					Logger.v(tempBrowseData.dcTitle + tempBrowseData.defaultResID);
					if (mProgressBar != null) {
						// Each image adds 100 / preDownCount percent in integer division, 33 each
						// for 3 images.
						mProgressBar.incrementProgressBy(100 / preDownCount);

						int count = 1;
						for (int j = 0; j < preDownCount - 1; j++) {
							if (queuelist.get(j).isDownloaded == true) {
								count++;
							}
						}
						mTxtViewProgress.setText(" (" + count + "/" + preDownCount + ")"); //$NON-NLS-1$

						mProgress.invalidate();

					}
				}
				// 미리 받을 이미지를 모두 받았으면 슬라이드 쇼를 시작한다.
				if (mSlideState == SlideStart) {
					if (allQueueReady() || totalcount < preDownCount) {
						// Starting removes the overlay, keeps the screen on, hides the bars and
						// runs the first tick right away.
						destroyProgressBar();
						mSlideState = SlideStarting;

						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						if (mLayoutBottom != null) {
							mLayoutBottom.setVisibility(View.GONE);
						}
						if (mLayoutTop != null) {
							mLayoutTop.setVisibility(View.GONE);
						}
						mHandler.post(nasSlideRunnable);
					}
				}
			}
		} else if (SlideStoped == mSlideState) {
			// The dialog is dropped after dismissal; prev, next and retry each build a new one.
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}
			// A null bitmap means the download failed and a retry of the same item is offered; the
			// null is still set on the view below, so the old image is cleared.
			if (bitmap == null) {
				RedownloadDialog reDownloadDlg = new RedownloadDialog(getWindow().getContext(), R.string.network_error_title, R.string.img_download_fail, this, item);
				reDownloadDlg.show(); 
			}
			
			if (tempBitmap != null) {
				tempBitmap.recycle();
				tempBitmap = null;
			}
			tempBitmap = bitmap;
			mSlideView.setImageBitmap(bitmap);

		}
		setImagePosition(mSlideView);
		changeTitle();
	}

	/**
	 * One NAS slideshow tick: shows queue entry curPos - standardPos, advances curPos, keeps one
	 * more download and, when needed, a page request going, then schedules itself after the
	 * slideshow time if the next image is in. With standardPos 10 and 3 images ahead, the first
	 * tick shows entry 0 (item 10), sets curPos to 11 and requests item 13.
	 */
	private final Runnable nasSlideRunnable = new Runnable() {

		@Override
		public void run() {
			if (isSuspend() || isFinishing()) {
				return;
			}

			// While the bottom bar is visible the tick does nothing and is not rescheduled.
			if (mLayoutBottom.getVisibility() == View.VISIBLE) {
				return;
			}

			// Each failed check ends the show without rescheduling: state, queue presence, queue
			// size and the entry's bitmap, in that order.
			if (mSlideState != SlideStarting) {
				mHandler.removeCallbacksAndMessages(this);
				DownloadImageManager.cancelAll();
				Logger.v("슬라이드쇼중이 아님");
				return;
			} else if (queuelist == null) {
				mSlideState = SlideStop;
				mHandler.removeCallbacksAndMessages(this);
				DownloadImageManager.cancelAll();
				Logger.v("큐가 없음");
				return;
			} else if (queuelist.size() < (curPos - standardPos)) {
				mSlideState = SlideStop;
				mHandler.removeCallbacksAndMessages(this);
				DownloadImageManager.cancelAll();
				Logger.v("큐사이즈보다 현재위치가 커짐");
				return;
			} else if (queuelist.get(curPos - standardPos).bitmap == null) {
				mSlideState = SlideStop;
				mHandler.removeCallbacksAndMessages(this);
				DownloadImageManager.cancelAll();
				Logger.v("다음이미지가 없음");
				return;
			}
			// The entry shown before this one is off screen from here on, so its bitmap is
			// recycled.
			if ((curPos - standardPos) > 0) {
				queuelist.get(curPos - standardPos - 1).bitmap.recycle();
			}

			mSlideView.setImageBitmap(queuelist.get(curPos++ - standardPos).bitmap);
			setImagePosition(mSlideView);

			// isStartDownload keeps a single page request in flight. onDownloadSuccess or
			// onDownloadFail clears it.
			if (!isStartDownload) {
				if (needMore()) {
					isStartDownload = true;
					startDownload(mPhotoDataList.size(), 0);
				}
			}

			// Keeps the look-ahead: one new download per shown image while loaded items remain.
			if (curDownPos < mPhotoDataList.size()) {
				getImage(curDownPos++);
			}

			if (totalcount > curPos && mSlideState == SlideStarting) {
				if (queuelist.size() > (curPos - standardPos) && queuelist.get(curPos - standardPos).bitmap != null) {
					// The delay is the saved slideshow time in seconds times 1000 milliseconds.
					mHandler.postDelayed(this, myDataPreferences.getSlideshowTime(application) * 1000);
				}
				// 다음 이미지가 준비되지 않았으면 슬라이드 쇼를 멈추고 재시작 여부를 묻는다.
				else {
					mSlideState = SlideStop;
					mHandler.removeCallbacksAndMessages(this);
					DownloadImageManager.cancelAll();
					// curPos goes back to the image on screen, so play or the dialog's restart
					// resumes from it.
					curPos--;
					Logger.v("다운로드속도가 느리거나 실패");

					ReslideDialog infoDlg = new ReslideDialog(getWindow().getContext(), R.string.network_error_title, R.string.slide_stop_byinternet);
					infoDlg.show();

					mLayoutBottom.setVisibility(View.VISIBLE);
					mLayoutTop.setVisibility(View.VISIBLE);
					if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
						mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).title));
					}
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			} else {
				Logger.v("모든 이미지 출력완료");
				mSlideState = SlideStop;
				// The same step back after the last image, so curPos names the image on screen.
				curPos--;
				if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
					mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).title));
				}
				mLayoutBottom.setVisibility(View.VISIBLE);
				mLayoutTop.setVisibility(View.VISIBLE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				application.ToastShow(getWindow().getContext(), getString(R.string.slide_stop), Toast.LENGTH_LONG);
			}
		}
	};

	/**
	 * One phone slideshow tick: stops at the last loaded item, otherwise decodes the next one
	 * (getImage reads the already incremented curPos), asks for a page when needMore says so and
	 * reschedules while totalcount is not reached.
	 */
	private final Runnable localSlideRunnable = new Runnable() {

		public void run() {
			if (mSlideState == SlideStop) {
				mHandler.removeCallbacksAndMessages(this);
				return;
			} else if (curPos == (mPhotoDataList.size() - 1)) {
				mSlideState = SlideStop;
				if (mLayoutBottom != null) {
					mLayoutBottom.setVisibility(View.VISIBLE);
				}
				if (mLayoutTop != null) {
					mLayoutTop.setVisibility(View.VISIBLE);
				}
				if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
					mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).filePath));
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				application.ToastShow(getWindow().getContext(), getString(R.string.slide_stop), Toast.LENGTH_LONG);
			} else {
				getImage(curPos++);

				if (needMore()) {
					getLocalData(mPhotoDataList.size());
				}
				if (totalcount > curPos && mSlideState == SlideStarting) {
					mHandler.postDelayed(this, myDataPreferences.getSlideshowTime(application) * 1000);
				}
			}
		}
	};

	/**
	 * Any manual step switches to SlideStoped, so the downloaded image is shown directly. In NAS
	 * mode pending downloads are cancelled and the previous item is fetched behind a new progress
	 * dialog; curPos changes now and the title follows when the image arrives.
	 */
	private View.OnClickListener mPrevClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			mSlideState = SlideStoped;
			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				if ((curPos - 1) >= 0) {
					DownloadImageManager.cancelAll();
					mProgressDlg = new ProgressDialog(getWindow().getContext());
					mProgressDlg.setMessage(getString(R.string.auto_search_loading));
					mProgressDlg.setCancelable(true);
					mProgressDlg.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							DownloadImageManager.cancelAll();
						}
					});
					mProgressDlg.show();
					startDownloadImg(getImageUrl(curPos - 1));
					curPos--;

				} else {
					application.ToastShow(getWindow().getContext(), getString(R.string.photo_empty_prev_img), Toast.LENGTH_LONG);
				}
			} else {
				// Phone photos are decoded at once at the new curPos.
				if (((curPos - 1) >= 0)) {
					getImage(--curPos);
					setImagePosition(mSlideView);
				} else {
					application.ToastShow(getWindow().getContext(), getString(R.string.photo_empty_prev_img), Toast.LENGTH_LONG);
				}
			}
			checkShareLimit();
		}
	};

	/**
	 * Moves on only while the next index is below totalcount and already loaded: curPos 19 with 20
	 * loaded shows the toast until the next page arrives.
	 */
	private View.OnClickListener mNextClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			mSlideState = SlideStoped;
			if (mTransferMode == TransferMode.TRANSFER_NAS) {
				if (totalcount > (curPos + 1) && (mPhotoDataList.size() - 1) > curPos) {
					DownloadImageManager.cancelAll();
					mProgressDlg = new ProgressDialog(getWindow().getContext());
					mProgressDlg.setMessage(getString(R.string.auto_search_loading));
					mProgressDlg.setCancelable(true);
					mProgressDlg.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							DownloadImageManager.cancelAll();
						}
					});
					mProgressDlg.show();
					startDownloadImg(getImageUrl(curPos + 1));
					curPos++;
				} else {
					application.ToastShow(getWindow().getContext(), getString(R.string.photo_empty_next_img), Toast.LENGTH_LONG);
				}
				// The page check runs even when the step was refused, so a missing page still gets
				// requested.
				if (!isStartDownload) {
					if (needMore()) {
						isStartDownload = true;
						startDownload(mPhotoDataList.size(), 0);
					}
				}
			} else {
				if ((totalcount > (curPos + 1) && (mPhotoDataList.size() - 1) > curPos)) {
					getImage(++curPos);
					setImagePosition(mSlideView);
				} else {
					application.ToastShow(getWindow().getContext(), getString(R.string.photo_empty_next_img), Toast.LENGTH_LONG);
				}

				if (needMore()) {
					getLocalData(mPhotoDataList.size());
				}
			}
			checkShareLimit();
		}

	};
	/**
	 * Starts a slideshow from curPos unless it is the last item; the queue restarts at curPos, so
	 * entry 0 is the image on screen.
	 */
	private View.OnClickListener mPlayClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			if (curPos == (totalcount - 1)) {
				application.ToastShow(getWindow().getContext(), getString(R.string.slide_stop_bylastimg), Toast.LENGTH_LONG);
			} else {
				if (mLayoutBottom != null) {
					mLayoutBottom.setVisibility(View.GONE);
				}
				if (mLayoutTop != null) {
					mLayoutTop.setVisibility(View.GONE);
				}

				queuelist.clear();
				standardPos = curPos;
				curDownPos = curPos;
				// NAS waits in SlideStart for preDownCount downloads behind the overlay;
				// onDownloadedImage starts the ticks.
				if (mTransferMode == TransferMode.TRANSFER_NAS) {
					mSlideState = SlideStart;
					createProgressBar();
					// Replaces the overlay's default cancel, which would close the screen, with
					// one that only stops the show and brings the bars back.
					mBtnProgressCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mSlideState = SlideStop;
							if (mLayoutTop != null) {
								mLayoutTop.setVisibility(View.VISIBLE);
							}

							if (mLayoutBottom != null) {
								mLayoutBottom.setVisibility(View.VISIBLE);
							}
							if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
								mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).title));
							}
							DownloadImageManager.cancelAll();
							destroyProgressBar();
						}
					});

					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// Never asks for more images than remain: totalcount 12 and curPos 10 allow 2.
					if (preDownCount > (totalcount - standardPos)) {
						preDownCount = (totalcount - standardPos);
					}
					for (int i = 0; i < preDownCount; i++) {
						getImage(curDownPos++);
					}

				} else {
					// Phone photos need no look-ahead; the first tick comes after one interval and
					// shows curPos + 1.
					mSlideState = SlideStarting;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mHandler.postDelayed(localSlideRunnable, myDataPreferences.getSlideshowTime(application) * 1000);
				}
			}
		}
	};

	/**
	 * Shows name, date, resolution and formatted size of the current item: NAS items take the name
	 * from the large URL and the size from lirgeImgSize, phone photos from the path and fileSize.
	 * A phone photo's resolution is the one getLocalImg recorded when decoding it.
	 */
	private View.OnClickListener mInfoClickEvent = new View.OnClickListener() {
		public void onClick(View v) {
			if (mTransferMode == TransferMode.TRANSFER_NAS) {

				Logger.v("파일정보 :" + mPhotoDataList.get(curPos).toString()); //$NON-NLS-1$
				PhotoData photoData = mPhotoDataList.get(curPos);

				StringBuilder builder = new StringBuilder();

				builder.append(getString(R.string.fileinfo_name)).append(FileUtil.getFileName(photoData.largeImgUrl)).append("\n"); //$NON-NLS-1$
				builder.append(getString(R.string.fileinfo_date)).append(photoData.fileDate).append("\n"); //$NON-NLS-1$
				builder.append(getString(R.string.fileinfo_resolution)).append(photoData.largeResolution).append("\n"); //$NON-NLS-1$
				builder.append(getString(R.string.fileinfo_size)).append(StringUtil.changeSize2FormattedSize(photoData.lirgeImgSize)); //$NON-NLS-1$

				NasInfoDialog infoDialog = new NasInfoDialog(getWindow().getContext(), R.string.fileinfo, builder.toString(), Gravity.LEFT | Gravity.CENTER_VERTICAL);
				infoDialog.show();
			} else {
				PhotoData photoData = mPhotoDataList.get(curPos);

				StringBuilder builder = new StringBuilder();

				builder.append(getString(R.string.fileinfo_name)).append(FileUtil.getFileName(photoData.filePath)).append("\n");
				builder.append(getString(R.string.fileinfo_date)).append(photoData.fileDate).append("\n");
				builder.append(getString(R.string.fileinfo_resolution)).append(photoData.largeResolution).append("\n");
				builder.append(getString(R.string.fileinfo_size)).append(StringUtil.changeLocalSize2Formatted(photoData.fileSize));

				NasInfoDialog infoDialog = new NasInfoDialog(getWindow().getContext(), R.string.fileinfo, builder.toString(), Gravity.LEFT | Gravity.CENTER_VERTICAL);
				infoDialog.show();
			}
		}
	};

	@Override
	public void onDownloadedUrlError(Object item) {
	}

	@Override
	public void onOutOfMemory(Object item) {
		// Cancels only the download that ran out of memory.
		DownloadImageManager.cancel((IData) item);
	}

	@Override
	public void onRejectedExecutionException(Object item) {
	}

	@Override
	public void onDownloadFail(XMLProtocol.NetworkErrorType error, String strError, XMLProtocol.NetworkErrorCode eErrorCode, int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		// Clearing the flag lets the next tick or next press request the page again.
		isStartDownload = false;

		switch (error) {
			// A server error code logs out and returns to MyData, clearing the activities above
			// it.
			case SERVER_ERROR_CODE:
				application.logOut();
				Intent intent = new Intent(this, MyData.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
		}
	}

	/**
	 * Appends each returned item as a PhotoData: the first resource gives the large URL,
	 * resolution and size, a second one the middle image. Only browser mode takes the server's
	 * total as totalcount.
	 */
	@Override
	public void onDownloadSuccess(IHeader object, int startIndex, int requestCnt, int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		browseHeader = new Header();
		isStartDownload = false;

		if (object != null) {
			Header addData = (Header) object;

			ArrayList<IData> addDta = addData.getContentData();
			int count = addData.getNumberReturned();
			// The count comes from getNumberReturned, not from the list's size.
			for (int i = 0; i < count; i++) {
				BrowserData browserData = (BrowserData) addDta.get(i);
				PhotoData tempData = new PhotoData();

				tempData.id = browserData.id;
				tempData.fileDate = browserData.dcDate;
				tempData.title = browserData.dcTitle;

				if (browserData.res != null) {
					int size = browserData.res.size();

					if (size > 0) {
						tempData.largeImgUrl = browserData.res.get(0).importUri;
						tempData.largeResolution = browserData.res.get(0).resolution;
						tempData.lirgeImgSize = browserData.res.get(0).size;
					}
					if (size > 1) {
						tempData.middleImgUrl = browserData.res.get(1).importUri;
						tempData.middleResolution = browserData.res.get(1).resolution;
						tempData.middleImgSize = browserData.res.get(1).size;
					}
				}
				mPhotoDataList.add(tempData);
			}
			if (isBrowserMode) {
				totalcount = totalCnt;
			}
		}
	}

	@Override
	public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params, Object obj) {

	}

	@Override
	public void onLocalDataLoadFail(String strError, int startIndex, int requestCnt, int totalCnt, HashMap<String, String> params, Object obj) {

	}

	/**
	 * Appends each phone photo with path, title, size and date; largeResolution is filled in later
	 * when getLocalImg decodes it.
	 */
	@Override
	public void onLocalDataLoadSuccess(List<IData> object, int startIndex, int requestCnt, int returnCnt, int totalCnt, HashMap<String, String> params, Object obj) {
		if (object != null) {
			ArrayList<IData> list = (ArrayList<IData>) object;

			if (list != null) {
				Logger.d("::onQueryComplete] data size: " + list.size()); //$NON-NLS-1$
				for (int i = 0; i < list.size(); i++) {
					LocalData localData = (LocalData) list.get(i);
					PhotoData LocalPhotoData = new PhotoData();

					LocalPhotoData.id = localData.id;
					LocalPhotoData.filePath = localData.filePath;
					LocalPhotoData.title = localData.dcTitle;
					LocalPhotoData.fileSize = localData.fileSize;
					LocalPhotoData.fileDate = localData.dcDate;

					mPhotoDataList.add(LocalPhotoData);
				}
			}
		}
	}

	/**
	 * Handles touches on the image: stops a running show, feeds the tap detector, then drags or
	 * pinch-zooms mMatrix and settles it through matrixTurning. It returns true in all cases, so
	 * the touch is consumed.
	 */
	public boolean onTouch(View v, final MotionEvent rawEvent) {
		// 프로그레스가 노출중이면 프로그레스 취소 버턴 이외의 터치는 막음.
		if (mProgress == null || mProgress.isShown() == false) {
			// 슬라이드 쇼 진행 중이면 터치 시 멈춘다.
			if (mSlideState >= SlideStart) {
				if (mTransferMode == TransferMode.TRANSFER_NAS) {
					mSlideState = SlideStop;
					// A NAS tick leaves curPos one past the image on screen, so it steps back; the
					// phone tick leaves curPos on the shown image.
					curPos--;
					DownloadImageManager.cancelAll();
					mHandler.removeCallbacks(nasSlideRunnable);
				} else {
					mSlideState = SlideStop;
					mHandler.removeCallbacks(localSlideRunnable);
				}
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
					if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
						mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).title));
					}
				} else {
					if (mPhotoDataList != null && mPhotoDataList.size() > curPos) {
						mTitleView.setText(FileUtil.getFileName(mPhotoDataList.get(curPos).filePath));
					}
				}
			}

			if (mDoubleTapGesture != null) {
				mDoubleTapGesture.onTouchEvent(rawEvent);
			}

			WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);

			ImageView view = (ImageView) v;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				// A drag starts from a snapshot of the matrix; each move re-applies the total
				// offset from the down point to that snapshot.
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(mMatrix);
					start.set(event.getX(), event.getY());

					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// A pinch starts only with fingers more than 10 pixels apart, which also keeps
					// the scale ratio's divisor above 10.
					if (oldDist > 10f) {
						savedMatrix.set(mMatrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
					// Lifting the finger settles the image and may turn the page when it was moved
					// far enough.
					matrixTurning(mMatrix, view, true);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting one of two fingers ends the pinch; the other finger does not drag
					// until a new down.
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						mMatrix.set(savedMatrix);
						mMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
					} else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							mMatrix.set(savedMatrix);
							// Scale is relative to the pinch start: fingers going from 100 to 150
							// pixels apart give 1.5 around the midpoint.
							float scale = (newDist / oldDist);
							mMatrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
			}

			// During a pinch the matrix is clamped on each event, without page turns.
			if (mode == ZOOM) {
				matrixTurning(mMatrix, mSlideView, false);
			}

			view.setImageMatrix(mMatrix);
		}

		return true;
	}

	/**
	 * Distance between the first two pointers: offsets of 30 and 40 pixels give 50.
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers.
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Settles a matrix after a gesture: refits when the scaled image fits inside the view, keeps
	 * edges from moving inward, centers an axis narrower than the view and stores the result in
	 * savedMatrix2. With isFlicking, a horizontal move of more than half the view width from
	 * savedMatrix2 presses next when moved left or prev when moved right.
	 */
	private void matrixTurning(Matrix matrix, ImageView view, boolean isFlicking) {

		float[] value = new float[9];
		matrix.getValues(value);

		float[] savedValue = new float[9];
		savedMatrix2.getValues(savedValue);

		boolean isNextClick = false;
		boolean isPrevClick = false;

		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();

		Drawable d = view.getDrawable();
		if (d != null) {
			int imageWidth = d.getIntrinsicWidth();
			int imageHeight = d.getIntrinsicHeight();

			int prevScaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
			int prevScaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

			// The loop body runs at most once and refits like setImagePosition while the scaled
			// image fits inside the view.
			while (prevScaleWidth <= width && prevScaleHeight < height) {

				int target = 0;
				if (imageWidth < imageHeight) {
					target = HEIGHT;
				} else {
					target = WIDTH;
				}

				if (target == WIDTH) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = width / (float) imageWidth;
				}
				if (target == HEIGHT) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = height / (float) imageHeight;
				}

				int scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
				int scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

				if (scaleWidth > width) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = width / (float) imageWidth;
				}

				if (scaleHeight > height) {
					value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = height / (float) imageHeight;
				}

				break;
			}

			int scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
			int scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

			// View 1000 wide, fitted image 1000 wide at offset 0, dragged to -600: -600 < 0 and
			// -600 < 0 - 500, so next is pressed, and the clamps below return the offset to 0.
			if (value[Matrix.MTRANS_X] < (width - scaleWidth)) {
				if (value[Matrix.MTRANS_X] < savedValue[Matrix.MTRANS_X] - width / 2 && isFlicking) {
					isNextClick = true;
				}

			}

			if (value[Matrix.MTRANS_Y] < (height - scaleHeight)) {
				value[Matrix.MTRANS_Y] = (height - scaleHeight);
			}

			if (value[Matrix.MTRANS_X] > 0) {
				if (value[Matrix.MTRANS_X] > savedValue[Matrix.MTRANS_X] + width / 2 && isFlicking) {
					isPrevClick = true;
				}

				value[Matrix.MTRANS_X] = 0;
			}

			if (value[Matrix.MTRANS_X] < (width - scaleWidth)) {
				value[Matrix.MTRANS_X] = (width - scaleWidth);
			}

			if (value[Matrix.MTRANS_Y] > 0) {
				value[Matrix.MTRANS_Y] = 0;
			}

			if (imageWidth > scaleWidth && imageHeight > scaleHeight) {
				if (value[Matrix.MSCALE_X] > 5 || value[Matrix.MSCALE_Y] > 5) {
					value[Matrix.MSCALE_X] = savedValue[Matrix.MSCALE_X];
					value[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
					value[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X];
					value[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
				}

			}

			scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
			scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

			if (scaleWidth < width) {
				value[Matrix.MTRANS_X] = width / 2f - scaleWidth / 2f;
			}

			if (scaleHeight < height) {
				value[Matrix.MTRANS_Y] = height / 2f - scaleHeight / 2f;
			}

			matrix.setValues(value);
			savedMatrix2.set(matrix);
			// The page turn comes after the matrix is stored, so prev or next starts from the
			// settled image.
			if (isPrevClick) {
				mBtnPrev.performClick();
			}
			if (isNextClick) {
				mBtnNext.performClick();
			}
		}
	}

	/**
	 * Handles the top bar and share buttons, matched by view id.
	 */
	@Override
	public void onClick(View v) {
		int item = v.getId();

		if (R.id.top_btn_cancel == item) { // 타이들 영역 취소 버튼 (이미지 전송)
			mMenuMode = MenuMode.MODE_DEFAULT_LIST;
			menuModeChanage();
		}

		else if (R.id.top_btn_back == item) { // 타이들 영역 이전 버튼
			finish();
		} else if (R.id.btn_send == item) { // 공유 버튼
			mMenuMode = MenuMode.MODE_SEND_LIST;
			menuModeChanage();

		} else if (R.id.btn_facebook == item) {
			Intent intent = new Intent(this, FaceBookSend.class);

			if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
				if (putIntentData(intent, false)) {
					startActivity(intent);
				}
			} else {
				// Phone photos above mFacebookLimitSize get a dialog offering a reduced copy (mode
				// 0); smaller ones and NAS items are sent as they are.
				if (mFacebookLimitSize < Double.parseDouble(mPhotoDataList.get(curPos).fileSize)) {
					ResizeDialog resizeDialog = new ResizeDialog(this, R.string.resize_title, R.string.resize_body, 0);
					resizeDialog.show();
				} else {
					if (putIntentData(intent, false)) {
						startActivity(intent);
					}
				}
			}
		} else if (R.id.btn_twitter == item) {
			Intent intent = new Intent(this, TwitterSend.class);
			if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
				if (putIntentData(intent, false)) {
					startActivity(intent);
				}
			} else {
				// Twitter uses the same limit as Facebook, with mode 1.
				if (mFacebookLimitSize < Double.valueOf(mPhotoDataList.get(curPos).fileSize)) {
					ResizeDialog resizeDialog = new ResizeDialog(this, R.string.resize_title, R.string.resize_body, 1);
					resizeDialog.show();
				} else {
					if (putIntentData(intent, false)) {
						startActivity(intent);
					}
				}
			}
		} else if (R.id.btn_email == item) {
			OEMSend email = new OEMSend();
			if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
				email.sendEmail(this, makeEmailData(), true);
			} else {
				email.sendEmail(this, makeEmailData(), false);
			}
		} else if (R.id.btn_mms == item) {
			OEMSend mms = new OEMSend();
			if (mTransferMode == EnumClass.TransferMode.TRANSFER_NAS) {
				mms.sendMMS(this, makeMMSData(false), true, 0);
			} else {
				// MMS has its own, smaller limit in mMMSLimitSize, with mode 2.
				if (mMMSLimitSize < Double.valueOf(mPhotoDataList.get(curPos).fileSize)) {
					ResizeDialog resizeDialog = new ResizeDialog(this, R.string.resize_title, R.string.resize_body, 2);
					resizeDialog.show();
				} else {
					mms.sendMMS(this, makeMMSData(false), false, 0);
				}
			}
		} else if (R.id.btn_kakao == item) {
			
			Locale locale = getApplicationContext().getResources().getConfiguration().locale;
			// Kakao only opens for the exact locales ko_KR, ja_JP and en_US; in others the press
			// does nothing.
			if (locale.equals(Locale.KOREA) || locale.equals(Locale.JAPAN) || locale.equals(Locale.US)) {
				Intent intent = new Intent(this, KakaoSend.class);
				if (putIntentData(intent, false)) {
					startActivity(intent);
				}
			}
			 

		} else if (R.id.top_btn_search == item) {// 타이들 영역 설정버튼
			SlideSettingDialog slideSettingDialog = new SlideSettingDialog(this, R.string.slide_title);
			slideSettingDialog.show();
		}

	}

	/**
	 * Back in send mode returns to the default controls and is consumed. Otherwise a progress
	 * overlay is removed the way destroyProgressBar does, and the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (mMenuMode == MenuMode.MODE_SEND_LIST) {
				Logger.d("::onKeyDown]  MODE_SEND_LIST back to MODE_DEFAULT_LIST"); //$NON-NLS-1$
				mMenuMode = MenuMode.MODE_DEFAULT_LIST;
				menuModeChanage();
				return true;
			} else {
				if (mProgress != null) {
					mWindowManager.removeView(mProgress);
					mProgress = null;
					mProgressBar = null;
					mTxtViewProgress = null;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One requested image: its queue index, URL, the bitmap once downloaded and whether it
	 * arrived.
	 */
	class Queue {
		int id;
		String url;
		Bitmap bitmap;
		boolean isDownloaded;

	}

	/**
	 * Lets the user pick the slideshow interval in seconds on a seek bar; the value is stored only
	 * on OK, and the runnables read it on each tick.
	 */
	class SlideSettingDialog extends Dialog implements android.view.View.OnClickListener, SeekBar.OnSeekBarChangeListener {

		final Context mContext;
		ImageButton saveButton;
		ImageButton cancelButton;
		SeekBar mSeekBar;
		private TextView mProgressBarValue;
		TextView title;
		int mProgressBarMax = 10;

		public SlideSettingDialog(Context context, int resTitle) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_slideshow);
			TextView dialogTitle = (TextView) findViewById(R.id.dialog_slideshow_title);
			dialogTitle.setText(resTitle);
			mSeekBar = (SeekBar) findViewById(R.id.dialog_seekBar);
			mSeekBar.setOnSeekBarChangeListener(this);
			saveButton = (ImageButton) findViewById(R.id.dialog_slideshow_buttonOk);
			mProgressBarValue = (TextView) findViewById(R.id.provalue);
			saveButton.setOnClickListener(this);
			LoadSettingValue();
		}

		private void LoadSettingValue() {

			// 리소스에서 최대치를 얻어서 변수에 설정 함.
			mProgressBarMax = getResources().getInteger(R.integer.config_slideshowTimeMax);

			// The bar starts at the stored interval.
			int nTime = myDataPreferences.getSlideshowTime(mContext);

			mSeekBar.setMax(mProgressBarMax);
			mSeekBar.setProgress(nTime);

			String msg = String.format(getString(R.string.slideshot_time_indicate), nTime);
			mProgressBarValue.setText(msg);
		}

		public void onClick(View v) {
			int item = v.getId();
			if (R.id.dialog_slideshow_buttonOk == item) {
				// Saves the bar's position as the new interval and closes.
				myDataPreferences.setSlideshowTime(mContext, mSeekBar.getProgress());
				dismiss();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// 슬라이드 쇼 시간은 최소 1초로 한다.
			if (progress < 1) {
				progress = 1;
				mSeekBar.setProgress(1);
			}

			String msg = String.format(getString(R.string.slideshot_time_indicate), progress);
			mProgressBarValue.setText(msg);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	/**
	 * Asks whether to send a reduced copy of a large phone photo; OK sends through the target
	 * chosen by sendMode with resizing on, the other button only closes.
	 */
	class ResizeDialog extends Dialog implements android.view.View.OnClickListener {

		final Context mContext;
		ImageButton saveButton;
		ImageButton cancelButton;
		TextView title;
		int sendMode = 0;

		// 0 FB , 1 Twitter, 2 MMS

		public ResizeDialog(Context context, int resTitle, int msg, int _sendMode) {
			super(context);
			mContext = context;
			sendMode = _sendMode;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);

			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			title.setText(msg);
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		public void onClick(View v) {
			int item = v.getId();
			if (R.id.button1 == item) {
				dismiss();
				switch (sendMode) {
					case 0:
						Intent fbIntent = new Intent(PhotoDetail.this, FaceBookSend.class);
						if (putIntentData(fbIntent, true)) {
							startActivity(fbIntent);
						}
						break;
					case 1:
						Intent twitterIntent = new Intent(PhotoDetail.this, TwitterSend.class);
						if (putIntentData(twitterIntent, true)) {
							startActivity(twitterIntent);
						}
						break;
					case 2:
						OEMSend mms = new OEMSend();
						mms.sendMMS(PhotoDetail.this, makeMMSData(true), false, 0);
						break;
				}

			} else if (R.id.button2 == item) {
				dismiss();
			}
		}
	}

	/**
	 * Shown when a NAS show stalls on a missing image; OK presses play again, restarting from the
	 * image on screen, the other button only closes.
	 */
	class ReslideDialog extends Dialog implements android.view.View.OnClickListener {

		final Context mContext;
		ImageButton saveButton;
		ImageButton cancelButton;
		TextView title;

		public ReslideDialog(Context context, int resTitle, int msg) {
			super(context);
			mContext = context;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);

			dialogTitle.setText(resTitle);

			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			title.setText(msg);
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		public void onClick(View v) {
			int item = v.getId();
			if (R.id.button1 == item) {
				dismiss();
				mBtnPlay.performClick();
			} else if (R.id.button2 == item) {
				dismiss();
			}
		}
	}

	/**
	 * Offers to retry a failed single-image download: OK shows a new progress dialog and downloads
	 * the same item again, using the URL kept in its dcTitle, to the same listener.
	 */
	class RedownloadDialog extends Dialog implements android.view.View.OnClickListener {

		final Context mContext;
		ImageButton saveButton;
		ImageButton cancelButton;
		TextView title;
		OnDownloadedImage listener;
		Object obj;

		public RedownloadDialog(Context context, int resTitle, int msg, OnDownloadedImage _listener,Object _obj) {
			super(context);
			mContext = context;
			obj = _obj;
			listener = _listener;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_message);
			TextView dialogTitle = (TextView) findViewById(R.id.dialogTitle);
			dialogTitle.setText(resTitle);
			title = (TextView) findViewById(R.id.message);
			saveButton = (ImageButton) findViewById(R.id.button1);
			cancelButton = (ImageButton) findViewById(R.id.button2);
			title.setText(msg);
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}

		public void onClick(View v) {
			int item = v.getId();
			if (R.id.button1 == item) {
				dismiss();
				mProgressDlg = new ProgressDialog(getWindow().getContext());
				mProgressDlg.setMessage(getString(R.string.auto_search_loading));
				mProgressDlg.setCancelable(true);
				mProgressDlg.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						DownloadImageManager.cancelAll();
					}
				});
				mProgressDlg.show();
				DownloadImageManager.startDownload(listener,(IData)obj, ((BrowserData)obj).dcTitle );

			} else if (R.id.button2 == item) {
				dismiss();
			}
		}
	}

}
