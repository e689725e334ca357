/*
 * Extends ListView with a smooth-scrolling fallback for older platforms, handing off to the
 * built-in methods on SDK 8 and 11 and above. Below SDK 8, smoothScrollBy posts a HeaderScroller
 * on a Handler that moves the view with scrollTo about every 16 ms along an accelerate-decelerate
 * curve. Below SDK 11, smoothScrollToPositionFromTop fills one reused PositionScroller and posts
 * it. Each run scrolls up to one list height and reposts itself until the target item is on
 * screen, then scrolls that item to the requested offset. The two scrollers share state only
 * through the view's scroll position and this object's fields.
 */
package net.simonvt.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListView;

public class CalendarListView extends ListView {

	public CalendarListView(Context context) {
		super(context);
	}

	/** Scrolls the list vertically to position y. */
	protected final void setHeaderScroll(int y) {
		// scrollTo takes an absolute offset, so HeaderScroller passes startY plus the interpolated
		// delta rather than a step.
		scrollTo(0, y);
	}

	@Override
	public void smoothScrollBy(int distance, int duration) {
		if (Build.VERSION.SDK_INT >= 8) {
			super.smoothScrollBy(distance, duration);
		} else {
			// Older platforms lack smooth scrolling, so animate it manually
			if (mHeaderScroller != null) {
				// Both steps are needed: removeCallbacks drops a pending post, and clearing
				// running stops a run in progress from reposting itself.
				HeaderScroller scroller = mHeaderScroller;
				scroller.running = false;
				scroller.handler.removeCallbacks(scroller);
			}

			// The new animation starts from the current scroll offset.
			mHeaderScroller = new HeaderScroller(mHandler, getScrollY(), distance, duration);
			mHandler.post(mHeaderScroller);
		}
	}

	@Override
	public void smoothScrollToPositionFromTop(int position, int offset, int duration) {
		if (Build.VERSION.SDK_INT >= 11) {
			super.smoothScrollToPositionFromTop(position, offset, duration);
		} else {
			if (mPositionScroller == null) {
				mPositionScroller = new PositionScroller();
			}

			PositionScroller scroller = mPositionScroller;
			// Cancels a pending run of the shared scroller before its fields are overwritten.
			removeCallbacks(scroller);

			scroller.targetPosition = position;
			scroller.offset = offset;
			scroller.boundary = -1;
			// -1 matches no first visible position, so the first run does not wait for the list to
			// move.
			scroller.lastSeenPosition = -1;
			scroller.mode = PositionScroller.MOVE_OFFSET;

			int firstPos = getFirstVisiblePosition();
			int lastPos = firstPos + getChildCount() - 1;

			int relativePos;
			if (position < firstPos) {
				relativePos = firstPos - position;
			} else if (position > lastPos) {
				relativePos = position - lastPos;
			} else {
				// Target is already visible: scroll straight to it
				int childIndex = position - firstPos;
				// Example: child top 120 and offset 20 scroll down by 100; a negative result
				// scrolls up.
				int edge = getChildAt(childIndex).getTop();
				int targetOffset = edge - offset;
				smoothScrollBy(targetOffset, duration);
				return;
			}

			// Scale the duration by how many screens have to be travelled
			final int itemCount = getChildCount();
			// Example: 10 visible rows and a target 5 rows away give spread 0.5 and half the
			// duration per step; 30 rows away gives 3 and a third of the duration.
			float spread = (float) relativePos / itemCount;
			if (spread < 1) {
				scroller.scrollDuration = (int) (spread * duration);
			} else {
				scroller.scrollDuration = (int) (duration / spread);
			}

			scroller.lastSeenPosition = -1;
			post(scroller);
		}
	}

	final class PositionScroller implements Runnable {

		private static final int MOVE_DOWN_POS = 1;
		private static final int MOVE_UP_POS = 2;
		private static final int MOVE_DOWN_BOUND = 3;
		private static final int MOVE_UP_BOUND = 4;
		private static final int MOVE_OFFSET = 5;

