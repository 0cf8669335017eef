/*
 * Supplies every subclass a log tag named after its runtime class.
 */
package com.telrilio.fastsearchtext.fragment;

import android.app.Fragment;

public class BaseFragment extends Fragment {
	protected final String TAG = getClass().getSimpleName();    	
 }
