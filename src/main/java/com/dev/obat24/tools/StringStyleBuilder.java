/*
 * Builds one styled string by appending segments and recording the start and end offsets of each
 * styled segment in the text built so far. get() then wraps the text in a SpannableStringBuilder
 * and applies the bold, link and colour spans. For example, addRegular("Hi ") followed by
 * addBold("you") records the range {3, 6}.
 */
package com.dev.obat24.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StringStyleBuilder {
	String string = "";
	List<Integer[]> boldPositions = new ArrayList<>();
	/**
	 * Each entry holds the start, the end (both as strings, parsed back in get) and the URL.
	 */
	List<String[]> linkPositions = new ArrayList<>();
	/**
	 * Each entry holds the start, the end and a colour int, unboxed by cast in get.
	 */
	List<Object[]> colorPositions = new ArrayList<>();
	Context context;

	public StringStyleBuilder addBold(String str) {
		boldPositions.add(new Integer[]{string.length(), string.length() + str.length()});
		string += str;
		return this;
	}

	public StringStyleBuilder addLink(String str) {
		// The visible text is also used as the URL.
		return addLink(str, str);
	}

	public StringStyleBuilder addLink(String str, String url) {
		linkPositions.add(new String[]{String.valueOf(string.length()), String.valueOf(string.length() + str.length()), url});
		string += str;
		return this;
	}

	public StringStyleBuilder addColored(String str, int color) {
		colorPositions.add(new Object[]{string.length(), string.length() + str.length(), color});
		string += str;
		return this;
	}

	public StringStyleBuilder addRegular(String str) {
		string += str;
		return this;
	}

	/**
	 * Each call creates new span objects, so it can be called repeatedly. Bold spans are exclusive
	 * at both ends, while link and colour spans are inclusive, so text later inserted at their
	 * edges in the returned builder takes on their style.
	 */
	public SpannableStringBuilder get() {
		SpannableStringBuilder spannableString = new SpannableStringBuilder(string);

		for (Integer[] positions : boldPositions) {
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), positions[0], positions[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		for (String[] links : linkPositions) {
			spannableString.setSpan(new LinkedSpannable(links[2]), Integer.valueOf(links[0]), Integer.valueOf(links[1]), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		for (Object[] color : colorPositions) {
			spannableString.setSpan(new ForegroundColorSpan((Integer) color[2]), (Integer) color[0], (Integer) color[1], Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}

		return spannableString;
	}

	/**
	 * Draws the link in blue with an underline, ignoring the TextView's link colour. A click opens
	 * the URL with ACTION_VIEW only when context is non-null.
	 */
	private class LinkedSpannable extends ClickableSpan {
		String url;

		public LinkedSpannable(String url) {
			super();
			this.url = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(true);
		}

		@Override
		public void onClick(View v) {
			if (context != null) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
	}
}
