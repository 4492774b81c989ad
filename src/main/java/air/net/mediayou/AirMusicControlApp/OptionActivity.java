/*
 * Shows a LocationListFragment under a toolbar titled with the location string and passes the
 * intent's name extra to it. The back button, the back key and the cancel menu item each set
 * app2.AppSettings.pendingCommand to "cancel" and close the activity with the down_in/top_out
 * animation. The volume keys adjust the music stream.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class OptionActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);		
		try {
			AllApplication.getInstance().addActivity(this);
			LinearLayout llLoad  = (LinearLayout)findViewById(R.id.ll_load);
			// The loading panel of the shared fragment layout is hidden at once, and nothing in
			// this activity shows it again.
			llLoad.setVisibility(View.GONE);
			Toolbar tb = (Toolbar) findViewById(R.id.tb);
			tb.setTitle(R.string.location);
			setSupportActionBar(tb);
			if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);							
			Bundle bundle = getIntent().getExtras();
			String name = getString(R.string.location);
			if (bundle != null) {
				// The location string is the default only when there are no extras; extras without
				// a name give an empty string.
				name  = bundle.getString("name", "");
			}						
			Bundle args = new Bundle();
			args.putString("name", name);
			Fragment fragment = new LocationListFragment();
			fragment.setArguments(args);
			FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
			fragmentManager.replace(R.id.content, fragment);
			// Back never pops this entry, because onBackPressed finishes the activity instead.
			fragmentManager.addToBackStack(null);
			fragmentManager.commit();
		} catch (Exception e) {}
	}

    public void closeWithAnimation() {
        finish();
        // The transition is set right after finish so that it applies to this close.
        overridePendingTransition(R.anim.down_in, R.anim.top_out);
    }

    @Override
    public void onBackPressed() {
        try {
            app2.AppSettings.pendingCommand = "cancel";
            // The keyboard is hidden first, using the focused view's window token, so it does not
            // stay open over the closing animation.
            View view = getCurrentFocus();            
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && view != null) imm.hideSoftInputFromWindow(
            		view.getWindowToken(), 0);
            closeWithAnimation();
        } catch (Exception e) {}
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_cancel) {
			app2.AppSettings.pendingCommand = "cancel";
            closeWithAnimation();
        }		
		// Returns false for every item, cancel included.
		return false;
	}   

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The volume keys are consumed and always change STREAM_MUSIC with the system volume panel
		// shown, whatever stream is active.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (am != null) am.adjustStreamVolume(
					AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 
					AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (am != null) am.adjustStreamVolume(
					AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 
					AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;		
		default:
			return false;
		}        
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
			MenuItem home = menu.findItem(R.id.action_home);
			MenuItem quit = menu.findItem(R.id.action_quit);
			MenuItem cancel = menu.findItem(R.id.action_cancel);
			// Only the cancel item stays visible.
			home.setVisible(false);
			quit.setVisible(false);
			cancel.setVisible(true);
		}catch(Exception e){}
		return super.onCreateOptionsMenu(menu);
    }
}
