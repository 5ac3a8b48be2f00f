/*
 * Shows an about screen with the installed app's version name and two buttons. One button opens a
 * store search through a market URI. The other starts a send intent with a support address and a
 * subject made from the app name and version. Both click handlers catch and ignore
 * ActivityNotFoundException, so on a device with no handler for the intent a tap does nothing.
 */
package com.zenrofen.jl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {
	Button m_FollowBtn;
	Button m_ContactBtn;
	TextView m_Version;
	String m_VersionString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		m_Version = (TextView) findViewById(R.id.version_txt);
		try {
			// The version name is read from the package manager for this app's own package; if the
			// lookup fails, "?.?" is used both on screen and in the email subject.
			m_VersionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			m_VersionString = "?.?";
			e.printStackTrace();
		}
		m_Version.setText(getString(R.string.version_fmt, m_VersionString));
		
		m_FollowBtn = (Button) findViewById(R.id.follow_btn);
		m_FollowBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:App DEV"));
				try {
				   startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
				}
			}
		});
		m_ContactBtn = (Button) findViewById(R.id.contact_btn);
		m_ContactBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
				// Reuses the version text resolved in onCreate, so the subject matches what the
				// screen shows.
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + m_VersionString);
				
				try {
				   startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
				}
			}
		});
	}
	

}
