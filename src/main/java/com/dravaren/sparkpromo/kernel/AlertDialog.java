package com.dravaren.sparkpromo.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Native-side dialog wrapper. Button presses are reported back as the index into the array given
 * to the constructor, never as an Android button id.
 */
public class AlertDialog
{
    /*
     * native functions
     */

    // dismiss
    private native void notifyDismiss(AlertDialog a_Dialog);

    // button pressed (index of the pressed button)
    private native void notifyButtonPressed(AlertDialog a_Dialog, int a_ButtonIndex);

    /*
     * members
     */

    // reference to our android activity
    private final Activity m_Activity;

    // runnable for showing the dialog
    private final Runnable m_Presenter;

    // the actual android alert dialog
    private android.app.AlertDialog m_Dialog = null;

    // information about the positions of the buttons
    // required because android does not provide a simple
    // way to change button ordering
    private static boolean isMessageBoxInitialized = false;
    /**
     * These hold Android button ids in on-screen order from left to right. They are set once per
     * process by initializeMessageBox and stay -1 until then.
     */
    private static int firstButtonIndex = -1;
    private static int secondButtonIndex = -1;
    private static int thirdButtonIndex = -1;

    // keep track of whether we have been dismissed
    private boolean isDismissed = false;

    /*
     * interface
     */

    // constructor
    public AlertDialog(Activity a_Activity, String a_Title, String a_Message, int a_ButtonOrder, String[] a_Buttons)
    {
        // cache activity and presenter
        m_Activity = a_Activity;
        // Each run builds a new dialog on the UI thread and replaces m_Dialog, so show() creates a
        // fresh dialog every time.
        m_Presenter = new Runnable()
        {
            @Override
            public void run()
            {
                // the first time a message box is created (in every session)
                // we retrieve information about the positioning of buttons
                initializeMessageBox(m_Activity);

                // create our own instance of the alert dialog
                android.app.AlertDialog l_Dialog = new android.app.AlertDialog.Builder(m_Activity).create();

                // set its title
                if (a_Title != null)
                {
                    l_Dialog.setTitle(a_Title);
                }

                // set its message
                if (a_Message != null)
                {
                    l_Dialog.setMessage(a_Message);
                }

                // set its buttons
                if ((a_Buttons != null) && (a_Buttons.length > 0))
                {
                    // determine which button ID corresponds to which button
                    int l_NativeOrdering[] = { DialogInterface.BUTTON_POSITIVE, (a_Buttons.length > 2) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE, (a_Buttons.length > 2) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE };
                    // This is the reverse of the left-to-right table. With two buttons only the
                    // outer slots are used, so index 0 gets the rightmost slot and index 1 the
                    // leftmost. The -1 entry is never read because index 2 exists only with three
                    // buttons.
                    int l_RightToLeftOrdering[] = { thirdButtonIndex, (a_Buttons.length > 2) ? secondButtonIndex : firstButtonIndex, (a_Buttons.length > 2) ? firstButtonIndex : -1 };
                    // Example for a layout probed as positive, neutral, negative: three buttons
                    // map to {POSITIVE, NEUTRAL, NEGATIVE}, so button 0 sits leftmost. Two buttons
                    // map to {POSITIVE, NEGATIVE} and leave the middle slot empty.
                    int l_LeftToRightOrdering[] = { firstButtonIndex, (a_Buttons.length > 2) ? secondButtonIndex : thirdButtonIndex, (a_Buttons.length > 2) ? thirdButtonIndex : -1 };
                    // native order
                    int l_ButtonOrdering[] = l_NativeOrdering;
                    // 1 selects left to right and 2 selects right to left. Any other value keeps
                    // the native ids.
                    if (a_ButtonOrder == 1)
                    {
                        l_ButtonOrdering = l_LeftToRightOrdering;
                    }
                    else if (a_ButtonOrder == 2)
                    {
                        l_ButtonOrdering = l_RightToLeftOrdering;
                    }

                    // create the buttons
                    if (a_Buttons.length > 0)
                    {
                        l_Dialog.setButton(l_ButtonOrdering[0], a_Buttons[0], createOnClickListener(0));
                    }

                    if (a_Buttons.length > 1)
                    {
                        l_Dialog.setButton(l_ButtonOrdering[1], a_Buttons[1], createOnClickListener(1));
                    }

                    if (a_Buttons.length > 2)
                    {
                        l_Dialog.setButton(l_ButtonOrdering[2], a_Buttons[2], createOnClickListener(2));
                    }
                }

                // create a dismiss listener so we can
                // notify when the dialog has been dismissed
                l_Dialog.setOnDismissListener(createOnDismissListener());

                // do not cancel on touches outside the dialog
                l_Dialog.setCanceledOnTouchOutside(false);

                // store reference to our dialog
                m_Dialog = l_Dialog;

                // display it
                synchronized (AlertDialog.this)
                {
                    // This is checked under the same lock that dismiss() takes. Once dismiss() has
                    // run, a pending presenter still builds and stores the dialog but never shows
                    // it.
                    if (!isDismissed)
                    {
                        l_Dialog.show();
                    }
                }
            }
        };
    }

