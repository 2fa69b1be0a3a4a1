/*
 * Provides an abstract editor panel that edits a working copy of the selected entry's control. The
 * panel covers a seconds field, a wait-seconds key, and the script lines under the onsuccess: and
 * onfail: keys. applyUnitOption takes the copy and resets the menu caches, and bindView then fills
 * the views from that copy and from the shared EditPanelListener state. Clicks, focus loss, popup
 * menus and the variable dialog from showVarDialog write into the copy and call
 * setMemoryControlChanged. notifyUnitsChanged then copies a modified copy back to the selected
 * entry's action. Option icons carry tag 0 for the success row and tag 1 for the fail row, and
 * every handler uses that tag to pick the row it changes.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.flexbox.FlexboxLayout;
import com.welralio.secondfrep.ActionMenuFragment.EditPanelListener;
import com.welralio.secondfrep.MenuSupport.MenuItemData;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

public abstract class UnitEditorControl extends UnitEditorView
		implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener,
		PopupMenuHelper.MenuActionListener {

	/**
	 * Working copy of the owner's control, or null when the owner has no action. Edits land here,
	 * not on the owner, until notifyUnitsChanged copies them back.
	 */
	public ControlTable.Control varState;
	/**
	 * Dialog opened by showVarDialog. Every dialog button and the cancel path reset it to null, so
	 * a non-null showing value blocks a second dialog.
	 */
	public AlertDialog activeDialog = null;
	/**
	 * Cached popup lists from buildItemList, one for the normal menu and one for the locked-only
	 * menu. applyUnitOption clears both so a new owner gets fresh lists.
	 */
	public ArrayList<MenuItemData> normalMenuItems = null;
	public ArrayList<MenuItemData> searchMenuItems = null;
	/**
	 * Content view of the latest variable dialog. setEditingVarContentReferTextFileMedia writes a
	 * path into it.
	 */
	public DVVarContent varContentView;

	public UnitEditorControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		varContentView = null;
	}

	@Override
	public abstract int getEditorType();

	/**
	 * Converts seconds text to whole milliseconds, returning -1 for unparsable or negative input.
	 * For example, "1.5" gives 1500, "0.0015" gives 1 because the cast truncates, and "abc" or
	 * "-2" gives -1.
	 */
	public static int parseMilli(String str) {
		int time_error = -1;
		double time_second = 0;
		int result;

		try {
			time_second = new BigDecimal(str).doubleValue();
		} catch (NumberFormatException ex) {
			// Turning a parse failure into a negative value lets the single range check below
			// reject it.
			time_second = time_error;
		}

		if (time_second >= 0) {
			time_second *= 1000;
			result = (int) time_second;
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * True only for an Integer tag equal to 0. That is the tag the success-row title bar and its
	 * icons receive, so true selects the top row.
	 */
	public static boolean isZeroTag(Object value) {
		return null == value ? false : (value instanceof Integer) && (((Integer) value) == 0);
	}

	public abstract boolean isMultiline();

	/**
	 * Writes the line's spec string under onsuccess: for status 0 or under onfail: for status 1. A
	 * null line, as the negative button passes, stores null. Any other status changes nothing and
	 * returns false, so callers mark the panel changed only when a key was written.
	 */
	public boolean handleResult(int varStatus, ScriptLine varContent) {
		boolean changed = true;
		switch (varStatus) {
		case 0:
			varState.setKeyValue("onsuccess:", null != varContent ? varContent.toSpecString() : null);
			break;
		case 1:
			varState.setKeyValue("onfail:", null != varContent ? varContent.toSpecString() : null);
			break;
		default:
			changed = false;
			break;
		}
		return changed;
	}

	@Override
	public void notifyUnitsChanged(AppEntry currentSelection, AppEntry refer) {
		// Without a selection there is nowhere to copy the edits, so even the superclass is
		// skipped.
		if (null == currentSelection) {
			return;
		}
		super.notifyUnitsChanged(currentSelection, refer);

		// Only a modified copy is pushed back, and the target is flagged so that later code sees
		// the action changed.
		if (varState != null && varState.modified) {
			ControlTable.Control action = currentSelection.action;
			if (action != null) {
				action.copyFrom(varState);
				action.modified = true;
			}
		}
	}

	/**
	 * Builds a popup item labelled and numbered from the entry's orderKey plus one. For example,
	 * orderKey 2 and title "Login" give "3.Login" with id 3. buildItemList and onMenuItemSelected
	 * rely on that id. The tag color is the page number, or extra when the page number is 0.
	 */
	public static MenuItemData createMenuItem(int imgId, AppEntry entry) {
		MenuItemData item = new PopupMenuHelper.MenuItemData(entry.orderKey + 1 + "." + entry.title,
				entry.orderKey + 1, entry.resolveIcon(imgId));
		if (entry.hasIndent()) {
			item.description = entry.getIndentedText();
		}

		int tagColor = entry.pageNumber;
		if (tagColor != 0) {
			item.tagColor = tagColor;
		} else {
			item.tagColor = entry.extra;
		}
		return item;
	}

	/**
	 * Default line shown in the dialog when the fail row has no stored script.
	 * getDefaultVarContentForSuccess plays the same role for the success row.
	 */
	public ScriptLine getDefaultVarContentForFail() {
		return new ScriptLine("num", "vfail", "1", null, null);
	}

	public ScriptLine getDefaultVarContentForSuccess() {
		return new ScriptLine("num", "vsuccess", "1", null, null);
	}

	@Override
	public void onDismissed() {
		// do nothing.
	}

	@Override
	public void bindView(View view, AppEntry entry) {
		String script;
		boolean expanded;

		// The seconds views are filled only when a working copy exists. The wait label appears
		// only when waitsec: holds text.
		if (null != varState) {
			TextView tv = findViewById(R.id.EditSec);
			if (null != tv) {
				tv.setText(toDecimalText(varState.timeout));
			}

			expanded = false;
			String waitsec = varState.readKey("waitsec:");
			tv = findViewById(R.id.TextSecLabel);
			if (null != tv) {
				if (waitsec != null && waitsec.length() > 0) {
					tv.setText('[' + waitsec + "] " + getResources().getText(R.string.SecAttrLabel));
					expanded = true;
				}
				tv.setVisibility(expanded ? View.VISIBLE : View.GONE);
			}

			tv = findViewById(R.id.TextSecLabelHelp);
			if (null != tv) {
				// INVISIBLE rather than GONE keeps the help text's space in the layout when no
				// wait value is set.
				tv.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
			}

			tv = findViewById(R.id.EditSecBotton);
			if (null != tv) {
				tv.setVisibility(isActive() ? View.VISIBLE : View.GONE);
			}
		}

		// Each row is drawn from the state's group, label and selection flag for its half, plus
		// the script stored under that row's key.
		if (null != state) {
			EditPanelListener state = this.state;
			int varStatus = state.topGroup;
			String currentGroupString = state.topLabel;
			expanded = state.topSelected;
			script = null != varState ? varState.readKey("onsuccess:") : null;
			bindEditorRow(R.id.AttrSuccessRow, true, varStatus, currentGroupString, expanded, script);

			state = this.state;
			varStatus = state.bottomGroup;
			currentGroupString = state.bottomLabel;
			expanded = state.bottomSelected;
			script = null != varState ? varState.readKey("onfail:") : null;
			bindEditorRow(R.id.AttrFailRow, false, varStatus, currentGroupString, expanded, script);
		}

		// The superclass binds last, after this class has filled its own views.
		super.bindView(view, entry);
	}

	@Override
	public void applyUnitOption(AppEntry owner, AppEntry refer, IconImage searchMask) {
		super.applyUnitOption(owner, refer, searchMask);

		if (null != owner) {
			ControlTable.Control data = owner.action;

			// The copy constructor keeps edits away from the owner's action until
			// notifyUnitsChanged copies them back.
			varState = (null != data) ? new ControlTable.Control(data) : null;

			normalMenuItems = null;
			searchMenuItems = null;
		}

		// Each new owner starts with the seconds field out of input mode and both icon rows
		// collapsed.
		EditText et = findViewById(R.id.EditSec);
		if (null != et) {
			ImageView ivSec = findViewById(R.id.ViewSecSettings);
			setInputFocused(false, et, ivSec);
		}

		hideRow(R.id.AttrSuccessRow);
		hideRow(R.id.AttrFailRow);
	}

	@Override
	public final void onDetachedFromWindow() {
		// Closes the popup and dialog so they do not outlive the view. The cancel also fires the
		// dialog's cancel listener.
		PopupMenuHelper.dismiss();
		if (null != activeDialog) {
			activeDialog.cancel();
			activeDialog = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Always returns false so the keyboard's default action still runs. When Enter submits,
		// input mode ends, and that fires the focus-loss commit in onFocusChange.
		if (null == v) return false;

		if (v instanceof EditText && v.getId() == R.id.EditSec && AppSettings.enterKeySubmits) {
			EditText et = findViewById(R.id.EditSec);
			if (null != et) {
				ImageView ivSec = findViewById(R.id.ViewSecSettings);
				setInputFocused(false, et, ivSec);
			}
		}
		return false;
	}

	@Override
	public void onFinishInflate() {
		// Wires the seconds controls to this listener and builds both option rows before the
		// superclass finishes inflation.
		View attrView = findViewById(R.id.SearchContainer);
		if (null != attrView) {
			attrView.findViewById(R.id.ViewSecSettings).setOnClickListener(this);
			attrView.findViewById(R.id.TextSecLabel).setOnClickListener(this);
			attrView.findViewById(R.id.EditSecBotton).setOnClickListener(this);
			EditText secEdit = attrView.findViewById(R.id.EditSec);
			secEdit.setOnFocusChangeListener(this);
			secEdit.setOnEditorActionListener(this);
		}
		setupOptionRow(R.string.key_on_success, true);
		setupOptionRow(R.string.key_on_failed, false);
		super.onFinishInflate();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (null == v) return;
		// Commits the seconds field when it loses focus. For example, "2.5" stores 2500. A result
		// of -1 or an unchanged value is ignored, so the control is not marked modified for
		// nothing.
		if (v instanceof EditText && v.getId() == R.id.EditSec && !hasFocus) {
			Editable editable = ((EditText) v).getText();
			String str = (editable != null) ? editable.toString() : null;
			int data = parseMilli(str);
			if (data >= 0 && null != varState && varState.timeout != data) {
				varState.timeout = data;
				setMemoryControlChanged(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (null == v) return;
		int vid = v.getId();
		if (vid == R.id.AttrTitleBar) {
			// Tag 0 gives type 2 for the success row, and any other tag gives type 4 for the fail
			// row.
			int type = isZeroTag(v.getTag()) ? 2 : 4;
			boolean isOthers = (type == 2 || type == 3);
			int hideId = 0;
			boolean isShown;
			if (isOthers) {
				hideId = R.id.AttrFailRow;
				LinearLayout row = findViewById(R.id.AttrSuccessRow);
				if (null == row) return;
				FlexboxLayout icons = row.findViewById(R.id.AttrIconContainer);

				// Toggles this row's icon container and collapses the other row. hideId ends up as
				// the id of the row just opened, or 0 when this row closed.
				isShown = icons.getVisibility() == View.GONE;
				icons.setVisibility(isShown ? View.VISIBLE : View.GONE);
				hideRow(R.id.AttrFailRow);

				if (isShown) {
					hideId = R.id.AttrSuccessRow;
				} else {
					hideId = 0;
				}
			} else {
				LinearLayout row = findViewById(R.id.AttrFailRow);
				if (null == row) return;
				FlexboxLayout icons = row.findViewById(R.id.AttrIconContainer);

				isShown = icons.getVisibility() == View.GONE;
				icons.setVisibility(isShown ? View.VISIBLE : View.GONE);
				hideRow(R.id.AttrSuccessRow);

				if (isShown) {
					hideId = R.id.AttrFailRow;
				} else {
					hideId = 0;
				}
			}
			if (state != null) {
				// The fragment gets the row's type while the row is open and 0 when it closes, and
				// the view scrolls to the opened row.
				state.fragment.updateSelection(isShown ? type : 0);
				if (hideId != 0) {
					state.scrollToView(hideId, true);
				}
			}
		} else if (vid == R.id.ViewCountDefault) {
			// The icon's tag decides whether the value goes to the top group or the bottom group.
			setOptionValue(0, isZeroTag(v.getTag()));
		} else if (vid == R.id.ViewCountReset) {
			setOptionValue(-1, isZeroTag(v.getTag()));
		} else if (vid == R.id.ViewCountParamEdit) {
			setOptionValue(-3, isZeroTag(v.getTag()));
		} else if (vid == R.id.ViewCountEditButton) {
			// An empty list shows a message instead of an empty popup.
			ArrayList<MenuItemData> groups = buildItemList(false);
			if (null != groups && groups.size() > 0) 
				PopupMenuHelper.showListMenu(getContext(), v, this, 0, groups, true, this, R.drawable.hilite_border);
			else
				state.showMessage(R.string.msg_no_prerequisite_units);
		} else if (vid == R.id.AttrIconMenu && null != varState && null != v.getTag() && v.getTag() instanceof Integer) {
			ScriptLine varContent = null;
			// The tag chooses the success (0) or fail (1) key. If nothing parsable is stored
			// there, the row's default line is used. Mode 14 loads the memory variable labels.
			int which = (Integer) v.getTag();
			if (null != varState) {
				if (which == 0) {
					varContent = ScriptLine.parse(null, varState.readKey("onsuccess:"));
				} else if (which == 1) {
					varContent = ScriptLine.parse(null, varState.readKey("onfail:"));
				}
			}
			if (null == varContent) {
				which = (Integer) v.getTag();

				varContent = null;
				if (which == 0) {
					varContent = getDefaultVarContentForSuccess();
				} else if (which == 1) {
					varContent = getDefaultVarContentForFail();
				}
			}
			showVarDialog(varContent, (Integer) v.getTag(), 14);
		} else {
			int vid2 = v.getId();
			// The wait-seconds picker lists the used variables, headed by the 65538 entry that
			// buildUsedVariableItems adds.
			if (vid2 == R.id.EditSecBotton || vid2 == R.id.TextSecLabel) {
					PopupMenuHelper.showListMenu(this.getContext(), v, this, 0, buildUsedVariableItems(true),
							true, this, R.drawable.hilite_border_wait);
			}
			if (v.getId() == R.id.ViewSecSettings) {
				EditText et = findViewById(R.id.EditSec);
				// Toggles the seconds field between editable and not editable.
				boolean focused = et.isEnabled();
				setInputFocused(!focused, et, (ImageView) findViewById(R.id.ViewSecSettings));
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(View v, int menuId, CharSequence label, boolean checked) {
		if (null == v) return false;

		if (v.getId() == R.id.EditSecBotton || v.getId() == R.id.TextSecLabel) {
			// 65538 is the entry added by buildUsedVariableItems, and choosing it clears waitsec:.
			// Any other label is stored as the wait value.
			if (menuId == 65538) {
					setWaitSeconds(null);
					return true;
			}
			setWaitSeconds(label);
			return true;

		} else if (v.getId() == R.id.ViewCountEditButton) {
			// 65535 is the entry buildItemList prepends when several entries are locked. Choosing
			// it reopens the menu with the locked-only list.
			if (menuId == 65535) {
				ArrayList<MenuItemData> groups = buildItemList(true);
				if (null != groups && groups.size() > 0) 
					PopupMenuHelper.showListMenu(getContext(), v, this, 0, groups, true, this, R.drawable.hilite_border);
				else
					state.showMessage(R.string.msg_no_prerequisite_units);
			} else {
				// Other ids are orderKey plus one, as set by createMenuItem. The id is loaded into
				// the row chosen by the button's tag.
				if (null != state && menuId > 0) {
					state.loadLabel(menuId, isZeroTag(v.getTag()));
					state.requestRefresh(true);
					state.refresh();
				}
			}
		}
		return false;
	}

	public final void showVarDialog(ScriptLine varContent, final int varStatus, int type) {
		// Only one variable dialog may be showing at a time.
		if (null != activeDialog && activeDialog.isShowing())
			return;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		varContentView = (DVVarContent) inflater.inflate(R.layout.var_content_layout, null);
		varContentView.mode = type;
		varContentView.editPanel = state;
		varContentView.typeLabels = null;
		// The mode picks the type labels. Mode 18 also hides the main view and the label list
		// below.
		switch (type) {
		case 14:
			varContentView.typeLabels = varContentView.getResources().getStringArray(R.array.var_types_memory);
			break;
		case 15:
			varContentView.typeLabels = varContentView.getResources().getStringArray(R.array.var_types_textfile);
			break;
		case 16:
		case 18:
			varContentView.typeLabels = varContentView.getResources().getStringArray(R.array.var_types_file);
			break;
		default:
			break;
		}

		varContentView.mainView.setVisibility(varContentView.mode == 18 ? View.GONE : View.VISIBLE);

		View sv = varContentView.findViewById(R.id.NVarLabelScrollView);
		if (null != sv) {
			sv.setVisibility(varContentView.mode != 18 ? View.VISIBLE  : View.GONE);
		}

		varContentView.setUsedVariables(getUsedVariables());
		varContentView.setVarContent(varContent);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.InteractionDialog);
		builder.setView(varContentView);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iv) {
					DVVarContent content = varContentView;
					// Pending edits are applied first. Only a line whose operands check out is
					// appended to the settings, with mode 16 passed as a flag, and then the result
					// goes into the row's key.
					content.applyPending(false);
					ScriptLine pending = content.varContent;
					// only a valid variable definition is stored
					if (pending != null && CommandEvaluator.checkOperands(pending, CommandEvaluator.operatorCode(pending.code, pending.op), false) == 0) {
						AppSettings.appendLine(getContext(), pending.toSpecString(), content.mode == 16);
					}
					if (handleResult(varStatus, varContentView.getVarContent())) {
						setMemoryControlChanged(true);
					}
					activeDialog = null;
				}
			});
		builder.setNeutralButton(R.string.dialog_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iv) {
					activeDialog = null;
				}
			});
		// The negative button stores null under the row's key through handleResult.
		builder.setNegativeButton(R.string.empty_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int iv) {
					if (handleResult(varStatus, null)) {
						setMemoryControlChanged(true);
					}
					activeDialog = null;
				}
			});

		AlertDialog dialog = builder.create();
		// Enter in the content view presses OK through DialogEnterListener.
		varContentView.setOnEditorActionListener(new DialogEnterListener(dialog));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				public void onCancel(DialogInterface dialog) {
					activeDialog = null;
				}
			});
		// Full-height window, no closing on an outside touch, and the keyboard hidden when the
		// dialog opens.
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.show();

		// The buttons exist only after show(), so the warning color is applied here.
		Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (null != button) {
			button.setTextColor(getResources().getColor(R.color.dialog_warn_button_text));
		}
		activeDialog = dialog;
	}

	/**
	 * Requires a non-null varState. The modified flag is what makes notifyUnitsChanged copy the
	 * edits back.
	 */
	public void setMemoryControlChanged(boolean isSuccessful) {
		varState.modified = true;
		setContentChanged(isSuccessful);
	}

	/**
	 * Enables or disables the wait-section views together.
	 */
	public void setWaitEnabled(boolean enabled) {
		TextView tv = findViewById(R.id.TextSecTitle);
		if (null != tv) {
			tv.setEnabled(enabled);
		}
		tv = findViewById(R.id.TextSecLabelHelp);
		if (null != tv) {
			tv.setEnabled(enabled);
		}
		tv = findViewById(R.id.EditSecBotton);
		if (null != tv) {
			tv.setEnabled(enabled);
		}
		ImageView iv = findViewById(R.id.ViewSecSettings);
		if (null != iv) {
			iv.setEnabled(enabled);
		}
	}

	public void setWaitSectionTitle(int resource) {
		TextView tv = findViewById(R.id.TextSecTitle);
		if (null != tv) {
			tv.setText(resource);
		}
	}

	/**
	 * A textRes of 0 hides the row. The title bar and icons get tag 0 for the top row and tag 1
	 * for the bottom row, and some icons differ between the two rows.
	 */
	public final void setupOptionRow(int textRes, boolean isTop) {
		LinearLayout optionRow = findViewById(isTop ? R.id.AttrSuccessRow : R.id.AttrFailRow);

		if (optionRow == null) return;

		optionRow.setVisibility(textRes != 0 ? View.VISIBLE : View.GONE);

		FlexboxLayout row = optionRow.findViewById(R.id.AttrTitleBar);

		if (null != row) {
			row.setTag(isTop ? 0 : 1);
			row.setOnClickListener(this);

			TextView tv = optionRow.findViewById(R.id.AttrRowTitle);
			if (tv != null) {
				if (textRes != 0) {
					tv.setText(textRes);
				}
			}
		}

		row = optionRow.findViewById(R.id.AttrIconContainer);
		if (null != row) {
			setupItemIcon(row, R.id.ViewCountDefault, isTop ? R.drawable.whitenot_settting : R.drawable.whitenone, R.string.opt_item_count_default, isTop);
			setupItemIcon(row, R.id.ViewCountReset, isTop ? R.drawable.white_counter : R.drawable.white_exclude, R.string.opt_item_reset, isTop);
			setupItemIcon(row, R.id.ViewCountParamEdit, R.drawable.white_counter_param, R.string.opt_item_param_edit, isTop);
			setupItemIcon(row, R.id.ViewCountEditButton,
						  isTop ? R.drawable.whitenott : R.drawable.whitenote, R.string.opt_prerequisite_units, isTop);
			setupItemIcon(row, R.id.AttrIconMenu,  R.drawable.white_vars, R.string.opt_item_var_edit, isTop);
		}
	}

	public final void setupItemIcon(FlexboxLayout row, int id, int imgId, int titleId, boolean isTop) {
		ItemIconView icon = row.findViewById(id);

		if (icon == null) return;

		// Icons share their row's tag so that click handlers can tell the rows apart.
		int countTag = isTop ? 0 : 1;
		icon.setTag(countTag);
		icon.setOnClickListener(this);
		icon.setBackgroundResource(R.drawable.icon_highlight_foreground);
		icon.setIconState(imgId, titleId, countTag);
	}

	/**
	 * Formats milliseconds as seconds. For example, 1500 gives "1.5" and 0 gives "0.0".
	 */
	public static String toDecimalText(int milli) {
		String valueText = new BigDecimal(String.valueOf(milli / 1000.0)).toString();
		return valueText;
	}

	@Override
	public void setCompactMode(boolean compact) {
		// Compact mode hides the seconds title, note and hint.
		setViewHidden(this, compact, R.id.TextSecTitle);
		setViewHidden(this, compact, R.id.TextSecNote);
		setViewHidden(this, compact, R.id.TextSecHint);
	}

	public void setEditingVarContentReferTextFileMedia(StorageEntry instance) {
		if (null == varContentView) return;

		String path = null;
		if (null != instance) {
			// A file gives its absolute path, and any other entry gives its encoded reference. A
			// null entry sets an empty path.
			path = instance.isFile() ? ((File) instance.location).getAbsolutePath() : StorageEntry.encodeItemRef(instance);
		}
		varContentView.setTextPath(null != path ? path : "");
	}

	public final void bindEditorRow(int rowId, boolean isTop, int varStatus, String groupName, boolean enableName, String content) {
		LinearLayout row = findViewById(rowId);
		if (row == null) return;

		ImageView iv = row.findViewById(R.id.AttrIcon);
		TextView tv = row.findViewById(R.id.AttrLabel);
		TextView valueText = row.findViewById(R.id.AttrCommand);

		// When the row is selected, the whitenott icon is swapped for whitenotts.
		int cid = SearchEntry.getIconId(varStatus, isTop);
		if (enableName) {
			if (cid==R.drawable.whitenott) {
				cid = R.drawable.whitenotts;
			} else if (cid==R.drawable.whitenote) {
				cid = R.drawable.whitenote;
			}
		}
		if (null != iv) {
			iv.setImageResource(cid);
		}

		if (null != tv) {
			// Without a title resource, the label is the status number plus the group name. For
			// example, 3 and "Main" give "3.Main".
			int resource = SearchEntry.getTitleRes(varStatus);
			if (resource != 0) {
				tv.setText(resource);
			} else {
				String title = varStatus + ".";
				tv.setText(null != groupName ? title + groupName : title);
			}
		}

		boolean visible = false;
		if (null != valueText) {
			// The command line is shown only when the stored script is non-empty.
			visible = (null != content && content.length() > 0);
			if (visible) {
				valueText.setText(content);
			}
			valueText.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		View view = row.findViewById(R.id.AttrIconMenu);
		if (null != view) {
			// The variable menu icon shows only on an active, multiline editor.
			view.setVisibility(isActive() && isMultiline() ? View.VISIBLE : View.GONE);
		}
	}

	public final void setWaitSeconds(CharSequence label) {
		// Null or empty text clears the key. This method requires a non-null varState.
		if (null == label || label.length() == 0) {
			varState.setKeyValue("waitsec:", null);
		} else {
			varState.setKeyValue("waitsec:", label.toString());
		}
		setMemoryControlChanged(true);
	}

	public void setOptionValue(int value, boolean zeroTag) {
		EditPanelListener state = this.state;
		if (null != state) {
			boolean changed = false;
			if (zeroTag) {
				// The refresh runs only when the stored group value actually changes.
				if (state.topGroup != value) {
					changed = true;
				}
				state.topGroup = value;
			} else {
				if (state.bottomGroup != value) {
					changed = true;
				}
				state.bottomGroup = value;
			}
			if (changed) {
				state.requestRefresh(true);
				this.state.refresh();
			}
		}
	}

	public final void hideRow(int rowId) {
		LinearLayout row = findViewById(rowId);
		if (row == null) return;
		FlexboxLayout icons = row.findViewById(R.id.AttrIconContainer);
		if (null != icons) {
			icons.setVisibility(View.GONE);
		}
	}

	public final ArrayList<MenuItemData> buildUsedVariableItems(boolean search) {
		// A null result becomes an empty list. The search variant puts the 65538 "all items" entry
		// first.
		ArrayList<MenuItemData> list = PopupMenuHelper.itemsFromCollection(1, getUsedVariables());
		
		if (null == list) {
			list = new ArrayList<>();
		}

		if (search) {
			list.add(0, new PopupMenuHelper.MenuItemData(getResources().getText(R.string.SettingAllItems), 65538));
		}

		return list;
	}

	public final ArrayList<MenuItemData> buildItemList(boolean searchAll) {
		ArrayList<MenuItemData> list;

		// Normal requests reuse normalMenuItems, and search requests reuse searchMenuItems. A null
		// cache is rebuilt below.
		if (!searchAll || null == searchMenuItems) {
			list = searchAll ? null : normalMenuItems;
		} else {
			list = searchMenuItems;
		}

		if (null != list) {
			return list;
		}
		list = new ArrayList<>();

		int count = 0;
		AppEntry subject = null;
		if (null != state) {
			ArrayList<AppEntry> items = state.fragment.items;

			MenuItemData item;
			for (int i = 0; i < items.size(); i++) {
				AppEntry entry = items.get(i);
				if (null == entry) {
					continue;
				}

				if (entry.isDisabled()) {
					continue;
				}

				int id = entry.orderKey;
				int icon;

				AppEntry current = state.fragment.item;
				// Skips the entry being edited. The search list keeps only locked entries.
				if (null != current && current.orderKey == id) {
					continue;
				}

				if (searchAll && !entry.isLocked()) {
					continue;
				}

				// Locked entries get the whitenotts icon and are counted, and the last one is kept
				// as the subject.
				if (entry.isLocked()) {
					icon = R.drawable.whitenotts;
					subject = entry;
					count++;
				} else {
					icon = R.drawable.whitenott;
				}

				item = createMenuItem(icon, entry);
				list.add(item);
			}
		}

		if (searchAll) {
			searchMenuItems = list;
		} else {
			// Long normal lists of 8 or more items get a shortcut at the top. With exactly one
			// locked entry, a copy of it is pinned first unless it is already first. With several
			// locked entries, the 65535 search-all item is added instead. For example, 10 items
			// with 3 locked gain the search-all item.
			if (list.size() >= 8) {
				if (count == 1) {
					if (list.get(0).id != subject.orderKey + 1) {
						list.add(0, createMenuItem(R.drawable.whitenotts, subject));
					}
				} else if (count > 1) {
					list.add(0, new PopupMenuHelper.MenuItemData(getResources().getText(R.string.SettingSearchAll),
							65535, R.drawable.whitenotts));
				}
			}
			normalMenuItems = list;
		}
		return searchAll ? searchMenuItems : normalMenuItems;
	}
}
