/*
 * A base activity whose setupToolbar installs the layout's toolbar as the action bar and makes the
 * toolbar's navigation icon act as a back press. Subclasses must call it after setting a content
 * view that contains R.id.toolbar, because the method looks that view up by id.
 */
package net.welrania.free.vpn.proxy.client.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import net.welrania.free.vpn.proxy.client.R;

public abstract class VPNToolbarActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    protected void setupToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow and its click handling are set up only when an action bar exists after
        // setSupportActionBar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Routing through onBackPressed means that any subclass override of back
                    // handling also applies to the navigation icon.
                    onBackPressed();
                }
            });
        }
    }
}
