package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The step editor of a macro flow, in the macro editor's settings slot: the macro's steps (its
 * function list) with selection, drag to move, delete, sub-folders (the selected steps moved into
 * a new macro that a link step calls), coordinate and wait edits of the selected steps, and the
 * action panel for adding and editing steps. Changes are kept in items and saved on Save, before
 * a sub-folder is made and when the editor pauses.
 */
public final class SecondFrepFragment extends MacroFlowFragment.SubFragment implements View.OnClickListener {
	/** Colours of the bar beside steps inside blocks, by nesting level. */
	public static final int[] defaultTags = {0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFF9C27B0};

	/** Hands the editor to the step popup menus. */
	public static final class ListHelper {
		public final SecondFrepFragment fragment;

		public ListHelper(SecondFrepFragment fragment) {
			this.fragment = fragment;
		}

		public final SecondFrepFragment getFragment() {
			return this.fragment;
		}
	}

	public static final Comparator<AppEntry> BY_ORDER = new Comparator<AppEntry>() {
		@Override
		public int compare(AppEntry a, AppEntry b) {
			if (a == null || b == null) return (a == null ? 1 : 0) - (b == null ? 1 : 0);
			return a.orderKey - b.orderKey;
		}
	};

	/** The steps, with disabled (deleted) ones until the next save. */
	public ItemList items = new ItemList();
	public HashSet<String> varNames = new HashSet<>();
	public DragListAdapter listAdapter;
	public View rootView;
	public RecyclerView listView;
	public AlertDialog dialog;
	/** One-shot guards of the dialogs' buttons, cleared when a dialog opens. */
	public boolean canDismiss = true, dclickable = true;
	public boolean modified = false;
	public long touchTime = 0L;

	// --- static helpers

	/** Puts the order keys of the selected steps into indices; returns how many. */
	public static int collectSelectionIndices(ArrayList<AppEntry> selected, ArrayList<Integer> indices) {
		for (AppEntry item : selected) {
			if (item != null && !item.isDisabled() && !indices.contains(item.orderKey)) indices.add(item.orderKey);
		}
		return indices.size();
	}

	/** The steps as the function list of finger f. */
	public static ItemList copyToList(ActionItem f, ArrayList<AppEntry> list) {
		ItemList result = new ItemList();
		result.groupId = f.fileId;
		for (AppEntry item : list) {
			if (item != null) result.add(item);
		}
		return result;
	}

	/**
	 * Numbers the live steps 0, 1, ... in list order and the disabled ones after them, and points
	 * the steps' links at the new numbers.
	 */
	public static void reindexItems(ArrayList<AppEntry> list) {
		SparseIntArray mapping = new SparseIntArray();
		int next = 0;
		for (AppEntry item : list) {
			if (item != null && !item.isDisabled()) mapping.put(item.orderKey, next++);
		}
		for (AppEntry item : list) {
			if (item == null) continue;
			if (!item.isDisabled()) {
				AppEntry.remapIndices(item, mapping);
				item.orderKey = mapping.get(item.orderKey);
			}
		}
		for (AppEntry item : list) {
			if (item != null && item.isDisabled()) item.orderKey = next++;
		}
	}

	static boolean isBlockStart(AppEntry item) {
		return item != null && item.firstEntry != null && item.firstEntry.type == 512;
	}

	static boolean isBlockEnd(AppEntry item) {
		return item != null && item.firstEntry != null && item.firstEntry.type == 1024;
	}