		int mode;

		int targetPosition;

		int offset;

		/**
		 * First visible position at the previous step; a run that sees the same value reposts
		 * without scrolling because the list has not moved yet.
		 */
		int lastSeenPosition;

		int scrollDuration;

		/**
		 * Position at which the bound modes stop.
		 */
		int boundary;

		/**
		 * Scrolls stop this far from an edge so the target lies outside the faded strip.
		 */
		private final int fadingEdgeLength = ViewConfiguration.get(getContext()).getScaledFadingEdgeLength();

		public void run() {
			final int listHeight = getHeight();
			final int firstPosition = getFirstVisiblePosition();

			switch (mode) {
				case MOVE_OFFSET: {
					// Wait until the previous scroll step has moved the list
					if (lastSeenPosition == firstPosition) {
						post(this);
						return;
					}

					lastSeenPosition = firstPosition;

					final int childCount = getChildCount();
					final int position = targetPosition;

					final int lastPos = firstPosition + childCount - 1;

					int viewTravelCount = 0;
					if (position < firstPosition) {
						viewTravelCount = firstPosition - position + 1;
					} else if (position > lastPos) {
						viewTravelCount = position - lastPos;
					}

					final float screenTravelCount = (float) viewTravelCount / childCount;

					// Capped at 1 so one step scrolls at most one list height. Example: height
					// 800, 10 children, target 4 rows below the last gives 0.4, a 320 px scroll.
					float modifier = Math.min(Math.abs(screenTravelCount), 1.f);
					if (position < firstPosition) {
						smoothScrollBy((int) (-listHeight * modifier), scrollDuration);
						post(this);
					} else if (position > lastPos) {
						smoothScrollBy((int) (listHeight * modifier), scrollDuration);
						post(this);
					} else {
						int childIndex = position - firstPosition;
						int edge = getChildAt(childIndex).getTop();
						int targetOffset = edge - offset;
						// Duration is scaled by the share of the list height travelled, e.g. 200
						// of 800 px with scrollDuration 400 gives 100 ms; Math.max keeps it at
						// least 1.
						smoothScrollBy(targetOffset, Math.max(1, (int) (scrollDuration * Math.abs((float) targetOffset / listHeight))));
					}
					break;
				}

				case MOVE_UP_POS: {
					if (firstPosition == lastSeenPosition) {
						post(this);
						return;
					}

					final View firstChild = getChildAt(0);
					if (firstChild == null) {
						return;
					}

					final int edge = firstChild.getTop();
					final int scrollBy;

					// Away from the top the first item stops at the fading edge; at position 0 it
					// stops at the top padding.
					if (firstPosition > 0) {
						scrollBy = edge - fadingEdgeLength;
					} else {
						scrollBy = edge - getListPaddingTop();
					}

					smoothScrollBy(scrollBy, scrollDuration);
					lastSeenPosition = firstPosition;

					if (firstPosition > targetPosition) {
						post(this);
					}

					break;
				}

				case MOVE_DOWN_POS: {
					final int lastViewIndex = getChildCount() - 1;
					final int lastPosition = firstPosition + lastViewIndex;

					if (lastViewIndex < 0) {
						return;
					}

					if (lastPosition == lastSeenPosition) {
						post(this);
						return;
					}

					final View lastView = getChildAt(lastViewIndex);
					final int lastViewHeight = lastView.getHeight();
					final int lastViewTop = lastView.getTop();
					final int lastViewPixelsShowing = listHeight - lastViewTop;
					final int extraScroll;

					if (lastPosition < getCount() - 1) {
						extraScroll = fadingEdgeLength;
					} else {
						extraScroll = getListPaddingBottom();
					}

					// Scrolls the hidden part of the last view plus a margin: height 100, top 750
					// and list 800 leave 50 showing, so 50 plus the margin.
					final int scrollBy = lastViewHeight - lastViewPixelsShowing + extraScroll;
					smoothScrollBy(scrollBy, scrollDuration);
					lastSeenPosition = lastPosition;

					if (lastPosition < targetPosition) {
						post(this);
					}

					break;
				}

				case MOVE_DOWN_BOUND: {
					final int nextViewIndex = 1;
					final int childCount = getChildCount();

					// Stops at the boundary, with fewer than two children, or once the end of the
					// data is on screen.
					if (firstPosition == boundary || childCount <= nextViewIndex || firstPosition + childCount >= getCount()) {
						return;
					}

					final int nextPosition = firstPosition + nextViewIndex;

					if (nextPosition == lastSeenPosition) {
						post(this);
						return;
					}

					final View nextView = getChildAt(nextViewIndex);
					final int nextViewHeight = nextView.getHeight();
					final int nextViewTop = nextView.getTop();
					final int extraScroll = fadingEdgeLength;

					if (nextPosition < boundary) {
						smoothScrollBy(Math.max(0, nextViewHeight + nextViewTop - extraScroll), scrollDuration);

						lastSeenPosition = nextPosition;

						post(this);
					} else if (nextViewTop > extraScroll) {
						smoothScrollBy(nextViewTop - extraScroll, scrollDuration);
					}

					break;
				}

				case MOVE_UP_BOUND: {
					// Works from the second-to-last child; with fewer than two children there is
					// none and the run ends.
					final int lastViewIndex = getChildCount() - 2;

					if (lastViewIndex < 0) {
						return;
					}

					final int lastPosition = firstPosition + lastViewIndex;

					if (lastPosition == lastSeenPosition) {
						post(this);
						return;
					}

					final View lastView = getChildAt(lastViewIndex);
					final int lastViewHeight = lastView.getHeight();
					final int lastViewTop = lastView.getTop();
					final int lastViewPixelsShowing = listHeight - lastViewTop;

					lastSeenPosition = lastPosition;

					if (lastPosition > boundary) {
						smoothScrollBy(-(lastViewPixelsShowing - fadingEdgeLength), scrollDuration);
						post(this);
					} else {
						final int bottom = listHeight - fadingEdgeLength;
						final int lastViewBottom = lastViewTop + lastViewHeight;
						int scrollBy = -(bottom - lastViewBottom);

						if (scrollBy < 0) {
							smoothScrollBy(scrollBy, scrollDuration);
						}
					}

					break;
				}
			}
		}
	}

