package com.mivevex.androix.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.data.Country;

/**
 * Shows the saved shipping address with edit and delete buttons. The address and the listeners are
 * kept in fields so onCreateView can apply them to views created later.
 */
public class ShippingAddressPreference extends Preference {
    public ShippingAddress address;
    public View.OnClickListener editListener;
    public View.OnClickListener deleteListener;

    public ViewGroup savedContainer;
    public TextView addressText;
    public Button editButton;
    public Button deleteButton;
    public View progressView;

    public ShippingAddressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.settings_pref_shipping_address);
    }

    /**
     * Stores the address and shows it once the views exist.
     */
    public void setAddress(Context context, ShippingAddress address) {
        this.address = address;
        if (addressText == null) return;
        addressText.setText(address == null ? null : Country.constructAddress(context.getResources(), address));
    }

    public void setEditListener(View.OnClickListener listener) {
        editListener = listener;
        if (editButton != null) {
            editButton.setOnClickListener(listener);
        }
    }

    public void setDeleteListener(View.OnClickListener listener) {
        deleteListener = listener;
        if (deleteButton != null) {
            deleteButton.setOnClickListener(listener);
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        savedContainer = (ViewGroup) view.findViewById(R.id.settings_shipping_address_saved);
        addressText = (TextView) view.findViewById(R.id.settings_shipping_address_text);
        editButton = (Button) view.findViewById(R.id.settings_button_edit_address);
        deleteButton = (Button) view.findViewById(R.id.settings_button_delete_address);
        progressView = view.findViewById(R.id.progress);

        // Reapplies the address and listeners that may have been set before the views existed.
        setAddress(view.getContext(), address);
        setEditListener(editListener);
        setDeleteListener(deleteListener);
        return view;
    }

    /**
     * Dims the address and disables the buttons until hideProgress. Needs the views of onCreateView.
     */
    public void showProgress() {
        savedContainer.setAlpha(0.5f);
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        savedContainer.setAlpha(1.0f);
        editButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }
}
