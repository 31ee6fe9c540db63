package com.ralnora.lockmeout.utils;

import android.graphics.RectF;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * A link movement method that tells a tap from a long press on a ClickableSpan, and highlights the
 * span while it is pressed.
 */
public class LongPressLinkMovementMethod extends LinkMovementMethod {
	private static LongPressLinkMovementMethod instance;

	/**
	 * Returns a shared instance.
	 *
	 * Setting a long click listener on it results in an
	 * {@link UnsupportedOperationException}.
	 */
	public static LongPressLinkMovementMethod getInstance() {
		// Created lazily on first call. This shared instance refuses a long-click listener, so it
		// only dispatches taps.
		if ( instance == null ) {
			instance = new LongPressLinkMovementMethod();
		}
		return instance;
	}

	/**
	 * Returns a new instance on every call.
	 */
	public static LongPressLinkMovementMethod newInstance() {
		return new LongPressLinkMovementMethod();
	}

	/**
	 * Dispatches a click event to a specified span instance.
	 *
	 * @param widget The current TextView.
	 * @param span The span instance to dispatch the event to.
	 */
	protected void dispatchClick(final TextView widget, ClickableSpan span) {
		final ClickableSpanInfo info = ClickableSpanInfo.create(widget, span);
		span = info.getSpan();
		span.onClick(widget);
	}

	/**
	 * Dispatches a long click event to the listener, or a click to the span
	 * if no listener consumed it.
	 *
	 * @param widget The current TextView.
	 * @param span The span instance to dispatch the event to.
	 */
	protected void dispatchLongClick(final TextView widget, ClickableSpan span) {
		final ClickableSpanInfo info = ClickableSpanInfo.create(widget, span);
		span = info.getSpan();
		if ( this.longClickListener == null ) {
			span.onClick(widget);
		} else {
			final String url = info.getUrl();
			if ( !this.longClickListener.onLinkLongClick(widget, url) ) {
				span.onClick(widget);
			}
		}
	}

	/**
	 * Finds a {@code ClickableSpan} located at event coordinates.
	 *
	 * This method is able to find a span even if a long touch is performed
	 * outside the TextView boundaries (e.g. at the beginning/end of the line).
	 *
	 * @param widget The current TextView.
	 * @param buffer The current Spannable.
	 * @param event  The motion event.
	 * @return A {@code ClickableSpan} or null if no spans were found.
	 */
	protected ClickableSpan findClickableSpanAt(final TextView widget, final Spannable buffer, final MotionEvent event) {
		// Converts the touch point from view coordinates to layout coordinates by removing padding
		// and adding scroll.
		int x = (int) event.getX();
		int y = (int) event.getY();
		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();
		x += widget.getScrollX();
		y += widget.getScrollY();
		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		// The hit area is the touched line widened by 20dp on each side, with left and top clamped
		// at 0. For example, with line left at 10px and 20dp equal to 40px, left becomes 0 and
		// right becomes 10 + width + 40.
		this.touchArea.left = Math.max(0, layout.getLineLeft(line) - Utils.dpToPx(20.0F));
		this.touchArea.top = Math.max(0, layout.getLineTop(line) - Utils.dpToPx(20.0F));
		this.touchArea.right = layout.getLineLeft(line) + layout.getLineWidth(line) + Utils.dpToPx(20.0F);
		this.touchArea.bottom = layout.getLineBottom(line) + Utils.dpToPx(20.0F);
		if ( this.touchArea.contains(x, y) ) { // within the actual line plus a margin around it
			// Checks 3 characters on each side of the touched offset and returns the first
			// ClickableSpan found.
			for ( Object span : buffer.getSpans(off-3, off+3, ClickableSpan.class) ) {
				if ( span instanceof ClickableSpan ) {
					return (ClickableSpan) span;
				}
			}
		}
		return null;
	}
	private final RectF touchArea = new RectF();
	private OnLinkLongClickListener longClickListener;
	private LongPressRunnable pendingLongPress;
	private int lastViewHash;
	private boolean highlighted;
	private boolean longPressTriggered;
	private ClickableSpan pressedSpan;


