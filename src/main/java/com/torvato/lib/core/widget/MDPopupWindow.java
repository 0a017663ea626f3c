/*
 * Wraps an Android PopupWindow tied to an anchor view and shows it either as a drop-down under the
 * anchor or as a bubble placed above it, or below it when there is no room above. Subclasses plug
 * in through the onCreate, onPreShowAsDropDown, onPreShowAtLocation and onShow hooks, which
 * preShow runs before each display. A content view must be set before any show or update call.
 * showAtLocation and update also expect that content to contain the bubblePopup,
 * bubbleBottomCenter and bubblBottomLeft layouts, which together form the pointer arrow.
 */
package com.torvato.lib.core.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.torvato.lib.R;

public class MDPopupWindow {
	protected final View anchor;
	private final PopupWindow window;
	private View root = null;
	private Drawable background = null;
	/**
	 * When set, this listener fully replaces the default touch handling, including the dismiss on
	 * outside touches.
	 */
	private OnTouchListener mTouchInterceptor = null;
	protected OnPopupItemClickListener mOnPopupItemClickListener = null;
	/**
	 * Records which show path ran last. preShow reads it to pick the hook, and isDropdown reports
	 * it.
	 */
	private boolean mIsDropdown;

	/**
	 * Create a popup window
	 *
	 * @param anchor the view that the popup will be displaying 'from'
	 */
	public MDPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		// Every touch on the popup passes through here first, and returning true consumes the
		// event.
		window.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean h;

