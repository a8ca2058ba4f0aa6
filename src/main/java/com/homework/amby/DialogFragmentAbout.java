/*
 * Shows the About dialog with the app version, HTML credits with clickable links, and a purchase
 * line. The look and click action of that line depend on whether an order id was passed in the
 * arguments. onCreateDialog reads the arguments into orderId, and onClick later uses that same
 * field. With no order id, a tap starts the full-feature purchase through Core's Billing;
 * otherwise it copies the order id to the clipboard.
 */
package com.homework.amby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class DialogFragmentAbout extends DialogFragment implements View.OnClickListener
{
    private final String TAG = getClass().toString();

    /**
     * Empty means no purchase is recorded; set from the arguments in onCreateDialog before onClick
     * can read it.
     */
    String orderId = "";

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        Log.d(TAG, "onCreateDialog");

        String version = "?";
        Bundle args;
        if (null != (args = getArguments()))
        {
            // Missing keys fall back to "?" for the version and to an empty order id.
            version = (null == args.getString("app_version")) ? "?" : args.getString("app_version");
            orderId = (null == args.getString("app_order_id")) ? "" : args.getString("app_order_id");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog supplies its own container, which is
        // what the lint suppression covers.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
        TextView versionView = view.findViewById(R.id.textDialogAboutVersion);
        // The version text is inserted into a format string resource.
        versionView.setText(String.format(getResources().getString(R.string.dialog_about_version), version));

        TextView infoView = view.findViewById(R.id.textDialogAboutInfo);
        infoView.setText(Html.fromHtml(getResources().getString(R.string.dialog_about_credits)));
        // Needed so the links in the HTML credits respond to taps.
        infoView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView purchaseView = view.findViewById(R.id.textPurchaseInfo);
        purchaseView.setOnClickListener(this);
        // With no order id the line is styled as an underlined blue link; otherwise it shows the
        // order-id label in dark green.
        if (orderId.isEmpty())
        {
            purchaseView.setText(getResources().getString(R.string.dialog_about_purchase));
            purchaseView.setPaintFlags(purchaseView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            purchaseView.setTextColor(getResources().getColor(R.color.MaterialBlue));
        }
        else
        {
            purchaseView.setText(getResources().getString(R.string.dialog_about_order_id));
            purchaseView.setTextColor(getResources().getColor(R.color.MaterialGreenDark));
        }

        builder.setView(view)
                .setPositiveButton(R.string.dialog_about_close, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.textPurchaseInfo:
                if (orderId.isEmpty())
                {
                    // No order id yet, so the tap starts the purchase flow from the hosting
                    // activity.
                    Core.getInstance().getBilling().purchaseAllFeatures(getActivity());
                }
                else
                {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The app name is used as the clip label, and the clip text is the raw order
                    // id.
                    ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name), orderId);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), getResources().getString(R.string.dialog_about_orderid_copied_clipboard), Toast.LENGTH_SHORT).show();
                }
                break;

            default: //Do nothing
                break;
        }
    }
}
