/*
 * Shows `RoomAndDeviceItem`s in a `RecyclerView`. It uses the item type and the single-selection
 * mode to pick a layout resource, which also serves as the view type. A click on a row goes from
 * the view holder into `itemClicked`, which changes item state and calls `notifyItemChanged`, and
 * `onBindViewHolder` then redraws the row from that state. Wearables allow one selected entry,
 * tracked in `selectedItem`. Rooms either act as radio choices (tracked in `singleSelectedItem`)
 * or expand and collapse, hiding the DEVICE rows whose room id matches. Devices, groups, scenes
 * and alarms toggle a checkbox and report to the multi-selection listener. Items must be added
 * through `addItem` so that each stored adapter position equals its list index.
 */
package cloud.elrarex.smartcontrol.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.applibrary.Constants;
import cloud.elrarex.smartcontrol.R;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.wearable.SyncDevicesToWearableActivity;

import java.util.ArrayList;
import java.util.List;

public class RoomAndDeviceListAdapter extends RecyclerView.Adapter<RoomAndDeviceListAdapter.WearableViewHolder> {

    List<RoomAndDeviceItem> items;
    /**
     * Index of the selected wearable row, or -1 if none is selected.
     */
    int selectedItem = -1;
    AppCompatActivity activity;
    private boolean singleItemSelection = false;
    /**
     * Index of the expanded room in single-selection mode, or -1 if none is expanded.
     */
    private int singleSelectedItem = -1;
    private OnSingleListItemSelectedListener onSingleListItemSelectedListener;
    private OnMultiItemsSelectedListener onMultiItemsSelectedListener;
    /**
     * 0 leaves the row width to the layout; a positive value divides the parent width into that
     * many columns.
     */
    private int gridItemSpan = 0;
    /**
     * Set by the most recent `onCreateViewHolder` call and read during binding to compute grid
     * widths.
     */
    private ViewGroup mParent;

    public RoomAndDeviceListAdapter(AppCompatActivity activity) {
        this.activity = activity;
        this.items = new ArrayList<RoomAndDeviceItem>();
    }

    /**
     * No notify call is made here, so the caller has to refresh the `RecyclerView` after clearing.
     */
    public void clear() {
        this.items = new ArrayList<RoomAndDeviceItem>();
        this.selectedItem = -1;
        this.singleSelectedItem = -1;
    }

    public void addItem(RoomAndDeviceItem wRd) {
        // The position is stored before the add, so it equals the new index; click handling
        // notifies rows by this stored position.
        wRd.setAdapterPosition(this.items.size());
        this.items.add(wRd);
    }

    public void setSingleItemSelection(boolean singleItemSelection) {
        this.singleItemSelection = singleItemSelection;
    }

    @Override
    public int getItemViewType(int position) {
        RoomAndDeviceItem deviceItem= this.items.get(position);
        switch (deviceItem.getDeviceItemType()) {
            case ROOM:
                return R.layout.device_list_item_radio;
            case WEARABLE:
                return R.layout.device_list_item_wearable;
            case DEVICE:
            case GROUP:
            case SCENE:
            case ALARM:
                return (singleItemSelection ? R.layout.device_list_item_radio : R.layout.device_list_item_checkbox);
            default:
                return R.layout.device_list_item_wearable;
        }
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getNumericId();
    }

    public void itemClicked(int position) {
        RoomAndDeviceItem item = items.get(position);
        Utils.logData("Device clicked at position " + position + ", type " + item.getDeviceItemType() + ", name " + item.getName());
        switch (item.getDeviceItemType()) {
            case WEARABLE:
                setSelectedItem(position, item);
                break;
            case ROOM:
                if (singleItemSelection) {
                    // Collapses and redraws the previously chosen room before the new one is
                    // expanded, so only one room stays expanded.
                    if (singleSelectedItem >= 0) {
                        items.get(singleSelectedItem).setExpanded(false);
                        notifyItemChanged(singleSelectedItem);
                    }
                    item.setExpanded(true);
                    notifyItemChanged(position);
                    singleSelectedItem = position;
                } else {
                    item.setExpanded(!item.isExpanded());
                    notifyItemChanged(item.getAdapterPosition());
                    //show or hide the device items of this room
                    boolean hidden = !item.isExpanded();
                    for (RoomAndDeviceItem subItems : items) {
                        if (subItems.getDeviceItemType() == Constants.DeviceItemType.DEVICE &&
                                subItems.getRoomID().equals(item.getId())
                                && subItems.isHidden() != hidden) {
                            subItems.setHidden(hidden);
                            notifyItemChanged(subItems.getAdapterPosition());
                        }
                    }
                }
                break;
            case DEVICE:
            case GROUP:
            case SCENE:
            case ALARM:
                item.setSelected(!item.isSelected());
                notifyItemChanged(item.getAdapterPosition());
                if (onMultiItemsSelectedListener != null ){
                    if (item.isSelected()) {
                        onMultiItemsSelectedListener.itemSelected(item);
                    } else {
                        onMultiItemsSelectedListener.itemUnselected(item);
                    }
                }
                break;
        }
        // In single-selection mode the listener fires after every click, whatever the item type.
        if (singleItemSelection && onSingleListItemSelectedListener != null) {
            onSingleListItemSelectedListener.itemSelected(item);
        }

    }

