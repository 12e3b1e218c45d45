/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh), which no registry serves:
 * only the members this app calls, written from its callers. A vertical layout of a header label,
 * the refreshable view and a footer label: dragging down at the top (or up at the bottom, when the
 * mode is BOTH) past the threshold and letting go shows the label as refreshing and calls
 * onRefresh until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * This stub has only three modes, while the library's enum also has PULL_FROM_END and
	 * MANUAL_REFRESH_ONLY.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** Drag distance, in pixels, past which letting go refreshes. */
	private static final int THRESHOLD = 80;

	private final T mRefreshableView;
	private final TextView mHeader;
	private final TextView mFooter;
	private final Labels mLabels = new Labels();
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private float mDownY;
	/** The label being pulled, or showing a refresh in progress; null when idle. */
	private TextView mPulled;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeader = label(context);
		mFooter = label(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private static TextView label(Context context) {
		TextView label = new TextView(context);
		label.setGravity(android.view.Gravity.CENTER);
		label.setPadding(0, 16, 0, 16);
		label.setVisibility(GONE);
		return label;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return mLabels;
	}

	public boolean isShownHeader() {
		return mPulled == mHeader;
	}

	public boolean isShownFooter() {
		return mPulled == mFooter;
	}

	public void onRefreshComplete() {
		if (mPulled != null) {
			mPulled.setVisibility(GONE);
		}
		mPulled = null;
		mRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float dy = event.getY() - mDownY;
			if (dy > 0 && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && isReadyForPullStart()) {
				mPulled = mHeader;
			} else if (dy < 0 && mMode == Mode.BOTH && isReadyForPullEnd()) {
				mPulled = mFooter;
			}
		}
		return mPulled != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPulled == null || mRefreshing) {
			return false;
		}
		boolean past = Math.abs(event.getY() - mDownY) > THRESHOLD;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Here the label just appears and changes its text, and nothing moves with the finger.
			// The library instead scrolls its loading header into view as the drag goes on.
			mPulled.setVisibility(VISIBLE);
			mLabels.show(mPulled, past ? mLabels.mReleaseLabel : mLabels.mPullLabel);
		} else if (event.getAction() == MotionEvent.ACTION_UP && past) {
			mRefreshing = true;
			mPulled.setVisibility(VISIBLE);
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			}
			mLabels.show(mPulled, mLabels.mRefreshingLabel);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			onRefreshComplete();
		}
		return true;
	}

	private static class Labels implements ILoadingLayout {
		private String mPullLabel = "";
		private String mReleaseLabel = "";
		private String mRefreshingLabel = "";
		private String mLastUpdatedLabel = "";

		void show(TextView view, String label) {
			// In this stub the last-updated text is appended under the label in the same TextView,
			// while the library shows it in a separate view of its loading layout.
			view.setText(mLastUpdatedLabel.isEmpty() ? label : label + "\n" + mLastUpdatedLabel);
		}

		@Override
		public void setPullLabel(CharSequence label) {
			mPullLabel = String.valueOf(label);
		}

		@Override
		public void setReleaseLabel(CharSequence label) {
			mReleaseLabel = String.valueOf(label);
		}

		@Override
		public void setRefreshingLabel(CharSequence label) {
			mRefreshingLabel = String.valueOf(label);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mLastUpdatedLabel = String.valueOf(label);
		}
	}
}
