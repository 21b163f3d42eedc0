/*
 * Builds rows of selectable chips from an XML resource and keeps one of them checked. importXml
 * clears the target ViewGroup, then walks the parser: a discover element adds a label view at
 * index 0 and can set the stats event name, and each item element with both value and label goes
 * through addItem and addItemAt. addItemAt inflates a DiscoverSelectorItem, binds it, wraps its
 * click listener and records its display name with DiscoverController. Custom items are inserted
 * once, right after the first valid XML item, and selectValueAndScroll later checks the child
 * whose value matches and unchecks the rest.
 */
package com.mivevex.androix.discover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.DiscoverController;
import com.mivevex.androix.discover.model.DiscoverCustomItem;
import com.mivevex.shared.util.BCLog;

import app.stats.StatsController;

import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;


public class DiscoverSelector extends LinearLayout {
	public final static BCLog log = BCLog.uiLog;
	/**
	 * Shared by every instance and by the static helpers; it gates the debug and warning logs
	 * here, but not the error log in importXml.
	 */
	public static Boolean debugEnabled = false;

	/**
	 * Read in the constructor; null when the layout sets no such attribute.
	 */
	public String eventName = null;

	public DiscoverSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray attrArray = context.obtainStyledAttributes(attrs,
				R.styleable.discoverSelector, 0, 0);
		// Index 0 is the first attribute of the discoverSelector styleable, in its declared order.
		eventName = attrArray.getString(0);
		attrArray.recycle();
	}

	public static DiscoverSelectorItem addItem(ViewGroup parent,
			String key, String value, String label, final String eventName, boolean custom,
			LayoutInflater inflater, final View.OnClickListener clickListener) {
		// A position of -1 makes ViewGroup.addView append the chip at the end.
		return addItemAt(parent, key, value, label, eventName, custom, inflater, clickListener, -1);
	}

	public static DiscoverSelectorItem addItemAt(ViewGroup parent,
			String key, String value, String label, final String eventName, boolean custom,
			LayoutInflater inflater, final View.OnClickListener clickListener, final int position) {
		DiscoverSelectorItem selectorItem;
		// The custom flag picks the layout and is also passed to bind as the striped flag, so
		// custom chips get the striped checked background; either layout's root must be a
		// DiscoverSelectorItem for the cast to hold.
		if(!custom){
			selectorItem = (DiscoverSelectorItem) inflater.inflate(
					R.layout.discover_controls_item, null);
		} else {
			if(debugEnabled)
				log.debug("Adding custom item:", key, value, label);
			selectorItem = (DiscoverSelectorItem) inflater.inflate(
					R.layout.discover_controls_item_custom, null);
		}

		selectorItem.bind(key, value, label, custom);
		// The stats event is recorded before the caller's listener runs; either may be absent,
		// since eventName and clickListener are both null-checked.
		selectorItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(eventName != null)
					StatsController.getInstance().recordEvent(eventName);

				if(clickListener != null)
					clickListener.onClick(v);
			}
		});
		// Keys g and u are registered under t for display names only; bind already ran, so the
		// chip keeps its own key. Example: key u with value 5 registers (t, 5, label) while getKey
		// still returns u; moving this line above bind would change the chip's key too.
		key = (key.equals("g") || key.equals("u") ? "t" : key);
		DiscoverController.putDisplayName(key, value, label);

		
		parent.addView(selectorItem, position);
		return selectorItem;
	}

	public static void addLabel(ViewGroup parent, String label, LayoutInflater inflater) {
		TextView labelView = (TextView) inflater.inflate(R.layout.discover_controls_label, null);
		labelView.setText(label);
		parent.addView(labelView, 0);
	}

	public void loadFromXml(int xmlResId, String key, LayoutInflater inflater, View.OnClickListener clickListener) {
		loadFromXmlWithCustom(xmlResId, key, inflater, clickListener, null, null);
	}
	
	public void loadFromXmlWithCustom(int xmlResId, String key, LayoutInflater inflater, View.OnClickListener clickListener, final String customSectionKey, List<DiscoverCustomItem> customItems) {
		importXml(this, xmlResId, key, inflater, clickListener, customSectionKey, customItems);
	}

	public static void importXml(ViewGroup parent, int xmlResId, String key, LayoutInflater inflater, final View.OnClickListener clickListener, final String customSectionKey, List<DiscoverCustomItem> customItems) {
		XmlResourceParser parser = parent.getResources().getXml(xmlResId);
		// Clearing first makes a second import replace the chips instead of appending to them; a
		// parse failure midway leaves the chips added so far.
		parent.removeAllViews();

		try {
			// The first next() moves past START_DOCUMENT to the first real event.
			int eventType = parser.next();

			// Becomes false once custom items are inserted, so they appear only after the first
			// valid item.
			boolean isMainSection = true;
			// Carries over between items: a parentValue attribute on discover sets it, and an
			// event attribute on an item replaces it for that item and every later one.
			String eventName = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The event type isn't checked, so END_TAG events with the same name also enter
				// the branches below; getAttributeCount returns -1 for them, so their attribute
				// loops do nothing.
				String name = parser.getName();

				if(debugEnabled)
					log.debug("importXML tag name:", name);

				if ("discover".equals(name)) {
					// element is discover to set up the label
					int count = parser.getAttributeCount();

					if(debugEnabled)
						log.debug("DiscoverSelector: root element attribute count:", count);

					for (int i = 0; i < count; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);

						if(debugEnabled)
							log.debug("DiscoverSelector: root attribute:", attrName, ",", attrValue);

						if ("label".equals(attrName)) {
							addLabel(parent, attrValue, inflater);
						}
						if ("parentValue".equals(attrName)) {
							eventName = "discover_subgenre_tap";
						}
					}
				} else if ("item".equals(name)) {
					int count = parser.getAttributeCount();

					if(debugEnabled)
						log.debug("DiscoverSelector: item attribute count:", count);

					String value = null;
					String label = null;

					for (int i = 0; i < count; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);

						if(debugEnabled)
							log.debug("DiscoverSelector: item attribute:", attrName, ", ", attrValue);

						if ("value".equals(attrName)) {
							value = attrValue;
						} else if ("label".equals(attrName)) {
							label = attrValue;
						} else if ("event".equals(attrName)) {
							eventName = attrValue;
						}
					}

					// For an item END_TAG both stay null, so the else branch runs and logs its
					// warning when debugging is on.
					if (value != null && label != null) {
						// Value 0 under key gn is filed under key l; every other pair keeps the
						// given key. Example: key gn with value 0 gives a chip keyed l, while key
						// gn with value 3 keeps gn.
						if (value.equals("0")) {
							if (key.equals("gn")) {
								addItem(parent, "l",
										value, label, eventName, false, inflater, clickListener);
							} else {
								addItem(parent, key,
										value, label, eventName, false, inflater, clickListener);
							}
						} else {
							addItem(parent, key,
									value, label, eventName, false, inflater, clickListener);
						}
						
						
						// Example: XML items A, B, C with custom items X, Y yield A, X, Y, B, C
						// after any label.
						if(isMainSection && null != customItems){
							String sectionKey = (null != customSectionKey) ? customSectionKey : key;
							for (int i = 0, n = customItems.size(); i < n; i++) {
								// Custom chips get no event name, so tapping them records no stats
								// event, and their names are lowercased with Locale.US so casing
								// doesn't depend on the device locale.
								addItem(parent, sectionKey,
										customItems.get(i).getSelectorValue(), customItems.get(i).getName().toLowerCase(Locale.US), null, true, inflater, clickListener);
							}
							
							isMainSection = false;
						}
					} else {
						if(debugEnabled)
							log.warn("DiscoverSelector: skipping item, missing attribute:", value, ", ", label);
					}
				}

				eventType = parser.next();
			}

		} catch (Exception e) {
			// Any exception ends the import; it is logged and the chips added so far stay in
			// place.
			log.error(e, "DiscoverSelector: problem importing XML:", e.getMessage());
		} finally {
			// Runs on success and failure alike, releasing the resource parser.
			parser.close();
		}
	}

	public void selectValue(CharSequence value) {
		selectValueAndScroll(value, false);
	}

	public void selectValueAndScroll(CharSequence value, boolean scroll) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof DiscoverSelectorItem) {
				final DiscoverSelectorItem item = (DiscoverSelectorItem) child;
				// TextUtils.equals treats two nulls as equal, so a null value checks every chip
				// whose value is null; the label view is skipped by the instanceof test.
				boolean selected = TextUtils.equals(value, item.getValue());
				item.setChecked(selected);

				if (selected && scroll) {
					// Defer the scroll request to the item's message queue
					item.post(new Runnable() {

						@Override
						public void run() {
							// The rect is in the item's own coordinates and covers its whole area.
							Rect selectedBox = new Rect(0, 0, item.getWidth(), item.getHeight());
							// A negative inset widens the rect by 8 pixels on each side, so the
							// scroll leaves a margin around the chip; its height is unchanged.
							selectedBox.inset(-8, 0);

							// Asks the item's ancestors to scroll so this rect becomes visible.
							item.requestRectangleOnScreen(selectedBox);
						}
					});
				}
			}
		}
	}
}
