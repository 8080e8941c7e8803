/*
 * Shows a list of strings in a RecyclerView where at most one row is selected at a time, with
 * optional per-row images and descriptions. A row click calls setSelectedItem, which redraws the
 * old and new rows and notifies the OnSingleListItemSelected listener. onBindViewHolder then draws
 * each row from the current selection and the optional arrays. The icon setting chooses between a
 * fixed icon on every row and a radio mode, where the icon view's selected state follows the
 * selection.
 */
package cloud.elrarex.smartcontrol.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.smartcontrol.R;

public class SingleItemSelectorListAdapter extends RecyclerView.Adapter<SingleItemSelectorListAdapter.WiFiListItemHolder> {

    private final String[] wifiList;
    private final Activity mActivity;
    /**
     * -1 means nothing is selected; the list starts with no selection.
     */
    private int selectedItem = -1;
    private int itemIcon = R.drawable.power_button_icon;
    /**
     * True when setItemIcon was given 0 or less; onBindViewHolder uses it to pick between the two
     * icon modes.
     */
    private boolean radioMode = false;
    private OnSingleListItemSelected onSingleListItemSelected;
    private String[] descriptionList;
    private int[] imageList;

    public SingleItemSelectorListAdapter(Activity activity, String[] wifiList) {
        this.mActivity = activity;
        this.wifiList = wifiList;
    }

    @NonNull
    @Override
    public WiFiListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_selector_list_item,
                parent, false);
        return new WiFiListItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WiFiListItemHolder holder, int position) {
        holder.mTitle.setText(wifiList[position]);
        // The divider is hidden on every row.
        holder.divider.setVisibility(View.GONE);

        boolean isSelected = getSelectedItem() == position;

        if (!radioMode) {
            holder.mIcon.setVisibility(View.VISIBLE);

            holder.mIcon.setImageResource(getItemIcon());
        } else {
            // In radio mode the icon image is left as inflated and only its selected state
            // changes. Its look therefore depends on how the layout's drawable reacts to that
            // state.
            holder.mIcon.setSelected(isSelected);
        }

        // The image and description arrays may be shorter than the title list. For example, with
        // three titles and two descriptions, the third row hides its description.
        if (imageList != null && imageList.length > position) {

            holder.mImage.setVisibility(View.VISIBLE);
            holder.mImage.setImageResource(imageList[position]);
            holder.mImage.setClipToOutline(true);
        } else {
            holder.mImage.setVisibility(View.GONE);
        }

        if (descriptionList != null && descriptionList.length > position) {
            holder.mDescription.setVisibility(View.VISIBLE);
            holder.mDescription.setText(descriptionList[position]);
        } else {
            holder.mDescription.setVisibility(View.GONE);
        }

        // The lambda captures the position from this bind; rows bound again later get a new
        // listener.
        holder.mView.setOnClickListener(view -> setSelectedItem(position));
    }

    @Override
    public int getItemCount() {
        return wifiList.length;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        // Selecting the current row again does nothing, so the listener fires only on an actual
        // change.
        if (this.selectedItem != selectedItem) {
            int oldSelected = this.selectedItem;
            this.selectedItem = selectedItem;
            // Both rows are redrawn so the old one loses its selected look and the new one gains
            // it.
            notifyItemChanged(oldSelected);
            notifyItemChanged(this.selectedItem);

            if (onSingleListItemSelected!= null) onSingleListItemSelected.itemSelected(selectedItem);
        }
    }

    public int getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(int itemIcon) {
        this.itemIcon = itemIcon;
        // Passing 0 or a negative value switches to radio mode; any positive resource ID brings
        // back the fixed icon.
        radioMode = itemIcon <= 0;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public SingleItemSelectorListAdapter setOnSingleListItemSelected(OnSingleListItemSelected l) {
        this.onSingleListItemSelected = l;
        return this;
    }

    public void setImageList(int[] imageList) {
        this.imageList = imageList;
    }

    public int[] getImageList() {
        return imageList;
    }

    public String[] getDescriptionList() {
        return descriptionList;
    }

    public void setDescriptionList(String[] descriptionList) {
        this.descriptionList = descriptionList;
    }

    public static class WiFiListItemHolder extends RecyclerView.ViewHolder {
         TextView mTitle;
         View mView;
        ImageView mIcon;
        ImageView mImage;
        TextView mDescription;
        View divider;

        public WiFiListItemHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mIcon = mView.findViewById(R.id.wifiIcon);
            mImage = mView.findViewById(R.id.wifiImage);
            mTitle = mView.findViewById(R.id.wifiName);
            mDescription = mView.findViewById(R.id.wifiDescription);
            divider = mView.findViewById(R.id.divider);
        }
    }

    public interface OnSingleListItemSelected {
        void itemSelected(int itemPosition);
    }
}
