/*
 * Draws a one-line text label in the lower-left corner naming a non-production build configuration
 * and/or a non-production API server, and also manages its SwitcherItem children. After inflation,
 * onFinishInflate gathers those children into the buttons map keyed by view id. selectById and
 * setListener then work only on that map, so they take effect only once inflation has finished and
 * only on direct children.
 */
package com.mivevex.androix.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws labels on itself to mark the environment.
 */
public class EnvironmentLabelLayout extends LinearLayout {

    /**
     * Paint used by drawLabel for the label text; nothing in this class configures it.
     */
    public final Paint textPaint = new Paint();
    /**
     * Filled by collectButtons; a later child with the same id replaces an earlier one under that
     * key.
     */
    public Map<Integer, SwitcherItem> buttons = new HashMap<Integer, SwitcherItem>(5);

    public EnvironmentLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getBuildLabel() {
        StringBuilder b = new StringBuilder();
        if (Platform.getConfiguration().getEnvironment() ==  Configuration.Environment.DEVELOPMENT) {
            b.append("⛭ DEV");
        }
        else if (Platform.getConfiguration().getEnvironment() ==  Configuration.Environment.PREVIEW) {
            b.append("⛭ PREVIEW");
        }
        return b.toString();
    }

    /**
     * Returns an empty string for any API environment other than STAGING or DEV. The server name
     * is appended after a space only when it is known.
     */
    private String getServerLabel() {
        StringBuilder b = new StringBuilder();
        if (API.getEnvironment() == API.Environment.STAGING) {
            b.append("⌂ STAGING");
            String stagingServer = API.getStagingServer();
            if (stagingServer != null) {
                b.append(" ").append(stagingServer);
            }
        }
        else if (API.getEnvironment() == API.Environment.DEV) {
            b.append("⌂ DEV");
            String devServer = API.getDevServer();
            if (devServer != null) {
                b.append(" ").append(devServer);
            }
        }
        return b.toString();
    }

    public final void drawLabel(Canvas canvas) {
        // A production build talking to the production server gets no label.
        if (Platform.getConfiguration().getEnvironment() == Configuration.Environment.PRODUCTION
                && API.getEnvironment() == API.Environment.PROD) {
            return;
        }

        // Joining with a space and then trimming drops the gap when one side is empty: a
        // DEVELOPMENT build talking to the PROD server gives just "⛭ DEV". When both parts are
        // empty, nothing is drawn.
        String label = (getBuildLabel() + " " + getServerLabel()).trim();
        if (!label.isEmpty()) {
            // The text starts 10 px from the left edge, with its baseline 10 px above the bottom
            // edge.
            canvas.drawText(label, 10, getHeight() - 10, textPaint);
        }
    }

    public void collectButtons() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child instanceof SwitcherItem) {
                SwitcherItem button = (SwitcherItem)child;
                buttons.put(button.getId(), button);
            }
        }
    }

    public void selectById(int buttonId) {
        for (SwitcherItem b : buttons.values()) {
            // Exactly the button with the matching id becomes selected and every other one is
            // cleared; an id not in the map clears them all.
            b.setSelected(b.getId() == buttonId);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawLabel(canvas);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        collectButtons();
    }

    public void setListener(ButtonListener listener) {
        for (SwitcherItem b : buttons.values()) {
            b.setOnClickListener(listener);
            b.setOnDoubleTapListener(listener);
        }
    }

    /** Interface for the events fired by the switcher items. */
    public interface ButtonListener extends View.OnClickListener, SwitcherItem.DoubleTapListener {}
}
