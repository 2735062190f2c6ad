/*
 * A dialog holding a web view of htmlStringToLoad above a Done button. Each public field is read
 * during the fragment's own lifecycle: isFullScreen in onCreate, to pick the style, and in
 * onCreateView, for the layout; htmlStringToLoad in onCreateView; dismissBlock in onDismiss. All
 * of them must therefore be set before the fragment is shown.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

/**
 * Shows htmlStringToLoad in a web view, full screen unless isFullScreen is false; dismissBlock,
 * when set, runs on dismiss.
 */
public class SimpleWebViewDialogFragment extends DialogFragment {
    public String htmlStringToLoad;
    public boolean isFullScreen = true;
    public SQResult dismissBlock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with STYLE_NO_TITLE keeps the default dialog theme; full screen uses the
        // Material Light no-action-bar theme.
        setStyle(STYLE_NO_TITLE, isFullScreen ? android.R.style.Theme_Material_Light_NoActionBar : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView webView = new WebView(getActivity());
        // With a null base URL, relative links and resources in the HTML have no page address to
        // resolve against.
        webView.loadDataWithBaseURL(null, htmlStringToLoad, "text/html", "UTF-8", null);
        // In full screen, height 0 with weight 1 lets the web view take all the space left above
        // the button; otherwise the view wraps its content.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isFullScreen ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button closeButton = new Button(getActivity());
        closeButton.setText(LocalizationManager.getLocalizedStringCapitalized(R.string.done));
        ColorManager.setColorForButton(closeButton, ColorManager.controlsColor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(closeButton);
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super.onDismiss, on any dismissal, whether by Done or otherwise.
        if (dismissBlock != null)
            dismissBlock.onComplete();
    }
}
