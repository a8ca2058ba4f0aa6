/*
 * Runs a chain of prompts asking whether the user likes the app. A yes leads to a request to rate
 * it on the Play Store, and a no leads to an offer to send feedback by email. Each prompt records
 * an analytics event when shown. Accepting either offer freezes Core's session counter with
 * stopAppSessionCount, while declining resets it to 0 with clearAppSessionCount; both paths then
 * call RateCallback.onRateDone. Cancelling a prompt leaves the counter alone and calls no
 * callback.
 */
package com.homework.amby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class DialogRate
{
    private Activity activity;
    private RateCallback rateCallback;

    /**
     * Called after any button in the rate or email prompt, never after a cancel.
     */
    interface RateCallback
    {
        void onRateDone();
    }

    public DialogRate(Activity activity, RateCallback rateCallback)
    {
        this.activity = activity;
        this.rateCallback = rateCallback;
    }

    /**
     * Entry point of the chain; the two buttons branch to dialogRate or dialogEmail, and this step
     * changes no counter.
     */
    public void dialogLike()
    {
        Core.sendAnalyticsAction(this.activity, Core.CATEGORY_APP, Core.ACTION_DIALOG_LIKE);
        new AlertDialog.Builder(this.activity)
                .setTitle(this.activity.getResources().getString(R.string.dialog_like_title))
                .setMessage(this.activity.getResources().getString(R.string.dialog_like_message))
                .setPositiveButton(R.string.dialog_like_case_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialogRate();
                    }
                })
                .setNegativeButton(R.string.dialog_like_case_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialogEmail();
                    }
                })
                .show();
    }

    private void dialogRate()
    {
        Core.sendAnalyticsAction(this.activity, Core.CATEGORY_APP, Core.ACTION_DIALOG_RATE);
        new AlertDialog.Builder(this.activity)
                .setTitle(this.activity.getResources().getString(R.string.dialog_rate_title))
                .setMessage(this.activity.getResources().getString(R.string.dialog_rate_message))
                .setPositiveButton(R.string.dialog_rate_case_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Opens the app's Play Store page, then freezes the counter so
                        // incAppSessionCount never increments it again.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Core.PLAY_STORE_URL_APP)));
                        Core.getInstance().stopAppSessionCount();
                        rateCallback.onRateDone();
                    }
                })
                .setNegativeButton(R.string.dialog_rate_case_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Resets the counter to 0, so it climbs back from zero toward the cap of
                        // 50.
                        Core.getInstance().clearAppSessionCount();
                        rateCallback.onRateDone();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel only dismisses: the counter keeps its value and onRateDone is not
                        // called.
                        dialog.dismiss();
                    }
                })
                .setIcon(R.drawable.ic_star_black_gold)
                .show();
    }

    public void dialogEmail()
    {
        Core.sendAnalyticsAction(this.activity, Core.CATEGORY_APP, Core.ACTION_DIALOG_EMAIL);
        new AlertDialog.Builder(this.activity)
                .setTitle(this.activity.getResources().getString(R.string.dialog_email_title))
                .setMessage(this.activity.getResources().getString(R.string.dialog_email_message))
                .setPositiveButton(R.string.dialog_email_case_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The email chooser starts before the counter is frozen and the callback
                        // fires.
                        showEmailChooser();
                        Core.getInstance().stopAppSessionCount();
                        rateCallback.onRateDone();
                    }
                })
                .setNegativeButton(R.string.dialog_email_case_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Same reset-and-notify path as declining the rate prompt.
                        Core.getInstance().clearAppSessionCount();
                        rateCallback.onRateDone();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_email)
                .show();
    }

    /**
     * ACTION_SENDTO with a mailto URI limits matching apps to email clients. The subject comes
     * from resources, and the chooser lets the user pick which app to use. Public, so callers can
     * open it without going through the prompts.
     */
    public void showEmailChooser()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:" + Core.APP_EMAIL));

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, this.activity.getResources().getText(R.string.dialog_email_subject));
        this.activity.startActivity(Intent.createChooser(sendIntent, this.activity.getResources().getText(R.string.dialog_email_chooser)));
    }
}
