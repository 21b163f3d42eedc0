/*
 * Lists license entries in a RecyclerView with one name per row, and tapping a row opens a dialog
 * with that license's text. The constructor feeds the bundled license XML, plus an optional extra
 * XML resource, to LegalLicensesParser, keeps the entry list, then closes the resource parsers.
 * Rows bind by position into that list.
 */
package app.ui3;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

import com.mivevex.shared.LegalLicensesParser;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LegalLicensesAdapter extends RecyclerView.Adapter<LegalLicensesAdapter.LicenseViewHolder> {

    public List<LegalLicensesParser.LicenseEntry> licenses;

    public LegalLicensesAdapter(Context context, int additionalLicensesResId) {
        LegalLicensesParser parser = new LegalLicensesParser();
        parser.addParser(context.getResources().getXml(R.xml.legal_licenses));
        // A resource id of 0 means there is no extra list.
        if (additionalLicensesResId != 0) {
            parser.addParser(context.getResources().getXml(additionalLicensesResId));
        }
        licenses = parser.getLicenses();
        for (XmlPullParser xmlPullParser : parser.getParsers()) {
            if (xmlPullParser instanceof XmlResourceParser) {
                ((XmlResourceParser) xmlPullParser).close();
            }
        }
    }

    @Override
    public void onBindViewHolder(LicenseViewHolder holder, int position) {
        holder.bind(licenses.get(position));
    }

    @Override
    public LicenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.legal_license_item, parent, false);
        return new LicenseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return licenses.size();
    }

    public static class LicenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LegalLicensesParser.LicenseEntry license;

        public LicenseViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        public void bind(LegalLicensesParser.LicenseEntry policyToken) {
            this.license = policyToken;
            TextView nameView = itemView.findViewById(R.id.name);
            nameView.setText(policyToken.name);
        }

        /**
         * Shows the entry from the most recent bind, since holders are recycled across positions.
         */
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(v.getContext())
                    .setTitle(license.name)
                    .setMessage(license.text)
                    .show();
        }
    }
}