	final class HeaderScroller implements Runnable {

		final Handler handler;

		private final int startY;

		private final int distance;

		private final int endY;

		private final Interpolator interpolator;

		/**
		 * Cleared by smoothScrollBy to stop this animation from reposting.
		 */
		boolean running = true;

		/**
		 * The first run only records the start time, so motion begins on the second frame.
		 */
		private long startTime = -1;

		private int headerOffset = -1;

		private int duration;

		public HeaderScroller(Handler handler, int startY, int distance, int duration) {
			this.handler = handler;
			this.startY = startY;
			this.distance = distance;
			this.endY = startY + distance;
			this.interpolator = new AccelerateDecelerateInterpolator();
			this.duration = duration;
		}

		public void run() {
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				// Progress in thousandths, clamped to [0, 1000]
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / duration;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				// Example: duration 300 and 150 ms elapsed give 500, interpolation 0.5, so
				// distance 200 moves 100. At 1000 the curve returns 1, headerOffset reaches endY
				// and reposting stops.
				final int deltaY = Math.round(distance * interpolator.getInterpolation(normalizedTime / 1000f));
				headerOffset = startY + deltaY;
				setHeaderScroll(headerOffset);
			}

			// Roughly one frame at 60 fps
			if (running && endY != headerOffset) {
				handler.postDelayed(this, 16);
			}
		}
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this view.
	 */
	private final Handler mHandler = new Handler();

	private HeaderScroller mHeaderScroller;

	/**
	 * Created on first use below SDK 11 and then reused for every later call.
	 */
	PositionScroller mPositionScroller;

	@SuppressWarnings("unused")
	public CalendarListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalendarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
