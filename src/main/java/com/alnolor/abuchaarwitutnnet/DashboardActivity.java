package com.alnolor.abuchaarwitutnnet;

/**
 * Base of the launcher dashboard.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
