/*
 * Shows the changelog screen: two web views load bundled HTML changelog assets, and a text view
 * reports how complete the translation is for the user's language. onCreate works out the asset
 * name from the app version string. It also finds the language's completion percentage and builds
 * an HTML message from it. It leaves languageCode and completion in fields, and btnTranslate reads
 * them later to pick which web page to open, so it depends on onCreate having run first.
 */
package com.obvero.reminder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obvero.reminder.settings.AppPreferences;
import com.obvero.reminder.util.UiHelper;

import java.util.Locale;

public class ChangeLog extends AppCompatActivity {

	/**
	 * Language code of the locale returned by AppPreferences, filled in onCreate and appended to
	 * the translation URL.
	 */
	private String languageCode;
	/**
	 * Completion percentage as text from the resource array; "0" when the language is not listed,
	 * and forced to "100" for English or a finished translation, which also decides the URL
	 * btnTranslate opens.
	 */
	private String completion;
	
	/**
	 * Example: languageCode "de" with completion "87" opens the language-specific page ending in
	 * "&lang=de"; with completion "100" the general page opens instead.
	 */
	public void btnTranslate(View v){
		
		String myUrl;
			
		if(!completion.equals("100")){
			myUrl = "http://translations.example/index.php?page=translation&folder=res&lang="
				+ languageCode;
		}
		else{
			myUrl="http://translations.example/";
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(myUrl));
		// If no app can handle the ACTION_VIEW intent, startActivity throws
		// ActivityNotFoundException; it is caught here and a Snackbar is built on v with the
		// message.
		try 
		{
		    startActivity(i);
		}
		catch (ActivityNotFoundException ex)
		{
			Snackbar.make(v, "No Browser installed. Can't show Website.", Snackbar.LENGTH_LONG).a(); 
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        UiHelper uiHelper = new UiHelper(this);
        uiHelper.prepareActivity(getBaseContext(), this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.changelog_card_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().a("ChangeLog");
            getSupportActionBar().a(true);
        }

        String appversion = UiHelper.getAppVersion(this);

		// Drop anything after the first space and the last version part, e.g. "3.5.1 beta" -> "3.5"
		int foo = appversion.indexOf(" ");
		if(foo>=0)
		{
			appversion=appversion.substring(0,foo).trim();
		}

		String shortAppVersion;

		// Counts dots as the length lost by removing them: "3.5.1" (5) vs "351" (3) gives 2, so it
		// is cut at the last dot to "3.5"; "3.5" gives 1 and is kept.
		if(appversion.length()-appversion.replaceAll("\\.","").length()>1)
		{
			int lastPointIndex = appversion.lastIndexOf(".");
			shortAppVersion = appversion.substring(0,lastPointIndex).trim();
		}
		else
		{
			shortAppVersion = appversion;
		}

		WebView wv = (WebView) findViewById(R.id.webkit);
		// Example: short version "3.5" loads the asset changelog_3.5.html.
		wv.loadUrl("file:///android_asset/changelog_" + shortAppVersion + ".html");

        WebView wv2 = (WebView) findViewById(R.id.webkit2);
		// The second view always shows the 3.4 changelog, whatever the app version.
		wv2.loadUrl("file:///android_asset/changelog_3.4.html");

			AppPreferences appPrefs = new AppPreferences(this);
			Locale locale;
			locale = appPrefs.getLocale();
			languageCode = locale.getLanguage();
			// The two arrays are parallel: entry i of the completion array belongs to code i, so
			// the loop's counter indexes both, and the first matching code wins.
			String[] languageISOCodes = getResources().getStringArray(R.array.language_iso_codes);
			String[] languageISOCompletion = getResources().getStringArray(R.array.language_iso_codes_completion);
			int i = 0;
			completion = "0";
			for (String anItem : languageISOCodes)
			{
				if(anItem.equals(languageCode))
				{
					completion = languageISOCompletion[i];
					break;
				}
				i++;
			}
			
			String yourLanguageIsTranslated = getString(R.string.your_language_is_translated, completion);
			String pleaseTranslate = getString(R.string.do_you_want_to_help);
			
			String messageString;
			// Both conditions must hold for the detailed message; English is treated as complete
			// even if its listed value is lower.
			if(!completion.equals("100") && !languageCode.equals("en"))
			{
				// Highlight the completion percentage in red
				int indexFoo = yourLanguageIsTranslated.indexOf(completion);
				yourLanguageIsTranslated = yourLanguageIsTranslated.substring(0,indexFoo)
										+"<font color=\"#FF0000\"><b>"+completion+"</b></font> %"+yourLanguageIsTranslated.substring(indexFoo+completion.length());
				messageString = yourLanguageIsTranslated+ "<br />"+pleaseTranslate;
			}else{
				messageString=getString(R.string.translation_complete);
				completion = "100";
			}
			
			TextView tv = (TextView) findViewById(R.id.tvTranslation);

            // API 24 added the flag-taking fromHtml overload; older platforms only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                tv.setText(Html.fromHtml(messageString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tv.setText(Html.fromHtml(messageString));
            }
			
			// completion is "100" here either from the array or from the else branch above, so
			// English users also get this label.
			if(completion.equals("100"))
			{
				Button bt = (Button) findViewById(R.id.btnTranslate);
				bt.setText(getString(R.string.translate_it_into_other_languages));
			}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // The toolbar's home (up) item just closes this activity; any other item goes to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
