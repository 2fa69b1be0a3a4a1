package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.icu.text.Collator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list of apps by key ("class@package", "@package", or a fixed "#..." entry) with their icons
 * and labels from AppInfoCache. In single-select mode a tap picks an app; in multi-select mode,
 * while selecting, a tap checks or unchecks it.
 */
public class StrAppSelectorView extends LinearLayout implements AdapterView.OnItemClickListener, FingerListener {
	/** Asked before an app is checked, and told after a pick or a change of the checks. */
	public interface AppSelectionCallback {
		boolean canSelect(String key);

		void onSelectionChanged(String key, CharSequence label);
	}

	public final ListView listView;
	public final TextView emptyView;
	public final ArrayList<String> keys = new ArrayList<>();
	public final ArrayList<String> selectedKeys = new ArrayList<>();
	public AppSelectionCallback callback = null;
	public boolean multiSelect = false;
	public boolean selecting = false;
	public boolean showKey = false;
	public int markIcon = 0;
	public AppInfoCache cache = null;
	public final ArrayAdapter<String> adapter;

	public StrAppSelectorView(Context context) {
		this(context, null);
	}

	public StrAppSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		this.emptyView = new TextView(context);
		this.emptyView.setGravity(Gravity.CENTER);
		this.emptyView.setVisibility(GONE);
		addView(this.emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.listView = new ListView(context);
		addView(this.listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		this.adapter = new ArrayAdapter<String>(context, 0, this.keys) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(getContext());
				row.setPadding(pad, pad, pad, pad);
				row.setCompoundDrawablePadding(pad);
				row.setGravity(Gravity.CENTER_VERTICAL);
				String key = getItem(position);
				CharSequence label = labelOf(key);
				row.setText(StrAppSelectorView.this.showKey && !key.startsWith("#") ? label + "\n" + AppInfoCache.getPackageOf(key) : label);
				Drawable icon = iconOf(key);
				int size = (int) (pad * 5);
				if (icon != null) icon.setBounds(0, 0, size, size);
				Drawable mark = null;
				if (StrAppSelectorView.this.selecting && StrAppSelectorView.this.markIcon != 0 && StrAppSelectorView.this.selectedKeys.contains(key)) {
					mark = getContext().getDrawable(StrAppSelectorView.this.markIcon);
					if (mark != null) mark.setBounds(0, 0, size / 2, size / 2);
				}
				row.setCompoundDrawables(icon, null, mark, null);
				return row;
			}
		};
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);
	}

	public final CharSequence labelOf(String key) {
		if ("#shortcut".equals(key)) return getContext().getText(R.string.app_selector_shortcut);
		if ("#callscreen".equals(key)) return getContext().getText(R.string.app_selector_callscreen);
		CharSequence label = (this.cache != null) ? this.cache.getCachedLabel(key) : null;
		if (label == null) {
			// Until the label is loaded the package part of the key is shown.
			label = AppInfoCache.getPackageOf(key);
			if (label.length() <= 0) label = key;
		}
		return label;
	}

	public final Drawable iconOf(String key) {
		Drawable icon = (this.cache != null && !key.startsWith("#")) ? this.cache.getIcon(key) : null;
		if (icon == null) icon = getContext().getDrawable(android.R.drawable.sym_def_app_icon);
		return icon;
	}

	public final void setSingleSelectMode(AppSelectionCallback callback) {
		this.callback = callback;
		this.multiSelect = false;
		this.selecting = false;
	}

	public final void setMultiSelectMode(AppSelectionCallback callback) {
		this.callback = callback;
		this.multiSelect = true;
	}

	/**
	 * Shows the keys of shown (sorted by label with sort); the labels of all are loaded too, so
	 * that they are ready when the list changes. emptyText (0 for none) shows when there is none.
	 */
	public final void setApps(ArrayList<String> shown, ArrayList<String> all, AppInfoCache cache, boolean sort, boolean showKey, int emptyText) {
		if (this.cache != null && this.cache != cache) this.cache.removeListener(this, false);
		this.cache = cache;
		this.showKey = showKey;
		if (cache != null) {
			cache.listeners.add(this);
			if (all != null) {
				for (String key : all) {
					if (key != null && !key.startsWith("#")) cache.addPending(key);
				}
			}
			if (sort && shown != null) cache.sortByLabel(shown, null, Collator.getInstance());
		}
		this.keys.clear();
		if (shown != null) {
			for (String key : shown) {
				if (key != null) this.keys.add(key);
			}
		}
		this.adapter.notifyDataSetChanged();
		if (emptyText != 0) this.emptyView.setText(emptyText);
		this.emptyView.setVisibility(this.keys.isEmpty() && emptyText != 0 ? VISIBLE : GONE);
		if (cache != null && cache.hasPending()) cache.startLoading();
	}

	/** With selecting, taps check apps; selected (null for none) are checked first. */
	public final void setSelectionState(boolean selecting, ArrayList<String> selected, int markIcon) {
		this.selecting = selecting;
		this.markIcon = markIcon;
		this.selectedKeys.clear();
		if (selected != null) this.selectedKeys.addAll(selected);
		this.adapter.notifyDataSetChanged();
	}

	public final int getSelectedCount() {
		return this.selectedKeys.size();
	}

	public final ArrayList<String> getSelectedKeys() {
		return new ArrayList<>(this.selectedKeys);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0 || position >= this.keys.size()) return;
		String key = this.keys.get(position);
		AppSelectionCallback cb = this.callback;
		if (this.multiSelect) {
			if (!this.selecting) return;
			if (this.selectedKeys.contains(key)) {
				this.selectedKeys.remove(key);
			} else {
				if (cb != null && !cb.canSelect(key)) return;
				this.selectedKeys.add(key);
			}
			this.adapter.notifyDataSetChanged();
			if (cb != null) cb.onSelectionChanged(key, labelOf(key));
		} else if (cb != null && cb.canSelect(key)) {
			cb.onSelectionChanged(key, labelOf(key));
		}
	}

	@Override
	public final void onAppInfoChanged() {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (this.cache != null) this.cache.removeListener(this, false);
		super.onDetachedFromWindow();
	}
}
