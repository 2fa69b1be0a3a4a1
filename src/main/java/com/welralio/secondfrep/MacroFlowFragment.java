/*
 * Runs the editing screen for one stored entry, chosen by the "fid" argument, as a parent fragment
 * whose child fragments share its state. On view creation it loads a working copy of the entry and
 * its stroke sequence from the database, restores per-entry scroll positions from shared
 * preferences, and places a preview child and a settings child into their containers. A sequence
 * editor and a function panel are later pushed onto the child back stack. Children reach the
 * parent through SubFragment helpers that resolve getParentFragment(), and the parent forwards
 * entry changes, menu items, back presses and shortcut results to its SubFragment children. Saving
 * writes the item list, rebuilds the stroke group, rewrites entries that reference this one and
 * deletes unused rows inside one database transaction.
 */
package com.welralio.secondfrep;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MacroFlowFragment extends BaseFragment implements FilterSource {
	/**
	 * Child that plays the parent's stroke sequence as an animated trace for the parent's current
	 * entry. It reads the parent's sequence when its view is built, and receives later sequences
	 * through applySequence, which the parent calls from applySequenceToPreviews.
	 */
	public static class PreviewFragment extends SubFragment {
		public HeaderFingerView header = null;
		/**
		 * Final and set to true by the only constructor, so the empty-replayer checks in onResume
		 * and applySequence run for every instance.
		 */
		public final boolean closeOnEmpty;
		/**
		 * Set by applySequenceToPreviews when an apply came more than 350 ms after the edit time.
		 * While set, further timed edits only mark the view outdated, and replayAnimations clears
		 * it.
		 */
		public boolean animPending;
		/**
		 * The autoPlay and edit index of the last applySequence call; replayAnimations passes them
		 * back when it re-applies an outdated preview.
		 */
		public boolean lastAutoPlay;
		public int lastIndex;

		public PreviewFragment() {
			this.closeOnEmpty = true;
			this.animPending = false;
			this.lastAutoPlay = false;
			// -1 until a sequence has been applied or marked outdated with an index.
			this.lastIndex = -1;
		}

		@Override
		public final void onParentHidden() {}

		@Override
		public final boolean onBackPressed() { return false; }

		@Override
		public final void onFunctionShown(String tag, boolean shown) {}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setHasOptionsMenu(true);
		}
		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Both the parent's current entry and its sequence are needed to set up playback; if
			// either is missing the view is returned without a replayer and a message is shown
			// instead.
			ActionItem currentEntry = this.getCurrentEntry();
			Fragment owner = this.getParentFragment();
			StrokeGroup sequence = (owner instanceof MacroFlowFragment) ? ((MacroFlowFragment) owner).sequence : null;
			MAPartsTrackAnimView parts = (MAPartsTrackAnimView) inflater.inflate(R.layout.view_parts_anim_fill, container, false);
			if (currentEntry != null && sequence != null) {
				MainActivity act = this.getMainActivity();
				if (act != null) {
					GroupMatcher matcher = this.getHelper();
					FrepSession db = act.getDatabase();
					PlaybackHelper player = act.getPlaybackHelper();
					AppInfoCache appCache = act.getAppInfoCache();
					Point screen = DisplayUtil.getScreenSize(act);
					// The measured screen size is also stored on the activity, where other code
					// reads screenSize.
					act.screenSize = screen;
					int rotation = act.rotation;
					PrefsHolder settings = act.prefsHolder;
					parts.database = db;
					parts.playbackHelper = player;
					parts.appInfoCache = appCache;
					parts.screenSize = screen;
					// A scale of 0.5 halves the trace canvas: a 1080x1920 screen gives a 540x960
					// trace bitmap below.
					parts.scale = 0.5F;
					parts.overlay = null;
					parts.sequence = sequence;
					parts.indexMap = null;
					parts.reverseIndexMap = null;
					parts.autoPlay = false;
					Point canvasSize = parts.canvasSize;
					canvasSize.set(screen.x, screen.y);
					float scale = parts.scale;
					// The guard keeps the canvas at full screen size when the scale is not
					// strictly between 0 and 1.
					if (scale > 0.0F && scale < 1.0F) {
						canvasSize.x = (int) (canvasSize.x * scale);
						canvasSize.y = (int) (canvasSize.y * scale);
					}
					// Layers: two empty placeholders and the trace bitmap on top.
					BitmapDrawable[] drawables = new BitmapDrawable[3];
					Bitmap.Config config = Bitmap.Config.ARGB_8888;
					// A 4x4 transparent bitmap backs both placeholder layers; layerNames lists the
					// three layers in the same order as the drawables array.
					Bitmap empty = Bitmap.createBitmap(4, 4, config);
					empty.eraseColor(0);
					parts.emptyDrawable = new BitmapDrawable(parts.getResources(), empty);
					parts.emptyDrawable.setBounds(0, 0, empty.getWidth(), empty.getHeight());
					Bitmap trace = Bitmap.createBitmap(canvasSize.x, canvasSize.y, config);
					drawables[1] = drawables[0] = parts.emptyDrawable;
					drawables[2] = new BitmapDrawable(parts.getResources(), trace);
					drawables[2].setBounds(0, 0, trace.getWidth(), trace.getHeight());
					parts.layerNames = new String[]{"EMPTY", "EMPTY", "TRACE"};
					parts.layers = new LayerDrawable(drawables);
					parts.traceCanvas = new Canvas(trace);
					// The sample size is the whole-number inverse of the scale: 0.5 gives 2, and a
					// scale of 0.3 would give (int) 3.33 = 3.
					int sampleSize = (int) (1.0 / parts.scale);
					parts.scaledBitmap = new DecodedImage(trace, sampleSize);
					parts.setRotation(rotation);
					parts.setFingerParam(currentEntry);
					// Only when prepare(-1) returns true is a StrokeReplayer built here; otherwise
					// the view keeps whatever replayer it had, and onResume checks it for null.
					if (parts.prepare(-1)) {
						parts.animating = false;
						parts.needsRestart = true;
						parts.replayer = new StrokeReplayer(parts.sequence.rows, parts.getResources(), matcher, settings, parts.strokeStyle, parts.scale);
						// The animation starts at once only when the view reports itself ready
						// after prepare.
						if (parts.ready) {
							parts.startAnimation(false);
							parts.refreshViews();
						}
					}
					// The touch listener is attached even when prepare failed.
					parts.setListener(new TrackTouchListener(this, parts));
				}
			} else {
				this.getMainActivity().showMessage(R.string.filter_missing, 0, 0);
			}
			// The header is looked up inside the inflated view; when the layout has none, header
			// stays null and the later rotation and rebind steps skip it.
			HeaderFingerView headerView = parts.findViewById(R.id.header_view);
			this.header = headerView;
			if (headerView != null) {
				headerView.bind(currentEntry, this.getMainActivity());
				this.header.applyRotation(this.getMainActivity().rotation);
			}
			return parts;
		}
		@Override
		public final void onResume() {
			super.onResume();
			// A visible preview whose view has no replayer ends the activity. closingState 1 also
			// makes the parent's onPause skip saving, because it saves only while closingState is
			// 0 or less.
			if (this.isVisible() && this.closeOnEmpty) {
				MAPartsTrackAnimView parts = this.getTrackView();
				if (parts != null && parts.replayer == null) {
					MainActivity act = this.getMainActivity();
					if (act != null) {
						act.closingState = 1;
						act.finish();
					}
				}
			}
		}
		@Override
		public final void onPause() {
			// Playback is stopped before the fragment pauses.
			this.getMainActivity().getPlaybackHelper().stop();
			super.onPause();
		}
		@Override
		public final boolean onEntryChanged(ActionItem entry, String origin) {
			// Rebinds the header only when it shows a different entry object, but reapplies
			// rotation every time. It then stops the animation and reapplies the finger
			// parameters. Returning false means this child never counts as handling the change in
			// notifyEntryChanged.
			HeaderFingerView headerView = this.header;
			if (headerView != null) {
				if (headerView.entry != entry) {
					headerView.bind(entry, this.getMainActivity());
				}
				this.header.applyRotation(this.getMainActivity().rotation);
			}
			MAPartsTrackAnimView parts = this.getTrackView();
			if (parts != null) {
				parts.stopAnimation();
				parts.setFingerParam(this.getCurrentEntry());
				parts.refreshViews();
			}
			return false;
		}
		@Override
		public final boolean handleMenuItem(MenuItem item) { return false; }

		@Override
		public final void onShortcutCreated(String category, CharSequence label, String key, String launchUri) {}

		@Override
		public final void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// The view may be absent or not a track view, so the type check guards both the header
			// and view updates.
			if (this.getView() instanceof MAPartsTrackAnimView) {
				HeaderFingerView headerView = this.header;
				if (headerView != null) {
					headerView.applyRotation(this.getMainActivity().rotation);
				}
				((MAPartsTrackAnimView) this.getView()).setRotation(this.getMainActivity().rotation);
			}
		}

		/**
		 * Returns null when there is no view or the view is not a track view.
		 */
		public final MAPartsTrackAnimView getTrackView() {
			View contentView = this.getView();
			if (contentView != null && (contentView instanceof MAPartsTrackAnimView)) return (MAPartsTrackAnimView) contentView;
			return null;
		}

		/**
		 * Pushes a sequence into the track view. If the view has no replayer, the activity is
		 * finished instead. On a ready view it stops the animation, swaps in a new sequence object
		 * and re-prepares at editIndex, or seeks to the step for editIndex within the same
		 * sequence. It then re-prepares the replayer at the current step and restarts the
		 * animation.
		 */
		public final void applySequence(StrokeGroup seq, int editIndex, boolean autoPlay) {
			MAPartsTrackAnimView parts = this.getTrackView();
			if (parts != null) {
				// Returns without recording lastIndex and lastAutoPlay when closeOnEmpty is false.
				if (!this.closeOnEmpty) return;
				MAPartsTrackAnimView current = this.getTrackView();
				if (current != null && current.replayer == null) {
					MainActivity act = this.getMainActivity();
					if (act != null) {
						act.closingState = 1;
						act.finish();
						return;
					}
				}
				// The finger parameters are refreshed even when the view is not ready and nothing
				// else is applied.
				parts.setFingerParam(this.getCurrentEntry());
				if (parts.ready) {
					parts.stopAnimation();
					parts.playMode = 1;
					if (parts.autoPlay != autoPlay) {
						parts.autoPlay = autoPlay;
					}
					// A null sequence or the same object takes the seek path; only a different
					// object is re-prepared.
					if (seq != null && parts.sequence != seq) {
						parts.sequence = seq;
						parts.indexMap = null;
						parts.reverseIndexMap = null;
						// After a successful prepare, the replayer's item list is rebuilt from the
						// new rows and its pending commands, prepare state and the selection are
						// reset.
						if (parts.prepare(editIndex)) {
							StrokeReplayer replayer = parts.replayer;
							ArrayList<SearchEntry> entries = parts.sequence.rows;
							replayer.items.clear();
							replayer.items.addAll(entries);
							if (replayer.pendingCommands != null) replayer.pendingCommands.clear();
							replayer.prepareState = 0;
							parts.selection = null;
						}
					} else {
						int idx = editIndex;
						SparseIntArray indexMap = parts.indexMap;
						if (indexMap != null) {
							// indexMap maps view steps (keys) to edit indices (values), so the
							// step is found by value. For example, with {0:0, 1:2, 2:5}, editIndex
							// 5 is at position 2 and gives step 2; an editIndex that is not found
							// is used unchanged.
							final int pos = indexMap.indexOfValue(editIndex);
							if (pos >= 0) {
								idx = parts.indexMap.keyAt(pos);
							}
						}
						parts.currentKnot = parts.knotAt(idx);
						parts.seekTo(idx, true, true, true);
					}
					StrokeReplayer replayer = parts.replayer;
					int step = parts.currentStep;
					int subStep = parts.currentSubStep;
					// If the replayer is already prepared at this exact step and sub-step,
					// clearing prepareState makes the next prepare call redo the work.
					if (replayer.preparedStep == step && replayer.preparedSubStep == subStep) {
						replayer.prepareState = 0;
					}
					replayer.prepare(step, subStep);
					parts.refreshViews();
					if (!parts.animating) parts.startAnimation(false);
				}
			}
			// Recorded even when there is no track view, so a later replay uses these values.
			this.lastIndex = editIndex;
			this.lastAutoPlay = autoPlay;
		}

	}

	/**
	 * Reloads the entry from the database and tells the children, using this fragment's tag as the
	 * origin.
	 */
	@Override
	public final void refresh() {
		this.loadCurrentEntry();
		this.notifyEntryChanged(this.getTag());
	}

	@Override
	public final void onParentHidden() {
		// Forwards the hide to every SubFragment child.
		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null && (fragment instanceof SubFragment)) {
				((SubFragment) fragment).onParentHidden();
			}
		}
	}

	/**
	 * Children are asked in order, and the first that returns true stops the loop. Otherwise one
	 * entry is popped from the child back stack. The method returns true after a pop and false
	 * only when no child handled the press and the stack was empty, leaving the press to the
	 * caller.
	 */
	@Override
	public final boolean onBackPressed() {
		boolean handled = false;
		// First let child fragments handle their own back navigation
		List<Fragment> childFragments = this.getChildFragmentManager().getFragments();
		for (Fragment fragment : childFragments) {
			if (fragment != null && (fragment instanceof SubFragment)) {
				if (((SubFragment) fragment).onBackPressed()) {
					handled = true;
					break;
				}
			}
		}

		// If no child handled it, pop the back stack
		if (!handled) {
			FragmentManager fm = this.getChildFragmentManager();
			int count = fm.getBackStackEntryCount();
			if (count > 0) {
				fm.popBackStackImmediate();
				// If the function panel was removed, sync visibility
				if (fm.findFragmentById(R.id.func_fragment) == null) {
					// The function container can stay visible after its fragment is popped, so it
					// is hidden and the preview is restored to the visibility saved in
					// previewShown.
					if (this.isViewVisible(R.id.func_fragment)) {
						this.setViewVisible(R.id.func_fragment, false);
						this.setViewVisible(R.id.preview_fragment, this.previewShown);
						this.updatePanelWidths();
					}
				}
				return true;
			}
		}

		return handled;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	// --- State ---

	/** Sequence loaded from DB for the current fid. */
	public StrokeGroup sequence;
	/**
	 * Read from the "fid" argument. A value of 0 or less makes loadCurrentEntry fail.
	 */
	public long fid = 0L;
	/** Working copy of the entry loaded for the current fid. */
	public ActionItem currentEntry = null;
	/** Per-entry UI state saved to prefs on pause. */
	public AppSettings.FidState fidState = null;
	/** Time of the last unsaved change (saved on pause). */
	public long pendingSelectTime = 0L;
	/**
	 * Built in onCreateView and handed to children through getHelper, including the preview's
	 * StrokeReplayer.
	 */
	public GroupMatcher helper = null;
	/**
	 * Taken from the activity in onCreateView and returned to children by getSelectionState.
	 */
	public EventScript.ConfigBlock trackSettings = null;
	/** Current view dimensions for layout calculation. */
	public int viewWidth = 0;
	public int viewHeight = 0;
	/** Current panel layout mode (see AppSettings.portraitMode / landscapeMode). */
	public int layoutMode = 0;
	/** Whether the preview panel was visible before the function panel was shown. */
	public boolean previewShown = true;
	/**
	 * When true at view creation and the entry is a macro flow, the sequence editor opens at once.
	 * onCreateView always resets it afterwards.
	 */
	public boolean needsReload = false;
	/** Start time used for the tutorial hint. */
	public long animStartTime = 0L;
	/**
	 * Created in onCreateView; updatePanelWidths reads it to size the preview console.
	 */
	public PreviewFragment previewFragment = null;
	/**
	 * The editor and function panel are created once on first need and reused on later shows.
	 */
	public SecondFrepFragment sequenceEditor = null;
	public ActionMenuFragment functionPanel = null;
	/**
	 * The one dialog shown through this fragment. The SubFragment dialog helpers open a new one
	 * only when none is showing.
	 */
	public AlertDialog dialog = null;
	/**
	 * Set by showAppSelector. When true, onPause cancels a showing dialog.
	 */
	public boolean dialogKeepOpen = false;
	/**
	 * Reacts only when the root view's size differs from the last recorded size. It then
	 * unregisters itself, takes the layout mode saved for the current orientation and recomputes
	 * the widths. updatePanelWidths records the new size, and onConfigurationChanged registers the
	 * listener again.
	 */
	public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public final void onGlobalLayout() {
			View parentView = MacroFlowFragment.this.getView();
			if (parentView == null) return;
			int h = parentView.getHeight(),
					w = parentView.getWidth();
			if (h == MacroFlowFragment.this.viewHeight && w == MacroFlowFragment.this.viewWidth) return;
			ViewTreeObserver observer = parentView.getViewTreeObserver();
			observer.removeOnGlobalLayoutListener(MacroFlowFragment.this.layoutListener);
			MacroFlowFragment.this.layoutMode = MacroFlowFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
					AppSettings.portraitMode :
					AppSettings.landscapeMode;
			MacroFlowFragment.this.updatePanelWidths();
		}
	};

	// --- Lifecycle ---

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.view_fullscreen, container, false);
		// Without arguments fid stays 0, so loading fails and the placeholder entry path runs.
		if (this.getArguments() != null) this.fid = this.getArguments().getLong("fid", 0L);

		// Watch for layout size changes to adjust panel widths.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);

		final MainActivity act = this.getMainActivity();
		// fidState starts zeroed so it is non-null even when loading fails, and onPause can still
		// write it.
		AppSettings.FidState state = new AppSettings.FidState();
		state.seqPos = 0;
		state.scrollPos = 0;
		state.hScrollPos = 0;
		state.linePos = 0;
		this.fidState = state;
		if (this.loadCurrentEntry()) {
			// Restore per-entry UI state from prefs.
			SharedPreferences prefs = act.prefs;
			long id = this.fid;
			// Keys are a fixed prefix plus the fid: for fid 42 this reads "fidseq42", the same
			// keys onPause writes.
			this.fidState.seqPos = prefs.getInt("fidseq" + id, 0);
			this.fidState.scrollPos = prefs.getInt("fidssc" + id, 0);
			this.fidState.hScrollPos = prefs.getInt("fidshs" + id, 0);
			this.fidState.linePos = prefs.getInt("fidsln" + id, 0);

			// Clears the child back stack so a rebuilt view starts without an editor or function
			// panel on it.
			this.getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			PreviewFragment preview = this.previewFragment = new PreviewFragment();
			AppFilterFragment settingFragment = new AppFilterFragment();
			FragmentManager fm = this.getChildFragmentManager();
			{
				FragmentTransaction ft = fm.beginTransaction();
				// The tags "maf_preview" and "maf_setting" identify these children; the editor
				// later replaces the setting child in the same container.
				ft.replace(R.id.preview_fragment, preview, "maf_preview");
				ft.replace(R.id.filter_fragment, settingFragment, "maf_setting");
				ft.commit();
			}
			if (this.needsReload && this.currentEntry != null && this.currentEntry.isMacroFlow()) {
				this.showSequenceEditor();
			} else {
				// The hint start time is recorded only while bit 0 of AppSettings.frameCount is
				// clear. showSequenceEditor sets that bit when it shows the hint, so later views
				// store 0 and skip it.
				this.animStartTime = (AppSettings.frameCount & 1) != 1 ? SystemClock.elapsedRealtime() : 0L;
			}
			this.needsReload = false;
		} else {
			// When loading fails, an empty ActionItem keeps currentEntry non-null for the rest of
			// the fragment.
			this.currentEntry = new ActionItem();
			act.showMessage(R.string.filter_missing, 0, 0);
		}
		// The matcher is built and loaded even when the entry failed to load.
		this.helper = new GroupMatcher(false);
		this.helper.load(act.getDatabase(), null, true);
		this.helper.prepare();
		this.trackSettings = act.getConfigBlock();
		return rootView;
	}

	@Override
	public final void onResume() {
		super.onResume();
		MainActivity act = this.getMainActivity();
		if (act != null) {
			// Reports this fragment's tag and entry name, or an empty name when there is no entry.
			act.onFragmentResumed(this.getTag(), this.currentEntry != null ? this.currentEntry.name : "");
		}
	}

	@Override
	public final void onPause() {
		this.hideKeyboard();
		if (this.dialogKeepOpen) {
			Dialog current = this.dialog;
			if (current != null && current.isShowing()) {
				this.dialog.cancel();
				this.dialog = null;
			}
		}
		// A closingState above 0, set by the preview before it finishes the activity, skips both
		// the entry save and the preference write.
		if (this.getMainActivity().closingState <= 0) {
			// A nonzero pendingSelectTime, set by markModified, marks unsaved changes.
			if (this.pendingSelectTime != 0L) this.saveEntry();
			SharedPreferences.Editor editor = this.getMainActivity().prefs.edit(); // Save per-entry values.
			if (editor != null) {
				AppSettings.FidState state = this.fidState;
				if (state != null) {
					long id = this.fid;
					editor.putInt("fidseq" + id, state.seqPos)
							.putInt("fidssc" + id, state.scrollPos)
							.putInt("fidshs" + id, state.hScrollPos)
							.putInt("fidsln" + id, state.linePos);
				}
				// commit writes the preferences synchronously before the pause completes.
				editor.commit();
			}
		}
		super.onPause();
	}

	@Override
	public final void onDestroy() {
		MainActivity act = this.getMainActivity();
		// Stops playback; the dialog is dismissed so it does not outlive the fragment.
		if (act != null) act.getPlaybackHelper().stop();
		Dialog current = this.dialog;
		if (current != null) {
			if (current.isShowing()) this.dialog.dismiss();
			this.dialog = null;
		}
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Every SubFragment child sees the item, with no early exit, and any true answer means the
		// item was handled. Only unhandled items reach the save (1) and revert (2) ids added in
		// onCreateOptionsMenu.
		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		boolean handled = false;
		for (Fragment fragment : fragments) {
			if (fragment != null && (fragment instanceof SubFragment)) {
				if (((SubFragment) fragment).handleMenuItem(item)) handled = true;
			}
		}
		if (handled) return true;
		switch (item.getItemId()) {
		case 1:
			this.saveEntry();
			return true;

		case 2:
			this.hideKeyboard();
			// Revert reloads the working copy from the database, discarding edits. If no child
			// reports handling the new entry, the reloaded sequence is pushed to the previews with
			// time 0 so it applies at once.
			this.loadCurrentEntry();
			if (!this.notifyEntryChanged(this.getTag())) this.applySequenceToPreviews(this.sequence, -1, 0L, false);
			return true;

		default:
			return false;
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item ids 1 and 2 must match the cases in onOptionsItemSelected.
		MenuItem item = menu.add(0, 1, 0, R.string.menu_save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item.setIcon(android.R.drawable.ic_menu_save);
		item = menu.add(0, 2, 0, R.string.revert);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item.setIcon(android.R.drawable.ic_menu_revert);
	}

	/** Handle the result of a shortcut creation request. */
	@Override
	public final void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);
		// Only successful results with request code 512 are handled.
		if (result == Activity.RESULT_OK) {
			if (requestCode == 512) {
				final String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				Intent launchIntent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				if (launchIntent != null) {
					ComponentName component = null;
					ComponentName pendingComponent;
					String launchUri;
					// If building the URI throws, the URI becomes empty, which the length check
					// below reports as a format error.
					try {
						launchUri = launchIntent.toUri(0);
						component = launchIntent.getComponent();
						Intent pending = this.pendingShortcutIntent;
						pendingComponent = (pending != null) ? pending.getComponent() : null;
					} catch (Exception ex) {
						launchUri = "";
						pendingComponent = null;
					}
					// An empty URI or one over 1024 * 1024 = 1,048,576 characters is rejected and
					// the pending intent is cleared.
					if (launchUri.length() == 0 || launchUri.length() > 1024 * 1024) {
						this.getMainActivity().showMessage(R.string.status_format_error, 0, 0);
						this.pendingShortcutIntent = null;
					} else {
						AppInfoCache selector = this.getMainActivity().getAppInfoCache();
						String appKey = null;
						// The app key comes from the result's component if its label is cached,
						// after one reload of the cache if needed. Otherwise it comes from the
						// pending request's component, even if its label is still unknown after a
						// reload. As a last resort it is a "Shortcut" key or the component key
						// without a label check.
						if (component != null) {
							appKey = AppInfoCache.makeKey(component.getClassName(), component.getPackageName());
							if (selector.getCachedLabel(appKey) == null) {
								selector.loadNow(); // To recover after returning from another app such as Chrome.
								if (selector.getCachedLabel(appKey) == null) appKey = null;
							}
						}
						if (appKey == null && pendingComponent != null) {
							appKey = AppInfoCache.makeKey(pendingComponent.getClassName(), pendingComponent.getPackageName());
							if (selector.getCachedLabel(appKey) == null) selector.loadNow();
						}
						if (appKey == null) appKey = (component == null) ?
								AppInfoCache.makeKey("Shortcut", "") :
								AppInfoCache.makeKey(component.getClassName(), component.getPackageName());
						this.pendingShortcutIntent = null;
						// Every SubFragment child receives the result under the category
						// "FClaunchapp".
						this.dispatchShortcut("FClaunchapp", shortcutName, appKey, launchUri);
					}
				}
			}
		}
	}

	// --- Control ---

	/** Hide soft keyboard. */
	public final void hideKeyboard() {
		// Both the activity and this fragment's view are needed, since the keyboard is hidden by
		// the view's window token.
		Context context = this.getMainActivity();
		if (context == null) return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = this.getView();
		if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Check whether a view is shown. */
	public final boolean isViewVisible(final int viewId) {
		View contentView = this.getView();
		View targetView = (contentView == null) ? null : contentView.findViewById(viewId);
		if (targetView == null) return false;
		return targetView.getVisibility() == View.VISIBLE;
	}

	/** Set a view visibility to VISIBLE or GONE. */
	public final void setViewVisible(final int viewId, final boolean visible) {
		View contentView = this.getView();
		View targetView = (contentView == null) ? null : contentView.findViewById(viewId);
		if (targetView == null) return;
		targetView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Recalculate panel widths based on layout mode and current view dimensions. */
	public final void updatePanelWidths() {
		// Sizes the three side-by-side containers. minWidth is 220 dp, or 440 px when metrics are
		// missing. With layout mode 0, a view 1200 px wide at density 2 gives 600 >= 440, so mode
		// 1: preview 600, function 600, and filter 600 while the preview shows. At 800 px, 400 <
		// 440 gives mode 2: preview 266, function 533, and filter 533 while the preview shows. If
		// no preview shows, the filter takes the side-panel width when the function panel shows,
		// else the full 800.
		View parentView = this.getView();
		if (parentView != null) {
			// The size is stored so the layout listener can tell later changes from this one.
			this.viewWidth = parentView.getWidth();
			this.viewHeight = parentView.getHeight();
		}
		parentView = this.getView();
		if (parentView != null) {
			View previewView = parentView.findViewById(R.id.preview_fragment);
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			// This 2.0 is kept as the density for the console thresholds when the preview's
			// metrics are missing.
			float density = 2.0F;
			int minWidth = (int) ((dm != null ? dm.density : 2.0F) * 220.0F);
			int consoleType = 1;
			boolean previewVisible = false;
			if (previewView != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewView.getLayoutParams();
				lp.width = this.computePanelWidth(minWidth);
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				previewView.setLayoutParams(lp);
				previewVisible = previewView.getVisibility() == View.VISIBLE;
			}
			View functionView = parentView.findViewById(R.id.func_fragment);
			boolean functionVisible = false;
			if (functionView != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) functionView.getLayoutParams();
				int mode = this.layoutMode;
				if (mode == 0) {
					mode = (this.viewWidth / 2 >= minWidth) ? 1 : 2;
				}
				lp.width = (mode == 1) ? (this.viewWidth / 2) : (this.viewWidth * 2 / 3);
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				functionView.setLayoutParams(lp);
				functionVisible = functionView.getVisibility() == View.VISIBLE;
			}
			View panel = parentView.findViewById(R.id.filter_fragment);
			if (panel != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
				if (previewVisible) {
					int mode = this.layoutMode;
					if (mode == 0) {
						mode = (this.viewWidth / 2 >= minWidth) ? 1 : 2;
					}
					lp.width = (mode == 1) ? (this.viewWidth / 2) : (this.viewWidth * 2 / 3);
				} else if (functionVisible) {
					lp.width = this.computePanelWidth(minWidth);
				} else {
					lp.width = this.viewWidth;
				}
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				panel.setLayoutParams(lp);
			}
			PreviewFragment playFragment = this.previewFragment;
			if (playFragment != null) {
				int panelWidth = this.computePanelWidth(minWidth);
				MAPartsTrackAnimView playView = playFragment.getTrackView();
				if (playView != null) {
					DisplayMetrics playDm = playFragment.getResources().getDisplayMetrics();
					if (playDm != null) {
						density = playDm.density;
					}
					int smallLimit = (int) (192.0F * density);
					// The console type comes from the preview width: 320 dp or more gives 0, under
					// 192 dp gives 2, otherwise 1. At density 2 the thresholds are 640 px and 384
					// px, so a 600 px panel gets type 1.
					if (panelWidth >= (int) (density * 320.0F)) {
						consoleType = 0;
					} else if (panelWidth < smallLimit) {
						consoleType = 2;
					}
					playView.setConsoleType(consoleType);
				}
			}
		}
	}

	/** Compute the width of a side panel based on the current layout mode. */
	public final int computePanelWidth(int minWidth) {
		// Mode 0 chooses automatically: mode 1 when half the width reaches minWidth. Mode 1
		// returns half the width, and any other mode returns a third, for example 300 of 900 px.
		int mode = this.layoutMode;
		if (mode == 0) {
			mode = (this.viewWidth / 2 >= minWidth) ? 1 : 2;
		}
		return (mode == 1) ? (this.viewWidth / 2) : (this.viewWidth / 3);
	}

	/** Set the panel layout mode and update panel widths. */
	public final void setLayoutMode(int layoutMode) {
		// The mode is also stored per orientation in AppSettings, so the layout listener reuses it
		// after the next size change.
		if (this.layoutMode == layoutMode) return;
		this.layoutMode = layoutMode;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			AppSettings.portraitMode = this.layoutMode;
		} else {
			AppSettings.landscapeMode = this.layoutMode;
		}
		this.updatePanelWidths();
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// The listener removes itself after handling a size change, so it is re-added here.
		// Removing it first prevents a double registration.
		super.onConfigurationChanged(newConfig);
		View parentView = this.getView();
		if (parentView != null) {
			ViewTreeObserver observer = parentView.getViewTreeObserver();
			observer.removeOnGlobalLayoutListener(this.layoutListener);
			parentView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
		}
	}

	/** Save the current entry through the activity. */
	public final void saveEntry() {
		// When the activity holds a different object for the same fileId, the working copy is
		// copied into it and that object is saved, so the activity's list keeps its own instance.
		// pendingSelectTime is cleared even when there is no entry.
		MainActivity act = this.getMainActivity();
		ActionItem entry = this.currentEntry;
		long selectTime = this.pendingSelectTime;
		if (entry != null) {
			ArrayList<ActionItem> entries = new ArrayList<>();
			if (selectTime > 0L) {
				// A positive pending time becomes the entry's updated time.
				entry.updated = selectTime;
			}
			ActionItem stored = act.findFinger(entry.fileId);
			if (stored != null && entry != stored) {
				stored.copyFrom(entry);
				entries.add(stored);
			} else {
				entries.add(entry);
			}
			act.saveFingers(entries, false);
		}
		this.pendingSelectTime = 0L;
	}

	/** Intent of the pending shortcut request. */
	public Intent pendingShortcutIntent = null;

	/** Deliver a shortcut creation result to the child fragments. */
	public final void dispatchShortcut(String category, CharSequence label, String key, String launchUri) {
		// Forwards to every SubFragment child, including the preview, whose handler does nothing.
		List<Fragment> children = this.getChildFragmentManager().getFragments();
		for (Fragment fragment : children) {
			if (fragment != null && (fragment instanceof SubFragment)) {
				((SubFragment) fragment).onShortcutCreated(category, label, key, launchUri);
			}
		}
	}

	/**
	 * Show the sequence editor for a macro flow entry, or convert the entry into a new macro flow.
	 */
	public final void showSequenceEditor() {
		// A macro-flow entry gets the sequence editor pushed onto the child back stack. Any other
		// entry is converted: a copy with extra flag bits and fileId 0 is saved as a new replay
		// whose one child is the original. The new entry is moved to the original's list position,
		// both back stacks are cleared and the entry list opens on the new record. Any failure on
		// this path shows an error message.
		if (this.currentEntry == null) return;
		if (!this.currentEntry.isMacroFlow()) {
			ActionItem mlFlowItem = this.currentEntry;
			if (mlFlowItem != null) {
				if (mlFlowItem.isMacroFlow()) return;
				ActionItem copy = new ActionItem(0);
				copy.copyFrom(mlFlowItem);
				copy.flags |= 0x180000;
				copy.fileId = 0L;
				copy.skip = 1;
				copy.order = 0;
				copy.repeat = 1;
				ArrayList<ActionItem> children = new ArrayList<>();
				children.add(mlFlowItem);
				final MainActivity act = this.getMainActivity();
				if (act != null) {
					FrepSession db = act.getDatabase();
					if (db != null) {
						// A fileId of 0 makes this a new record; a positive return is its id.
						final long newId = ReplayBuilder.saveReplay(copy, children, db, this.getResources());
						if (newId > 0L) {
							final int position = act.indexOfEntry(mlFlowItem.fileId);
							if (position >= 0) {
								copy.order = position;
								// updateFinger runs only if ensureOpen(500) succeeds, and is
								// paired with endOperation.
								if (db.ensureOpen(500)) {
									db.updateFinger(copy);
									db.endOperation();
								}
							}
							this.getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							act.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							// Opening the new record happens only if the fragment found under this
							// tag is a FingerListFragment.
							Fragment editor = act.getSupportFragmentManager().findFragmentByTag("2131297156");
							act.showEntryList();
							if (editor instanceof FingerListFragment) {
								((FingerListFragment) editor).openRecord(newId, true);
							}
							return;
						}
					}
				}
			}
			this.getMainActivity().showMessage(R.string.flow_control_error, 0, R.color.msgColorError);
		} else {
			if (this.sequenceEditor == null) {
				this.sequenceEditor = new SecondFrepFragment();
			}
			if (this.functionPanel == null) {
				this.functionPanel = new ActionMenuFragment();
			}
			this.hideKeyboard();
			FragmentManager fm = this.getChildFragmentManager();
			{
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.filter_fragment, this.sequenceEditor, "maf_sequence");
				ft.addToBackStack(null);
				ft.commit();
			}
			long startTime = this.animStartTime;
			// The tutorial hint shows only within 2500 ms of animStartTime. For example, with a
			// start at 10000 ms, opening the editor at 12000 shows it, while opening at 13000 does
			// not. Either way the start time is cleared, so each view gets one chance.
			if (startTime > 0L && !!AppSettings.showHints) {
				if (startTime + 2500L > SystemClock.elapsedRealtime()) {
					int flags = AppSettings.frameCount;
					if ((flags & 1) != 1) {
						AppSettings.frameCount = flags | 1;
						this.getMainActivity().showActionMessage(this.getString(R.string.tutorial_stroke), R.color.accentColor, R.string.caption_next, new DelayedAction(2), R.drawable.ic_chevron_right_amber_800_24dp);
					}
				}
				this.animStartTime = 0L;
			}
		}
	}

	/** Check whether the function panel is currently attached. */
	public final boolean isFunctionPanelShown() {
		// A panel that is being removed counts as hidden, so checks made during a pop see it as
		// gone.
		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null && !fragment.isRemoving() && "maf_func".equals(fragment.getTag())) return true;
		}
		return false;
	}

	/** Apply the pending function panel edit to the sequence editor and return the resulting item. */
	public final AppEntry commitFunctionEdit(boolean scroll) {
		ActionMenuFragment panel = this.functionPanel;
		if (panel != null && this.sequenceEditor != null) {
			AppEntry panelItem = panel.item;
			if (panelItem != null) {
				int panelMode = panel.actionMode;
				// In modes other than 0 and 1, an unmodified panel returns null before anything
				// else runs. A modified one is committed through its editor or click listener,
				// then reset.
				if (panelMode != 0 && panelMode != 1) {
					if (!panel.modified) {
						return null;
					}
					FunctionEditor editor = panel.editor;
					if (editor != null) {
						editor.commit(panelItem, panel.afterItem);
					} else {
						panel.itemClickListener.applyChanges(panelItem, panel.afterItem);
					}
					panel.item.reset();
					panel.modified = false;
				}
				SecondFrepFragment seqEditor = this.sequenceEditor;
				ActionMenuFragment current = this.functionPanel;
				AppEntry editItem = current.item;
				AppEntry afterItem = current.afterItem;
				int editMode = current.actionMode;
				AppEntry result;
				if (editItem != null) {
					if (editMode == 0) {
						ArrayList<AppEntry> newItems = new ArrayList<>();
						newItems.add(editItem);
						int position = seqEditor.getSelectedPosition();
						// Without a selection, the after-item's order key is used as the insert
						// position when it is 0 or more.
						if (position < 0 && afterItem != null) {
							int order = afterItem.orderKey;
							if (order >= 0) {
								position = order;
							}
						}
						if (position < 0) {
							result = seqEditor.appendItems(null, newItems);
						} else {
							result = seqEditor.insertItems(position, null, newItems);
						}
						if (result != null) {
							seqEditor.refreshList(null, false);
							if (scroll) {
								seqEditor.listAdapter.select(result, true, false);
							}
						}
						seqEditor.varNames = CommandEvaluator.collectBlockVars(seqEditor.varNames, editItem);
					} else if (editMode == 1) {
						SearchEntry entry = editItem.firstEntry;
						if (entry == null) {
							result = null;
						} else {
							// Blocks are built only when the item's first entry has type 512; any
							// other type gives null.
							if (entry.type != 512) {
								result = null;
							} else {
								ArrayList<AppEntry> selected = seqEditor.listAdapter.getSelectedItems();
								if (selected.size() <= 0) {
									// afterItem may be null; null candidates are skipped, so count
									// stays 0 and an empty block is appended.
									selected.add(afterItem);
								}
								seqEditor.sortByOrder(selected);
								int size = selected.size();
								int minOrder = -1;
								AppEntry firstItem = null;
								AppEntry lastItem = null;
								int count = 0;
								int maxOrder = -1;
								// Finds the outermost selected items: order keys 7, 3 and 5 give
								// firstItem at 3, lastItem at 7 and count 3.
								for (int idx = 0; idx < size; idx++) {
									AppEntry candidate = selected.get(idx);
									if (candidate != null) {
										if (minOrder < 0 || minOrder > candidate.orderKey) {
											minOrder = candidate.orderKey;
											firstItem = candidate;
										}
										if (maxOrder < 0 || maxOrder < candidate.orderKey) {
											maxOrder = candidate.orderKey;
											lastItem = candidate;
										}
										count++;
									}
								}
								int blockMode = editItem.firstEntry.displayMode;
								if (count == 0) {
									// Nothing selected: insert an empty block with start and end items.
									String label = seqEditor.getString(blockMode == 1 ? R.string.block_label_group : R.string.block_label_loop);
									ActionItem owner = seqEditor.getCurrentEntry();
									if (owner != null) {
										// For an empty block the start and end items point past
										// each other. With the start appended at order 10 and the
										// end at 11, the start's startPage becomes 12 and the
										// end's startRow 11.
										AppEntry.applyLoopStart(editItem, 0, owner.fileId, blockMode, seqEditor.getString(R.string.block_start_format, label));
										ArrayList<AppEntry> startItems = new ArrayList<>();
										startItems.add(editItem);
										result = seqEditor.appendItems(null, startItems);
										if (result != null) {
											AppEntry endItem = AppEntry.createSpacer(result.orderKey, blockMode, owner.fileId, seqEditor.getString(R.string.block_end_format, label));
											ArrayList<AppEntry> endItems = new ArrayList<>();
											endItems.add(endItem);
											AppEntry addedEnd = seqEditor.appendItems(null, endItems);
											if (addedEnd != null) {
												result.startPage = addedEnd.orderKey + 1;
												addedEnd.startRow = result.orderKey + 1;
											} else {
												result = null;
											}
										} else {
											result = null;
										}
									} else {
										result = null;
									}
								} else {
									// With a selection, the editor wraps everything from the
									// lowest to the highest order key.
									result = seqEditor.wrapItems(editItem, blockMode, firstItem, lastItem, null);
								}
							}
							if (result != null) {
								seqEditor.refreshList(null, false);
								if (scroll) {
									seqEditor.listAdapter.select(result, true, false);
								}
							}
							seqEditor.varNames = CommandEvaluator.collectBlockVars(seqEditor.varNames, editItem);
						}
					} else {
						if (editMode == 8 || editMode == 9) {
							seqEditor.touch();
							seqEditor.clearSelection(false, false, false);
							seqEditor.refreshList(editItem, false);
						}
						result = null;
						seqEditor.varNames = CommandEvaluator.collectBlockVars(seqEditor.varNames, editItem);
					}
				} else {
					result = null;
				}
				// After a successful insert with scrolling in mode 0 or 1, the panel reopens on
				// the new item and the item that follows it.
				if (scroll && result != null) {
					int mode = this.functionPanel.actionMode;
					if (mode == 0 || mode == 1) {
						AppEntry nextItem = this.sequenceEditor.getFollowingItem(result);
						IconImage icon = this.sequenceEditor.getItemIcon(AppSettings.iconSizeDp, result);
						SecondFrepFragment editorFragment = this.sequenceEditor;
						this.showFunctionPanel(result, nextItem, icon, true, false, editorFragment.items, editorFragment.varNames, editorFragment.isFilterSet(), this.sequenceEditor.getVarTypeMap(null));
					}
				}
				return result;
			}
			return null;
		}
		return null;
	}

	/**
	 * Works only for macro-flow entries. If the panel is already attached, a pending edit on
	 * another item is committed and new data is set while the panel keeps its own entry. Otherwise
	 * the data is set, the preview's visibility is saved, the panel is added to the back stack,
	 * the preview is hidden, the function container is shown and other children are told. The
	 * item-dependent visibility is VISIBLE only when no item is selected.
	 */
	public final void showFunctionPanel(AppEntry selectedItem, AppEntry afterItem, IconImage itemIcon, boolean hasMoveIcon, boolean showIndex, ArrayList<AppEntry> listItems, HashSet<String> groupVartypes, boolean filterSet, HashMap<String, String> varTypeMap) {
		if (this.currentEntry == null || !this.currentEntry.isMacroFlow()) return;
		if (this.functionPanel == null) this.functionPanel = new ActionMenuFragment();
		if (this.isFunctionPanelShown()) { // Panel already shown. Just replace the data and return.
			ActionMenuFragment actionMenuFragment = this.functionPanel;
			final int nVisibility = (selectedItem == null) ? View.VISIBLE : View.GONE;
			if (actionMenuFragment.item != selectedItem) {
				Fragment ancestor = actionMenuFragment.getParentFragment();
				if (ancestor instanceof MacroFlowFragment) {
					((MacroFlowFragment) ancestor).commitFunctionEdit(false);
				}
			}
			actionMenuFragment.setData(actionMenuFragment.entry, selectedItem, afterItem, nVisibility, itemIcon, listItems, groupVartypes, filterSet, varTypeMap);
			if (hasMoveIcon) this.functionPanel.applyCoordinates();
			return;
		}

		final int visibility = (selectedItem == null) ? View.VISIBLE : View.GONE;
		this.functionPanel.setData(this.currentEntry, selectedItem, afterItem, visibility, itemIcon, listItems, groupVartypes, filterSet, varTypeMap);

		this.previewShown = this.isViewVisible(R.id.preview_fragment); // remember the state of the preview panel.
		FragmentManager fm = this.getChildFragmentManager();
		{
			FragmentTransaction ft = fm.beginTransaction();
			int animIn = showIndex ? R.anim.slide_in_right : 0;
			// The panel slides in; nothing leaves the empty container.
			ft.setCustomAnimations(animIn, R.anim.no_anim, 0, 0);
			ft.replace(R.id.func_fragment, this.functionPanel, "maf_func");
			ft.addToBackStack(null);
			ft.commit();
		}
		FragmentManager childManager = this.getChildFragmentManager();
		// Running the transaction now puts the panel in the container before the visibility and
		// width changes, and before isFunctionPanelShown is next checked.
		childManager.executePendingTransactions();
		if (this.previewShown) this.setViewVisible(R.id.preview_fragment, false);
		if (!this.isViewVisible(R.id.func_fragment)) this.setViewVisible(R.id.func_fragment, true);
		this.updatePanelWidths();

		List<Fragment> siblings = this.getChildFragmentManager().getFragments();
		for (Fragment fragment : siblings) {
			// Every other live SubFragment is told the "maf_func" panel is shown;
			// SubFragment.onDestroy later sends the matching false.
			if (fragment != null && !fragment.isRemoving() && !"maf_func".equals(fragment.getTag()) && fragment instanceof SubFragment) {
				((SubFragment) fragment).onFunctionShown("maf_func", true);
			}
		}
		if (hasMoveIcon) this.functionPanel.applyCoordinates();
	}
	/**
	 * Pops one back-stack entry at a time until the panel is no longer attached or the stack is
	 * empty. Each pop that empties the function container hides it and restores the preview to
	 * previewShown.
	 */
	public final void hideFunctionPanel() {
		if (!this.isFunctionPanelShown()) return;
		FragmentManager fm = this.getChildFragmentManager();
		do {
			if (fm.getBackStackEntryCount() <= 0) return;
			fm.popBackStackImmediate();
			if (fm.findFragmentById(R.id.func_fragment) == null && this.isViewVisible(R.id.func_fragment)) {
				this.setViewVisible(R.id.func_fragment, false);
				this.setViewVisible(R.id.preview_fragment, this.previewShown);
				this.updatePanelWidths();
			}
		} while (this.isFunctionPanelShown());
	}
	/**
	 * Reflect the modified item list to the preview fragments.
	 */
	public final void applySequenceToPreviews(StrokeGroup seq, int editIndex, long modTimeMs, boolean autoPlay) {
		if (seq != null) {
			// A null sequence keeps the stored one, while the previews still receive null and take
			// their seek path.
			this.sequence = seq;
		}
		List<Fragment> children = this.getChildFragmentManager().getFragments();
		for (Fragment fragment : children) {
			if (fragment != null && (fragment instanceof PreviewFragment)) {
				PreviewFragment previewChild = (PreviewFragment) fragment;
				if (modTimeMs == 0L) {
					previewChild.applySequence(seq, editIndex, autoPlay);
					previewChild.animPending = false;
				} else if (previewChild.animPending) {
					// Mark the preview as outdated instead of applying again.
					MAPartsTrackAnimView trackView = previewChild.getTrackView();
					if (trackView != null) {
						trackView.stopAnimation();
						trackView.outdated = true;
						View label = trackView.findViewById(R.id.text_message);
						if (label != null) label.setVisibility(View.VISIBLE);
					}
					previewChild.lastIndex = editIndex;
				} else {
					previewChild.applySequence(seq, editIndex, autoPlay);
					long elapsed = System.currentTimeMillis() - modTimeMs;
					previewChild.animPending = (elapsed > 350L);
				}
			}
		}
	}

	/**
	 * Reload the entry for the current fid from the database into {@link #currentEntry}.
	 * @return {@code true} if the entry was found and loaded, {@code false} otherwise.
	 */
	public final boolean loadCurrentEntry() {
		// Returns false without touching currentEntry or sequence when fid is 0 or less, or the
		// activity has no entry with it. On success the entry is a copy, so edits stay off the
		// activity's object until saveEntry copies them back. The sequence becomes null when the
		// database does not open.
		long id = this.fid;
		boolean result = false;
		if (id > 0L) {
			ActionItem entry = this.getMainActivity().findFinger(id);
			if (entry != null) {
				this.pendingSelectTime = 0L;
				ActionItem copy = new ActionItem(0);
				copy.copyFrom(entry);
				this.currentEntry = copy;
				StrokeGroup macroFlow = null;
				if (id > 0L) {
					FrepSession db = this.getMainActivity().getDatabase();
					if (db != null && db.ensureOpen(500)) {
						macroFlow = db.loadMemSequenceChecked(id, false);
						db.endOperation();
					}
				}
				this.sequence = macroFlow;
				result = true;
			}
		}
		return result;
	}

	/**
	 * Notify the current entry to all sub fragments.
	 * @return {@code true} if any sub fragment reported handling it.
	 */
	public final boolean notifyEntryChanged(final String originName) {
		// Every SubFragment child is told, with no early exit. The activity subtitle follows the
		// entry name.
		boolean modified = false;
		List<Fragment> children = this.getChildFragmentManager().getFragments();
		for (Fragment fragment : children) {
			if (fragment != null && (fragment instanceof SubFragment)) {
				if (((SubFragment) fragment).onEntryChanged(this.currentEntry, originName)) modified = true;
			}
		}
		if (this.currentEntry != null) {
			MainActivity act = this.getMainActivity();
			if (act != null) act.setSubtitle(this.currentEntry.name);
		}
		return modified;
	}

	/** Collect the action types used by the entries of a group, keyed by action id. */
	public static LongSparseArray<Integer> collectSelectedIds(StrokeGroup group, FrepSession db) {
		LongSparseArray<Integer> result = new LongSparseArray<>();
		if (group.rows.size() <= 0) {
			return result;
		}
		ArrayList<Long> unresolvedIds = new ArrayList<>();
		int size = group.rows.size();
		for (int idx = 0; idx < size; idx++) {
			SearchEntry entry = group.getRow(idx);
			if (entry != null && entry.isVisible() && entry.isMediaItem()) {
				ControlTable.Control ref = entry.item;
				if (ref != null) {
					long refId = ref.rowId;
					if (refId > 0L) {
						if (result.indexOfKey(refId) >= 0) {
							continue;
						}
						ControlTable.Control known = entry.item;
						result.put(known.rowId, known.type);
						continue;
					}
				}
				if (!unresolvedIds.contains(entry.updatedAt)) {
					unresolvedIds.add(Long.valueOf(entry.updatedAt));
				}
			}
		}
		if (unresolvedIds.size() > 0 && db != null && db.isDatabaseReady()) {
			db.collectActionTypes(result, unresolvedIds);
		}
		return result;
	}

	/**
	 * Scans the values linearly: for {11:3, 12:0}, type 3 is found and type 5 is not.
	 */
	public static boolean hasSelectedId(LongSparseArray<Integer> ids, int type) {
		// The keys are action ids; the types are the values.
		for (int idx = 0; idx < ids.size(); idx++) {
			if (ids.valueAt(idx) == type) return true;
		}
		return false;
	}

	/**
	 * Rebuild all entries that reference the given macro flow after it has been saved.
	 * Called from {@link SubFragment#saveSequence(ItemList, long)}.
	 */
	public static void updateLinkedEntries(ActionItem mlFlowItem, FrepSession db, ArrayList<Long> insertedIds, ArrayList<Long> removedIds, HashMap<Long, StrokeGroup> cacheMap, StrokeGroup _sequence, MainActivity act) {
		// The ids come from two sources, the direct edit ids and an SQL query over nested
		// references, merged without duplicates.
		final ArrayList<Long> inheritGroupIDs = db.queryEditIdsForMem(mlFlowItem.fileId);
		final long parentGroupID = mlFlowItem.fileId;
		{
			ArrayList<Long> mlFlowItemIDs = new ArrayList<>();
			if (db.isDatabaseReady()) {
				SQLiteDatabase sqlDb = db.database;
				String iq = "SELECT seqid FROM memedit WHERE id_mem IN (SELECT seqid FROM " + (String) db.funcseqTable.location + " WHERE i_type=8 AND id_mem IN (SELECT _id FROM control WHERE i_type=8 AND l_memid=" + parentGroupID + "))";
				Cursor cursor = sqlDb.rawQuery(iq, null);
				if (cursor != null) {
					cursor.moveToFirst();
					int count = cursor.getCount();
					for (int k2 = 0; k2 < count; k2++) {
						mlFlowItemIDs.add(Long.valueOf(cursor.getLong(0)));
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
			for (int k2 = 0; k2 < mlFlowItemIDs.size(); ++k2) {
				Long id = mlFlowItemIDs.get(k2);
				if (id != null && !inheritGroupIDs.contains(id)) inheritGroupIDs.add(id);
			}
		}
		for (int i = 0, s = inheritGroupIDs.size(); i < s; ++i) {
			// Entries that are missing, have no positive id or have an empty item list are
			// skipped.
			ActionItem inheritEntry = db.loadFinger(inheritGroupIDs.get(i).longValue());
			if (inheritEntry == null || inheritEntry.fileId <= 0L) continue;
			ItemList inheritList = db.loadFunctionSequence(inheritEntry.fileId, false);
			if (inheritList == null || inheritList.size() <= 0) continue;
			boolean changeDone = false;
			int phantomIndex = inheritList.size();
			// The list is walked backwards because each insertion at k2 shifts only later
			// elements, leaving the indices still to visit unchanged.
			for (int k2 = inheritList.size() - 1; k2 >= 0; k2--) {
				AppEntry inheritItem = inheritList.get(k2);
				if (inheritItem == null || !inheritItem.isFlagged()) continue;
				ControlTable.Control action = inheritItem.action;
				if (action == null || action.memId != mlFlowItem.fileId) continue;
				AppEntry replaceItem;
				if (action.type == 8) {
					long ownerId = inheritEntry.fileId;
					String title = inheritItem.title;
					ControlTable.Control newAction = AppEntry.newAction(8, mlFlowItem.totalTime);
					newAction.content = mlFlowItem.name;
					newAction.memId = mlFlowItem.fileId;
					newAction.cls = mlFlowItem.className;
					newAction.pkg = mlFlowItem.packageName;
					newAction.imgId = mlFlowItem.startPos;
					replaceItem = AppEntry.newWithAction(newAction, ownerId, title);
					replaceItem.flags |= 0x83;
					int entryCount = _sequence.rows.size();
					for (int k3 = 0; k3 < entryCount; k3++) {
						replaceItem.addRow(_sequence.getRow(k3));
					}
					replaceItem.reset();
				} else {
					if (!action.isTimedWait()) continue;
					replaceItem = AppEntry.createImage(inheritEntry.fileId, mlFlowItem.totalTime, action.reservedInt, inheritItem.title, mlFlowItem);
				}
				// The replacement takes over the old item's ordering, paging, style and flags, so
				// it sorts into the same place.
				replaceItem.orderKey = inheritItem.orderKey;
				replaceItem.startRow = inheritItem.startRow;
				replaceItem.startPage = inheritItem.startPage;
				replaceItem.styleFlags = inheritItem.styleFlags;
				replaceItem.pageNumber = inheritItem.pageNumber;
				replaceItem.flags = inheritItem.flags;
				inheritList.add(k2, replaceItem);
				inheritItem.disable();
				// Disabled originals get order keys past the end. In a list of 5 with two
				// replacements, the originals get 5 and 6, so sorting moves them behind the live
				// items.
				inheritItem.orderKey = phantomIndex;
				phantomIndex++;
				changeDone = true;
			}
			if (!changeDone) continue;

			Collections.sort(inheritList);
			SecondFrepFragment.reindexItems(inheritList);
			db.replaceFunctionSequence(inheritEntry.fileId, inheritList, insertedIds, removedIds);
			db.refreshCache(cacheMap, inheritList);
			StrokeGroup _sequence2 = inheritList.buildGroup(cacheMap);
			db.saveMemSequence(inheritEntry.fileId, _sequence2);
			// Each entry flag is recomputed from the rebuilt group: 0x80000 when nothing is
			// playable, and 0x8000000 when the group is grouped. 0x800000 is cleared only when no
			// action of type 3 exists and rows remain. 0x1000000 is set only when no action of
			// type 0 exists and the list is plain.
			if (AppEntry.hasNoPlayableItems(_sequence2)) {
				inheritEntry.flags |= 0x80000;
			} else {
				inheritEntry.flags &= ~0x80000;
			}
			if (_sequence2.isGrouped()) {
				inheritEntry.flags |= 0x8000000;
			} else {
				inheritEntry.flags &= 0xf7ffffff;
			}
			final LongSparseArray<Integer> selectedActIds = collectSelectedIds(_sequence2, db);
			if (!hasSelectedId(selectedActIds, 3) && _sequence2.rows.size() > 0) {
				inheritEntry.flags &= ~0x800000;
			} else {
				inheritEntry.flags |= 0x800000;
			}
			if (!hasSelectedId(selectedActIds, 0) && AppEntry.isPlainList(_sequence2)) {
				inheritEntry.flags |= 0x1000000;
			} else {
				inheritEntry.flags &= 0xfeffffff;
			}
			inheritEntry.totalTime = ItemList.totalSize(inheritList);
			db.updateFinger(inheritEntry);
			if (act != null) {
				act.onFingerUpdated(inheritEntry);
			}
		}
	}

	// --- inner classes ---

	public abstract static class SubFragment extends Fragment {
		/** Set when this fragment has been paused. */
		public boolean paused = false;

		public abstract void onParentHidden();
		public abstract boolean onBackPressed();
		public abstract void onFunctionShown(String tag, boolean shown);
		public abstract boolean handleMenuItem(MenuItem item);

		/** Called when a shortcut has been created for the owning fragment. */
		public abstract void onShortcutCreated(String category, CharSequence label, String key, String launchUri);

		public abstract boolean onEntryChanged(ActionItem entry, String originName);

		/**
		 * Passes a null origin to notifyEntryChanged.
		 */
		public final void refreshParentEntry() {
			Fragment anc = this.getParentFragment();
			if (anc instanceof MacroFlowFragment) {
				((MacroFlowFragment) anc).notifyEntryChanged(null);
			}
		}

		/**
		 * The timestamp makes the parent save on pause, and becomes the updated time in saveEntry
		 * and saveSequence.
		 */
		public final void markModified() {
			Fragment anc = this.getParentFragment();
			if (anc instanceof MacroFlowFragment) {
				((MacroFlowFragment) anc).pendingSelectTime = System.currentTimeMillis();
			}
		}

		/** Toggle the preview panel and return whether it is now shown. */
		public final boolean togglePreview() {
			Fragment anc = this.getParentFragment();
			boolean shown = false;
			if (anc instanceof MacroFlowFragment) {
				MacroFlowFragment owner = (MacroFlowFragment) anc;
				View contentView = owner.getView();
				View previewView = (contentView == null) ? null : contentView.findViewById(R.id.preview_fragment);
				if (previewView != null) {
					boolean wasVisible = previewView.getVisibility() == View.VISIBLE;
					previewView.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
					shown = !wasVisible;
				}
				// Widths are recomputed even when the preview container is missing.
				owner.updatePanelWidths();
			}
			return shown;
		}

		/** Save the edited item list of the current entry to the database. */
		public final boolean saveSequence(ItemList parent, final long touchTime) {
			Fragment anc = this.getParentFragment();
			if (!(anc instanceof MacroFlowFragment)) return false;
			MacroFlowFragment ownerFragment = (MacroFlowFragment) anc;
			ActionItem entry = ownerFragment.currentEntry;
			if (entry == null || entry.fileId <= 0L || parent.size() <= 0) {
				ownerFragment.getMainActivity().showMessage(R.string.timing_chart_none, 0, R.color.msgColorError);
				return false;
			}
			FrepSession db = ownerFragment.getMainActivity().getDatabase();
			if (db == null || !db.ensureOpen(500)) {
				ownerFragment.getMainActivity().showMessage(R.string.database_open_error, 0, R.color.msgColorError);
				return false;
			}
			ArrayList<Long> removedIds = new ArrayList<>(), insertedIds = new ArrayList<>(), orphanIds = new ArrayList<>();
			HashMap<Long, StrokeGroup> cacheMap = new HashMap<>();
			db.beginTransaction();
			// Compact the order keys of the remaining items.
			SparseIntArray newPositions = new SparseIntArray();
			final int itemCount = parent.size();
			int keepCount = 0;
			for (int idx = 0; idx < itemCount; ++idx) {
				AppEntry item = parent.get(idx);
				if (item != null && !item.isDisabled()) {
					newPositions.put(item.orderKey, keepCount);
					keepCount++;
				}
			}
			int newIndex = 0;
			for (int idx = 0; idx < itemCount; ++idx) {
				AppEntry item = parent.get(idx);
				if (item != null && !item.isDisabled()) {
					AppEntry.remapIndices(item, newPositions);
					item.orderKey = newIndex;
					newIndex++;
				}
			}
			if (db.replaceFunctionSequence(ownerFragment.currentEntry.fileId, parent, insertedIds, removedIds) <= 0) {
				ownerFragment.getMainActivity().showMessage((parent.size() <= 0) ? R.string.timing_chart_none : R.string.save_failed, 0, R.color.msgColorError);
				db.endTransaction();
				db.endOperation();
				return false;
			}
			final int visibleCount = ItemList.countVisible(parent);
			db.refreshCache(cacheMap, parent);
			StrokeGroup _sequence = parent.buildGroup(cacheMap);
			if (db.saveMemSequence(ownerFragment.currentEntry.fileId, _sequence) <= 0) {
				db.endTransaction();
				db.endOperation();
				return false;
			}
			final int progCount = _sequence.rows.size();
			ActionItem.fillFromGroup(ownerFragment.currentEntry, _sequence, db, true);
			ownerFragment.currentEntry.totalTime = ItemList.totalSize(parent);
			long selectTime = ownerFragment.pendingSelectTime;
			if (selectTime > 0L) ownerFragment.currentEntry.updated = selectTime;
			// The updated time is the later of the pending edit time and touchTime: selectTime
			// 5000 with touchTime 7000 gives 7000, and with touchTime 3000 it gives 5000.
			if (touchTime > 0L && touchTime > selectTime) ownerFragment.currentEntry.updated = touchTime;
			db.updateFinger(ownerFragment.currentEntry);
			ownerFragment.getMainActivity().onFingerUpdated(ownerFragment.currentEntry);
			ownerFragment.pendingSelectTime = 0L;
			if (ownerFragment.currentEntry.hasReferences(db)) {
				MacroFlowFragment.updateLinkedEntries(ownerFragment.currentEntry, db, insertedIds, removedIds, cacheMap, _sequence, ownerFragment.getMainActivity());
			}
			db.deleteOrphanMembins(removedIds);
			db.cleanUnusedControls(insertedIds, orphanIds);
			db.deleteUnusedImages(orphanIds, false);
			// The pending delete list is cleared only when deleting those images reports success,
			// so failed ids are retried on the next save.
			if (db.deleteUnusedImages(db.pendingDeletes, false)) {
				ArrayList<Long> pending = db.pendingDeletes;
				if (pending != null) pending.clear();
			}
			db.cleanFunctions();
			db.commitTransaction();
			db.endTransaction();
			db.endOperation();
			ownerFragment.getMainActivity().updateMenu();
			// A list over 2560 visible parts or over 4096 program rows gets a size warning.
			// Otherwise the saved message is shown only while the activity is resumed.
			if (visibleCount > 2560) {
				ownerFragment.getMainActivity().showMessage(ownerFragment.getString(R.string.status_format_parts, visibleCount, 2560, ownerFragment.currentEntry.name), 0, 0);
			} else if (progCount > 4096) {
				ownerFragment.getMainActivity().showMessage(ownerFragment.getString(R.string.status_format_prog, progCount, 4096, ownerFragment.currentEntry.name), 0, 0);
			} else if (ownerFragment.getMainActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
				ownerFragment.getMainActivity().showMessage(R.string.status_saved);
			}
			ownerFragment.notifyEntryChanged(null);
			return true;
		}

		@Override
		public final void onDestroy() {
			Fragment anc = this.getParentFragment();
			if (anc instanceof MacroFlowFragment) {
				Fragment owner = (MacroFlowFragment) anc;
				String tag = this.getTag();
				List<Fragment> children = owner.getChildFragmentManager().getFragments();
				for (Fragment fragment : children) {
					if (fragment != null && !fragment.isRemoving() && (tag == null || !tag.equals(fragment.getTag())) && fragment instanceof SubFragment) {
						((SubFragment) fragment).onFunctionShown(tag, false);
					}
				}
			}
			super.onDestroy();
		}

		@Override
		public void onPause() {
			super.onPause();
			this.paused = true;
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		/** Show a dialog to pick an application, activity or package. */
		public final void showAppSelector(boolean keepOpen, String tag, int mode) {
			Fragment anc = this.getParentFragment();
			if (anc instanceof MacroFlowFragment) {
				MacroFlowFragment owner = (MacroFlowFragment) anc;
				Dialog current = owner.dialog;
				if (current == null || !current.isShowing()) {
					StrAppSelectorView selectorView = (StrAppSelectorView) ((LayoutInflater) owner.getMainActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.str_app_selector, null);
					selectorView.setSingleSelectMode(new AppSelectListener(owner, tag));
					ArrayList<String> keys = new ArrayList<>();
					PackageManager packageManager = owner.getMainActivity().getPackageManager();
					Intent intent = new Intent(Intent.ACTION_MAIN);
					if (mode != 3) {
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
						Collections.sort(activities, new ResolveInfo.DisplayNameComparator(packageManager));
						int size = activities.size();
						for (int idx = 0; idx < size; idx++) {
							ResolveInfo info = activities.get(idx);
							if (info != null) {
								if (mode == 4) {
									keys.add(AppInfoCache.makeKey(null, info.activityInfo.packageName));
								} else {
									ActivityInfo activityInfo = info.activityInfo;
									keys.add(AppInfoCache.makeKey(activityInfo.name, activityInfo.packageName));
								}
							}
						}
						if (mode == 2) {
							keys.add("#shortcut");
						}
						selectorView.setApps(keys, keys, owner.getMainActivity().getAppInfoCache(), false, true, 0);
					} else {
						List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
						if (installedPackages != null && installedPackages.size() > 0) {
							for (PackageInfo info : installedPackages) {
								if (info == null) {
									continue;
								}
								// The same intent is reused; setPackage limits each query to one
								// package.
								intent.setPackage(info.packageName);
								List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
								if (activities != null && activities.size() > 0) {
									keys.add(AppInfoCache.makeKey(null, info.packageName));
								}
							}
						}
						selectorView.setApps(keys, keys, owner.getMainActivity().getAppInfoCache(), true, true, 0);
					}
					owner.dialogKeepOpen = keepOpen;
					AlertDialog.Builder builder = new AlertDialog.Builder(owner.getMainActivity(), R.style.AlertDialogTheme);
					builder.setView(selectorView);
					builder.setCancelable(true);
					(owner.dialog = builder.create()).show();
				}
			}
		}

		/** Show the dialog for editing the initial variable values of the current entry. */
		public final void showInitVarDialog() {
			Fragment anc = this.getParentFragment();
			if (anc instanceof MacroFlowFragment) {
				MacroFlowFragment owner = (MacroFlowFragment) anc;
				Dialog current = owner.dialog;
				if (current == null || !current.isShowing()) {
					MainActivity act = owner.getMainActivity();
					ActionItem entry = owner.currentEntry;
					if (act != null && entry != null && !entry.hasReferences(act.getDatabase())) {
						LayoutInflater inflater = (LayoutInflater) owner.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						HashMap<String, Integer> varTypes = null;
						DVInitVar initView = (DVInitVar) inflater.inflate(R.layout.dv_init_var, null);
						String initVars = entry.vars;
						SecondFrepFragment seqEditor = owner.sequenceEditor;
						HashSet<String> usedNames = (seqEditor == null) ? null : seqEditor.varNames;
						if (seqEditor != null) {
							varTypes = new HashMap<>();
							ActionItem editedEntry = seqEditor.getCurrentEntry();
							if (editedEntry != null) {
								CommandEvaluator.registerVars(editedEntry.vars, varTypes);
							}
							ArrayList<AppEntry> items = seqEditor.items;
							if (items != null) {
								int size = items.size();
								for (int idx = 0; idx < size; idx++) {
									AppEntry item = items.get(idx);
									if (item == null || item.isMarked()) continue;
									ArrayList<SearchEntry> entries = item.rows;
									if (entries == null || entries.size() <= 0) continue;
									for (SearchEntry searchEntry : entries) {
										if (searchEntry == null) {
											continue;
										}
										ControlTable.Control control = searchEntry.item;
										if (control == null) continue;
										HashSet<String> names = new HashSet<>();
										// Operand names gathered into this set are typed as 1
										// after the switch, and that put replaces any type the
										// switch gave the same name.
										ScriptLine.classifyOperand(control.readKey("waitsec:"), names);
										switch (control.type) {
										case 1: {
											String rect = control.readKey("imagerect:");
											if (CommandEvaluator.isPlainVarName(rect)) {
												varTypes.put(rect, 2);
											} else {
												ScriptLine.classifyOperand(rect, names);
											}
											break;
										}
										case 6:
										case 9:
											CommandEvaluator.registerVars(control.readKey("reftext:"), varTypes);
											break;
										case 18:
											CommandEvaluator.registerVars(control.readKey("onsuccess:"), varTypes);
											CommandEvaluator.registerVars(control.readKey("onfail:"), varTypes);
											CommandEvaluator.registerVars(control.content, varTypes);
											break;
										case 20:
											if (CommandEvaluator.isPlainVarName(control.cls)) {
												varTypes.put(control.cls, control.hasFlag(32) ? 1 : 3);
											}
											break;
										case 22: {
											if (CommandEvaluator.isPlainVarName(control.cls)) {
												varTypes.put(control.cls, 3);
											}
											String rect = control.readKey("imagerect:");
											if (CommandEvaluator.isPlainVarName(rect)) {
												varTypes.put(rect, 2);
											} else {
												ScriptLine.classifyOperand(rect, names);
											}
											break;
										}
										case 11:
											CommandEvaluator.registerVars(control.readKey("reftext:"), varTypes);
											break;
										case 12: {
											if (CommandEvaluator.isPlainVarName(control.content)) {
												varTypes.put(control.content, 2);
											} else {
												ScriptLine.classifyOperand(control.content, names);
											}
											CommandEvaluator.registerVars(control.readKey("onsuccess:"), varTypes);
											CommandEvaluator.registerVars(control.readKey("onfail:"), varTypes);
											String coords = control.readKey("coords:");
											if (coords != null && coords.length() > 0) {
												String[] parts = coords.split(",");
												for (int k = 0; k < parts.length; k++) {
													if (!CommandEvaluator.isPlainVarName(parts[k])) {
														ScriptLine.classifyOperand(parts[k], names);
													}
												}
											}
											break;
										}
										case 14:
										case 15:
											CommandEvaluator.registerVars(control.content, varTypes);
											break;
										case 16:
											CommandEvaluator.registerVars(control.readKey("onsuccess:"), varTypes);
											CommandEvaluator.registerVars(control.readKey("onfail:"), varTypes);
											CommandEvaluator.registerVars(control.content, varTypes);
											break;
										default:
											CommandEvaluator.registerVars(control.readKey("onsuccess:"), varTypes);
											CommandEvaluator.registerVars(control.readKey("onfail:"), varTypes);
											break;
										}
										for (String name : names) {
											if (CommandEvaluator.isPlainVarName(name)) {
												varTypes.put(name, 1);
											}
										}
									}
								}
							}
						}
						int rotation = act.rotation;
						Point screen = DisplayUtil.getScreenSize(act);
						act.screenSize = screen;
						initView.initText = (initVars == null) ? "" : initVars;
						// The layout is vertical when exactly one of two things holds: rotation is
						// 1 or 3, or the screen is at least as wide as it is tall. For example,
						// rotation 1 at 1920x1080 gives true, then flipped to false.
						boolean rotated = (rotation == 1 || rotation == 3);
						initView.verticalLayout = rotated;
						if (screen.x >= screen.y) {
							initView.verticalLayout = !rotated;
						}
						ArrayList<ScriptLine> parsed = new ArrayList<>();
						CommandEvaluator.parseCommandLines(initView.initText, parsed);
						initView.varNames = new HashSet<>();
						for (ScriptLine varEntry : parsed) {
							if (varEntry != null) {
								HashSet<String> allNames = initView.varNames;
								ScriptLine.classifyOperand(varEntry.dst, allNames);
								ScriptLine.classifyOperand(varEntry.ref, allNames);
								ScriptLine.classifyOperand(varEntry.opref, allNames);
								ArrayList<ScriptLine> listEntries = initView.script.lines;
								if (listEntries != null) {
									listEntries.add(varEntry);
								}
							}
						}
						if (usedNames != null) {
							initView.varNames.addAll(usedNames);
						}
						initView.varTypes = varTypes;
						// The help text shows when there are at most 1 line in vertical layout or
						// at most 2 lines otherwise.
						boolean fewEntries = initView.script.lines.size() <= (initView.verticalLayout ? 1 : 2);
						initView.findViewById(R.id.dv_init_var_help).setVisibility(fewEntries ? View.VISIBLE : View.GONE);
						initView.refreshList();
						AlertDialog.Builder builder = new AlertDialog.Builder(owner.requireContext(), R.style.AlertDialogTheme);
						builder.setView(initView);
						builder.setPositiveButton(R.string.init_var_save, new DialogButtonListener(1, owner, initView));
						builder.setNeutralButton(R.string.init_var_cancel, new CancelListener3(owner, 2));
						(owner.dialog = builder.create()).setCanceledOnTouchOutside(false);
						WindowManager.LayoutParams attributes = owner.dialog.getWindow().getAttributes();
						attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
						owner.dialog.getWindow().setAttributes(attributes);
						owner.dialog.getWindow().setSoftInputMode(35);
						owner.dialog.show();
					}
				}
			}
		}

		/** Show the sync status of the current entry. */
		public final void showSyncInfoDialog() {
			Fragment anc = this.getParentFragment();
			if (anc instanceof MacroFlowFragment) {
				MacroFlowFragment owner = (MacroFlowFragment) anc;
				Dialog current = owner.dialog;
				if (current == null || !current.isShowing()) {
					MainActivity act = owner.getMainActivity();
					if (act != null && act.syncEnabled) {
						SyncStatus.Info info = SyncStatus.getStatus(act, owner.currentEntry.fileId);
						String title;
						String message;
						boolean synced;
						if (info == null) {
							title = "" + owner.getText(R.string.sync_none_title);
							message = "" + owner.getText(R.string.sync_none_message);
							synced = false;
						} else {
							title = (info.time > 0L) ? DateFormat.getDateTimeInstance().format(new Date(info.time)) : "";
							message = info.message;
							synced = info.synced;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.AlertDialogTheme);
						builder.setTitle(title);
						builder.setMessage(message);
						builder.setIcon(synced ? R.drawable.ic_sync_done : R.drawable.ic_sync_failed);
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.sync_close, new SyncDialogListener(owner));
						(owner.dialog = builder.create()).setCanceledOnTouchOutside(true);
						owner.dialog.show();
					}
				}
			}
		}

		/**
		 * These accessors return null, or false for isPreviewShown, when the parent is not a
		 * MacroFlowFragment.
		 */
		public final MainActivity getMainActivity() {
			Fragment anc = this.getParentFragment();
			return (anc instanceof MacroFlowFragment) ? ((MacroFlowFragment) anc).getMainActivity() : null;
		}
		public final GroupMatcher getHelper() {
			Fragment anc = this.getParentFragment();
			return (anc instanceof MacroFlowFragment) ? ((MacroFlowFragment) anc).helper : null;
		}
		public final ActionItem getCurrentEntry() {
			Fragment anc = this.getParentFragment();
			return (anc instanceof MacroFlowFragment) ? ((MacroFlowFragment) anc).currentEntry : null;
		}
		public final AppSettings.FidState getFidState() {
			Fragment anc = this.getParentFragment();
			return (anc instanceof MacroFlowFragment) ? ((MacroFlowFragment) anc).fidState : null;
		}
		public final EventScript.ConfigBlock getSelectionState() {
			Fragment anc = this.getParentFragment();
			return (anc instanceof MacroFlowFragment) ? ((MacroFlowFragment) anc).trackSettings : null;
		}
		public final boolean isPreviewShown() {
			Fragment anc = this.getParentFragment();
			boolean result = false;
			if (anc instanceof MacroFlowFragment) result = ((MacroFlowFragment) anc).isViewVisible(R.id.preview_fragment);
			return result;
		}

		/**
		 * Forwards the history index to every preview's track view.
		 */
		public final void setStepByHistory(int historyIdx) {
			Fragment anc = this.getParentFragment();
			if (!(anc instanceof MacroFlowFragment)) return;
			List<Fragment> children = ((MacroFlowFragment) anc).getChildFragmentManager().getFragments();
			for (Fragment fragment : children) {
				if (fragment != null && fragment instanceof PreviewFragment) {
					MAPartsTrackAnimView view = ((PreviewFragment) fragment).getTrackView();
					if (view != null) {
						view.setStepByHistoryIdx(historyIdx);
					}
				}
			}
		}

		/**
		 * History data and autoPlay are set only on views that have a sequence, while refresh
		 * re-seeks, redraws and restarts every preview.
		 */
		public final void applyHistoryArrays(SparseIntArray pointMap, ArrayList<Integer> knotList, boolean refresh) {
			Fragment anc = this.getParentFragment();
			if (!(anc instanceof MacroFlowFragment)) return;
			List<Fragment> children = ((MacroFlowFragment) anc).getChildFragmentManager().getFragments();
			for (Fragment fragment : children) {
				if (fragment != null && fragment instanceof PreviewFragment) {
					MAPartsTrackAnimView view = ((PreviewFragment) fragment).getTrackView();
					if (view != null) {
						if (view.sequence != null) {
							view.autoPlay = true;
							view.historyPoints = pointMap;
							view.historyKnots = knotList;
							view.currentKnot = -1;
						}
						if (refresh) {
							view.seekTo(view.currentStep, true, true, true);
							view.refreshViews();
							view.startAnimation(false);
						}
					}
				}
			}
		}

		/** Re-apply the parent's sequence to previews that are marked as outdated. */
		public final void replayAnimations() {
			Fragment anc = this.getParentFragment();
			if (!(anc instanceof MacroFlowFragment)) return;

			List<Fragment> children = ((MacroFlowFragment) anc).getChildFragmentManager().getFragments();
			for (Fragment fragment : children) {
				if (fragment == null || !(fragment instanceof PreviewFragment)) continue;

				PreviewFragment preview = (PreviewFragment) fragment;
				final StrokeGroup latestSequence = (preview.getParentFragment() instanceof MacroFlowFragment) ? ((MacroFlowFragment) preview.getParentFragment()).sequence : null;
				if (latestSequence == null) continue;

				MAPartsTrackAnimView current = preview.getTrackView();
				if (current == null || !current.outdated) continue;

				preview.animPending = false;
				preview.applySequence(latestSequence, preview.lastIndex, preview.lastAutoPlay);
			}
		}

		/**
		 * Turning the finger off forces a reset. A trace change forces a reset and replay only
		 * under autoPlay, and when both change, the trace rule decides. Outdated views are
		 * skipped. A reset clears the scaled bitmap, re-prepares the replayer at the current step
		 * and restarts the animation.
		 */
		public final void updateAnimFlags(boolean showFinger, boolean showTrace) {
			Fragment anc = this.getParentFragment();
			if (!(anc instanceof MacroFlowFragment)) return;
			List<Fragment> children = ((MacroFlowFragment) anc).getChildFragmentManager().getFragments();
			for (Fragment fragment : children) {
				if (fragment != null && fragment instanceof PreviewFragment) {
					MAPartsTrackAnimView view = ((PreviewFragment) fragment).getTrackView();
					if (view != null) {
						boolean forceReset = false;
						boolean forceReplay = false;
						if (view.showFinger != showFinger) {
							view.showFinger = showFinger;
							forceReset = !showFinger;
						}
						if (view.showTrace != showTrace) {
							view.showTrace = showTrace;
							forceReplay = forceReset = view.autoPlay;
						}
						if (!view.outdated && forceReset) {
							view.stopAnimation();
							view.seekTo(view.currentStep, true, true, forceReplay);
							DecodedImage cvs = view.scaledBitmap;
							if (cvs != null) cvs.clear();
							StrokeReplayer replayer = view.replayer;
							if (replayer != null) {
								int step = view.currentStep;
								int subStep = view.currentSubStep;
								if (replayer.preparedStep == step && replayer.preparedSubStep == subStep) replayer.prepareState = 0;
								replayer.prepare(step, subStep);
							}

							// A step of -1 means playback has not started, so the view is flagged
							// to restart.
							if (view.currentStep == -1) view.needsRestart = true;
							view.refreshViews();
							if (!view.animating) view.startAnimation(false);
						}
					}
				}
			}
		}
	}
}
