/*
 * Shows one server in the list, with its flag, tag, country and city, plus a container holding one
 * sub-row for each connection the server offers. bind fills the row and rebuilds the sub-rows;
 * setExpanded switches the flag icon and shows the expand button only for a selected server that
 * has connections. The expand button opens or closes the sub-row container with a 150 ms height
 * animation. Picks made in a sub-row come back through onSubRowSelected, which checks the matching
 * sub-row and stores the index on the server.
 */
package net.welrania.free.vpn.proxy.client.ui.servers;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.welrania.free.vpn.proxy.client.R;
import net.welrania.free.vpn.proxy.client.ui.views.AnimatedClickHelper;
import net.welrania.protoconfid.sdk.Analytics;
import net.welrania.protoconfid.sdk.ServerInfo;

public class ServerListRowView extends LinearLayout implements ServerListSubRowView.OnSubRowSelectedListener {
    private ImageView icon;
    private AppCompatTextView tag;
    private TextView country;
    private TextView city;
    private View expandButton;
    private LinearLayout subRowContainer;

    private ServerInfo server;
    /**
     * Tracks whether the sub-row container is open; only toggleExpanded and collapse change it.
     */
    private boolean expanded;
    /**
     * Flag drawable saved by bind so that setExpanded can restore it after showing the selected
     * icon; it is also passed to each sub-row.
     */
    private int iconResource;

    public ServerListRowView(Context context) {
        super(context);
    }

    public ServerListRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServerListRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = findViewById(R.id.icon);
        tag = findViewById(R.id.tag);

        country = findViewById(R.id.country);
        city = findViewById(R.id.city);

        subRowContainer = findViewById(R.id.subrow_container);
        expandButton = findViewById(R.id.expand);
        // Must run after inflation so that expandButton is non-null when the listener is attached.
        AnimatedClickHelper.setAnimatedClickListener(expandButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpanded();
            }
        });
    }

    private boolean hasSubServers() {
        List<ServerInfo.ConnectionInfo> list = server == null ? null : server.getConnections();
        return list != null && list.size() > 0;
    }


    /**
     * Relies on the child views found in onFinishInflate, so it works only on rows inflated from
     * the layout.
     */
    public void bind(ServerInfo server, boolean expanded) {
        // keep reference of server
        this.server = server;


        // resolve the country name
        Context context = getContext();
        String countryName = server.getCountryName(context);

        //display image flag
        iconResource = server.getFlagResId(context);
        icon.setImageResource(iconResource);

        // describe the flag for accessibility
        icon.setContentDescription(countryName == null ? "" : countryName);

        server.applyTag(tag);
        country.setText(countryName);
        city.setText(server.getCityName());


        // safely extract the connection list from the server
        try {
            List<ServerInfo.ConnectionInfo> connectionInfoList = server.getConnections();
            boolean hasSubServers = connectionInfoList != null && connectionInfoList.size() > 0;
            // The sub-rows are cleared on every bind, so a reused row shows only the new server's
            // connections.
            subRowContainer.removeAllViews();
            if (hasSubServers) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (int i = 0; i < connectionInfoList.size(); i++) {
                    // Each sub-row gets its position in the connection list as its index, and this
                    // row as its listener; after the loop, the server's stored selection is
                    // checked again.
                    ServerListSubRowView item = (ServerListSubRowView) inflater.inflate(R.layout.fragment_select_server_sub_row, null);
                    item.bind(i, iconResource, countryName, connectionInfoList.get(i), this);
                    subRowContainer.addView(item);
                }

                // restore selection
                onSubRowSelected(server.getSelectedConnection());
            }
        } catch (Exception e) {
            // An exception during the rebuild is logged, and the row still gets its expanded state
            // set below.
            Analytics.logException(e);
        }


        // expand view if selected
        setExpanded(expanded);
    }



    /**
     * Changes only the icon and the expand button; the container stays as it was, and the expanded
     * field is left untouched.
     */
    public void setExpanded(boolean expanded) {
        try {
            icon.setImageResource(expanded ? R.drawable.flag_selected : iconResource);
            expandButton.setVisibility(expanded && hasSubServers() ? VISIBLE : GONE);
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    private void expand() {
        animateExpand(subRowContainer);
    }

    private void animateExpand(final View view) {


        // The container is measured at no more than its parent's width and with free height, to
        // learn how tall it will open to.
        view.measure(MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int measuredHeight = view.getMeasuredHeight();

        // If the container is already on screen, this call closes it instead of opening it.
        if (view.isShown()) {
            animateCollapse(view);
        }
        else {

            // Starting from height 0 keeps the container from showing at full size before the
            // first frame.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);


            Animation anim = new Animation(){
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    expandButton.setRotation(45 * interpolatedTime);
                    // For a measured height of 200 at interpolated time 0.5, the height is 100 and
                    // the button is turned 22.5 degrees. At time 1 the height becomes
                    // WRAP_CONTENT, so later content changes still fit.
                    view.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int)(measuredHeight*interpolatedTime);
                    view.requestLayout();

                }

                @Override
                public boolean willChangeBounds() {
                    return false;
                }
            };
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(150);
            view.startAnimation(anim);
        }

    }

    /**
     * Also clears expanded; when the container is already hidden, only the flag changes.
     */
    public void collapse() {
        animateCollapse(subRowContainer);
        expanded = false;
    }

    private void animateCollapse(final View view) {

        // A container that is already invisible or gone is left alone, and no animation runs.
        if (view.getVisibility()!=View.VISIBLE) {
            return;
        }

        // The animation starts from the height of the last layout.
        final int measuredHeight = view.getMeasuredHeight();
        Animation anim = new Animation(){
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                expandButton.setRotation(45 * (1 - interpolatedTime));

                if (interpolatedTime==1) {
                    view.setVisibility(GONE);
                }
                else {
                    // The height shrinks in step with interpolated time: 200 at time 0.25 gives
                    // 150. At time 1 the view is hidden rather than set to height 0, and the
                    // button is back at 0 degrees.
                    view.getLayoutParams().height = measuredHeight - (int)(measuredHeight*interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(150);
        view.startAnimation(anim);
    }


    /**
     * This flag follows the toggle button and collapse; setExpanded leaves it unchanged.
     */
    private void toggleExpanded() {


        // The branch is chosen by the flag, not by whether the container is shown; expand itself
        // closes a container that is already on screen.
        if (expanded) {
            collapse();
        } else {
            expand();
        }

        expanded = !expanded;
    }


    /**
     * Checks only the sub-row whose index matches and unchecks all the others, then saves the
     * index on the server. An index that matches no sub-row leaves every sub-row unchecked but is
     * still saved.
     */
    @Override
    public void onSubRowSelected(int index) {
        try {


            for (int i=0;i< subRowContainer.getChildCount();i++) {
                ServerListSubRowView item = (ServerListSubRowView) subRowContainer.getChildAt(i);
                item.setChecked(index == item.getIndex());
            }

            //save changes
            server.setSelectedConnection(index);

        } catch (Exception e) {
            // Failures are printed and sent to Analytics, and the row stays as it was.
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

}
