package com.valredor.nr.view;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

/**
 * A text view whose text, when it runs past its maximum lines, is cut to fit and ends in the
 * given ellipsis.
 */
public class MultiLineElipseTextView extends TextView {
	private String ellipsis = "";
	private CharSequence fullText;
	private boolean cutting;

	public MultiLineElipseTextView(Context context) {
		super(context);
	}

	public void setEllipsis(String ellipsis) {
		this.ellipsis = ellipsis;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!cutting) {
			fullText = text;
		}
		super.setText(text, type);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Layout layout = getLayout();
		int maxLines = getMaxLines();
		if (layout == null || fullText == null || layout.getLineCount() <= maxLines) {
			return;
		}
		int end = Math.max(0, layout.getLineEnd(maxLines - 1) - ellipsis.length());
		cutting = true;
		setText(fullText.subSequence(0, end).toString().trim() + ellipsis);
		cutting = false;
	}
}
