/*
 * Custom layout for one sort menu entry: it inflates its row into itself, sets the label from the
 * XML attribute and shows a check mark while selected. The shorter constructors chain down to the
 * four-argument one, so every creation path inflates the row and reads the label.
 */
package app.sortmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;


import com.mivevex.androix.R;

public class SortMenuOption extends ConstraintLayout {

    public View optionView;

    public SortMenuOption(Context context) {
        this(context, null);
    }

    public SortMenuOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortMenuOption(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SortMenuOption(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflating with this as the root attaches the row, so optionView is this layout itself.
        optionView = LayoutInflater.from(context).inflate(R.layout.sort_menu_option, this);

        String label;
        // Index 0 is the first attribute in the styleable; if the attribute is missing, the label
        // is null.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.sortMenuOptionAttrs, 0, 0);
        try {
            label = attributes.getString(0);
        }
        finally {
            // Recycled in finally, so the TypedArray is released even if reading the label fails.
            attributes.recycle();
        }
        TextView labelView = optionView.findViewById(R.id.label);
        labelView.setText(label);
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);

        if (selected) {
            optionView.findViewById(R.id.check).setVisibility(VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the check's space, so the label does not shift when
            // the selection changes.
            optionView.findViewById(R.id.check).setVisibility(INVISIBLE);
        }
    }

    public void setLabel(String label) {
        TextView labelView = optionView.findViewById(R.id.label);
        labelView.setText(label);
    }
}
