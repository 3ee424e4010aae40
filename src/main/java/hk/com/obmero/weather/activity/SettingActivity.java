/*
 * Settings screen for the temperature unit, the language, app information and a reset action.
 * Toggle buttons act as radio groups by hand: checking one unchecks the others, and unchecking the
 * only checked one checks it again, so one stays selected. onCreate loads the current unit from
 * TemperatureDisplay and the stored language from shared preferences into the buttons before the
 * English and Japanese listeners are attached. The reset confirmation calls the service's
 * acceptDownload for every paired sensor.
 */
package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.database.TemperatureDisplay;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.EnglishCheckListener;
import app.ui.handler.ExitDialogListener;
import app.ui.handler.JapaneseCheckListener;
import app.database.Sensor;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

public class SettingActivity extends BaseServiceActivity {
	
	public ToggleButton celsiusButton;
	public ToggleButton fahrenheitButton;
	public ToggleButton langEngButton;
	public ToggleButton langJapButton;
	public ToggleButton langRusButton;
	public ToggleButton langGerButton;
	
	/**
	 * Installs the custom bar layout with both right-hand buttons hidden and the settings title,
	 * keeping the bar hidden while it is changed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setupActionBar() {
		getActionBar().hide();
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.custom_actionbar);
		((ImageView) findViewById(R.id.actionbar_right_but)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.actionbar_right_but2)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.actionbar_setting);
		
		findViewById(R.id.actionbar_placeholder).setVisibility(View.VISIBLE);

		getActionBar().show();
		
	}
	
	@Override
	public void onServiceReady() {
		
	}
	
	/**
	 * The dialog cannot be dismissed with back or an outside touch; its single button is handled
	 * by ExitDialogListener.
	 */
	public final void showRestartDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.setting_language))
				.setMessage("Language is changed , please click OK to restart app")
				.setPositiveButton(R.string.alert_confirm,
						new ExitDialogListener(this)).setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Static entry point that shows the restart dialog on the given activity.
	 */
	public static void showLanguageDialog(SettingActivity activity, String lang) {
		activity.showRestartDialog();
	}
	
	
	 /**
	  * Checking English clears the other three buttons, and unchecking it while none of them is
	  * checked checks it again; the German, Japanese and Russian handlers apply the same rule to
	  * their own button. If setChecked changes the Japanese or English button, the listener
	  * attached to it in onCreate is notified.
	  */
	 public void changeLangEng(View view) {
		ToggleButton langEng = ((ToggleButton)view);
		boolean checked = langEng.isChecked();
		if (checked) {
			langJapButton.setChecked(false);
			langRusButton.setChecked(false);
			langGerButton.setChecked(false);
		}
		else {
			if (!langJapButton.isChecked() && !langRusButton.isChecked()
					&& !langGerButton.isChecked()) {
				langEngButton.setChecked(true);
			}
		}
	}
	
	public void changeLangGer(View view) {
		ToggleButton langGer = ((ToggleButton)view);
		boolean checked = langGer.isChecked();
		if (checked) {
			langEngButton.setChecked(false);
			langJapButton.setChecked(false);
			langRusButton.setChecked(false);
		}
		else {
			if (!langEngButton.isChecked() && !langJapButton.isChecked()
					&& !langRusButton.isChecked()) {
				langGerButton.setChecked(true);
			}
		}
	}
	
	public void changeLangJap(View view) {
		ToggleButton langJap = ((ToggleButton)view);
		boolean checked = langJap.isChecked();
		if (checked) {
			langEngButton.setChecked(false);
			langRusButton.setChecked(false);
			langGerButton.setChecked(false);
		}
		else {
			if (!langEngButton.isChecked() && !langRusButton.isChecked()
					&& !langGerButton.isChecked()) {
				langJapButton.setChecked(true);
			}
		}
	}
	
	public void changeLangRus(View view) {
		ToggleButton langRus = ((ToggleButton)view);
		boolean checked = langRus.isChecked();
		if (checked) {
			langEngButton.setChecked(false);
			langJapButton.setChecked(false);
			langGerButton.setChecked(false);
		}
		else {
			if (!langEngButton.isChecked() && !langJapButton.isChecked()
					&& !langGerButton.isChecked()) {
				langRusButton.setChecked(true);
			}
		}
	}
	
	
	/**
	 * The parameter shadows the celsiusButton field, which is why the re-check uses
	 * this.celsiusButton. Only checking changes the unit; the re-check path leaves
	 * TemperatureDisplay as it was.
	 */
	public void changeUnitC(View view) {
		ToggleButton celsiusButton = ((ToggleButton) view);
		boolean checked = celsiusButton.isChecked();
		if (checked) {
			fahrenheitButton.setChecked(false);
			TemperatureDisplay.instance.setUnit(TemperatureDisplay.TempUnit.Celsius);
			
		} else {
			if (!fahrenheitButton.isChecked()) {
				this.celsiusButton.setChecked(true);
			}
		}
	}

	/**
	 * Mirrors changeUnitC for Fahrenheit: the local holds the clicked view, and the
	 * fahrenheitButton field is the one re-checked.
	 */
	public void changeUnitF(View view) {
		ToggleButton fahreinheitButton = ((ToggleButton) view);
		boolean checked = fahreinheitButton.isChecked();
		if (checked) {
			celsiusButton.setChecked(false);
			TemperatureDisplay.instance.setUnit(TemperatureDisplay.TempUnit.Fahrenheit);
		} else {
			if (!celsiusButton.isChecked()) {
				fahrenheitButton.setChecked(true);
			}
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		TextView apprTextView = ((TextView)findViewById(R.id.app_ver_tv));
		
		celsiusButton = (ToggleButton)findViewById(R.id.setting_c_btn);
		fahrenheitButton = (ToggleButton)findViewById(R.id.setting_f_btn);
		
		// Both buttons reflect the unit held by TemperatureDisplay.instance at creation time.
		celsiusButton.setChecked(TemperatureDisplay.instance.unit == TemperatureDisplay.TempUnit.Celsius);
		fahrenheitButton.setChecked(TemperatureDisplay.instance.unit == TemperatureDisplay.TempUnit.Fahrenheit);
		
		langEngButton = (ToggleButton)findViewById(R.id.setting_btn_lang_Eng);
		langJapButton = (ToggleButton)findViewById(R.id.setting_btn_lang_Jap);
		langRusButton = (ToggleButton)findViewById(R.id.setting_btn_lang3);
		langGerButton = (ToggleButton)findViewById(R.id.setting_btn_lang4);
		
		final SharedPreferences lang = 
				getSharedPreferences("language_setting", 0);
	    // Any stored value other than "ja", including the default "en", shows English checked; the
	    // German and Russian buttons are not set here.
	    String language = lang.getString("language", "en");
	    if (language.equals("ja")) {
	    	langEngButton.setChecked(false);
	    	langJapButton.setChecked(true);
	    } else {
	    	langEngButton.setChecked(true);
	    	langJapButton.setChecked(false);
	    }
	    // The listeners are attached after the initial setChecked calls, so loading the saved
	    // state does not trigger them.
	    langEngButton.setOnCheckedChangeListener(new EnglishCheckListener(SettingActivity.this));
	    langJapButton.setOnCheckedChangeListener(new JapaneseCheckListener(SettingActivity.this));
	    
		// The version name comes from this package's PackageInfo; if the lookup fails, the stack
		// trace is printed and the text view keeps its layout text.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
			apprTextView.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the link from the privacy policy string resource with an ACTION_VIEW intent, leaving
	 * the choice of app to the system.
	 */
	public void onPrivacyPolicyLayoutClicked(View view) {
		String privacyURLString = getString(R.string.privacy_policy_url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(privacyURLString));
		startActivity(intent);
	}


	
	/**
	 * Asks for confirmation first; the negative button has no listener and only closes the dialog.
	 */
	public void onResetClicked(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.reset_all_title)
		.setMessage(R.string.reset_all_message);
		builder.setPositiveButton(R.string.reset_all_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the activity's service field at click time, then passes the address of
				// each sensor returned by Sensor.findAllPaired to acceptDownload.
				AFService service = SettingActivity.this.service;
				
				for(Sensor device:Sensor.findAllPaired()) {
					service.acceptDownload(device.address);
				}
			}
		}).setNegativeButton(R.string.cancel_string, null);
		builder.show();
	}

	
	
}
