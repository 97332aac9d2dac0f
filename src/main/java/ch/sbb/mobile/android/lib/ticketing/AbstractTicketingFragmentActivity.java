package ch.sbb.mobile.android.lib.ticketing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.dlg.DialogParser;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgContactImport;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * Activity that deals with the back button and the screen history of the Ticketing module.
 * Not every screen is displayed; screens without visible elements are skipped while
 * pressing the back button.
 */
public class AbstractTicketingFragmentActivity extends AbstractTabFragmentActivity {

    final static String TAG = AbstractTabFragmentActivity.class.getCanonicalName();

    private static DialogParser parser = null;
    /**
     * The currently running server request, which can be cancelled from the progress dialog.
     */
    TKTServerRequestTask mAbortableTask = null;
    /**
     * The screen history and its backup taken at the last visible screen.
     */
    private final Stack<ScreenStackElement> mScreenStack = new Stack<ScreenStackElement>();
    private Stack<ScreenStackElement> mScreenStackLastVisibleState = new Stack<ScreenStackElement>();
    String mReplaceScreenId;

    /**
     * Keys for the stacks in the saved instance state.
     */
    static final private String SAVED_INSTANCE_STATE_SCREENSTACK = "EXTRA_SCREENSTACK";
    static final private String SAVED_INSTANCE_STATE_SCREENSTACK_LASTVISIBLE = "EXTRA_SCREENSTACK_LASTVISIBLE";

    // contact listener
    private TKTDlgContactImport mContactListener;
    private static final String SAVED_INSTANCE_STATE_CONTACTIMPORT = "EXTRA_CONTACTIMPORT";

    // activity request code for picking a contact
    public static final int PICK_CONTACT = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Screen data is static and would otherwise outlive a recreated activity, so it is cleared
        // before the saved stacks are restored.
        TKTVariables.clearScreenDataList();
        if (savedInstanceState != null) {
            // read the stack state from the saved instance state.
            final ArrayList<ScreenStackElement> screenStackList = savedInstanceState
                    .getParcelableArrayList(SAVED_INSTANCE_STATE_SCREENSTACK);
            // The saved list is stored bottom to top, so addAll rebuilds the stack in its original
            // order; a bundle that lacks this key yields null here.
            mScreenStack.addAll(screenStackList);
            final ArrayList<ScreenStackElement> screenStackLastVisibleList = savedInstanceState
                    .getParcelableArrayList(SAVED_INSTANCE_STATE_SCREENSTACK_LASTVISIBLE);
            mScreenStackLastVisibleState.addAll(screenStackLastVisibleList);
            // restore the contact listener
            mContactListener = savedInstanceState.getParcelable(SAVED_INSTANCE_STATE_CONTACTIMPORT);
        }
        // The stacks are restored before super.onCreate, so that fragments recreated by the
        // superclass already find the screen history filled in.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            // result of the contact picker
            case (PICK_CONTACT):
                // The listener is restored from the saved state, so a contact picked after the
                // activity was recreated still reaches it; without a listener the result is
                // dropped.
                if (this.mContactListener != null)
                    mContactListener.handleContact(resultCode, data, this);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // the stack is put into a list, because ArrayList<> is also Parcelable
        final ArrayList<ScreenStackElement> screenStack = new ArrayList<ScreenStackElement>(mScreenStack);
        outState.putParcelableArrayList(SAVED_INSTANCE_STATE_SCREENSTACK, screenStack);

        // This local copy hides the field of the same name, and only the copy goes into the
        // bundle.
        final ArrayList<ScreenStackElement> mScreenStackLastVisibleState = new ArrayList<ScreenStackElement>(
                this.mScreenStackLastVisibleState);
        outState.putParcelableArrayList(SAVED_INSTANCE_STATE_SCREENSTACK_LASTVISIBLE, mScreenStackLastVisibleState);

