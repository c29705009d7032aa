/*
 * Wraps a platform alert dialog for native code. The constructor only prepares a presenter
 * runnable, and show() posts it to the activity's UI thread. Each button press and each dismissal
 * is reported back through native methods, using the caller's button index. Before the first
 * dialog is built, a one-time probe records in static fields how the platform orders its buttons,
 * and the order mode maps the caller's buttons onto the positive, neutral and negative slots. The
 * instance lock and the isDismissed flag stop a dismiss() that arrives before the presenter runs
 * from letting the dialog appear.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

public class AlertDialog
{
	public AlertDialog( final Activity activity, final String title, final String message, final int order, final String[] buttons )
	{
		m_Activity 	= activity;
	    m_Presenter = new Runnable()
	    {
	    	public void run()
	    	{
	    		// This must run before the slot tables below, which read the static indices; until
	    		// the probe has run, those indices are -1.
	    		initializeMessageBox( m_Activity );

	    		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder( m_Activity ).create();
	  
	            if ( title != null )
	            	dialog.setTitle( title );
	            if ( message != null )
	            	dialog.setMessage( message );
	            
	            if ( buttons != null && buttons.length > 0 )
	            {
		            // Dialog slots for the first, second and third button
		            final int defaultCfgs[]     = { DialogInterface.BUTTON_POSITIVE,
		            		buttons.length > 2 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE,
		            		buttons.length > 2 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE };
		            // Mode 1 table. With two buttons, the second caller button takes
		            // thirdButtonIndex and the -1 entry is never read. For example, if the probe
		            // did not swap, {"OK","Cancel"} land on POSITIVE and NEGATIVE.
		            final int leftToRightCfgs[] = { firstButtonIndex,
		            		buttons.length > 2 ? secondButtonIndex : thirdButtonIndex,
		            		buttons.length > 2 ? thirdButtonIndex : -1 };
		            // Mode 2 mirrors mode 1. With three buttons and no swap, caller button 0 goes
		            // to NEGATIVE and button 2 goes to POSITIVE.
		            final int rightToLeftCfgs[] = { thirdButtonIndex,
		            		buttons.length > 2 ? secondButtonIndex : firstButtonIndex,
		            		buttons.length > 2 ? firstButtonIndex : -1 };

		            int[] buttonsConfig;
	    	        // Any order other than 1 or 2 uses the default table, whose slots do not
	    	        // depend on the probe.
	    	        if ( order == 1 )
	    	        	buttonsConfig = leftToRightCfgs;
	    	    	else if ( order == 2 )	
	    	        	buttonsConfig = rightToLeftCfgs;
	    	        else
	    	        	buttonsConfig = defaultCfgs;
	    	        
	            	if ( buttons.length > 0 )
	            		dialog.setButton( buttonsConfig[ 0 ], buttons[ 0 ], createOnClickListener( 0 ) );
	            	if ( buttons.length > 1 )
	            		dialog.setButton( buttonsConfig[ 1 ], buttons[ 1 ], createOnClickListener( 1 ) );
	            	if ( buttons.length > 2 )
	            		dialog.setButton( buttonsConfig[ 2 ], buttons[ 2 ], createOnClickListener( 2 ) );
	            }
	            
	            dialog.setOnDismissListener( createOnDismissListener() );
	            dialog.setCanceledOnTouchOutside( false );
	            
	            // The dialog is stored before the lock check so that dismiss() can find it.
	            // Showing happens under the lock, and only if no dismiss() has set the flag yet.
	            m_Dialog = dialog;
	            
	            synchronized( AlertDialog.this )
	            {
	            	if ( !isDismissed )
	            		dialog.show();
	            }
	    	}
	    };
	}

	public void show()
	{
		synchronized( this )
		{
			// Posting is skipped once the dialog is dismissed. A presenter that is already queued
			// still checks the flag itself before showing.
			if ( !isDismissed )
				m_Activity.runOnUiThread( m_Presenter );
		}
	}
	
	public void dismiss()
	{
		synchronized( this )
		{
			// The flag is set under the same lock the presenter uses, so it prevails over a
			// pending show. The UI-thread close is posted only if a dialog has already been built.
			isDismissed = true;
			if ( m_Dialog != null )
			{
			    m_Activity.runOnUiThread( new Runnable()
				{
			    	public void run()
			    	{
			    		if ( m_Dialog != null )
			    			m_Dialog.dismiss();
			    		m_Dialog = null;
			    	}
				});
			}
		}
	}
	
	private DialogInterface.OnClickListener createOnClickListener( final int index )
	{
		return new DialogInterface.OnClickListener ()
        {
			public void onClick( final DialogInterface dialog, int which )
			{
				// Passes the caller's position in the buttons array (0 to 2), not the platform
				// slot constant.
				notifyButtonPressed( AlertDialog.this, index );
			}
        };
	}
	
	private DialogInterface.OnDismissListener createOnDismissListener()
	{
		return new DialogInterface.OnDismissListener()
		{
			public void onDismiss( final DialogInterface dialog )
			{
				// Fires for every dismissal, including the one the platform performs after a
				// button click, so native code may receive both a press and a dismiss.
				notifyDismiss( AlertDialog.this );
			}
		};
	}

	private native void notifyButtonPressed( final AlertDialog messageBox, final int button );
	private native void notifyDismiss( final AlertDialog messageBox );

    private void initializeMessageBox( final Activity activity )
    {
    	// Runs on the UI thread from the presenter. The static flag makes the probe run once per
    	// process, shared by all instances.
    	if ( !isMessageBoxInitialized )
    	{
    		isMessageBoxInitialized = true;
    		
    		firstButtonIndex 	= DialogInterface.BUTTON_POSITIVE;
    		secondButtonIndex 	= DialogInterface.BUTTON_NEUTRAL;
    		thirdButtonIndex 	= DialogInterface.BUTTON_NEGATIVE;
    		
    		// Show a probe dialog once to find out how the platform lays out its buttons
    		android.app.AlertDialog dialog = new android.app.AlertDialog.Builder( activity )
    				.setTitle( "title" )
    				.setMessage( "message" )
    				.setPositiveButton( "positive", null )
    				.setNeutralButton( "neutral", null )
    				.setNegativeButton( "negative", null )
    				.create();
    		dialog.setCanceledOnTouchOutside( false );
    		// The probe must actually be shown, because the button views are only found after
    		// show(). It is dismissed at the end either way.
    		dialog.show();
    	
    		Button button1 				= ( Button )dialog.findViewById( android.R.id.button1 );
    		Button button2 				= ( Button )dialog.findViewById( android.R.id.button2 );
    		Button button3 				= ( Button )dialog.findViewById( android.R.id.button3 );
    		
    		if ( button1 != null && button2 != null && button3 != null )
    		{
		    	Button buttonPositive 	= button1.getText() == "positive" 	?	button1			
		    							: button2.getText() == "positive" 	?	button2
		    							: button3;
	
		    	Button buttonNeutral 	= button1.getText() == "neutral" 	?	button1			
										: button2.getText() == "neutral" 	?	button2
										:	button3;
										
		    	LinearLayout layout = ( LinearLayout )button1.getParent();
		    	if ( layout != null )
		    	{
		    		int posIdx 	= layout.indexOfChild( buttonPositive );
		    		int neuIdx 	= layout.indexOfChild( buttonNeutral );
		    		
		    		// Positive button placed after the neutral one: swap the outer slots
		    		if ( posIdx > neuIdx )
		    		{
		    			int idx 		= firstButtonIndex;
		    			firstButtonIndex 	= thirdButtonIndex;
		    			thirdButtonIndex 	= idx;
		    		}
		    	}
    		}
	    	
	    	dialog.dismiss();    
    	}
    }

	private final Activity		m_Activity;
    private final Runnable 		m_Presenter;
    /**
     * Guarded by this instance's monitor; once set to true, it stays true.
     */
    private boolean 			isDismissed = false;
    private android.app.AlertDialog	m_Dialog = null;
    
    private static boolean 	isMessageBoxInitialized = false;
    private static int 		firstButtonIndex 		= -1;
    private static int 		secondButtonIndex 		= -1;
    private static int 		thirdButtonIndex 		= -1;
}