	/**
	 * Highlights a span.
	 *
	 * @param widget The current TextView.
	 * @param span The span to highlight.
	 * @param buffer The current Spannable.
	 */
	protected void highlightSpan(final TextView widget, final ClickableSpan span, final Spannable buffer) {
		// Avoid adding the same BackgroundColorSpan to the same TextView twice.
		if ( this.highlighted ) {
			return;
		}
		this.highlighted = true;

		final int spanBegin = buffer.getSpanStart(span);
		final int spanEnd = buffer.getSpanEnd(span);

		final BackgroundColorSpan backgroundSpan = new BackgroundColorSpan(widget.getHighlightColor());
		buffer.setSpan(backgroundSpan, spanBegin, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// Keeps the span on the view so removeHighlight() can remove it. Both methods must use the
		// same tag id.
		widget.setTag(2131296362, backgroundSpan);

		// Also select the span's text
		Selection.setSelection(buffer, spanBegin, spanEnd);
	}

	/**
	 * Cancels a pending long press runnable if any exists.
	 *
	 * @param widget The current TextView.
	 */
	protected void cancelLongPress(final TextView widget) {
		if ( this.pendingLongPress != null ) {
			widget.removeCallbacks(this.pendingLongPress);
			this.pendingLongPress = null;
		}
	}

	/**
	 * Removes the background color span from a TextView.
	 *
	 * @param widget The current TextView.
	 */
	protected void removeHighlight(final TextView widget) {
		if ( !this.highlighted ) {
			return;
		}
		this.highlighted = false;

		final Spannable buffer = (Spannable) widget.getText();

		final BackgroundColorSpan previousBackgroundSpan = (BackgroundColorSpan) widget.getTag(2131296362);
		buffer.removeSpan(previousBackgroundSpan);

		Selection.removeSelection(buffer);
	}

	/**
	 * Resets this instance to its initial state.
	 *
	 * @param widget The current TextView.
	 */
	private void resetState(final TextView widget) {
		this.longPressTriggered = false;
		this.pressedSpan = null;
		removeHighlight(widget);
		cancelLongPress(widget);
	}

	/**
	 * Registers a long click listener to this TextView.
	 *
	 * May only be set on new instances except protected singleton
	 * instance.
	 *
	 * Set it to null to unregister it.
	 *
	 * @param longClickListener The listener to register.
	 *
	 * @return this instance enabling method chaining
	 *
	 * @throws UnsupportedOperationException if invoked on protected
	 * singleton instance
	 */
	public LongPressLinkMovementMethod setLongClickListener(final OnLinkLongClickListener longClickListener) {
		if ( this == instance ) {
			throw new UnsupportedOperationException("Setting a long-click listener on the " +
					"instance returned by getInstance() is not supported to avoid memory leaks. " +
					"Please use newInstance() or any of the linkify() methods instead.");
		}
		this.longClickListener = longClickListener;
		return this;
	}

	/**
	 * Schedules a long-press task.
	 *
	 * @param widget The current TextView.
	 * @param callback The LongPressCallback to use when the long click is triggered.
	 */
	protected void schedulePendingLongPress(final TextView widget, final LongPressRunnable.LongPressCallback callback) {
		this.pendingLongPress = new LongPressRunnable();
		this.pendingLongPress.setCallback(callback);
		// Runs after the system long-press timeout unless cancelLongPress() removes it first.
		widget.postDelayed(this.pendingLongPress, ViewConfiguration.getLongPressTimeout());
	}

	@Override
	public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
		// Auto-link is cleared once for each new TextView, tracked by its hash.
		if ( this.lastViewHash != widget.hashCode() ) {
			this.lastViewHash = widget.hashCode();
			widget.setAutoLinkMask(0);
		}
		final ClickableSpan clickedSpan = findClickableSpanAt(widget, buffer, event);
		// The span under the finger at ACTION_DOWN is the reference for the rest of the gesture.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			this.pressedSpan = clickedSpan;
		}
		boolean result = false;
		// The gesture is consumed whenever it began on a span.
		if ( this.pressedSpan != null ) {
			result = true;
		}

		switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN: {
				if ( clickedSpan != null ) {
					highlightSpan(widget, clickedSpan, buffer);
				}
				// Without a listener no long press is scheduled, so holding a link just clicks it
				// on ACTION_UP.
				if ( (result) && (this.longClickListener != null) ) {
					schedulePendingLongPress(widget, new LongPressRunnable.LongPressCallback() {
						@Override
						public void onLongPress() {
							// Setting this flag stops ACTION_UP from also dispatching a click.
							LongPressLinkMovementMethod.this.longPressTriggered = true;
							removeHighlight(widget);
							dispatchLongClick(widget, clickedSpan);
						}
					});
				}
			} break;

			case MotionEvent.ACTION_MOVE: {
				// Leaving the pressed span cancels the long press. The highlight follows the
				// finger until a long press has fired.
				if ( clickedSpan != this.pressedSpan ) {
					cancelLongPress(widget);
				}
				if ( !this.longPressTriggered ) {
					if ( clickedSpan != null ) {
						highlightSpan(widget, clickedSpan, buffer);
					} else {
						removeHighlight(widget);
					}
				}
			} break;

			case MotionEvent.ACTION_CANCEL: {
				resetState(widget);
				result = false;
			} break;

			case MotionEvent.ACTION_UP: {
				// Clicks only if the finger lifts over the span it went down on and no long press
				// fired.
				if ( (!this.longPressTriggered) && ( result ) && ( clickedSpan != null) && ( clickedSpan == this.pressedSpan ) ) {
					dispatchClick(widget, clickedSpan);
				}
				resetState(widget);
			} break;

			// Other actions are not consumed.
			default:
				result = false;
				break;
		}

		return result;
	}

	protected static class ClickableSpanInfo {
		private ClickableSpan span;
		private String url;

		protected ClickableSpanInfo(final ClickableSpan span, final String url) {
			this.span = span;
			this.url = url;
		}

		protected static ClickableSpanInfo create(final TextView widget, ClickableSpan span) {
			final Spanned buffer = (Spanned) widget.getText();

			String url;
			// For a URLSpan this is its URL; for other spans it is the span's text.
			if ( span instanceof URLSpan ) {
				final URLSpan urlSpan = (URLSpan) span;
				url = urlSpan.getURL();
			} else {
				// Not a URLSpan, using the span's text instead
				final int start = buffer.getSpanStart(span);
				final int end = buffer.getSpanEnd(span);
				url = buffer.subSequence(start, end).toString();
			}

			return new ClickableSpanInfo(span, url);
		}

		protected ClickableSpan getSpan() {
			return this.span;
		}

		protected String getUrl() {
			return this.url;
		}
	}

	protected static final class LongPressRunnable implements Runnable {
		private LongPressCallback callback;

		public void setCallback(final LongPressCallback callback) {
			this.callback = callback;
		}

		public void run() {
			// setCallback() must be called before this is posted.
			this.callback.onLongPress();
		}

		protected interface LongPressCallback {
			void onLongPress();
		}
	}

	public interface OnLinkLongClickListener {
		/**
		 * Called when a link is long-clicked.
		 *
		 * @param view The TextView.
		 * @param url The URL associated with the clicked span.
		 *
		 * @return True if this listener consumed the long click event and it
		 * should not be propagated.
		 */
		boolean onLinkLongClick(TextView view, String url);
	}

	protected LongPressLinkMovementMethod() {
	}
}
