package com.alnolor.abuchaarwitutnnet;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Only a toolbar found in the layout becomes the action bar; otherwise
			// getSupportActionBar below returns whatever the theme supplies, which may be null.
			setSupportActionBar(toolbar);
		}

		ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);

			// The app name is substituted into the title template before the title is set.
			final String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
			supportActionBar.setTitle(title);
		}

		android.widget.TextView version = findViewById(R.id.app_version);
		if (version != null) {
			final String appVersion = getString(R.string.about_dialog_app_version, AppUtils.getVersionName(this));
			// Parsed as HTML so markup in the version template renders as styling rather than as
			// literal tags.
			version.setText(Html.fromHtml(appVersion));
		}

		android.widget.TextView developedBy = findViewById(R.id.app_developer);
		if (developedBy != null) {
			// The bold tags around the name render only because the formatted text goes through
			// Html.fromHtml below.
			final String developer = "<b>Example Studio</b>";
			final String text = getString(R.string.about_dialog_developed_by, developer);
			developedBy.setText(Html.fromHtml(text));
			developedBy.setVisibility(View.VISIBLE);
		}

		android.widget.TextView buildVersion = findViewById(R.id.build_version);
		if (buildVersion != null) {
			final String build = getString(R.string.about_dialog_build_version, "5.0.3/391");
			buildVersion.setText(build);
		}

		android.widget.TextView copyright = findViewById(R.id.copyright);
		if (copyright != null) {
			final String copyr = "2017";
			final String year = getString(R.string.about_dialog_copyright, copyr);
			copyright.setText(year);
		}

		// From here on, each optional section gets a fixed visibility that overrides whatever the
		// layout declares.
		View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}

		View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null) {
			aboutSeparator.setVisibility(View.VISIBLE);
		}

		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			aboutAndromo.setVisibility(View.GONE);
		}
		
		View logo = findViewById(R.id.andromo_logo);
		if (logo != null) {
			logo.setVisibility(View.GONE);
		}
		
		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		android.widget.TextView customText = findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up finishes the activity instead of navigating to a parent; the event still goes
				// to the superclass, and its return value is returned.
				finish();
				break;

			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
