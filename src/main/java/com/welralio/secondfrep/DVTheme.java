/*
 * A LinearLayout that lets the user step through theme numbers and a hue shift while preview
 * panels and buttons show the result. onFinishInflate looks up every child view and registers this
 * view as the click and seek-bar listener, so it must run before applyTheme or setColorHue, which
 * use those fields unchecked. applyTheme resolves a style through ThemeHelper, reads the
 * attributes listed in themeAttrs into the previews, then reapplies the hue filter. setColorHue
 * rebuilds that filter from the seek bar's position. Both share themeNumber, colorHue and
 * hueFilter, and the getters hand the chosen values back to the caller.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Theme picker dialog body. Left and right buttons cycle through the themes of ThemeHelper (0 to
 * 11), the seek bar sets a hue shift, and preview panels show the result.
 */
public class DVTheme extends LinearLayout
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Positions matter: applyTheme reads this array by index, so reordering it changes which
	 * attribute each preview uses; for example, index 7 (textcolor_manual) colours the text of
	 * previewMainButton1 and previewBackButton1.
	 */
	public static final int themeAttrs[] = {
			R.attr.background_llmainpanel, // 0
			R.attr.background_llsubpanel, // 1
			R.attr.background_llmanual, // 2
			R.attr.background_main, // 3
			R.attr.background_mainback, // 4
			R.attr.textcolor_recplay, // 5
			R.attr.textcolor_panel, // 6
			R.attr.textcolor_manual, // 7
			R.attr.textcolor_sub, // 8
			R.attr.textcolor_skip // 9
	};
	/**
	 * Names of themes 0 to 6; they are the strings ThemeHelper.themeNameRes gives for them.
	 */
	public static final int themeNames[] = {
			R.string.s_theme_default,
			R.string.s_theme_greyblack,
			R.string.s_theme_blackgrey,
			R.string.s_theme_allgrey,
			R.string.s_theme_allblack,
			R.string.s_theme_keytrigger,
			R.string.s_theme_keytrigger2
	};
	public LinearLayout previewMain;
	public LinearLayout previewSub;
	public LinearLayout previewBack;
	public LinearLayout previewSkip;
	public Button previewMainButton1;
	public Button previewMainButton2;
	public Button previewSubButton1;
	public Button previewSubButton2;
	public Button previewBackButton1;
	public Button previewBackButton2;
	public Button previewSkipButton1;
	public Button previewSkipButton2;
	public Button leftButton = null;
	public Button rightButton = null;
	public SeekBar hueSeekBar = null;
	public TextView titleView;
	public TextView infoView;
	public TextView colorView;
	/**
	 * Null while colorHue is 0; applyTheme reapplies it because setBackgroundResource installs
	 * fresh drawables that do not carry the old filter.
	 */
	public ColorMatrixColorFilter hueFilter = null;
	public int themeNumber = 0;
	/**
	 * Updated on every applyTheme call and passed back into ThemeHelper.themeStyleRes as its
	 * second argument there.
	 */
	public int themeResId = R.style.BaseTheme;
	public int colorHue = 0;
	/** Set by the settings screen; it picks the cancel button's text colour there. */
	public boolean darkMode = false;
	/** Alpha of the preview panels, as the panel will be drawn. */
	public int panelAlpha = 255;

	/**
	 * Acts only on the view's background drawable, not its text; a null view or missing background
	 * makes this a no-op, and a null filter clears any filter already set.
	 */
	public static void setViewColorFilter(View v, ColorFilter filter) {
		if (v == null) {
			return;
		}
		Drawable drawable = v.getBackground();
		if (drawable == null) {
			return;
		}

		if (filter == null) {
			drawable.clearColorFilter();
		} else {
			drawable.setColorFilter(filter);
		}
	}

	public DVTheme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Numbers outside 0 to 11 are ignored and leave all state unchanged. Requires onFinishInflate
	 * to have run first, because the preview fields are used without null checks.
	 */
	public final void applyTheme(int newTheme) {
		if ((newTheme < 0) || (newTheme > 11)) {
			return;
		}
		themeNumber = newTheme;
		// The previous themeResId is the second argument here, whereas getThemeResourceId always
		// passes BaseTheme.
		themeResId = ThemeHelper.themeStyleRes(newTheme, themeResId);

		Context context = getContext();
		context.setTheme(themeResId);
		// Values are read from the style resource itself; the array stays open until recycle
		// below, so every read must come before that call.
		TypedArray themeArray =
				context.obtainStyledAttributes(themeResId, themeAttrs);

		// The drawables given as defaults are used when the style does not define the attribute.
		previewMain.setBackgroundResource(themeArray.getResourceId(0, R.drawable.sel_grey_round));
		previewSub.setBackgroundResource(themeArray.getResourceId(1, R.drawable.sel_grey_edge));
		// The back panel reads index 0 like the main panel, so both get the same background.
		previewBack.setBackgroundResource(themeArray.getResourceId(0, R.drawable.sel_grey_round));
		previewSkip.setBackgroundResource(themeArray.getResourceId(2, R.drawable.sel_flatblack_round));

		previewMainButton1.setBackgroundResource(themeArray.getResourceId(3, R.drawable.sel_grey_round));
		// Text colours default to opaque dark grey 0xff222222, except the skip buttons, which
		// default to white.
		previewMainButton1.setTextColor(themeArray.getColor(7, 0xff222222));
		previewMainButton2.setTextColor(themeArray.getColor(6, 0xff222222));
		previewSubButton1.setBackgroundResource(themeArray.getResourceId(4, R.drawable.sel_green_round));
		previewSubButton1.setTextColor(themeArray.getColor(8, 0xff222222));
		previewSubButton2.setTextColor(themeArray.getColor(6, 0xff222222));
		previewBackButton1.setBackgroundResource(themeArray.getResourceId(4, R.drawable.sel_grey_round_rev));
		previewBackButton1.setTextColor(themeArray.getColor(7, 0xff222222));
		previewBackButton2.setTextColor(themeArray.getColor(6, 0xff222222));
		previewSkipButton1.setTextColor(themeArray.getColor(9, 0xffffffff));
		previewSkipButton2.setTextColor(themeArray.getColor(9, 0xffffffff));
		View[] panels = {previewMain, previewSub, previewBack, previewSkip};
		for (View panel : panels) {
			// mutate keeps the alpha change on this panel's drawable rather than on state shared
			// with other users of the same resource; it must follow setBackgroundResource, since
			// each new background starts at its own alpha.
			panel.getBackground().mutate().setAlpha(panelAlpha);
		}

		themeArray.recycle();

		setViewColorFilter(previewMainButton1, hueFilter);
		setViewColorFilter(previewSubButton1, hueFilter);
		setViewColorFilter(previewBackButton1, hueFilter);
		setViewColorFilter(previewMain, hueFilter);
		setViewColorFilter(previewSub, hueFilter);
		setViewColorFilter(previewBack, hueFilter);
		setViewColorFilter(previewSkip, hueFilter);

		// A non-default theme or any hue shift shows a bold white restart notice; only theme 0
		// with hue 0 shows the normal hint in colorView's colours.
		if ((themeNumber != 0) || (colorHue != 0)) {
			infoView.setText(R.string.s_dialog_restarttoapplytheme);
			infoView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			infoView.setTextColor(0xffffffff);
		} else {
			infoView.setText(R.string.s_dialog_selectbytaptriangle);
			infoView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			infoView.setTextColor(colorView.getTextColors());
		}
		titleView.setText(ThemeHelper.themeNameRes(themeNumber));
		// The format string receives colorHue, so a hue of -45 is shown as -45.
		colorView.setText(getResources().getString(R.string.s_dialog_colorhue, colorHue));
		invalidate();
	}

	/**
	 * Resolves from BaseTheme rather than the cached themeResId, so a number ThemeHelper does
	 * not know falls back to BaseTheme.
	 */
	public int getThemeResourceId() {
		return ThemeHelper.themeStyleRes(themeNumber, R.style.BaseTheme);
	}

	public int getThemeNumber() {
		return themeNumber;
	}

	public int getThemeColorHue() {
		return colorHue;
	}

	@Override
	public final void onClick(View v) {
		// Wraps around in both directions: from 0, left goes to 11; from 11, right goes to 0.
		if (v == leftButton) {
			if (--themeNumber < 0) {
				themeNumber = 11;
			}
		} else if (v == rightButton) {
			if (++themeNumber > 11) {
				themeNumber = 0;
			}
		} else {
			return;
		}
		// themeNumber is already inside 0 to 11 here, so applyTheme never takes its early return
		// on this path.
		applyTheme(themeNumber);
	}

	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		// Each later method uses these fields without null checks, so the inflated layout has to
		// contain all of these ids.
		leftButton = findViewById(R.id.button_left);
		rightButton = findViewById(R.id.button_right);
		hueSeekBar = findViewById(R.id.seekBar);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		hueSeekBar.setOnSeekBarChangeListener(this);
		previewMain = findViewById(R.id.ll_prevmain);
		previewSub = findViewById(R.id.ll_prevsub);
		previewBack = findViewById(R.id.ll_prevback);
		previewSkip = findViewById(R.id.ll_prevskip);
		previewMainButton1 = findViewById(R.id.button_prevmain1);
		previewMainButton2 = findViewById(R.id.button_prevmain2);
		previewSubButton1 = findViewById(R.id.button_prevsub1);
		previewSubButton2 = findViewById(R.id.button_prevsub2);
		previewBackButton1 = findViewById(R.id.button_prevback1);
		previewBackButton2 = findViewById(R.id.button_prevback2);
		previewSkipButton1 = findViewById(R.id.button_prevskip1);
		previewSkipButton2 = findViewById(R.id.button_prevskip2);
		titleView = findViewById(R.id.textView_title);
		infoView = findViewById(R.id.textView_info);
		colorView = findViewById(R.id.textView_color);
		titleView.setOnLongClickListener(new ThemeResetListener(this));
	}

	/** The same listener serves the apply and the cancel button. */
	public final void setListener(View.OnClickListener listener) {
		// The ids are looked up on every call; the listener receives the clicked view to tell the
		// two buttons apart.
		findViewById(R.id.dv_positive).setOnClickListener(listener);
		findViewById(R.id.dv_cancel).setOnClickListener(listener);
	}

	@Override
	public final void onProgressChanged(
			SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == hueSeekBar) {
			// progress 12 maps to hue 0
			setColorHue((seekBar.getProgress() - 12) * 15);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar == hueSeekBar) {
			// Repeats the conversion done in onProgressChanged, setting the final position once
			// more when the drag ends.
			setColorHue((seekBar.getProgress() - 12) * 15);
		}
	}

	public void setColorHue(int newHue) {
		colorHue = newHue;
		// Hue 0 stores null so setViewColorFilter clears the filters instead of applying a
		// rotation.
		if (colorHue == 0) {
			hueFilter = null;
		} else {
			hueFilter = ImageUtils.hueRotateFilter(colorHue);
		}
		// Only the panels and the first button of the main, sub and back previews are filtered;
		// the other buttons' backgrounds are left as they are.
		setViewColorFilter(previewMainButton1, hueFilter);
		setViewColorFilter(previewSubButton1, hueFilter);
		setViewColorFilter(previewBackButton1, hueFilter);
		setViewColorFilter(previewMain, hueFilter);
		setViewColorFilter(previewSub, hueFilter);
		setViewColorFilter(previewBack, hueFilter);
		setViewColorFilter(previewSkip, hueFilter);
		colorView.setText(getResources().getString(R.string.s_dialog_colorhue, colorHue));

		// The same info-text rule as in applyTheme, needed here because a hue change alone can
		// switch between the two messages.
		if ((themeNumber != 0) || (colorHue != 0)) {
			infoView.setText(R.string.s_dialog_restarttoapplytheme);
			infoView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			infoView.setTextColor(0xffffffff);
		} else {
			infoView.setText(R.string.s_dialog_selectbytaptriangle);
			infoView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			infoView.setTextColor(colorView.getTextColors());
		}
		invalidate();
	}
}
