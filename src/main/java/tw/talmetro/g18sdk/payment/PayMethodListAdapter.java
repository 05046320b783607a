/*
 * Shows payment methods as a single-choice list, each row with a check icon and a title that adds
 * the discount when one applies. Items are supplied through ListAdapter submission and compared
 * first by id, then field by field, to decide which rows to rebind. A tap checks the tapped item
 * and unchecks the rest, directly on the current list objects. It then notifies every row with its
 * own item as payload and passes the tapped item to the optional click listener, and
 * getSelectedMethod reads the checked item back later.
 */
package tw.talmetro.g18sdk.payment;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.core.ApplicationProvider;
import tw.talmetro.g18sdk.core.util.BigDecimalHelper;
import tw.talmetro.g18sdk.data.PayMethodList;

public class PayMethodListAdapter extends ListAdapter<PayMethodList, PayMethodListAdapter.ViewHolder> {


    public PayMethodListAdapter() {
        super(new DiffUtil.ItemCallback<PayMethodList>() {

            @Override
            public boolean areItemsTheSame(@NonNull PayMethodList oldItem, @NonNull PayMethodList newItem) {
                // Identity rests on the id alone, so a method whose name or discount changes keeps
                // its row and is only rebound.
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull PayMethodList oldItem, @NonNull PayMethodList newItem) {
                // The checked flag counts as content, so a change in selection alone marks the
                // item as changed.
                return oldItem.getName().equals(newItem.getName()) &&
                        oldItem.getRate() == newItem.getRate() &&
                        oldItem.getMin() == newItem.getMin() &&
                        oldItem.getMax() == newItem.getMax() &&
                        oldItem.getFast().equals(newItem.getFast()) &&
                        oldItem.isFast() == newItem.isFast() &&
                        oldItem.isCustom() == newItem.isCustom() &&
                        oldItem.getDiscount() == newItem.getDiscount() &&
                        oldItem.isChecked() == newItem.isChecked();
            }
        });
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.item_pay_method_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // setSelectedMethod sends the item itself as the payload, so a partial rebind uses that
        // item instead of getItem; an empty or null payload falls back to the full bind.
        if (payloads.size() > 0 && payloads.get(0) != null) {
            setBindViewHolder(holder, position, (PayMethodList) payloads.get(0));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        setBindViewHolder(viewHolder, position, getItem(position));
    }

    /**
     * 設定數值
     *
     * @param viewHolder ViewHolder
     * @param position   position
     * @param data       PayMethodList
     */
    @SuppressLint("SetTextI18n")
    private void setBindViewHolder(ViewHolder viewHolder, int position, PayMethodList data) {
        viewHolder.checkText.setSelected(data.isChecked());
        viewHolder.checkText.setText(getPayMethodTitle(data));
        viewHolder.checkIcon.setImageResource(data.isChecked() ? R.drawable.svg_check_sel : R.drawable.svg_check_opt);
        // The click acts on the row's position at the time of the click and the item captured at
        // this bind; each rebind replaces the listener.
        viewHolder.checkContainer.setOnClickListener(view -> {
            setSelectedMethod(viewHolder.getBindingAdapterPosition());
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(data);
            }
        });
    }

    /**
     * 取得折扣數值
     *
     * @param data PayMethodList
     * @return 標題(折扣率)
     */
    private CharSequence getPayMethodTitle(PayMethodList data) {
        // A discount of exactly 1 shows the bare name. Any other value is multiplied by ten and
        // printed as a double: 0.85 gives the name, then "(8.5", the discount string and ")",
        // while 0.9 prints as 9.0.
        if (data.getDiscount() != 1) {
            double _discount = BigDecimalHelper.multiplyOperation(data.getDiscount(), 10).doubleValue();
            return data.getName() + "(" + _discount + ApplicationProvider.getResources().getString(R.string.discount) + ")";
        } else {
            return data.getName();
        }
    }

    /**
     * 取得選擇的支付方式
     *
     * @return PayMethodList
     */
    public PayMethodList getSelectedMethod() {
        // Returns the first checked item in the current list, or null when the list is empty or
        // nothing is checked; right after a tap, only the tapped item is checked.
        for (PayMethodList item : getCurrentList()) {
            if (item.isChecked()) {
                return item;
            }
        }
        return null;
    }

    /**
     * 設置選擇的支付方式
     *
     * @param position 選擇列表
     */
    private void setSelectedMethod(int position) {
        // If the row had no binding position at click time (-1), no index matches, so every item
        // ends up unchecked.
        for (int i = 0; i < getItemCount(); i++) {
            PayMethodList item = getCurrentList().get(i);
            if (i == position) {
                item.setChecked(true);
            }
            if (i != position && item.isChecked()) {
                item.setChecked(false);
            }
            // Every row is notified, not just the two that changed, so each visible row rebinds
            // from its payload.
            notifyItemChanged(i, item);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout checkContainer;
        private final AppCompatImageView checkIcon;
        private final AppCompatTextView checkText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The views come from item_pay_method_list, which onCreateViewHolder inflates; the
            // container is the tap target.
            checkContainer = itemView.findViewById(R.id.pay_method_container);
            checkIcon = itemView.findViewById(R.id.pay_method_check);
            checkText = itemView.findViewById(R.id.pay_method_text);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(PayMethodList data);
    }

}
