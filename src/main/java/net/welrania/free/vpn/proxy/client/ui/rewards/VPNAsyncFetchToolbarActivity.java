/*
 * Base toolbar activity that switches among a progress view, an error view and a content view so
 * that exactly one of them is visible.
 */
package net.welrania.free.vpn.proxy.client.ui.rewards;

import android.view.View;

import net.welrania.free.vpn.proxy.client.ui.VPNToolbarActivity;

public abstract class VPNAsyncFetchToolbarActivity extends VPNToolbarActivity
{
    public enum ViewState
    {
        Progress,
        Error,
        Gone
    }

    private View progressView;
    private View errorView;
    private View contentView;

    /**
     * Must be called before showState, which uses all three views without null checks.
     */
    protected void setStateViews(View progressView, View errorView, View contentView)
    {
        this.progressView = progressView;
        this.errorView = errorView;
        this.contentView = contentView;
    }

    protected void showState(ViewState s)
    {
        switch (s)
        {
            case Progress:
                progressView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                break;

            case Error:
                progressView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                break;

            // Gone refers to the progress and error views; this is the state that reveals the
            // content.
            case Gone:
                progressView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
