package com.welralio.secondfrep;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The rows of the step editor: a check box to select the step, its icon, name and time. A tap
 * on a row opens the step in the action panel; a long press drags it to another place.
 */
public final class DragListAdapter extends RecyclerView.Adapter<DragListAdapter.Holder> {
	public final SecondFrepFragment fragment;
	public final ArrayList<AppEntry> rows = new ArrayList<>();
	/** The selected steps. */
	public final HashSet<AppEntry> selectedKeys = new HashSet<>();
	/** Nesting level (inside blocks) by order key. */
	public final SparseIntArray levels = new SparseIntArray();
	public AppEntry dragged = null;

	public static final class Holder extends RecyclerView.ViewHolder {
		public final CheckBox check;
		public final ImageView icon;
		public final TextView title, detail;
		public final View bar;

		public Holder(View view) {
			super(view);
			this.check = view.findViewById(R.id.row_check);
			this.icon = view.findViewById(R.id.row_icon);
			this.title = view.findViewById(R.id.row_title);
			this.detail = view.findViewById(R.id.row_detail);
			this.bar = view.findViewById(R.id.row_bar);
		}
	}

	public DragListAdapter(SecondFrepFragment fragment) {
		this.fragment = fragment;
	}

	public final void setRows(ArrayList<AppEntry> live) {
		this.rows.clear();
		this.rows.addAll(live);
		this.selectedKeys.retainAll(live);
		notifyDataSetChanged();
	}

	/** The selected steps in order. */
	public final ArrayList<AppEntry> getSelectedItems() {
		ArrayList<AppEntry> list = new ArrayList<>(this.selectedKeys);
		this.fragment.sortByOrder(list);
		return list;
	}

	/** Selects or unselects item; with scroll it is brought into view. */
	public final void select(AppEntry item, boolean selected, boolean scroll) {
		if (item == null) return;
		if (selected) this.selectedKeys.add(item);
		else this.selectedKeys.remove(item);
		this.fragment.refreshList(item, scroll);
	}

	@Override
	public final int getItemCount() {
		return this.rows.size();
	}

	@Override
	public final Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sequence_item, parent, false));
	}

	@Override
	public final void onBindViewHolder(final Holder holder, int position) {
		final AppEntry item = this.rows.get(position);
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setChecked(this.selectedKeys.contains(item));
		holder.check.setOnCheckedChangeListener((button, checked) -> {
			if (checked) this.selectedKeys.add(item);
			else this.selectedKeys.remove(item);
		});
		holder.title.setText(item.title);
		int ms = item.spanCount + item.totalHeight;
		holder.detail.setText(ms > 0 ? String.format(Locale.ROOT, "%.1f s", ms / 1000.0) : "");
		IconImage icon = this.fragment.getItemIcon(0, item);
		holder.icon.setImageDrawable(icon.drawable);
		int level = this.levels.get(item.orderKey, 0);
		int[] tags = SecondFrepFragment.defaultTags;
		holder.bar.setBackgroundColor(level > 0 ? tags[(level - 1) % tags.length] : 0);
		holder.itemView.setAlpha(item.isMarked() ? 0.5F : 1.0F);
		holder.itemView.setOnClickListener(v -> openItem(item));
	}

	/** Selects only item and opens it in the action panel. */
	public final void openItem(AppEntry item) {
		this.selectedKeys.clear();
		this.selectedKeys.add(item);
		notifyDataSetChanged();
		SecondFrepFragment f = this.fragment;
		if (f.getParentFragment() instanceof MacroFlowFragment) {
			((MacroFlowFragment) f.getParentFragment()).showFunctionPanel(item, f.getFollowingItem(item), f.getItemIcon(AppSettings.iconSizeDp, item), false, true, f.liveItems(), f.varNames, f.isFilterSet(), f.getVarTypeMap(null));
		}
	}

	/** Dragging moves a row in sight; the drop moves the step (or, when it is selected, all the selected ones after a question). */
	public final ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
		@Override
		public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
			int a = from.getAdapterPosition(), b = to.getAdapterPosition();
			if (a < 0 || b < 0) return false;
			if (DragListAdapter.this.dragged == null) DragListAdapter.this.dragged = DragListAdapter.this.rows.get(a);
			DragListAdapter.this.rows.add(b, DragListAdapter.this.rows.remove(a));
			notifyItemMoved(a, b);
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
		}

		@Override
		public void clearView(RecyclerView view, RecyclerView.ViewHolder holder) {
			super.clearView(view, holder);
			AppEntry moved = DragListAdapter.this.dragged;
			DragListAdapter.this.dragged = null;
			if (moved != null) drop(moved);
		}
	};

	/** The drag of moved ended where it shows now. */
	public final void drop(AppEntry moved) {
		int at = this.rows.indexOf(moved);
		boolean group = this.selectedKeys.contains(moved) && this.selectedKeys.size() > 1;
		AppEntry target = null;
		for (int i = at + 1; at >= 0 && i < this.rows.size() && target == null; i++) {
			if (!group || !this.selectedKeys.contains(this.rows.get(i))) target = this.rows.get(i);
		}
		SecondFrepFragment f = this.fragment;
		if (group) {
			f.showPlainMessage(f.getString(R.string.sff_move_selected, this.selectedKeys.size()), new OnSaveClick(f, null, target, 1));
		} else {
			f.finishMove(moved, target);
		}
	}
}