    public void setSelectedItem(int position, RoomAndDeviceItem item) {
        // A null item is looked up by position, so callers may pass only an index.
        if (item == null) item=items.get(position);
        Utils.logData("Setting selected item " + item.getName() + " at " + position);

        // The old row is unselected and redrawn first, so at most one wearable shows as selected.
        if (selectedItem >= 0) {
            Utils.logData("Unselecting old selected item " + selectedItem);
            items.get(selectedItem).setSelected(false);
            notifyItemChanged(selectedItem);
        }
        selectedItem = position;
        item.setSelected(true);
        notifyItemChanged(position);
        if (activity instanceof SyncDevicesToWearableActivity) {
            ((SyncDevicesToWearableActivity)activity).wearableItemSelected(item);
        }
    }

    /**
     * Changes state without notifying, so rows that are already bound keep their look until their
     * next bind. An earlier choice is not collapsed here.
     */
    public void setSingleSelectedItem(int position){
        RoomAndDeviceItem item= items.get(position);
        if (item != null) {
            this.singleSelectedItem = position;
            item.setExpanded(true);
        }
    }

    public void clearSingleSelectedItem() {
        if (singleSelectedItem >= 0) {
            items.get(singleSelectedItem).setExpanded(false);
            notifyItemChanged(singleSelectedItem);
            singleSelectedItem = -1;
        }
    }

