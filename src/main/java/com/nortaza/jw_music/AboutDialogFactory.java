package com.nortaza.jw_music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Factory class to create About dialog
 */
final class AboutDialogFactory
{
    static AlertDialog createAboutDialog(Context context)
    {
        final String aboutTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // The same themed wrapper both inflates the content and builds the dialog, so both use the
        // AboutDialog style; inflating with a null parent leaves the root's layout params
        // unapplied until the dialog attaches the view.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        View content = View.inflate(wrapper, R.layout.about_dialog, null);

        // Set up dynamic content 
        TextView version = (TextView)content.findViewById(R.id.app_version);
        // If the package lookup fails, the version placeholder is filled with an empty string.
        if (version != null)
            version.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));
        final TextView developed = (TextView)content.findViewById(R.id.app_developer);
        if (developed != null)
        {
            // The name is wrapped in bold tags so that Html.fromHtml renders it bold inside the
            // formatted sentence.
            developed.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>" + "Sample Studio" + "</b>")));
            developed.setVisibility(View.VISIBLE);
        }
        TextView build = (TextView)content.findViewById(R.id.build_version);
        // The build text joins a version and a build number with a slash, giving 4.6.1/334.
        if (build != null)
            build.setText(context.getString(R.string.about_dialog_build_version, "4.6.1" + "/" + 334));
        TextView copyright = (TextView)content.findViewById(R.id.copyright);
        if (copyright != null)
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));

        // Show separator
        View separator = content.findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);

        // Hide whole Andromo block
        View andromoBlock = content.findViewById(R.id.about_andromo);
        if (andromoBlock != null)
            andromoBlock.setVisibility(View.GONE);
        View andromoLogo = content.findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
            andromoLogo.setVisibility(View.GONE);
        View andromoBanner = content.findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
            andromoBanner.setVisibility(View.GONE);

        // Hide custom text area
        TextView customText = (TextView)content.findViewById(R.id.custom_text);
        if (customText != null)
            customText.setVisibility(View.GONE);

        // Analytics notice stays hidden
        Analytics.isEnabled();
        View analyticsNotice = content.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(View.GONE);

        // Create and return the dialog
        return new AlertDialog.Builder(wrapper)
                .setTitle(aboutTitle)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    private static String getVersionName(Context context)
    {
        try
        {
            // Only versionName is read; the GET_META_DATA flag requests metadata that this method
            // never uses.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // An empty string rather than null keeps the formatted version line from showing the
            // word null.
            return "";
        }
    }
}
