/*
 * Abstract dashboard activity base whose subclasses must handle item clicks from adapter views.
 */
package com.alnolor.abuchaarwitutnnet;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements
		AdapterView.OnItemClickListener {

}
