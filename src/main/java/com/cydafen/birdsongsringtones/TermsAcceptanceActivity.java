/*
 * Shows a welcome text, a license line with an underlined part, and an accept button, all in the
 * bundled Lato Black font. Tapping the license line opens the terms-of-use dialog. Accepting
 * stores the acceptance and finishes; Back closes every activity of the task's affinity. The
 * locale read in attachBaseContext is applied to the base context before any resource is loaded,
 * and re-applied when the configuration changes.
 */
package com.cydafen.birdsongsringtones;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.soldanor.locale.LocaleManager;
import com.soldanor.myutilities.Utilities;

public class TermsAcceptanceActivity extends Activity {

    private Context activityContext = null;
    private Activity activity = null;
    private String language = "";
    private String country = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every string loaded later comes from the wrapped context in the
        // stored language.
        language = LocaleManager.getLanguage(newBase);
        country = LocaleManager.getCountry(newBase);
        super.attachBaseContext(LocaleManager.updateConfig(newBase, language));
    }
    @Override
    public void onBackPressed() {
        // Finishes this activity and those below it with the same affinity. Back therefore leaves
        // the app without accepting, instead of revealing an earlier screen.
        ActivityCompat.finishAffinity(activity);
    }
    /**
     * Called when device config (such as Locale) has changed; updates resources
     *
     * @param newConfig as supplied by Android OS
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.updateConfig(activityContext, newConfig);
    }
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Utilities.setStatusbarTransparent(this);
        activity = this;
        // Both fields point to this activity before any listener uses them.
        activityContext = this;
        setContentView(R.layout.activity_terms_acceptance);

        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "Lato-Black.ttf");
        TextView licenseinfo = findViewById(R.id.license_info);
        licenseinfo.setTypeface(tf);
        // The license string marks the start and end of the underlined part with "{0}" and "{1}".
        SpanHolder spanHolder = parseSpanHolder(getString(R.string.license_info));
        SpannableString spanStr = new SpannableString(spanHolder.string);
        // The underline runs from startPos to endPos in the marker-free text.
        spanStr.setSpan(new UnderlineSpan(), spanHolder.startPos, spanHolder.endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        licenseinfo.setText(spanStr);
        licenseinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.cydafen.birdsongsringtones.util.Utilities.showTermsOfUseDialog(activity);
            }
        });

        TextView welcome = findViewById(R.id.text_welcome);
        welcome.setTypeface(tf);
        welcome.setText(R.string.welcome);
        Button accept_btn = findViewById(R.id.acceptBtn);
        accept_btn.setTypeface(tf);
        accept_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // The acceptance is stored first, then the activity finishes.
                TermsAndPolicyAcceptance.storeTermsAccepted(activity);
                finish();
            }
        });
    }

    /**
     * Example: "Read {0}terms{1} now" gives startPos 5. With "{0}" removed, "{1}" sits at 10,
     * which is already a position in the final text "Read terms now", so the span covers "terms".
     * Both markers must appear, with "{0}" first; otherwise a position is -1 or the two are
     * reversed.
     */
    private SpanHolder parseSpanHolder(String str)
    {
        SpanHolder retHolder = new SpanHolder();
        retHolder.startPos = str.indexOf("{0}");
        String tmpString = str.replace("{0}", "");
        retHolder.endPos = tmpString.indexOf("{1}");
        retHolder.string = tmpString.replace("{1}", "");
        return retHolder;
    }
    /**
     * Spans the first occurrence of text only. The text must occur in the string, or the start
     * index is -1.
     */
    public static void applySpan(SpannableString spannableString, String text, ClickableSpan span) {
        int strIdx = spannableString.toString().indexOf(text);
        spannableString.setSpan(span, strIdx, strIdx + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    public static Spanned fromHtml(String html){
        Spanned result;
        // FROM_HTML_MODE_LEGACY gives the same output as the single-argument call used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }
    /**
     * Holds the result of parseSpanHolder: the text without markers, plus the inclusive start and
     * exclusive end of the underlined part.
     */
    public class SpanHolder {
        public String string = null;
        public int startPos = 0;
        public int endPos = 0;
    }
}