	// --- lifecycle

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_second_frep, container, false);
		this.rootView = root;
		this.listView = root.findViewById(R.id.sff_list);
		this.listView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		this.listAdapter = new DragListAdapter(this);
		this.listView.setAdapter(this.listAdapter);
		new ItemTouchHelper(this.listAdapter.touchCallback).attachToRecyclerView(this.listView);
		int[] buttons = {R.id.sff_add, R.id.sff_delete, R.id.sff_folder, R.id.sff_coords, R.id.sff_wait, R.id.sff_timeout, R.id.sff_next_wait, R.id.sff_vars, R.id.sff_preview};
		for (int id : buttons) root.findViewById(id).setOnClickListener(this);
		loadItems();
		View tip = root.findViewById(R.id.main_message_top);
		if (!AppSettings.showHints) {
			tip.setVisibility(View.GONE);
		} else {
			root.postDelayed(new RefreshTask(this, 0), 8000L);
		}
		return root;
	}

	/** Reads the steps of the current macro from the database. */
	public final void loadItems() {
		ActionItem entry = getCurrentEntry();
		MainActivity act = getMainActivity();
		ItemList list = null;
		if (entry != null && act != null) {
			FrepSession db = act.getDatabase();
			if (db != null && db.ensureOpen(500)) {
				list = db.loadFunctionSequence(entry.fileId, false);
				db.endOperation();
			}
		}
		if (list == null) {
			list = new ItemList();
			list.groupId = (entry != null) ? entry.fileId : 0L;
		}
		Collections.sort(list, BY_ORDER);
		this.items = list;
		this.modified = false;
		this.varNames = CommandEvaluator.collectListVars(this.varNames, list);
		if (this.listAdapter != null) {
			this.listAdapter.selectedKeys.clear();
			rebuildLayout(null, false);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		AppSettings.FidState state = getFidState();
		if (state != null) {
			state.flags = 2 | state.flags & ~3;
			if (this.listView != null && state.scrollPos > 0) this.listView.scrollToPosition(state.scrollPos);
		}
	}

	@Override
	public final void onPause() {
		AppSettings.FidState state = getFidState();
		if (state != null && this.listView != null && this.listView.getLayoutManager() instanceof LinearLayoutManager) {
			state.scrollPos = Math.max(0, ((LinearLayoutManager) this.listView.getLayoutManager()).findFirstVisibleItemPosition());
			state.seqPos = getSelectedPosition();
		}
		MainActivity act = getMainActivity();
		if (act == null || act.closingState <= 0) flushPending();
		super.onPause();
	}

	@Override
	public final void onParentHidden() {
	}

	@Override
	public final boolean onBackPressed() {
		if (this.listAdapter != null && !this.listAdapter.selectedKeys.isEmpty()) {
			clearSelection(true, false, false);
			return true;
		}
		return false;
	}

	@Override
	public final void onFunctionShown(String tag, boolean shown) {
		refreshList(null, false);
	}

	/** Save (1) stores the steps too; Revert (2) reads them again. */
	@Override
	public final boolean handleMenuItem(MenuItem item) {
		if (item.getItemId() == 1) {
			this.modified = true;
			flushPending();
		} else if (item.getItemId() == 2) {
			loadItems();
		}
		return false;
	}

	@Override
	public final void onShortcutCreated(String category, CharSequence label, String key, String launchUri) {
	}

	@Override
	public final boolean onEntryChanged(ActionItem entry, String originName) {
		return false;
	}

	// --- list state

	/** Marks the steps changed: they are saved on the next flush. */
	public final void touch() {
		this.modified = true;
		this.touchTime = System.currentTimeMillis();
	}

	/** Saves the steps if they changed. */
	public final void flushPending() {
		if (!this.modified || getCurrentEntry() == null) return;
		this.items.groupId = getCurrentEntry().fileId;
		if (this.items.size() > 0 && saveSequence(this.items, this.touchTime)) {
			this.modified = false;
			Collections.sort(this.items, BY_ORDER);
			rebuildLayout(null, false);
		}
	}

	/** The live steps in order. */
	public final ArrayList<AppEntry> liveItems() {
		ArrayList<AppEntry> live = new ArrayList<>();
		for (AppEntry item : this.items) {
			if (item != null && !item.isDisabled()) live.add(item);
		}
		Collections.sort(live, BY_ORDER);
		return live;
	}

	public final void sortByOrder(ArrayList<AppEntry> list) {
		Collections.sort(list, BY_ORDER);
	}

	/** Adds to list the steps inside each listed block (between its start and its end). */
	public final void expandFolders(ArrayList<AppEntry> list) {
		boolean grown = true;
		while (grown) {
			grown = false;
			for (AppEntry item : new ArrayList<>(list)) {
				int from, to;
				if (isBlockStart(item)) {
					from = item.orderKey;
					to = item.startPage - 1;
				} else if (isBlockEnd(item)) {
					from = item.startRow - 1;
					to = item.orderKey;
				} else {
					continue;
				}
				for (AppEntry other : this.items) {
					if (other != null && !other.isDisabled() && other.orderKey >= from && other.orderKey <= to && !list.contains(other)) {
						list.add(other);
						grown = true;
					}
				}
			}
		}
		sortByOrder(list);
	}

	/** Where a new step goes: after the last selected step, or -1 without a selection. */
	public final int getSelectedPosition() {
		ArrayList<AppEntry> selected = this.listAdapter.getSelectedItems();
		if (selected.isEmpty()) return -1;
		return selected.get(selected.size() - 1).orderKey + 1;
	}

	public final AppEntry getFollowingItem(AppEntry item) {
		AppEntry next = null;
		for (AppEntry other : this.items) {
			if (other != null && !other.isDisabled() && other.orderKey > item.orderKey && (next == null || other.orderKey < next.orderKey)) next = other;
		}
		return next;
	}

	public final IconImage getItemIcon(int size, AppEntry item) {
		int res = item.resolveIcon(R.drawable.ic_item_wait);
		Drawable icon = (res > 0) ? requireContext().getDrawable(res) : null;
		if (icon != null) icon.setBounds(0, 0, size, size);
		return new IconImage(icon, item.title);
	}

	/** The types ("num", "rect", "str") of the macro's variables, added to types (null: new). */
	public final HashMap<String, String> getVarTypeMap(HashMap<String, String> types) {
		HashMap<String, String> result = (types != null) ? types : new HashMap<String, String>();
		HashMap<String, Integer> kinds = new HashMap<>();
		ActionItem entry = getCurrentEntry();
		if (entry != null) CommandEvaluator.registerVars(entry.vars, kinds);
		for (String name : kinds.keySet()) {
			int kind = kinds.get(name);
			result.put(name, kind == 2 ? "rect" : kind == 3 ? "str" : "num");
		}
		return result;
	}

	/** The list shows every step. */
	public final boolean isFilterSet() {
		return false;
	}

	// --- edits

	/**
	 * Puts newItems at order key position (pushing later steps back and keeping the links of
	 * every step right); returns the first of them.
	 */
	public final AppEntry insertItems(int position, ArrayList<AppEntry> into, ArrayList<AppEntry> newItems) {
		ArrayList<AppEntry> target = (into != null) ? into : this.items;
		int count = 0;
		for (AppEntry item : newItems) {
			if (item != null) count++;
		}
		if (count == 0) return null;
		if (position < 0) position = 0;
		SparseIntArray mapping = new SparseIntArray();
		for (AppEntry item : target) {
			if (item != null && !item.isDisabled()) mapping.put(item.orderKey, item.orderKey >= position ? item.orderKey + count : item.orderKey);
		}
		for (AppEntry item : target) {
			if (item == null || item.isDisabled()) continue;
			AppEntry.remapIndices(item, mapping);
			item.orderKey = mapping.get(item.orderKey);
		}
		AppEntry first = null;
		int key = position;
		for (AppEntry item : newItems) {
			if (item == null) continue;
			item.orderKey = key++;
			target.add(item);
			if (first == null) first = item;
		}
		Collections.sort(target, BY_ORDER);
		if (target == this.items) {
			this.varNames = CommandEvaluator.collectListVars(this.varNames, this.items);
			touch();
		}
		return first;
	}

	public final AppEntry appendItems(ArrayList<AppEntry> into, ArrayList<AppEntry> newItems) {
		ArrayList<AppEntry> target = (into != null) ? into : this.items;
		int end = 0;
		for (AppEntry item : target) {
			if (item != null && !item.isDisabled() && item.orderKey >= end) end = item.orderKey + 1;
		}
		return insertItems(end, into, newItems);
	}

	/** Returns item once it is in the list at position, else null. */
	public final AppEntry insertSingle(int position, AppEntry item) {
		ArrayList<AppEntry> one = new ArrayList<>();
		one.add(item);
		return insertItems(position, null, one);
	}

	/**
	 * Makes startItem (a loop start) and a matching end the frame of the steps first to last;
	 * returns startItem.
	 */
	public final AppEntry wrapItems(AppEntry startItem, int mode, AppEntry first, AppEntry last, ArrayList<AppEntry> into) {
		ActionItem owner = getCurrentEntry();
		if (startItem == null || first == null || last == null || owner == null) return null;
		if (insertSingle(first.orderKey, startItem) == null) return null;
		String label = startItem.title;
		AppEntry end = AppEntry.createSpacer(startItem.orderKey, mode, owner.fileId, getString(R.string.block_end_format, label));
		if (insertSingle(last.orderKey + 1, end) == null) return null;
		startItem.startPage = end.orderKey + 1;
		end.startRow = startItem.orderKey + 1;
		return startItem;
	}

	/** Takes the steps out; a block's start and end go together. Saved with the next save. */
	public final void deleteItems(ArrayList items) {
		boolean any = false;
		for (Object o : items) {
			AppEntry item = (AppEntry) o;
			if (item == null || item.isDisabled()) continue;
			item.disable();
			any = true;
			int partner = isBlockStart(item) ? item.startPage - 1 : isBlockEnd(item) ? item.startRow - 1 : -1;
			if (partner >= 0) {
				for (AppEntry other : this.items) {
					if (other != null && other.orderKey == partner && !other.isDisabled() && (isBlockStart(other) || isBlockEnd(other))) other.disable();
				}
			}
			this.listAdapter.selectedKeys.remove(item);
		}
		if (!any) return;
		reindexItems(this.items);
		Collections.sort(this.items, BY_ORDER);
		touch();
		rebuildList(false, false, false);
		rebuildLayout(null, false);
	}

	/**
	 * Moves item (null: the selected steps) in front of target (null: to the end), renumbering the
	 * steps and keeping their links right.
	 */
	public final void finishMove(AppEntry item, AppEntry target) {
		ArrayList<AppEntry> moving = new ArrayList<>();
		if (item != null) moving.add(item);
		else moving.addAll(this.listAdapter.getSelectedItems());
		if (moving.isEmpty() || (target != null && moving.contains(target))) {
			refreshList(null, false);
			return;
		}
		ArrayList<AppEntry> order = liveItems();
		order.removeAll(moving);
		int at = (target != null) ? order.indexOf(target) : -1;
		if (at < 0) at = order.size();
		sortByOrder(moving);
		order.addAll(at, moving);
		SparseIntArray mapping = new SparseIntArray();
		for (int i = 0; i < order.size(); i++) mapping.put(order.get(i).orderKey, i);
		for (AppEntry step : order) {
			AppEntry.remapIndices(step, mapping);
			step.orderKey = mapping.get(step.orderKey);
		}
		Collections.sort(this.items, BY_ORDER);
		reindexItems(this.items);
		touch();
		rebuildList(false, false, false);
		rebuildLayout(moving.get(0), false);
	}

	/**
	 * Stores a new macro flow named name that holds copies of the steps (links between them kept);
	 * returns it, or null when it could not be stored.
	 */
	public final ActionItem createSubFolder(ActionItem parent, FrepSession db, String name, ArrayList steps) {
		if (parent == null || db == null || steps == null || name == null || name.trim().length() == 0) return null;
		ItemList list = new ItemList();
		for (Object o : steps) {
			AppEntry step = (AppEntry) o;
			if (step == null || step.isDisabled()) continue;
			AppEntry copy = new AppEntry(step);
			copy.orderKey = step.orderKey;
			list.add(copy);
		}
		if (list.isEmpty()) return null;
		Collections.sort(list, BY_ORDER);
		reindexItems(list);
		ActionItem folder = new ActionItem(0);
		folder.copyFrom(parent);
		folder.name = name.trim();
		folder.flags |= 0x100000;
		folder.created = folder.updated = System.currentTimeMillis();
		folder.lastUsed = 0;
		if (!db.ensureOpen(500)) return null;
		db.beginTransaction();
		boolean ok = false;
		folder.fileId = db.insertFinger(folder.flags, folder.order, folder.skip, folder.repeat, folder.attributes,
				folder.name, folder.className, folder.packageName, folder.intent,
				folder.startPos, folder.count, folder.totalTime, folder.color,
				folder.created, folder.updated, folder.lastUsed, folder.gtrigger, folder.tag, folder.vars);
		if (folder.fileId > 0) {
			list.groupId = folder.fileId;
			ArrayList<Long> controls = new ArrayList<>(), membins = new ArrayList<>();
			HashMap<Long, StrokeGroup> cache = new HashMap<>();
			if (db.replaceFunctionSequence(folder.fileId, list, controls, membins) > 0) {
				db.refreshCache(cache, list);
				StrokeGroup group = list.buildGroup(cache);
				if (group != null && db.saveMemSequence(folder.fileId, group) > 0) {
					folder.totalTime = ItemList.totalSize(list);
					folder.gtrigger = 0;
					ActionItem.fillFromGroup(folder, group, db, true);
					db.updateFinger(folder);
					db.commitTransaction();
					ok = true;
				}
			}
		}
		db.endTransaction();
		db.endOperation();
		if (!ok) folder.fileId = 0;
		return ok ? folder : null;
	}

	/**
	 * Puts a step that plays folder where the first of steps is; with move checked the steps
	 * themselves are taken out.
	 */
	public final void createItem(ActionItem parent, ActionItem folder, ArrayList steps, CheckBox move) {
		ArrayList<AppEntry> list = new ArrayList<>();
		for (Object o : steps) {
			if (o != null && !((AppEntry) o).isDisabled()) list.add((AppEntry) o);
		}
		sortByOrder(list);
		ControlTable.Control action = AppEntry.newAction(8, folder.totalTime);
		action.content = folder.name;
		action.memId = folder.fileId;
		action.cls = folder.className;
		action.pkg = folder.packageName;
		action.imgId = folder.startPos;
		AppEntry link = AppEntry.newWithAction(action, parent.fileId, folder.name);
		link.flags |= 0x83;
		MainActivity act = getMainActivity();
		FrepSession db = (act != null) ? act.getDatabase() : null;
		StrokeGroup group = (db != null && db.isDatabaseReady()) ? db.loadMemSequenceChecked(folder.fileId, false) : null;
		if (group != null) {
			for (int i = 0; i < group.rows.size(); i++) link.addRow(group.getRow(i));
		}
		link.reset();
		int position = list.isEmpty() ? -1 : list.get(0).orderKey;
		if (position < 0) appendItems(null, singleton(link));
		else insertSingle(position, link);
		if (move != null && move.isChecked()) deleteItems(list);
		rebuildList(false, false, false);
		rebuildLayout(link, false);
	}

	static ArrayList<AppEntry> singleton(AppEntry item) {
		ArrayList<AppEntry> list = new ArrayList<>();
		list.add(item);
		return list;
	}

	// --- display

	/** Drops the selection; with refresh the rows are drawn again, with closePanel the panel goes. */
	public final void clearSelection(boolean refresh, boolean closePanel, boolean toTop) {
		this.listAdapter.selectedKeys.clear();
		if (refresh) this.listAdapter.notifyDataSetChanged();
		if (closePanel && getParentFragment() instanceof MacroFlowFragment) ((MacroFlowFragment) getParentFragment()).hideFunctionPanel();
		if (toTop && this.listView != null) this.listView.scrollToPosition(0);
	}

	/** Draws item again (null: every row); with scroll it is brought into view. */
	public final void refreshList(AppEntry item, boolean scroll) {
		if (this.listAdapter == null) return;
		int pos = (item != null) ? this.listAdapter.rows.indexOf(item) : -1;
		if (pos >= 0) this.listAdapter.notifyItemChanged(pos);
		else rebuildLayout(null, false);
		if (scroll && pos >= 0 && this.listView != null) this.listView.scrollToPosition(pos);
	}

	/**
	 * Takes the steps into the rows again and shows them in the preview; quiet leaves the
	 * steps unmarked (nothing changed).
	 */
	public final void rebuildList(boolean clearSelection, boolean quiet, boolean scroll) {
		if (clearSelection) this.listAdapter.selectedKeys.clear();
		if (!quiet) touch();
		this.listAdapter.setRows(liveItems());
		this.varNames = CommandEvaluator.collectListVars(this.varNames, this.items);
		Fragment parent = getParentFragment();
		MainActivity act = getMainActivity();
		if (parent instanceof MacroFlowFragment && act != null && act.getDatabase() != null && act.getDatabase().isDatabaseReady()) {
			HashMap<Long, StrokeGroup> cache = new HashMap<>();
			act.getDatabase().refreshCache(cache, this.items);
			StrokeGroup group = this.items.buildGroup(cache);
			if (group != null) ((MacroFlowFragment) parent).applySequenceToPreviews(group, flatIndexOfSelection(), this.touchTime, false);
		}
		if (scroll && this.listView != null) {
			int pos = getSelectedPosition();
			if (pos > 0) this.listView.scrollToPosition(Math.min(pos - 1, this.listAdapter.getItemCount() - 1));
		}
	}

	/** The playback step where the first selected step starts, or -1. */
	public final int flatIndexOfSelection() {
		ArrayList<AppEntry> selected = this.listAdapter.getSelectedItems();
		if (selected.isEmpty()) return -1;
		int index = 0;
		for (AppEntry item : liveItems()) {
			if (item == selected.get(0)) return index;
			if (item.orderKey >= 0) index += item.rows.size();
		}
		return -1;
	}

	/** Works out the rows' nesting levels and draws them; scrollTo (if any) is brought into view. */
	public final void rebuildLayout(AppEntry scrollTo, boolean smooth) {
		ArrayList<AppEntry> live = liveItems();
		this.listAdapter.setRows(live);
		int level = 0;
		this.listAdapter.levels.clear();
		for (AppEntry item : live) {
			if (isBlockEnd(item) && level > 0) level--;
			this.listAdapter.levels.put(item.orderKey, level);
			if (isBlockStart(item)) level++;
		}
		this.listAdapter.notifyDataSetChanged();
		int pos = (scrollTo != null) ? live.indexOf(scrollTo) : -1;
		if (pos >= 0 && this.listView != null) {
			if (smooth) this.listView.smoothScrollToPosition(pos);
			else this.listView.scrollToPosition(pos);
		}
	}

	// --- dialogs

	@Override
	public final void onClick(View v) {
		int id = v.getId();
		ArrayList<AppEntry> selected = this.listAdapter.getSelectedItems();
		Context context = requireContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		MainActivity act = getMainActivity();
		if (id == R.id.sff_add) {
			Fragment parent = getParentFragment();
			if (parent instanceof MacroFlowFragment) {
				AppEntry after = selected.isEmpty() ? null : getFollowingItem(selected.get(selected.size() - 1));
				((MacroFlowFragment) parent).showFunctionPanel(null, after, null, true, true, liveItems(), this.varNames, isFilterSet(), getVarTypeMap(null));
			}
			return;
		}
		if (id == R.id.sff_preview) {
			togglePreview();
			return;
		}
		if (id == R.id.sff_vars) {
			showInitVarDialog();
			return;
		}
		if (selected.isEmpty()) {
			if (act != null) act.showMessage(R.string.sff_nothing_selected, 0, 0);
			return;
		}
		if (id == R.id.sff_delete) {
			expandFolders(selected);
			if (!AppSettings.confirmDelete) {
				deleteItems(selected);
				return;
			}
			View body = inflater.inflate(R.layout.dv_sff_delete, null);
			((TextView) body.findViewById(R.id.dialog_message)).setText(getResources().getQuantityString(R.plurals.sff_delete_message, selected.size(), selected.size()));
			CheckBox remember = body.findViewById(R.id.dialog_check);
			showPlain(body, R.string.sff_delete, new ConfirmClickListener(this, selected, remember));
		} else if (id == R.id.sff_folder) {
			View body = inflater.inflate(R.layout.dv_sff_folder, null);
			EditText name = body.findViewById(R.id.dialog_text1);
			CheckBox move = body.findViewById(R.id.dialog_check);
			name.setOnEditorActionListener(new EditorActionHandler(this, name, selected, move));
			showPlain(body, R.string.sff_folder, new EditDialogListener(this, name, selected, move));
		} else if (id == R.id.sff_coords) {
			DVEditCoords coords = (DVEditCoords) inflater.inflate(R.layout.dv_edit_coords, null);
			Point size = DisplayUtil.getScreenSize(context);
			coords.setup(context.getSharedPreferences("frep2config", Context.MODE_PRIVATE), "sffcoords", size, selected);
			showPlain(coords, R.string.sff_coords, new EditDialogListener(this, coords, size, selected));
		} else if (id == R.id.sff_wait || id == R.id.sff_timeout) {
			DVEditWait wait = (DVEditWait) inflater.inflate(R.layout.dv_edit_wait, null);
			wait.setup(id == R.id.sff_wait ? 1 : 0, selected);
			showPlain(wait, id == R.id.sff_wait ? R.string.sff_wait : R.string.sff_timeout, new EditWaitDialogListener(this, wait, selected, id == R.id.sff_wait ? 1 : 0));
		} else if (id == R.id.sff_next_wait) {
			DVEditNextWait next = (DVEditNextWait) inflater.inflate(R.layout.dv_edit_next_wait, null);
			next.setup(selected);
			showPlain(next, R.string.sff_next_wait, new OnSaveClick(this, next, selected, 2));
		}
	}

	final void showPlain(View body, int title, android.content.DialogInterface.OnClickListener positive) {
		this.canDismiss = false;
		this.dclickable = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
		builder.setTitle(title);
		builder.setView(body);
		builder.setPositiveButton(R.string.ok, positive);
		builder.setNegativeButton(R.string.cancel, new CancelListener3(this, 3));
		builder.setOnCancelListener(new DismissListener(this, 1));
		this.dialog = builder.create();
		this.dialog.show();
	}

	/** A question; whatever the answer, the rows show the steps' order again afterwards. */
	final void showPlainMessage(CharSequence message, android.content.DialogInterface.OnClickListener positive) {
		this.canDismiss = false;
		this.dclickable = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, positive);
		builder.setNegativeButton(R.string.cancel, new CancelListener3(this, 3));
		builder.setOnCancelListener(new DismissListener(this, 1));
		this.dialog = builder.create();
		this.dialog.setOnDismissListener(d -> rebuildLayout(null, false));
		this.dialog.show();
	}
}
