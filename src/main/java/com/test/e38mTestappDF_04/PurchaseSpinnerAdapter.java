/*
 * Shows purchasable items in a spinner, one row per item with its type, its SKU, and either its
 * price or OWNED. The item list is copied into an array at construction, and the same row layout
 * serves both the closed spinner and its dropdown.
 */
package com.test.e38mTestappDF_04;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PurchaseSpinnerAdapter extends ArrayAdapter<BaseMainActivity.ItemDetails>
{
    public PurchaseSpinnerAdapter(Context context, List<BaseMainActivity.ItemDetails> purchaseList)
    {
        // Because toArray makes a new array, later changes to purchaseList do not reach the
        // adapter.
        super(context,
              R.layout.sku_spinner_item,
              purchaseList.toArray(new BaseMainActivity.ItemDetails[0]));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is; all three text views are overwritten below, so no
            // stale values remain.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sku_spinner_item,
                parent, false);
        }

        BaseMainActivity.ItemDetails item = getItem(position);

        TextView skuType = convertView.findViewById(R.id.sku_type);
        skuType.setText(item.type);

        TextView sku = convertView.findViewById(R.id.sku);
        sku.setText(item.sku);

        TextView price = convertView.findViewById(R.id.price);
        if (item.isOwned) {
            price.setText("OWNED");
        } else {
            price.setText(item.price);
        }
        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
