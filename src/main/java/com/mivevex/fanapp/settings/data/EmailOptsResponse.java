/*
 * Holds a fan's email opt-in settings as EmailOpt entries, each with a type, label and enabled
 * flag. Entries are equal and hash alike by type alone, and setOpt updates the flag on every entry
 * of a given type.
 */
package com.mivevex.fanapp.settings.data;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

import util.ObjectUtils;

public class EmailOptsResponse extends EmptyResponse {
	private List<EmailOpt> mOpts = new LinkedList<>();

	private EmailOptsResponse() { }

	public List<EmailOpt> getOpts() {
		return mOpts;
	}

	public static class EmailOpt {
		private String mType;
		private String mLabel;
		private boolean mEnabled;

		private EmailOpt() { }

		private EmailOpt(String type, String label, boolean enabled) {
			this.mType = type;
			this.mLabel = label;
			this.mEnabled = enabled;
		}

		/**
		 * The new list holds the same EmailOpt objects as opts, so the matching entries also
		 * change inside the original list.
		 */
		public static List<EmailOpt> setOpt(List<EmailOpt> opts, String type, boolean enabled) {
			List<EmailOpt> newList = new LinkedList<>(opts);
			for (EmailOpt opt : newList) {
				if (opt.getType().equals(type)) {
					opt.mEnabled = enabled;
				}
			}

			return newList;
		}

		/**
		 * Label and enabled flag are ignored, so two opts with the same type are equal even when
		 * one is enabled and the other is not.
		 */
		@Override
		public boolean equals(Object rhs) {
			return rhs instanceof EmailOpt && ((EmailOpt)rhs).getType().equals(this.getType());
		}

		public boolean getEnabled() {
			return mEnabled;
		}

		public String getLabel() {
			return mLabel;
		}

		public String getType() {
			return mType;
		}

		@Override
		public int hashCode() {
			return ObjectUtils.hash(EmailOpt.class, this.getType());
		}

		public boolean isEnabled() {
			return mEnabled;
		}

		public void setEnabled(boolean enabled) {
			this.mEnabled = enabled;
		}

		@Override
		public String toString() {
			return "<EmailOpt type=" + mType + " enabled=" + mEnabled + " label=\"" + mLabel + "\">";
		}
	}
}