    @Override
    public WearableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for the width calculation in `onBindViewHolder`.
        this.mParent = parent;
        // create a new view
        WearableViewHolder wearableViewHolder = new WearableViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(viewType, parent, false),
                (v1, position) -> {
                    // The holder passes its current adapter position, so clicks are routed by the
                    // row's position at click time.
                    itemClicked(position);
                });
        return wearableViewHolder;
    }


    @Override
    public void onBindViewHolder(WearableViewHolder holder, int position) {
        RoomAndDeviceItem item = items.get(position);

        //check for grid layout and span
        if (gridItemSpan >0){
            // Width in pixels is the parent width divided by the span, minus 12. For example, 1080
            // / 3 - 12 = 348.
            holder.mView.getLayoutParams().width=mParent.getWidth()/gridItemSpan-12;
        }

        // The selected state lets the layout's state drawables mark expanded rooms and selected
        // items.
        holder.mView.setSelected(item.isExpanded() || item.isSelected());

        holder.tName.setText(item.getName());

        if (holder.tType != null) {
            switch (item.getDeviceItemType()) {
                case ROOM:
                    holder.tTypeIcon.setImageResource(R.drawable.uxp_card_type_room);
                    holder.tType.setText(R.string.label_Room);
                    break;
                case DEVICE:
                    holder.tTypeIcon.setImageResource(cloud.elrarex.smartcontrol.R.drawable.uxp_card_type_device);
                    holder.tType.setText(R.string.label_Device);
                    break;
                case GROUP:
                    holder.tTypeIcon.setImageResource(R.drawable.uxp_card_type_group);
                    holder.tType.setText(R.string.label_Group);
                    break;
                case SCENE:
                    holder.tTypeIcon.setImageResource(cloud.elrarex.smartcontrol.R.drawable.uxp_card_type_scene);
                    holder.tType.setText(R.string.label_Scene);
                    break;
                case ALARM:
                    holder.tTypeIcon.setImageResource(cloud.elrarex.smartcontrol.R.drawable.uxp_card_type_scene);
                    holder.tType.setText(R.string.label_Alarm);
                    break;
                default:
            }
        }
        if (holder.tDevices != null) {
            holder.tDevices.setText(item.getSubName());
        }
        if (holder.tChevron != null) {
            // Rooms in single-selection mode act as radio choices, so no expand chevron is shown.
            if (singleItemSelection) {
                holder.tChevron.setVisibility(View.GONE);
            } else {
                holder.tChevron.setVisibility(View.VISIBLE);
            }
            holder.tChevron.setImageResource(item.isExpanded() ? R.drawable.chevron_down : R.drawable.chevron_right);
        }
        if (holder.tRadio != null) {
            holder.tRadio.setChecked(item.isExpanded());
        }
        if (holder.tToggle != null) {
            if (!singleItemSelection) {
                Utils.logData(item.getName()+" is selected: "+item.isSelected());
                holder.tToggle.setChecked(item.isSelected());
                // `setOnClickListener` makes the checkbox clickable again, so
                // `setClickable(false)` must follow it. The non-clickable box then lets the touch
                // reach the row, whose click runs `itemClicked`.
                holder.tToggle.setOnClickListener(v -> item.setSelected(((CheckBox) v).isChecked()));
                holder.tToggle.setClickable(false);
                holder.tToggle.setFocusable(false);
                holder.tToggle.setFocusableInTouchMode(false);
            } else {
                // In single-selection mode these rows show a radio button instead of the checkbox.
                holder.tToggle.setVisibility(View.GONE);
            }

        }

        if (holder.tImage != null && item.getBitmap() != null ) {
            holder.tImage.setImageBitmap(item.getBitmap());
        } else {
            // When there is no bitmap, wearables and devices get a default drawable and other
            // types get an empty image, which clears any picture left in a reused holder.
            switch (item.getDeviceItemType()) {
                case WEARABLE:
                    holder.tImage.setImageResource(R.drawable.watch);
                    break;
                case DEVICE:
                    holder.tImage.setImageResource(R.drawable.s);
                    break;
                default:
                    holder.tImage.setImageBitmap(null);
            }
        }

        // Wearable rows show selection through their background drawable.
        if (item.getDeviceItemType() == Constants.DeviceItemType.WEARABLE) {
            holder.mView.setBackgroundResource(
                    item.isSelected() ?
                            R.drawable.wearable_list_item_selected
                            :
                            R.drawable.wearable_list_item_normal);
        }

        // Holders are reused, so the height is set again on every bind. A hidden row stays in the
        // adapter with zero height instead of being removed.
        if (item.isHidden()) {
            holder.hideLayout();
        } else {
            holder.showLayout();
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnSingleListItemSelectedListener(OnSingleListItemSelectedListener onSingleListItemSelectedListener) {
        this.onSingleListItemSelectedListener = onSingleListItemSelectedListener;
    }

    public void setOnMultiItemsSelectedListener(OnMultiItemsSelectedListener onMultiItemsSelectedListener) {
        this.onMultiItemsSelectedListener = onMultiItemsSelectedListener;
    }

    public void setGridItemSpan(int gridItemSpan) {
        this.gridItemSpan = gridItemSpan;
    }

    /**
     * Provide a reference to the type of views you are using (custom ViewHolder)
     */
    public static class WearableViewHolder extends RecyclerView.ViewHolder {

        public ImageView tImage;
        public TextView tDevices;
        public TextView tName;
        public TextView tType;
        public ImageView tTypeIcon;
        public RadioButton tRadio;
        public ImageView tChevron;
        public CheckBox tToggle;
        public View mView;

        private final OnViewClickListener mListener;

        private final ViewGroup.LayoutParams layoutParams;

        /**
         * The layout params are captured once; `hideLayout` and `showLayout` change this same
         * object.
         */
        public WearableViewHolder(View v, OnViewClickListener listener) {
            super(v);
            layoutParams = v.getLayoutParams();
            this.mListener=listener;
            this.mView= v;
            this.tName = v.findViewById(R.id.tName);
            this.tDevices = v.findViewById(R.id.tDevices);
            this.tToggle = v.findViewById(R.id.toggle);
            this.tType = v.findViewById(R.id.itemType);
            this.tTypeIcon = v.findViewById(R.id.itemTypeIcon);
            this.tChevron = v.findViewById(R.id.itemChevron);
            this.tImage = v.findViewById(R.id.deviceImage);
            if (this.tImage !=null) {
                this.tImage.setClipToOutline(true);
            }

            // The name, sub-name, whole row and chevron share this handler, so a click on any of
            // them counts as a row click.
            View.OnClickListener onclick= onClickView -> {
                this.mListener.onViewClick(onClickView, this.getAdapterPosition());

            };

            if (this.tName != null) this.tName.setOnClickListener(onclick);
            if (this.tDevices !=null)  this.tDevices.setOnClickListener(onclick);
            this.mView.setOnClickListener(onclick);
            if (this.tChevron !=null)  this.tChevron.setOnClickListener(onclick);

            this.tRadio = v.findViewById(R.id.radio);

        }

        /**
         * Zero height hides the row while keeping its position and id in the list.
         */
        public void hideLayout() {
            layoutParams.height = 0;
            mView.setLayoutParams(layoutParams);
            mView.requestLayout();
        }

        public void showLayout() {
            // WRAP_CONTENT restores the height the layout would normally take.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mView.setLayoutParams(layoutParams);
            mView.requestLayout();
        }

        // Define the listener interface
            public interface OnViewClickListener {
            public void onViewClick(View v, int position);
        }

    }

    /**
     * Called on every click in single-selection mode.
     */
    public interface OnSingleListItemSelectedListener {
        public void itemSelected(RoomAndDeviceItem itemSelected);
    }
    /**
     * Called with the item each time a device, group, scene or alarm toggles its selection,
     * choosing selected or unselected from the new state.
     */
    public interface OnMultiItemsSelectedListener {
        public void itemSelected(RoomAndDeviceItem itemSelected);
        public void itemUnselected(RoomAndDeviceItem itemUnSelected);
    }
}
