package com.welralio.secondfrep;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * The input devices measured for this screen (ScreenCalibration.devices, device table type 0). In
 * edit mode, entered after a prompt, a device can be dragged to another place or swiped away; the
 * changed list is saved when the screen is left.
 */
public class DeviceListFragment extends BaseDialogFragment {
    public boolean editMode;
    public boolean modified;
    public ItemTouchHelper touchHelper;
    public RecyclerView primaryList;
    public TextView emptyText;
    public ScreenCalibration calibration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        this.calibration = getMainActivity().calibration;
        this.emptyText = view.findViewById(R.id.device_empty);
        this.primaryList = view.findViewById(R.id.device_list);
        this.primaryList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.primaryList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return DeviceListFragment.this.calibration.devices.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final FrepStore.DeviceRecord device = DeviceListFragment.this.calibration.devices.get(position);
                final TextView name = holder.itemView.findViewById(android.R.id.text1);
                final TextView info = holder.itemView.findViewById(android.R.id.text2);
                name.setText(device.label != null && device.label.length() > 0 ? device.label : device.name);
                info.setText(getString(R.string.devices_item, device.devId, FrepStore.sourcesToString(device.flags)));
            }
        });
        this.touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView list, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                Collections.swap(DeviceListFragment.this.calibration.devices, from.getAdapterPosition(), to.getAdapterPosition());
                list.getAdapter().notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                DeviceListFragment.this.modified = true;
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                DeviceListFragment.this.calibration.devices.remove(holder.getAdapterPosition());
                DeviceListFragment.this.modified = true;
                refreshDevices();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.onFragmentResumed(getTag(), getText(R.string.devices_title));
        }
        refreshDevices();
    }

    @Override
    public void onPause() {
        if (this.modified && this.calibration.saveToDb(getMainActivity().getDatabase())) {
            this.modified = false;
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 1, 0, R.string.devices_edit);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem edit = menu.findItem(1);
        if (edit != null) {
            edit.setEnabled(!this.editMode && this.calibration.devices.size() > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            showPrompt(R.string.devices_edit, R.string.devices_edit_message, new ConfirmClickListener3(this));
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /** Reloads the list from the database unless it holds unsaved changes, then redraws it. */
    public final void refreshDevices() {
        if (!this.modified) {
            this.calibration.loadFromDb(getMainActivity().getDatabase());
        }
        this.primaryList.getAdapter().notifyDataSetChanged();
        this.emptyText.setVisibility(this.calibration.devices.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
