/*
 * Runs a three-page tutorial in a ViewPager with one accept button and one back button, whose
 * labels, enabled state and click handlers are swapped on every page change. onCreate wires the
 * views and the adapter. After that, pageChangeListener updates the step bullets and buttons, and
 * the three click listeners move the pager or close the guide. Closing records in the data model
 * that the guide is done and opens the next main screen.
 */
package com.selrenor.appocrcustomer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.selrenor.appocrcustomer.adapters.UserGuideFragmentPageAdapter;
import com.selrenor.appocrcustomer.model.DataModel;

public class UserGuideActivity extends FragmentActivity {
	
	/**
	 * Used as both the adapter's page count and the offscreen limit; onPageSelected handles only
	 * positions 0 to 2, so changing this value needs new branches there.
	 */
	private static final int ITEMS = 3;
	private ViewPager mViewPager;		// View pager to show each step.
	private Button buttonAccept;		// Accept current step button.
	private Button buttonBack;	
	private ImageView stepIndicator01;
	private ImageView stepIndicator02;
	private ImageView stepIndicator03;
	
	
	//--------------------------------------------------------------------------
	// Activity default methods.
	//--------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    setContentView(R.layout.user_guide);
	    eventsDefinition();
	    App.googleAnalyticsScreen("Tutorial");
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * The three checks are independent. The selected position marks its own bullet and sets up the
	 * buttons, and every other bullet is reset. For example, position 2 leaves bullets 1 and 2
	 * unselected, selects bullet 3 and turns accept into close.
	 */
	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			
			// Setting positions.
			if (position == 0) {
				stepIndicator01.setImageResource(R.drawable.ic_user_guide_step_selected);
				buttonAccept.setText(getString(R.string.user_guide_next));
				buttonAccept.setOnClickListener(nextListener); 
				// On the first page the back handler is removed and the button is disabled and
				// greyed out, so it can't move before page 0.
				buttonBack.setOnClickListener(null);	
				buttonBack.setEnabled(false);
				buttonBack.setTextColor(getResources().getColor(R.color.gray));
			}
			else {
				stepIndicator01.setImageResource(R.drawable.ic_user_guide_step_unselected);
			}
			
			if (position == 1) {
				stepIndicator02.setImageResource(R.drawable.ic_user_guide_step_selected);
				buttonAccept.setText(getString(R.string.user_guide_next));
				buttonAccept.setOnClickListener(nextListener); 
				buttonBack.setOnClickListener(backListener); 
				buttonBack.setEnabled(true);
				buttonBack.setTextColor(getResources().getColor(R.color.form_button_color));
			}
			else{
				stepIndicator02.setImageResource(R.drawable.ic_user_guide_step_unselected);
			}
			
			if (position == 2) {
				stepIndicator03.setImageResource(R.drawable.ic_user_guide_step_selected); 
				buttonAccept.setText(getString(R.string.user_guide_close));
				buttonAccept.setOnClickListener(closeListener); 
				buttonBack.setOnClickListener(backListener); 
				buttonBack.setEnabled(true);
				buttonBack.setTextColor(getResources().getColor(R.color.form_button_color));
			}
			else {
				stepIndicator03.setImageResource(R.drawable.ic_user_guide_step_unselected);
			}
		}
	};
	
	private View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nextStep();
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			previousStep();
		}
	};
	
	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeUserGuide();
		}
	};
	
	
	
	//--------------------------------------------------------------------------
	// Events listeners.
	//--------------------------------------------------------------------------
	
	private void eventsDefinition() {
		stepIndicator01 = (ImageView) findViewById(R.id.UserGuideStep1Bullet);
		stepIndicator02 = (ImageView) findViewById(R.id.UserGuideStep2Bullet);
		stepIndicator03 = (ImageView) findViewById(R.id.UserGuideStep3Bullet);
		
		buttonAccept = (Button) findViewById(R.id.UserGuideButtonAccept);
		buttonBack = (Button) findViewById(R.id.UserGuideButtonBack);
		
		UserGuideFragmentPageAdapter adapter = new UserGuideFragmentPageAdapter(getSupportFragmentManager(), ITEMS);
		mViewPager = (ViewPager) findViewById(R.id.UserGuidePager);
		mViewPager.addOnPageChangeListener(pageChangeListener);
		// A limit of ITEMS keeps all three pages alive, so step fragments are not recreated while
		// the user swipes.
		mViewPager.setOffscreenPageLimit(ITEMS);
		mViewPager.setAdapter(adapter);
		
		// The ViewPager does not fire onPageSelected for its initial page, so the first-page
		// accept state is set here; the back button starts however the layout defines it.
		buttonAccept.setText(getString(R.string.user_guide_next));
		buttonAccept.setOnClickListener(nextListener);
	}
	
	public void nextStep() {
	  // ViewPager clamps the index to the last page, so pressing next on the final page leaves the
	  // pager where it is.
	  mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
	}
	  
	public void previousStep() {
		if (mViewPager.getCurrentItem() != 0) {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
		}
	}
	
	/**
	 * Finish the guide and set the preference to not show it again for next executions.
	 */
	public void closeUserGuide() {
		// The flag is cleared before the next screen starts, so the guide is not shown on later
		// runs.
		DataModel.getInstance().setShowUserGuideDialog(false);
		Intent intent = DataModel.getInstance().getHermesModeActive()
								? new Intent().setClass(this, HermesActivity.class)
								: new Intent().setClass(this, MainActivity.class);
		startActivity(intent);
		// The default back handling finishes this activity, and the override applies the fade
		// transition.
		onBackPressed();
	}
}
