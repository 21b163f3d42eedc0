/*
 * A settings row that shows the saved credit card (brand icon, masked label, expired flag) or an
 * empty state with an add button. Its card and the add, update and delete listeners can be set
 * before the row's views exist. Each one is stored in a field and applied again in onCreateView
 * once findViewById has filled in the views. showProgress and hideProgress dim or restore the row
 * and toggle its buttons, so they require onCreateView to have run first.
 */
package com.mivevex.androix.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.shared.checkout.data.CreditCard;

import java.util.Locale;

import payment.CardBrands;

public class CreditCardPreference extends Preference {
    /**
     * These hold the latest values handed in, so onCreateView can apply them to views created
     * later.
     */
    public CreditCard creditCard;
    public View.OnClickListener addListener;
    public View.OnClickListener updateListener;
    public View.OnClickListener deleteListener;

    public ImageView cardImage;
    public TextView cardLabel;
    public TextView expiredLabel;
    public Button addButton;
    public Button updateButton;
    public Button deleteButton;
    public View progressView;
    public ViewGroup savedContainer;
    public ViewGroup emptyContainer;

    public CreditCardPreference(Context context , AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every view field is used without a null check, so this, like showProgress, must only be
     * called after onCreateView.
     */
    public void hideProgress() {
        progressView.setVisibility(View.GONE);
        emptyContainer.setAlpha(1.0f);
        savedContainer.setAlpha(1.0f);
        addButton.setEnabled(true);
        updateButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    public void setAddListener(View.OnClickListener listener) {
        addListener = listener;
        // A null listener is stored but leaves any listener already on the button in place; the
        // early return skips the button.
        if (listener == null) return;
        if (addButton != null) {
            addButton.setOnClickListener(listener);
        }
    }

    /**
     * Shows either the saved card or the empty state, once the views exist.
     */
    public void bindCard(Context context , CreditCard creditCard) {
        this.creditCard = creditCard;
        // The card is stored before this check, so a call made before the views exist is not lost;
        // onCreateView binds it again.
        if (emptyContainer == null || savedContainer == null) return;
        if (creditCard == null) {
            savedContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            savedContainer.setVisibility(View.VISIBLE);
            // The icon resource comes from the card's brand slug.
            cardImage.setImageResource(CardBrands.iconForBrand(creditCard.getBrandSlug()));
            if (creditCard.isExpired()) {
                // The expired format string receives only the last four digits, while the active
                // one below also receives the expiry month and year. Locale.US keeps number
                // formatting the same on every device locale.
                cardLabel.setText(String.format(Locale.US , context.getString(R.string.settings_label_saved_credit_card_expired) , creditCard.getLast4()));
                expiredLabel.setVisibility(View.VISIBLE);
            } else {
                cardLabel.setText(String.format(Locale.US , context.getString(R.string.settings_label_saved_credit_card) , creditCard.getLast4() , creditCard.getExpMonth() , creditCard.getExpYear()));
                expiredLabel.setVisibility(View.GONE);
            }
        }
    }

    public void setDeleteListener(View.OnClickListener listener) {
        deleteListener = listener;
        if (listener == null) return;
        if (deleteButton != null) {
            deleteButton.setOnClickListener(listener);
        }
    }

    public void setUpdateListener(View.OnClickListener listener) {
        updateListener = listener;
        if (listener == null) return;
        if (updateButton != null) {
            updateButton.setOnClickListener(listener);
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // The inflated layout must contain all the ids looked up below, because later methods use
        // these views without null checks.
        View view = super.onCreateView(parent);


        emptyContainer = (ViewGroup) view.findViewById(R.id.settings_credit_card_empty);
        addButton = (Button) view.findViewById(R.id.settings_button_add_card);

        savedContainer = (ViewGroup) view.findViewById(R.id.settings_credit_card_saved);
        cardImage = (ImageView) view.findViewById(R.id.card);
        cardLabel = (TextView) view.findViewById(R.id.card_label);
        expiredLabel = (TextView) view.findViewById(R.id.card_label_expired);
        updateButton = (Button) view.findViewById(R.id.settings_button_update_card);
        deleteButton = (Button) view.findViewById(R.id.settings_button_delete_card);


        progressView = view.findViewById(R.id.progress);
        // Stored values are applied again now that the views exist, which covers any card or
        // listener set earlier.
        bindCard(view.getContext() , creditCard);
        setAddListener(addListener);
        setUpdateListener(updateListener);
        setDeleteListener(deleteListener);
        return view;
    }

    public void showProgress() {
        emptyContainer.setAlpha(0.5f);
        savedContainer.setAlpha(0.5f);
        addButton.setEnabled(false);
        updateButton.setEnabled(false);
        deleteButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);
    }
}
