/*
 * Builds an information screen entirely in code: a scroll view wraps a vertical column holding a
 * logo, a byline and one text row per entry of infoEntries. onCreate lays out the fixed header
 * first. It then calls buildInfoEntries to fill the map with HTML-formatted lines: app version, OS
 * release, uptime, network state, an optional last location, the current program and the support
 * block. Finally it turns each map entry into a text view through createTextView, in insertion
 * order. Each map key is the displayed text and its value is the text size in sp.
 */
package dk.belnolor.PICmobile.modules;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.R;

import app.dal.AppUtils;
import app.dal.DrawerActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class AboutActivity extends AppCompatActivity {
    
    /**
     * A LinkedHashMap keeps rows in the order they are put, which is the order they appear on
     * screen. Because the text is the key, two identical lines would collapse into one row at the
     * first line's position.
     */
    public Map<String, Float> infoEntries = new LinkedHashMap<String, Float>();
    
    private TextView createTextView(String text, float textSize) {
        // A size of 0 selects the default of 16. Every caller in this class passes 16 or 20, so
        // the fallback only matters for new callers.
        if (textSize == 0) {
            textSize = 16;
        }
        
        TextView retval = new AppCompatTextView(AboutActivity.this);
        retval.setTextColor(Color.BLACK);
        retval.setTextSize(textSize);
        retval.setText(AppUtils.parseHtml(text, textSize));
        
        return retval;
    }
    
    
    private void buildInfoEntries() {
        infoEntries.put("<b>PICmobile:</b> " + AppUtils.appVersion, 16.0f);
        infoEntries.put("<b>Android OS:</b> " + Build.VERSION.RELEASE, 16.0f);
        // elapsedRealtime is in milliseconds, and the divisions run before the concatenation,
        // truncating to whole hours: 9,000,000 / 60 / 60 / 1000 = 2 hours (2.5 truncated).
        infoEntries.put("<b>Phone Uptime:</b> " + SystemClock.elapsedRealtime() / 60 / 60 / 1000 + " hours", 16.0f);
        infoEntries.put("<b>Network:</b> " + getNetworkStatus(), 16.0f);
        
        // Add GPS status if enabled
        if (AppUtils.useGps) {
            // The location row only appears when GPS use is on and a fix has been recorded;
            // otherwise no row is added at all.
            if (PICmobileActivity.lastLocation != null) {
                infoEntries.put("<b>Last GPS Location:</b>\n\t" + PICmobileActivity.lastLocation.getLatitude() + "\n\t" + PICmobileActivity.lastLocation.getLongitude(), 16.0f);
            }
        }
        
        // Add current prog if it is found
        if (DrawerActivity.currentInstance != null) {
            // Only present while a DrawerActivity instance is registered; the text comes from its
            // "SubWin" echo.
            infoEntries.put("<b>Last Prog:</b> " + DrawerActivity.currentInstance.getEcho("SubWin"), 16.0f);
        }
        
        // The leading line breaks and the larger 20 sp size set the support block apart as a
        // heading.
        infoEntries.put("\n\n<b>Acme Support</b>", 20f);
        infoEntries.put("<b>Email:</b> support@acme.example\n<b>Phone:</b> +45 5550 0100\nMonday - Friday (08:00 - 16:00 CET)\n", 16.0f);
    }
    
    private String getNetworkStatus() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        // No active network (null) and a network that exists but is not connected both report "Not
        // OK".
        if (networkInfo != null && networkInfo.isConnected()) {
            return "OK";
        }
        else {
            return "Not OK";
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Margins and padding are given in dip and converted once, so the same pixel values are
        // reused for every child.
        final int defaultMargin = AppUtils.dipToScaledPx(10);
        final int defaultPadding = AppUtils.dipToScaledPx(6);
        
        
        LinearLayout.LayoutParams svLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ViewGroup.LayoutParams.MATCH_PARENT));
        ScrollView scrollView = new ScrollView(AboutActivity.this);
        scrollView.setBackgroundColor(AppUtils.getColorCompat(R.color.picbackground));
        scrollView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        scrollView.setLayoutParams(svLayout);
        
        LinearLayout.LayoutParams lpContainer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout layoutContainer = new LinearLayout(AboutActivity.this);
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        layoutContainer.setLayoutParams(lpContainer);
        // A ScrollView accepts only one direct child, so all content goes into this column rather
        // than into the scroll view itself.
        scrollView.addView(layoutContainer);
        
        ImageView imageView = new ImageView(AboutActivity.this);
        LinearLayout.LayoutParams lpImageView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ViewGroup.LayoutParams.WRAP_CONTENT));
        // Gravity on the layout params, not on the view, centers the logo within the column.
        lpImageView.gravity = Gravity.CENTER;
        imageView.setImageDrawable(AppUtils.loadDrawable(R.drawable.ic_belnolor_logo));
        imageView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        imageView.setLayoutParams(lpImageView);
        layoutContainer.addView(imageView);
        
        AppCompatTextView bylabel = new AppCompatTextView(AboutActivity.this);
        LinearLayout.LayoutParams htvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ViewGroup.LayoutParams.WRAP_CONTENT));
        htvParams.setMargins(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
        bylabel.setLayoutParams(htvParams);
        bylabel.setGravity(Gravity.CENTER_HORIZONTAL);
        bylabel.setTextSize(20);
        bylabel.setTextColor(AppUtils.getColorCompat(android.R.color.black));
        bylabel.setText(R.string.byText);
        layoutContainer.addView(bylabel);
        
        // Create and add UI elements
        buildInfoEntries();
        // buildInfoEntries must run before this loop. Each entry becomes a black text view
        // appended below the byline, in map order.
        for (Map.Entry<String, Float> entry : infoEntries.entrySet()) {
            layoutContainer.addView(createTextView(entry.getKey(), entry.getValue()));
        }
        
        
        
        // The content view is set only after the whole tree is assembled.
        setContentView(scrollView);
    }
}