        // callback handler
        outState.putParcelable(SAVED_INSTANCE_STATE_CONTACTIMPORT, mContactListener);
        super.onSaveInstanceState(outState);
    }

    /**
     * Goes one step back in the screen stack.
     */
    public void returnFromSubscreen() {

        // With one screen or fewer there is nothing to return to, so the whole ticketing flow is
        // restarted instead of popping.
        if (mScreenStack.size() <= 1) {

            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.e(TAG, "Screen Stack or BackStack was empty while calling returnFromSubscreen(). Restarting Ticketing.");
            }
            TKTUtils.clearScreenHistoryAndRestart(this);

        } else
            try {
                final ScreenStackElement popedScreen = mScreenStack.pop();
                if (popedScreen != null) {
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        if (mScreenStack.size() > 0) {
                            final ScreenStackElement prevScreen = mScreenStack.peek();
                            Log.d(TAG, "Return from subscreen to screen:" + prevScreen.getScreenId() + " (current screen: "
                                    + popedScreen.getScreenId() + " type: " + popedScreen.getScreenType() + " visible:"
                                    + popedScreen.isVisible() + ")");
                        } else {
                            Log.d(TAG, "Return from subscreen to screen: empty stack (current screen: " + popedScreen.getScreenId()
                                    + " type: " + popedScreen.getScreenType() + " visible:" + popedScreen.isVisible() + ")");
                        }
                    }

                    // Handle special case of a NEXTSCREEN screen.
                    if ("NEXTSCREEN".equals(popedScreen.getScreenType())) {
                        // A NEXTSCREEN entry only chains on to the next screen and is not a stop
                        // of its own, so one more level is unwound.
                        returnFromSubscreen();
                    } else if ("SUBSCREEN".equals(popedScreen.getScreenType())) {
                        // With more than one element before the pop, at least one remains, so peek
                        // cannot throw here.
                        final ScreenStackElement prevScreen = mScreenStack.peek();
                        prevScreen.getScreenBuilder().processScreenControl(false, this);
                    } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        // The activity's own back handling only runs when no fragment is left to
                        // pop.
                        super.onBackPressed();
                    } else {
                        // Otherwise the fragment of the returned-from screen is popped.
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // Any failure while unwinding leaves stack and fragments out of step, so the
                // history is reset rather than left half-popped.
                TKTUtils.clearScreenHistoryAndRestart(this);
            }
    }

    /**
     * Goes one screen back in the {@link ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity#mScreenStack},
     * skipping screens that are not visible.
     */
    public void back() {

        // the number of screens that always stay on the stack
        int minScreenNb = 1;
        // If the bottom screen is "main_pre", one more screen stays on the stack.
        if (mScreenStack.size() > 0 && "main_pre".equals(mScreenStack.get(0).getScreenId())) {
            // Example: with "main_pre" at the bottom, minScreenNb becomes 2, so a two-screen stack
            // of main_pre and main is never popped.
            minScreenNb += 1;
        }

        // Check if we can go one step back or we are already at the main screen where we wanna stay.
        if (mScreenStack.size() <= minScreenNb || getSupportFragmentManager().getBackStackEntryCount() == 0) {

            if (Log.isLoggable("sbbmobile", Log.ERROR)) {
                Log.e(TAG, "BackStack was empty while calling back(). Calling super.onBackPressed()");
            }
            // call the parent's backstack
            super.onBackPressed();
            return;
        } else {
            final ScreenStackElement poppedScreen = mScreenStack.pop();
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                if (mScreenStack.size() > 0) {
                    final ScreenStackElement prevScreen = mScreenStack.peek();
                    Log.d(TAG, "Back to screen:" + prevScreen.getScreenId() + " (current screen: " + poppedScreen.getScreenId()
                            + " type: " + poppedScreen.getScreenType() + " visible:" + poppedScreen.isVisible() + ")");
                } else {
                    Log.d(TAG, "Back to screen: empty stack (current screen: " + poppedScreen.getScreenId() + " type: "
                            + poppedScreen.getScreenType() + " visible:" + poppedScreen.isVisible() + ")");
                }
            }

            // If the user wants to get to the main screen
            if ("main".equals(poppedScreen.getBackoption())) {
                // The back option "main" jumps straight to the start, whatever lies between.
                TKTUtils.clearScreenHistoryAndRestart(this);
            } else {

                if (poppedScreen.isVisible()) {
                    if (poppedScreen.getScreenBuilder() == null) {
                        // A screen without builder has its own fragment on the back stack, so just pop it
                        getSupportFragmentManager().popBackStackImmediate();
                    } else {
                        // Reset the last visible state so that the current stack is used from here on.
                        mScreenStackLastVisibleState = new Stack<ScreenStackElement>();

                        // The backup is cleared first, so goToLastVisibleScreen snapshots the
                        // stack as it is now instead of restoring an older one.
                        goToLastVisibleScreen();
                    }
                } else {
                    // Invisible screens have no fragment of their own, so back repeats until a
                    // visible screen is removed or the minimum is reached.
                    back();
                }
            }
        }
    }

    /**
     * Unwinds the {@link AbstractTicketingFragmentActivity#mScreenStack} and the fragment back stack
     * to the last visible screen.
     */
    public void goToLastVisibleScreen() {

        // Can't go back any further if there's nothing left in the stack.
        if (mScreenStack.size() == 0 || getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (Log.isLoggable("sbbmobile", Log.ERROR)) {
                Log.e(TAG, "Screen Stack or BackStack was empty while calling goToLastVisibleScreen(). super.onBackPressed()");
            }
            super.onBackPressed();
            return;
        }

        // Restore the screen stack from the last visible state, or back up the current one

        if (mScreenStackLastVisibleState != null && mScreenStackLastVisibleState.size() > 0) {
            // The backup takes precedence: it replaces the live stack with clones of the state at
            // the last visible screen.
            copyStack(mScreenStackLastVisibleState, mScreenStack);
        } else if (mScreenStack.peek() != null && mScreenStack.peek().isVisible()) {
            // Otherwise the top screen is visible, so the current stack becomes the new backup.
            createBackupStack();
        }

        final ScreenStackElement peekedScreen = mScreenStack.peek();
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d(TAG, "Go to last visible screen :" + peekedScreen.getScreenId() + " type:" + peekedScreen.getScreenType()
                    + " visible:" + peekedScreen.isVisible());
        }

        // Screens without output are not visible and are only removed from the screen stack.
        if (peekedScreen.isVisible()) {

            // Drop the variables of all screens above this one
            TKTVariables.deleteVariableMapsAboveScreen(peekedScreen.getScreenId());

            // A visible screen without a builder owns exactly one fragment transaction, so one
            // plain pop matches it.
            if (peekedScreen.getScreenBuilder() == null) {
                // If we don't have a screenbuilder, we can just pop the top stack
                final boolean popped = getSupportFragmentManager().popBackStackImmediate();
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d(TAG, "Poped :" + peekedScreen.getScreenId() + " with null screenbuilder popped:" + popped);
                }
            } else {

                final int id = peekedScreen.getScreenBuilder().getBackStackId();

                // A negative back stack id means no fragment transaction was recorded for this
                // screen, so nothing is popped.
                if (id >= 0) {
                    // Flag 0 pops the transactions above this id and keeps the id itself, so the
                    // screen stays shown.
                    final boolean poped = getSupportFragmentManager().popBackStackImmediate(id, 0);
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.d(TAG, "Popped :" + peekedScreen.getScreenId() + " popped:" + poped);
                    }
                } else {
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.d(TAG, "Didn't popped :" + peekedScreen.getScreenId() + " screen with id:" + id);
                    }
                }
            }

        } else { // If is not Visible
            // delete variable maps above
            TKTVariables.deleteVariableMapsAboveScreen("ControlScreen:" + peekedScreen.getScreenId());

            // remove screen (pop mScreenStack)
            mScreenStack.pop();

            // repeat unwinding back stack
            goToLastVisibleScreen();
        }
    }

    /**
     * Both stacks must be non-null; elements are cloned, so later changes to one stack's builders
     * don't reach the other.
     */
    private void copyStack(final Stack<ScreenStackElement> original, final Stack<ScreenStackElement> copy) {
        if (original != null && copy != null) {
            final int size = original.size();
            copy.clear();
            for (int i = 0; i < size; i++) {
                copy.add(original.get(i).clone());
            }
        } else {
            Log.e(TAG, "Cannot copy null stack.");
        }
    }

    /**
     * A fresh stack is assigned, so the old backup is never filled in place.
     */
    private void createBackupStack() {
        mScreenStackLastVisibleState = new Stack<ScreenStackElement>();
        copyStack(mScreenStack, mScreenStackLastVisibleState);
    }

    /**
     * Empties the screen stack and pops the fragment back stack down to and including the root fragment.
     */
    public void clearStacks() {
        TKTVariables.clearScreenDataList();

        if (mScreenStack != null) {
            mScreenStack.clear();
        }

        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "root_fragment" entry is
        // popped too.
        TKTVariables.setTicketingRestartRequired(false);
        // 1 = pop inclusive
        getSupportFragmentManager().popBackStackImmediate("root_fragment", 1);
    }

    /**
     * Shows the error screen.
     */
    public void showErrorScreen() {
        final TKTScreenBuilder builder = new TKTScreenBuilder("", "ERRORSCREEN");
        builder.buildScreen(this);
    }

    /**
     * Shows a non-dialog error screen with the desired title and message.
     *
     * @param title
     * @param msg
     */
    public void showNonDialogException(final String title, final String msg) {
        final Intent errorScreenIntent = new Intent();
        errorScreenIntent.putExtra("nonDialogTitle", title);
        errorScreenIntent.putExtra("nonDialogMsg", msg);
        final TKTScreenBuilder builder = new TKTScreenBuilder(errorScreenIntent);
        builder.buildScreen(this);
    }

    /**
     * Put a screen onto this activity's screen stack.
     *
     * @param screenBuilder
     *            A TKTScreenBuilder instance which represents this screen. It can be null.
     * @param isVisible
     *            True if it has got visible Elements, false if not.
     * @param backoption
     *            back option of the screen.
     * @param replaceScreen
     *            Removes screens from the stack up to and including the last visible one.
     */
    public void putScreenToStack(final boolean isVisible, final TKTScreenBuilder screenBuilder, String backoption, boolean replaceScreen) {

        if (replaceScreen) {
            boolean foundVisible = false;
            // At least one element always stays; popping stops after the first visible screen, so
            // the invisible screens above it go along with it.
            while (!foundVisible && mScreenStack.size() > 1) {
                foundVisible = mScreenStack.pop().isVisible();
            }
        }

        mScreenStack.push(new ScreenStackElement(isVisible, screenBuilder, backoption));

        // Only visible screens with a non-empty id are backed up, so the restore point always
        // names a real screen.
        if (isVisible) {
            // back up the stack at every visible screen with an id
            if (screenBuilder != null && screenBuilder.getScreenId() != null && screenBuilder.getScreenId().length() > 0) {
                createBackupStack();
            }
        }
    }

    /**
     * In order that the task the AsyncTask and the dialog can cancel each other, they need access to each other.
     *
     * @return An AbortableTask, in this case an instance of TKTServerRequestTask.
     */
    public TKTServerRequestTask getAbortableTask() {
        return mAbortableTask;
    }

    /**
     * Set's an AbortableTask, in this case an instance of TKTServerRequestTask.
     */
    public void setAbortableTask(final TKTServerRequestTask mAbortableTask) {
        this.mAbortableTask = mAbortableTask;
    }

    /**
     * @return the screen builder of the top screen on the stack
     */
    public TKTScreenBuilder getScreenBuilder() {
        // This throws EmptyStackException when the stack is empty.
        return mScreenStack.peek().getScreenBuilder();
    }

    /**
     * Handles the hardware back button.
     */
    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void startTicketViewer() {
        final TicketSliderFragment ticketSliderFragment = new TicketSliderFragment();
        final Bundle bundle = new Bundle();

        // just start from the beginning
        bundle.putString("bundle_ticket_it", "");
        bundle.putInt("bundle_ticket_pos", 0);

        ticketSliderFragment.setArguments(bundle);

        // Make a screen out of the entry which leads here
        putScreenToStack(true, null, null, false);

        dismissDialog();

        startFragment(ticketSliderFragment);
    }

    /**
     * Creates a progress dialog which you can cancel.
     *
     * @param abortable -
     *            Should the ticketing process be canceled, too, if this dialog is?
     * @return A GenericDialogFragment wrapping the progress dialog.
     */
    public GenericDialogFragment getProgressDialogFragment(final boolean abortable) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(abortable);
        final GenericDialogFragment df = new GenericDialogFragment();
        df.setDialog(progressDialog, true, abortable);

        df.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (Log.isLoggable("sbbmobile", Log.DEBUG))
                    Log.d(TAG, "cancel pressed");

                // Cancelling a non-abortable dialog, or one with no running task, leaves the flow
                // as it is.
                if (abortable && getAbortableTask() != null) {
                    getAbortableTask().cancel(true);
                    setAbortableTask(null);
                    dismissDialog();
                    // The task is cleared before unwinding, so a second cancel finds no task and
                    // does nothing.
                    goToLastVisibleScreen();
                }
            }
        });

        return df;
    }

    /**
     * Listener for the result of the Contact picking.
     *
     * @param mContactListener
     */
    public void setContactListener(TKTDlgContactImport mContactListener) {
        this.mContactListener = mContactListener;

    }

    @Override
    public void initResources() {

        // check if resources match the specification
        ResourceVeryfier rf = new ResourceVeryfier(ResourceVeryfier.ResourceType.TICKETING);
        rf.execute(getApplicationContext());
    }

    public static DialogParser getDialogParser() {
        // The parser is created lazily and not synchronized, so it is meant to be used from the
        // main thread only.
        if (AbstractTicketingFragmentActivity.parser == null) {
            AbstractTicketingFragmentActivity.parser = new DialogParser();
        }
        return AbstractTicketingFragmentActivity.parser;
    }

    /**
     * @param replaceId
     *            space separated screen ids to replace
     */
    public void setReplaceScreenId(String replaceId) {
        this.mReplaceScreenId = replaceId;
    }

    /**
     * @param screenType
     *            screen id to look up in the replace ids
     * @param removeIt
     *            clear the replace ids after the check
     */
    public boolean checkReplaceScreen(final String screenType, final boolean removeIt) {
        boolean returnValue = false;

        if (mReplaceScreenId != null) {
            // Example: "a b" with screenType "b" gives true; consecutive spaces produce empty ids,
            // which match only an empty screenType.
            final List<String> ids = Arrays.asList(mReplaceScreenId.split(" "));
            returnValue = ids.contains(screenType);
            if (removeIt) {
                // The ids are cleared only when some were set, whatever the match result, so a
                // later check returns false.
                mReplaceScreenId = null;
            }
        }

        return returnValue;
    }

    /**
     * A class holding all parameters necessary for managing the screen stack. One instance of ScreenStackElement is one screen in the
     * backstack.
     */
    public static class ScreenStackElement implements Parcelable {

        private final boolean isVisible;
        private final TKTScreenBuilder screenBuilder;
        private final String backoption;

        /**
         * Constructor
         *
         * @param isVisible
         *            Stores isVisible
         * @param screenBuilder
         *            Stores screenBuilder
         * @param backoption
         *            Stores backoption
         */
        public ScreenStackElement(final boolean isVisible, final TKTScreenBuilder screenBuilder, final String backoption) {
            this.isVisible = isVisible;
            this.screenBuilder = screenBuilder;
            this.backoption = backoption;
        }

        public ScreenStackElement(Parcel src) {
            // The read order must match writeToParcel exactly: int flag, builder, backoption.
            isVisible = (src.readInt() == 1) ? true : false;
            screenBuilder = (TKTScreenBuilder) src.readParcelable(TKTScreenBuilder.class.getClassLoader());
            backoption = src.readString();
        }

        public boolean isVisible() {
            return isVisible;
        }

        public String getScreenId() {
            // A null builder gives an empty id, which never equals "main_pre" or any other
            // compared id.
            return screenBuilder != null ? screenBuilder.getScreenId() : "";
        }

        public String getScreenType() {
            return screenBuilder != null ? screenBuilder.getScreenType() : "";
        }

        public TKTScreenBuilder getScreenBuilder() {
            return screenBuilder;
        }

        public String getBackoption() {
            return backoption;
        }

        @Override
        public ScreenStackElement clone() {
            // The builder is deep-cloned, so backup stacks don't share builder state with the live
            // stack.
            return new ScreenStackElement(isVisible, screenBuilder != null ? screenBuilder.clone() : null, backoption);
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();

            if (screenBuilder != null)
                builder.append(screenBuilder.getScreenId()).append(" ").append(screenBuilder.getScreenType()).append(" ");

            builder.append("visible:").append(isVisible);

            return builder.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(isVisible ? 1 : 0);
            dest.writeParcelable(screenBuilder, flags);
            dest.writeString(backoption);
        }

        public static final Parcelable.Creator<ScreenStackElement> CREATOR = new Creator<AbstractTicketingFragmentActivity.ScreenStackElement>() {

            @Override
            public ScreenStackElement createFromParcel(Parcel source) {
                return new ScreenStackElement(source);
            }

            @Override
            public ScreenStackElement[] newArray(int size) {
                return new ScreenStackElement[size];
            }
        };

    }
}
