/*
 * Renders one tutorial page picked by an integer step index passed in through arguments. Each page
 * shows description text with one or two substrings recoloured, plus a figure. The third page's
 * figure depends on the device language.
 */
package com.selrenor.appocrcustomer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class UserGuideStepFragment extends Fragment {
	
	/**
	 * Bundle key under which the step index is read in setArguments.
	 */
	public static final String SELECTED_STEP = "selected_step";
	
	/**
	 * A missing key also yields 0, since Bundle.getInt defaults to 0; a value outside 0 to 2
	 * matches no case and leaves the layout's default text and image.
	 */
	private int selectedStep = 0;
	
	
	//--------------------------------------------------------------------------
	// Fragment default methods.
	//--------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void setArguments(Bundle args) {
		// The step is read as soon as arguments are set, before onCreateView uses it; the stored
		// arguments give it back when the fragment is recreated.
		super.setArguments(args);
		selectedStep = args.getInt(SELECTED_STEP);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_guide_fragment, container, false);
		eventsDefinition(view);
		
		return view;
	}
	
	
	//--------------------------------------------------------------------------
	// Events listeners.
	//--------------------------------------------------------------------------
	
	private void eventsDefinition(View view) {
		TextView description = (TextView) view.findViewById(R.id.UserGuideFragmentDescription);
		ImageView image = (ImageView) view.findViewById(R.id.UserGuideFragmentImage);
		int position;
		int start;
		Spannable spannable;
		String language = Locale.getDefault().getLanguage();
		
		switch (selectedStep) {
			
			case 0:
				String text1 = getString(R.string.user_guide_step1_desc);
				description.setText(text1);
				// Setting the text as SPANNABLE makes getText return a Spannable, which the cast
				// on the next line relies on.
				description.setText(text1, TextView.BufferType.SPANNABLE);
			    spannable = (Spannable) description.getText();
			    
			    String remark1 = getString(R.string.user_guide_step1_desc_remark1);
			    // The highlight runs from where the remark occurs to its end. For example, text
			    // "Take a photo now" with remark "photo" gives start 7 and position 12.
			    start = text1.indexOf(remark1);
				position = start + remark1.length();
			    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.remarked_text_color)), start, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    
			    String remark2 = getString(R.string.user_guide_step1_desc_remark2);
			    start = text1.indexOf(remark2);
				position = start + remark2.length();
			    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.remarked_text_color)), start, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_guide_step1_figure));
			    
			    break;
			    
			case 1:
			    String text2 = getString(R.string.user_guide_step2_desc);
			    description.setText(text2);
				description.setText(text2, TextView.BufferType.SPANNABLE);
			    spannable = (Spannable) description.getText();
			    
			    String remark3 = getString(R.string.user_guide_step2_desc_remark);
			    start = text2.indexOf(remark3);
				position = start + remark3.length();
			    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.remarked_text_color)), start, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_guide_step2_figure));
			    
				break;
				
			case 2:
			    String text3 = getString(R.string.user_guide_step3_desc);
			    description.setText(text3);
				description.setText(text3, TextView.BufferType.SPANNABLE);
			    spannable = (Spannable) description.getText();
			    
			    String remark4 = getString(R.string.user_guide_step3_desc_remark);
			    start = text3.indexOf(remark4);
				position = start + remark4.length();
			    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.remarked_text_color)), start, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    
			    int figure;
			    // The language code comes from the default locale; es, ca and gl have their own
			    // figures, and en and every other language get the English one.
			    switch (language) {
				    case "es": 
				    	figure = R.drawable.ic_user_guide_step3_figure_es;
				    	break;
				    	
				    case "ca": 
				    	figure = R.drawable.ic_user_guide_step3_figure_ca;
				    	break;
				    	
				    case "gl": 
				    	figure = R.drawable.ic_user_guide_step3_figure_gl;
				    	break;
				    	
				    case "en":
				    default:
				    	figure = R.drawable.ic_user_guide_step3_figure_en;
				    	break;
			    }
			    
			    image.setImageResource(figure);
			    
			    break;
		}
	}
}