				if (mTouchInterceptor != null) {
					h = mTouchInterceptor.onTouch(v, event);
				} else {
					// Without a custom interceptor, a touch outside the popup dismisses it and is
					// consumed. Any other touch falls through to the content.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						dismiss();

						h = true;
					} else	{
						h = false;
					}
				}
				return h;
			}
		});
		// This runs while the constructor is still executing, so a subclass override sees its own
		// field initializers not yet applied.
		onCreate();
	}

	protected void onCreate() {
	}

	protected void onShow() {
	}

	/**
	 * Throws IllegalStateException when no content view is set. The hooks run before the
	 * background and content are applied, so a subclass can still change root or the background
	 * inside them.
	 */
	private void preShow() {
		if (root == null) {
			throw new IllegalStateException("contentview null");
		}
		if (mIsDropdown) {
			onPreShowAsDropDown();
		} else {
			onPreShowAtLocation();
		}
		onShow();
		// When no background was set, an empty BitmapDrawable is used, so the window always gets a
		// non-null background.
		if (background == null) {
			window.setBackgroundDrawable(new BitmapDrawable());
		}	else	{
			window.setBackgroundDrawable(background);
		}
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	protected void onPreShowAsDropDown() {
	}

	protected void onPreShowAtLocation() {
	}

	public void setBackgroundDrawable(Drawable background) {
		this.background = background;
	}

	/**
	 * Set content view.
	 *
	 * @param root Root view
	 */
	public void setContentView(View root) {
		// The reference is kept here as well, because preShow and the positioning math read root
		// rather than the window's content view.
		this.root = root;
		window.setContentView(root);
	}

	public View getContentView() {
		return window.getContentView();
	}

	/**
	 * Set content view.
	 *
	 * @param layoutResID Resource id
	 */
	public void setContentView(int layoutResID) {
		// Inflating with a null parent means the layout's own root layout parameters are not
		// applied.
		LayoutInflater inflator = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflator.inflate(layoutResID, null));
	}
	
	/**
	 * Set listener on window dismissed.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	/**
	 * Listener for item click
	 */
	public interface OnPopupItemClickListener {
		void onClick(View v,int stringID,int index);
	}

	/**
	 * Set listener on touch.
	 *
	 * @param listener Listener
	 */
	public void setTouchInterceptor(OnTouchListener listener) {
		// Passing null restores the default outside-dismiss behaviour.
		mTouchInterceptor = listener;
	}

	/**
	 * Show popup as a drop down of the anchor view.
	 */
	public void showAsDropDown() {
		showAsDropDown(0, 0);
	}
	
	/**
	 * Show popup as a drop down of the anchor view.
	 * 
	 * @param xOffset the offset in the X axis
	 * @param yOffset the offset in the Y axis
	 */
	public void showAsDropDown(int xOffset, int yOffset) {
		// The animation style is set after preShow, so it overrides any style a hook set.
		mIsDropdown = true;
		preShow();
		window.setAnimationStyle(R.style.Animations_PopDownMenu);
		window.showAsDropDown(anchor, xOffset, yOffset);
	}
	
	public void showAtLocation(Boolean isAnimation) {
		showAtLocation(0, 0, isAnimation);
	}
	
	/**
	 * Show popup. Popup is automatically positioned, depending on
	 * anchor's position.
	 * 
	 * @param xOffset the offset in the X axis
	 * @param yOffset the offset in the Y axis
	 */
	public void showAtLocation(int xOffset, int yOffset,Boolean isAnimation) {
		mIsDropdown = false;
		preShow();
		int xPos = 0;
		int yPos = 0;

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();
		
		// automatically get X coord of popup (top left)
		xPos = ((anchorRect.left + (anchor.getWidth() / 2)) - (rootWidth / 2));
		// Centres the popup on the anchor, then clamps the left edge at 0 before adding the
		// offset. For example, anchor left 100, anchor width 60 and popup width 200 give 130 - 100
		// = 30.
		xPos = Math.max(0, xPos) + xOffset;
		
		// Puts the popup's bottom edge on the anchor's top edge. For example, anchor top 500 and
		// popup height 300 give yPos 200.
		yPos = anchorRect.top - rootHeight  + yOffset;

		// When the popup is taller than the space above the anchor (height 600 against top 500),
		// it moves below the anchor and uses the grow-from-top animation.
		if (rootHeight > anchorRect.top) {
			yPos = anchorRect.bottom +yOffset;
			window.setAnimationStyle(R.style.Animations_GrowFromTop);
		}
		// Only an explicit Boolean.FALSE turns animation off. Null or TRUE keeps the style chosen
		// above.
		if (Boolean.FALSE.equals(isAnimation)) {
			window.setAnimationStyle(0);
		}
		// preShow already called this hook once, so it runs a second time here, after the position
		// and animation are decided.
		onPreShowAtLocation();
		
		LinearLayout bubbleLeft = (LinearLayout)root.findViewById(R.id.bubblBottomLeft);
		LinearLayout bubbleCenter = (LinearLayout)root.findViewById(R.id.bubbleBottomCenter);
		LinearLayout bubblePopup = (LinearLayout)root.findViewById(R.id.bubblePopup);
		bubblePopup.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int mWidth=root.getResources().getDisplayMetrics().widthPixels;
		// The left spacer's minimum width slides the centre arrow under the anchor's centre.
		// Normally it is anchor centre minus popup left minus half the arrow width, e.g. 130 - 30
		// - 10 = 90. When the bubble would run past the screen's right edge, the width is measured
		// from screen width minus bubble width instead, as if the bubble sat flush right.
		if(bubblePopup.getMeasuredWidth()+xPos>mWidth){
			bubbleLeft.setMinimumWidth(anchorRect.left
					+((anchorRect.right-anchorRect.left)/2)-
					( mWidth-bubblePopup.getMeasuredWidth())
					-( bubbleCenter.getMeasuredWidth()/2));
		}else{
			bubbleLeft.setMinimumWidth(anchorRect.left+((anchorRect.right-anchorRect.left)/2)-xPos-( bubbleCenter.getMeasuredWidth()/2));
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Dismiss popup.
	 */
	public void dismiss() {
		// An IllegalArgumentException from the window's dismiss is caught and dropped, so callers
		// never see it.
		if (window != null) {
			try {
				window.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
	}
	
	/**
	 * Check is show.
	 */
	public boolean isShowing() {
		return window.isShowing();
	}
	
	/**
	 * Is show in anchor view.
	 */
	public boolean isDropdown() {
		return mIsDropdown;
	}

	/**
	 * Set listener for action item clicked.
	 *
	 * @param listener Listener
	 */
	public void setOnPopupItemClickListener(OnPopupItemClickListener listener) {
		mOnPopupItemClickListener = listener;
	}
	
	
	/**
	 * Repeats the showAtLocation placement with zero offsets and applies it to the window through
	 * PopupWindow.update, using the content's measured size. Unlike showAtLocation, it never
	 * clears the animation style, and the onPreShowAtLocation hook runs only once, via preShow.
	 */
	public void update(int x,int y,int width,int height) {
		mIsDropdown = false;
		int xOffset = 0;
		int yOffset = 0;
		preShow();
		int xPos = 0;
		int yPos = 0;

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootWidth = root.getMeasuredWidth();
		int rootHeight = root.getMeasuredHeight();
		
		// automatically get X coord of popup (top left)
		xPos = ((anchorRect.left + (anchor.getWidth() / 2)) - (rootWidth / 2));
		xPos = Math.max(0, xPos) + xOffset;
		
		yPos = anchorRect.top - rootHeight  + yOffset;

		if (rootHeight > anchorRect.top) {
			yPos = anchorRect.bottom +yOffset;
			window.setAnimationStyle(R.style.Animations_GrowFromTop);
		}
		
		LinearLayout bubbleLeft = (LinearLayout)root.findViewById(R.id.bubblBottomLeft);
		LinearLayout bubbleCenter = (LinearLayout)root.findViewById(R.id.bubbleBottomCenter);
		LinearLayout bubblePopup = (LinearLayout)root.findViewById(R.id.bubblePopup);
		bubblePopup.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int mWidth=root.getResources().getDisplayMetrics().widthPixels;
		if(bubblePopup.getMeasuredWidth()+xPos>mWidth){
			bubbleLeft.setMinimumWidth(anchorRect.left
					+((anchorRect.right-anchorRect.left)/2)-
					( mWidth-bubblePopup.getMeasuredWidth())
					-( bubbleCenter.getMeasuredWidth()/2));
		}else{
			bubbleLeft.setMinimumWidth(anchorRect.left+((anchorRect.right-anchorRect.left)/2)-xPos-( bubbleCenter.getMeasuredWidth()/2));
		}
		window.update(xPos, yPos, rootWidth, rootHeight);
	}
}