    // show message box
    public void show()
    {
        synchronized (this)
        {
            // Dismissal is permanent for this object, so show() after dismiss() does nothing.
            if (!isDismissed)
            {
                m_Activity.runOnUiThread(m_Presenter);
            }
        }
    }

    // hide message box
    public void dismiss()
    {
        synchronized (this)
        {
            isDismissed = true;

            // If the presenter has not run yet, m_Dialog is still null and nothing is posted.
            // isDismissed alone then keeps the dialog from appearing.
            if (m_Dialog != null)
            {
                // shut down our message box
                m_Activity.runOnUiThread(new Runnable()
                {
                    // This runs later on the UI thread, so m_Dialog is checked again. Dismissing
                    // fires the dismiss listener, which calls notifyDismiss.
                    public void run()
                    {
                        // dismiss the dialog
                        if (m_Dialog != null)
                            m_Dialog.dismiss();

                        // release reference
                        m_Dialog = null;
                    }
                });
            }
        }
    }

    /*
     * implementation
     */

    // listener that notifies the onClick event
    private DialogInterface.OnClickListener createOnClickListener(final int a_Index)
    {
        // create a listener for the pressed button
        return new DialogInterface.OnClickListener()
        {
            // a_WhichButton is ignored. The index captured at creation is reported, so the native
            // side sees the same index whatever ordering was applied.
            public void onClick(DialogInterface a_Dialog, int a_WhichButton)
            {
                // down communication
                notifyButtonPressed(AlertDialog.this, a_Index); // this is called on the UI thread!
            }
        };
    }

    // listener that notifies the onDismiss event
    private DialogInterface.OnDismissListener createOnDismissListener()
    {
        // create a listener for the dismissed button
        return new DialogInterface.OnDismissListener()
        {
            // This also fires when the dialog is closed through dismiss(), not only on user
            // action.
            public void onDismiss(DialogInterface a_Dialog)
            {
                // down communication
                notifyDismiss(AlertDialog.this); // this is called on the UI thread!
            }
        };
    }

    /**
     * Called only from the presenter on the UI thread. The statics are not locked, so the one-time
     * check relies on that single thread.
     */
    private void initializeMessageBox(Activity a_Activity)
    {
        // just for the first ever message box core
        if (!isMessageBoxInitialized)
        {
            // prevent multiple initialization
            isMessageBoxInitialized = true;

            // default configuration - will be tuned if needed
            firstButtonIndex = DialogInterface.BUTTON_POSITIVE;
            // Defaults assume positive sits left, neutral in the middle and negative right. They
            // stay in effect if the probe below finds no buttons.
            secondButtonIndex = DialogInterface.BUTTON_NEUTRAL;
            thirdButtonIndex = DialogInterface.BUTTON_NEGATIVE;

            // show a probe dialog with all three buttons to see how they are laid out
            android.app.AlertDialog l_Dialog = new android.app.AlertDialog.Builder(a_Activity).setTitle("title").setMessage("message").setPositiveButton("positive", null).setNeutralButton("neutral", null).setNegativeButton("negative", null).create();
            l_Dialog.setCanceledOnTouchOutside(false);
            // The probe is shown so its button views exist before they are looked up. It is
            // dismissed again at the end.
            l_Dialog.show();
            Button l_Button1 = (Button)l_Dialog.findViewById(android.R.id.button1);
            Button l_Button2 = (Button)l_Dialog.findViewById(android.R.id.button2);
            Button l_Button3 = (Button)l_Dialog.findViewById(android.R.id.button3);

            // If any button view is missing, the default ordering is kept.
            if ((l_Button1 != null) &&
                (l_Button2 != null) &&
                (l_Button3 != null))
            {
                // figure out positive and neutral buttons
                Button l_Positive = (l_Button1.getText() == "positive") ? l_Button1 : ((l_Button2.getText() == "positive") ? l_Button2 : l_Button3);
                Button l_Neutral = (l_Button1.getText() == "neutral") ? l_Button1 : ((l_Button2.getText() == "neutral") ? l_Button2 : l_Button3);

                // get parent layout
                LinearLayout l_Layout = ((LinearLayout)l_Button1.getParent());
                // Button1's parent is assumed to hold all three buttons. indexOfChild gives -1 for
                // a view that is not its child.
                if (l_Layout != null)
                {
                    int l_PositiveIndex = l_Layout.indexOfChild(l_Positive);
                    int l_NeutralIndex = l_Layout.indexOfChild(l_Neutral);

                    // If positive sits right of neutral, the outer ids are swapped. For a layout
                    // of negative, neutral, positive this gives first = NEGATIVE and third =
                    // POSITIVE.
                    if (l_PositiveIndex > l_NeutralIndex)
                    {
                        // swap our default configuration
                        int l_Temp = firstButtonIndex;
                        firstButtonIndex = thirdButtonIndex;
                        thirdButtonIndex = l_Temp;
                    }
                }
            }

            // release everything
            l_Dialog.dismiss();
        }
    }
}
