/*
 * Shows a list of artist accounts in a spinner, where the closed view and each dropdown row are a
 * single platform TextView filled with the account's band names. Both views are built by one
 * shared bind step, and each row's item id is the account's user id.
 */
package app.signup.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivevex.androix.auth.model.ArtistAccountOption;

import java.util.List;

/**
 * The artist accounts to choose from in the sign-up pickers, each shown by its bands' names.
 */
public class ArtistAccountAdapter extends BaseAdapter {
    /**
     * Held as passed. Count, items and ids all read this list directly.
     */
    private final List<ArtistAccountOption> accounts;

    public ArtistAccountAdapter(List<ArtistAccountOption> accounts) {
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public ArtistAccountOption getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return accounts.get(position).getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is kept as it is and only its text is reset. The cast holds because both
        // platform spinner layouts inflate a lone TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        view.setText(getItem(position).getBandNames(parent.getResources()));
        return view;
    }
}
