package com.calnovex.adhan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {

    /**
     * Each view lookup is null-checked, so a layout without a given id skips that step instead of
     * failing. The view and the builder both use the themed context, so the style reaches both the
     * dialog and its content.
     */
    static AlertDialog createAboutDialog(Context context) {
        String dialogTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView versionText = (TextView) aboutView.findViewById(R.id.app_version);
        if (versionText != null) {
            String appVersion = getAppVersion(context);
            // The formatted resource string goes through Html.fromHtml, so any markup in it is
            // rendered rather than shown as text.
            versionText.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, appVersion)));
        }

        TextView developerText =  (TextView) aboutView.findViewById(R.id.app_developer);
        if (developerText != null) {
            // The name is wrapped in bold tags before formatting, so fromHtml renders it bold; the
            // view is also made visible explicitly.
            developerText.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>" + "User" + "</b>")));
            developerText.setVisibility(View.VISIBLE);
        }

        TextView buildText = (TextView) aboutView.findViewById(R.id.build_version);
        if (buildText != null) {
            String buildTicket = "4.6.1" + '/' + "334";
            // Unlike the version and developer lines, this text is set as a plain string without
            // HTML parsing.
            buildText.setText(context.getString(R.string.about_dialog_build_version, buildTicket));
        }

        TextView copyrightText = (TextView) aboutView.findViewById(R.id.copyright);
        if (copyrightText != null) {
            String copyrightLabel = "2016";
            copyrightText.setText(context.getString(R.string.about_dialog_copyright, copyrightLabel));
        }

        View separator = aboutView.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View andromoSection = aboutView.findViewById(R.id.about_andromo);
        if (andromoSection != null) {
            andromoSection.setVisibility(View.GONE);
        }

        View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView extraText = (TextView) aboutView.findViewById(R.id.custom_text);
        if (extraText != null) {
            extraText.setVisibility(View.GONE);
        }

        AnalyticsHelper.init();
        View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // The OK button has no listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(themedContext)
                .setTitle(dialogTitle)
                .setView(aboutView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns an empty string when the package cannot be found, so the version line still formats,
     * with nothing in place of the version.
     */
    private static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) { }
        return version;
    }
}
