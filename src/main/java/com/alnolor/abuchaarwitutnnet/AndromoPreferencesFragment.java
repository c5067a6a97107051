/*
 * Preference fragment whose final onCreatePreferences does nothing, so it loads no preferences and
 * subclasses cannot override it.
 */
package com.alnolor.abuchaarwitutnnet;

public class AndromoPreferencesFragment extends android.support.v7.preference.PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		return;
	}
}
