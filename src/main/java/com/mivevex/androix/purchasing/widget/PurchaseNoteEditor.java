package com.mivevex.androix.purchasing.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;

/**
 * An optional note to the artist that goes with the purchase.
 */
public class PurchaseNoteEditor extends LinearLayout {
  private final TextView title;
  private final EditText message;

  public PurchaseNoteEditor(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    inflate(context, R.layout.purchase_note_editor, this);
    title = findViewById(R.id.purchase_note_title);
    message = findViewById(R.id.purchase_note_message);
  }

  public void setOnMessageFocusChangeListener(View.OnFocusChangeListener listener) {
    message.setOnFocusChangeListener(listener);
  }

  public void setOnMessageClickListener(View.OnClickListener listener) {
    message.setOnClickListener(listener);
  }

  public void setOnMessageTextChangeListener(TextWatcher watcher) {
    message.addTextChangedListener(watcher);
  }

  /**
   * Names the artist (the parent's when the item has none) and shows the note typed so far. The
   * field is only written when its text differs, so rebinding does not move the cursor.
   */
  public void bind(Purchasable purchasable, Purchasable parent, String note) {
    String artist = purchasable.getPurchasableMetadata().getArtist();
    if (artist == null && parent != null) {
      artist = parent.getPurchasableMetadata().getArtist();
    }
    title.setText(getContext().getString(R.string.purchase_note_title, artist));
    String current = message.getText().toString();
    String wanted = note == null ? "" : note;
    if (!TextUtils.equals(current, wanted)) {
      message.setText(wanted);
    }
  }
}
