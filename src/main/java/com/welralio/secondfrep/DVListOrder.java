package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Dialog body that edits the order of the panel's long-tap actions. Each row is one slot of the
 * order; tapping it opens a grid of the actions (and an empty choice), and the pick is written into
 * the slot by OrderItemClickListener.
 */
public class DVListOrder extends LinearLayout implements PopupMenuHelper.MenuActionListener {

    /** An action (value, icon, label), or a slot of the order (mask). */
    public static final class OrderEntry {
        public int value;
        public int iconId;
        public String label;
        /** A slot's position in the low bits and its action value in bits 16-19; 0 there is empty. */
        public int mask;
    }

    public final class OrderList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ArrayList<OrderEntry> entries = new ArrayList<>();

        /**
         * One slot per action. The values of order, or of the default order when order is empty,
         * fill the first slots; the other slots stay empty.
         */
        public final void setOrder(String order, ArrayList<OrderEntry> items) {
            this.entries.clear();
            final String text = (order == null || order.length() <= 0) ? defaultOrder : order;
            final String[] values = text == null ? new String[0] : text.split(",");
            for (int i = 0, n = items == null ? 0 : items.size(); i < n; i++) {
                final OrderEntry slot = new OrderEntry();
                final int value = i < values.length ? SecondFrepSettingsFragment.parseIntOr(0, values[i].trim()) : 0;
                slot.mask = i | ((value & 0xf) << 16);
                this.entries.add(slot);
            }
            notifyDataSetChanged();
        }

        public final void refreshEntry(int index) {
            notifyItemChanged(index);
        }

        @Override
        public int getItemCount() {
            return this.entries.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dv_list_order_item, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final OrderEntry slot = this.entries.get(position);
            final OrderEntry action = findItem((slot.mask >>> 16) & 0xf);
            final ImageView icon = holder.itemView.findViewById(R.id.dv_order_icon);
            final TextView label = holder.itemView.findViewById(R.id.dv_order_label);
            icon.setImageResource(action != null ? action.iconId : R.drawable.ic_order_none);
            label.setText((position + 1) + ". " + (action != null ? action.label : "-"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActions(v, slot);
                }
            });
        }
    }

    public String defaultOrder;
    public String listedOrder;
    public ArrayList<OrderEntry> listedItems;
    public final OrderList adapter = new OrderList();
    public CharSequence title;
    public CharSequence message;

    public DVListOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final RecyclerView list = findViewById(R.id.dv_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(this.adapter);
    }

    public final void setDefaultOrder(String order) {
        this.defaultOrder = order;
    }

    public final void setTitle(int resId) {
        this.title = getContext().getText(resId);
    }

    public final void setMessage(int resId) {
        this.message = getContext().getText(resId);
    }

    /** The same listener serves the apply and the cancel button. */
    public final void setListener(View.OnClickListener listener) {
        findViewById(R.id.dv_positive).setOnClickListener(listener);
        findViewById(R.id.dv_cancel).setOnClickListener(listener);
    }

    /** The actions of the filled slots, in slot order and joined with commas. */
    public final String getOrder() {
        final StringBuilder order = new StringBuilder();
        for (OrderEntry slot : this.adapter.entries) {
            final int value = (slot.mask >>> 16) & 0xf;
            if (value != 0) {
                order.append(order.length() > 0 ? "," : "").append(value);
            }
        }
        return order.toString();
    }

    public final OrderEntry findItem(int value) {
        if (value != 0 && this.listedItems != null) {
            for (OrderEntry item : this.listedItems) {
                if (item != null && item.value == value) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Shows the actions under the slot's row; the first cell empties the slot. */
    public final void showActions(View anchor, OrderEntry slot) {
        final ArrayList<OrderEntry> items = this.listedItems;
        if (items == null) {
            return;
        }
        final GridView grid = new GridView(getContext());
        grid.setNumColumns(items.size() + 1);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? null : items.get(position - 1);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ImageView cell = new ImageView(parent.getContext());
                cell.setImageResource(position == 0 ? R.drawable.ic_order_none : items.get(position - 1).iconId);
                cell.setTag(position == 0 ? 0 : items.get(position - 1).value);
                return cell;
            }
        });
        grid.setOnItemClickListener(new OrderItemClickListener(this, slot.mask));
        PopupMenuHelper.showBelowAnchor(grid, this, anchor, this);
    }

    @Override
    public boolean onMenuItemSelected(View view, int methodId, CharSequence name, boolean checked) {
        return false;
    }

    @Override
    public void onDismissed() {
    }
}
