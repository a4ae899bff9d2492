/*
 * Provides a base fragment that hosts a subclass's content either inline or inside its own Dialog,
 * and tracks modal instances on a shared static stack. showModal records the fragment manager and
 * completion handler, adds the fragment, pushes it on sActiveDialogs and posts a will-show
 * notification. The fragment lifecycle then wraps the subclass content in a FrameLayout
 * (onCreateView), builds the dialog around it (onActivityCreated), and shows or hides it in
 * onStart and onStop. dismiss(int) is the main exit: it informs the subclass and the completion
 * handler, removes the fragment, takes the controller off the stack and posts will-hide. Back,
 * escape and gamepad B keys from the dialog dismiss it.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import bd.com.robi.mydrive.R;

import com.altarel.IMP.ui.application.AppSession;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.NotificationCenter;

public abstract class ViewController extends Fragment implements DialogInterface.OnDismissListener,
        DialogInterface.OnKeyListener {

    /**
     * A size fraction of 0 means keep the default: full width and wrapped height.
     */
    public static final float AUTOMATIC = 0;
    public static final String NOTIFICATION_MODAL_DIALOG_WILL_HIDE = "dialog.will.hide";
    public static final String NOTIFICATION_MODAL_DIALOG_WILL_SHOW = "dialog.will.show";
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_OK = 1;

    public interface PresentationCompletionHandler {
        void viewControllerDidFinishPresentation(ViewController vc, int result);
    }

    /**
     * Generated once per instance. It serves both as the container view's id and as the tag under
     * which showModal adds the fragment.
     */
    protected int mContainerViewId = generateViewId();
    private View mContentView;
    private Dialog mDialog;
    private FragmentManager mFragmentManager;
    private int mId;
    private boolean mIsShownModally;
    private ViewController mParentViewController;
    private PresentationCompletionHandler mPresentationHandler;
    private Handler mShowVirtualKeyboardTimer;
    /**
     * Index 0 is portrait and index 1 is landscape. Each value is a fraction of the visible
     * display frame, and values of 0 or less fall back to the defaults.
     */
    private float[] mModalWidth = new float[] { AUTOMATIC, AUTOMATIC };
    private float[] mModalHeight = new float[] { AUTOMATIC, AUTOMATIC };
    /**
     * Shared by all controllers; the top entry is the most recently shown modal that is still
     * open.
     */
    private static Stack<ViewController> sActiveDialogs = new Stack<ViewController>();

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private void cancelShowVirtualKeyboardTimer()
    {
        if (mShowVirtualKeyboardTimer != null) {
            mShowVirtualKeyboardTimer.removeCallbacksAndMessages(null);
            mShowVirtualKeyboardTimer = null;
        }
    }

    /**
     * Dismisses before removing; dismiss also removes this controller from the stack, and the
     * second removal is harmless when it is already gone.
     */
    public static void dismissActiveDialogs()
    {
        while (!sActiveDialogs.isEmpty()) {
            ViewController vc = sActiveDialogs.peek();

            vc.dismiss();
            sActiveDialogs.remove(vc);
        }
    }

    /**
     * Uses a lock-free counter: compareAndSet retries when another thread changed the value first.
     * Returned ids run from 1 to 0xFFFFFF and then wrap. For example, when the counter holds
     * 0xFFFFFF, that value is returned and the counter resets to 1, so 0 is never returned.
     */
    public static int generateViewId()
    {
        int idMax = 0xFFFFFF;

        while (true) {
            int result = sNextGeneratedId.get();
            int newValue = result + 1;

            if (newValue > idMax) {
                newValue = 1;
            }

            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static ViewController getActiveDialog()
    {
        return sActiveDialogs.isEmpty() ? null : sActiveDialogs.peek();
    }

    /** Updates the modal dialog width and height based on orientation. */
    private void updateModalContentViewSize()
    {
        /* Only sized on tablets. Phone and fullscreen themes fill the screen, so their size is left alone. */
        View contentView = getContentView();
        int theme = getModalTheme();

        if (contentView != null && isTablet() && theme != R.style.Theme_RPC_Light_Dialog_Phone &&
                theme != R.style.Theme_RPC_Dark_Dialog_Phone && theme != R.style.Theme_RPC_Dark_Dialog_Fullscreen) {
            Configuration config = getResources().getConfiguration();
            // The cast relies on the content view being a child of the FrameLayout container that
            // initUI builds. Before the view exists, for example when called from setModalWidth,
            // nothing happens, and the stored fractions are applied later from initUI.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            Rect displayFrame = new Rect();

            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);

            float modalWidth;
            float modalHeight;
            // For example, in landscape with mModalWidth[1] = 0.6 and a frame 1280 px wide, the
            // width becomes 768 px, while an unset height stays WRAP_CONTENT.
            float displayWidth = displayFrame.right - displayFrame.left;
            float displayHeight = displayFrame.bottom - displayFrame.top;

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Update if landscape width percent size is set
                modalWidth = mModalWidth[1] > 0 ? mModalWidth[1] * (displayWidth) : FrameLayout.LayoutParams.MATCH_PARENT;
                // Update if landscape height percent size is set
                modalHeight = mModalHeight[1] > 0 ? mModalHeight[1] * (displayHeight)
                        : FrameLayout.LayoutParams.WRAP_CONTENT;
            } else {    // Portrait orientation

                // Update if portrait width percent size is set
                modalWidth = mModalWidth[0] > 0 ? mModalWidth[0] * (displayWidth) : FrameLayout.LayoutParams.MATCH_PARENT;
                // Update if portrait height percent size is set
                modalHeight = mModalHeight[0] > 0 ? mModalHeight[0] * (displayHeight)
                        : FrameLayout.LayoutParams.WRAP_CONTENT;
            }

            // The int cast drops fractional pixels. MATCH_PARENT and WRAP_CONTENT survive the trip
            // through float because they are small negative integers.
            layoutParams.width = (int) modalWidth;
            layoutParams.height = (int) modalHeight;

            contentView.requestLayout();
        }
    }

    /**
     * Wraps the view that onCreateView returned. The dismiss listener routes every dismissal of
     * the dialog back through onDismiss.
     */
    protected Dialog createDialog(Bundle savedInstanceState)
    {
        View view = getView();
        Dialog dialog = onCreateDialog(savedInstanceState);

        dialog.setContentView(view);
        dialog.setOwnerActivity(getActivity());
        dialog.setOnDismissListener(this);

        return dialog;
    }

    public void dismiss()
    {
        dismiss(RESULT_CANCEL);
    }

    public final View getContentView()
    {
        return mContentView;
    }

    public final int getIdentifier()
    {
        return mId;
    }

    /**
     * Subclasses may override this. Layout and sizing compare the result against specific theme
     * ids, so other themes get the wrapped, sized container.
     */
    public int getModalTheme()
    {
        if (isTablet() || isTv()) {
            return R.style.Theme_RPC_Light_Dialog;
        } else {
            return R.style.Theme_RPC_Light_Dialog_Phone;
        }
    }

    /**
     * Walks up the parent chain and returns the nearest NavigationController, or null when none is
     * found.
     */
    public final NavigationController getNavigationController()
    {
        ViewController parentVc = getParentViewController();

        while (parentVc != null) {
            if (parentVc instanceof NavigationController) {
                return (NavigationController) parentVc;
            }

            parentVc = parentVc.getParentViewController();
        }

        return null;
    }

    public final ViewController getParentViewController()
    {
        return mParentViewController;
    }

    public final void hideVirtualKeyboard()
    {
        if (mContentView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);

            // Also cancels a pending delayed show, so the keyboard does not pop back up after
            // being hidden.
            cancelShowVirtualKeyboardTimer();
        }
    }

    protected View initUI(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout containerView = new FrameLayout(getActivity());
        int theme = getModalTheme();
        ViewGroup.MarginLayoutParams containerLayoutParams;

        // Set the layout params depending on theme
        if (!mIsShownModally || (theme == android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
                || theme == R.style.Theme_RPC_Dark_Dialog_Fullscreen || theme == R.style.Theme_RPC_Light_Dialog_Phone
                || theme == R.style.Theme_RPC_Dark_Dialog_Phone)) {
            // Inline controllers and full-screen or phone themes fill their parent. Other modal
            // themes wrap their content so the dialog sizes to it.
            containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        } else {
            containerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        }

        containerView.setLayoutParams(containerLayoutParams);
        containerView.setId(mContainerViewId);

        // Create content view
        mContentView = onCreateContentView(inflater, containerView, savedInstanceState);

        if (mContentView != null) {
            containerView.addView(mContentView);
        }

        if (mIsShownModally) {
            // Running the sizing here means fractions set before the view existed take effect.
            updateModalContentViewSize();
        }

        return containerView;
    }

    protected boolean isLandscape()
    {
        Configuration config = getResources().getConfiguration();

        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected boolean isPhone()
    {
        return DeviceClassifier.getInstance().isPhone();
    }

    public final boolean isShownModally()
    {
        return mIsShownModally;
    }

    protected boolean isTablet()
    {
        return DeviceClassifier.getInstance().isTablet();
    }

    protected boolean isTv()
    {
        return DeviceClassifier.getInstance().isTelevision();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (mIsShownModally) {
            // The dialog is built only for modal instances, and only after the view exists,
            // because createDialog uses getView(). onStart relies on it being present to show it.
            mDialog = createDialog(savedInstanceState);
            mDialog.setOnKeyListener(this);
        }
    }

    public boolean onBackKeyPressed()
    {
        // Consumes the key only for modal controllers. They leave through dismiss(), so a subclass
        // override of dismiss() decides the reported result, as Prompt does.
        if (isShownModally()) {
            dismiss();

            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (mIsShownModally) {
            // The resize is deferred to a later message on the looper instead of running inside
            // the configuration callback.
            new Handler().post(new Runnable() {
                @Override
                public void run()
                {
                    updateModalContentViewSize();
                }
            });
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * This is a modal specific call. Only called if shown modally.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(this.getActivity(), getModalTheme());

        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Called to put the main content of the view into the container/content view of this view controller. This view
     * controller already creates a container view to host the main content because the container view manages how the
     * main content is presented based on device and orientation.<br>
     * Subclasses can override this to create the contents of the view and return it.<br>
     * The returned view will be attached to the container view.
     */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return initUI(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        cancelShowVirtualKeyboardTimer();

        // Handles a view destroyed without dismiss(int): the dialog is dismissed and modal state
        // is left. Will-hide is posted only when this controller was still on the stack, which
        // avoids a second notification after dismiss(int).
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.setOnKeyListener(null);
            mDialog = null;
            mIsShownModally = false;

            if (sActiveDialogs.remove(this)) {
                NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
            }
        }

        mContentView = null;
    }

    public void onDismiss(DialogInterface dialog)
    {
        // Reacts only to the dialog it still holds. dismiss(int) drops mDialog after dismissing
        // it, so that dismissal does not re-enter here. Any other dismissal, such as a touch
        // outside, is routed into dismiss().
        if (mDialog == dialog) {
            dismiss();
        }
    }

    protected void onHidden()
    {
        cancelShowVirtualKeyboardTimer();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Mirrors the hidden state into the user-visible hint before calling the subclass hooks.
        setUserVisibleHint(!hidden);

        if (!hidden) {
            onVisible();
        } else {
            onHidden();
        }
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        int action = event.getAction();

        switch (action) {
            // ACTION_MULTIPLE is treated like a key down. The return value tells the dialog
            // whether the key was consumed.
            case KeyEvent.ACTION_MULTIPLE:
            case KeyEvent.ACTION_DOWN:
                return onKeyDown(keyCode, event);
            case KeyEvent.ACTION_UP:
                return onKeyUp(keyCode, event);
        }

        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                // Requiring repeat count 0 means a held key triggers the back action only once.
                if (event.getRepeatCount() == 0) {
                    return onBackKeyPressed();
                }

                break;
        }

        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Exceptions from a subclass's onVisible are printed and swallowed, so a modal dialog is
        // still shown.
        try {
            onVisible();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mIsShownModally) {
            mDialog.show();
        }
    }

    @Override
    public void onStop()
    {
        if (mDialog != null) {
            // Uses hide rather than dismiss, so the same dialog can be shown again by the next
            // onStart.
            mDialog.hide();
        }

        try {
            onHidden();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Called when the view this view controller manages becomes visible. Subclasses can override this.
     */
    protected void onVisible()
    {
    }

    /**
     * Called before a modally shown view controller is dismissed with the given result.
     */
    protected void willDismiss(int result)
    {}

    public final void runOnUiThread(Runnable action)
    {
        // The action is dropped when the session reports that the activity is gone.
        if (!AppSession.getInstance().isActivityGone()) {
            getActivity().runOnUiThread(action);
        }
    }

    public final void setIdentifier(int id)
    {
        mId = id;
    }

    /** Set the modal dialog height for portrait or landscape
     * 
     * @param height a valid percent (0.0 - 1.0)
     * @param orientation the desired orientation, portrait or landscape */
    public void setModalHeight(float height, int orientation)
    {
        // Any orientation other than landscape is stored as portrait. The new size applies at once
        // if the view exists.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mModalHeight[1] = height;
        } else {
            mModalHeight[0] = height;
        }

        updateModalContentViewSize();
    }

    /** Set the modal dialog width for portrait or landscape
     * 
     * @param width a valid percent (0.0 - 1.0)
     * @param orientation the desired orientation, portrait or landscape */
    public void setModalWidth(float width, int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mModalWidth[1] = width;
        } else {
            mModalWidth[0] = width;
        }

        updateModalContentViewSize();
    }

    protected void setParentViewController(ViewController vc)
    {
        mParentViewController = vc;
    }

    public void showModal(PresentationCompletionHandler presentationHandler)
    {
        FragmentManager manager = AppSession.getInstance().getFragmentManager();

        showModal(manager, presentationHandler);
    }

    public final void showVirtualKeyboard(final View view, final int flags)
    {
        // Only the latest request survives: a pending show is cancelled and the keyboard is
        // requested 150 ms later. The timer clears itself after it runs.
        if (view != null && mContentView != null) {
            cancelShowVirtualKeyboardTimer();

            mShowVirtualKeyboardTimer = new Handler();
            mShowVirtualKeyboardTimer.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(view, flags);

                    mShowVirtualKeyboardTimer = null;
                }

            }, 150L);
        }
    }

    public final void dismiss(int result)
    {
        // Only the modal path calls willDismiss and the completion handler. The handler is
        // released after its call, and mIsShownModally is cleared, so a repeated dismiss does not
        // call it again.
        if (mIsShownModally) {
            willDismiss(result);
            hideVirtualKeyboard();
            if (mPresentationHandler != null) {
                mPresentationHandler.viewControllerDidFinishPresentation(this, result);
                mPresentationHandler = null;
            }

            Activity activity = getActivity();

            // Fragment removal is skipped when there is no activity or it is finishing, but the
            // controller still leaves modal state below.
            if (activity != null && !activity.isFinishing()) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                FragmentTransaction transaction = mFragmentManager.beginTransaction();

                transaction.remove(this);
                transaction.commitAllowingStateLoss();
            }

            mIsShownModally = false;

            // Remove from the stack of active dialogs and notify
            if (!sActiveDialogs.isEmpty()) {
                sActiveDialogs.remove(this);

                NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
            }
        } else {
            // An inline controller is removed only if it has a manager, using a plain commit.
            if (mFragmentManager != null) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();

                transaction.remove(this);
                transaction.commit();
            }
        }

        // Cleared in both branches, so a later inline dismiss does nothing until showModal runs
        // again.
        mFragmentManager = null;
    }

    public void showModal(FragmentManager fragmentManager, PresentationCompletionHandler presentationHandler)
    {
        // State is set before the commit because commits run later, and the lifecycle callbacks
        // (initUI, onActivityCreated) read mIsShownModally.
        mFragmentManager = fragmentManager;
        mPresentationHandler = presentationHandler;
        mIsShownModally = true;

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The fragment is added by tag with no container, so its view appears only inside the
        // dialog built in onActivityCreated.
        transaction.add(this, String.valueOf(mContainerViewId));
        transaction.commitAllowingStateLoss();

        sActiveDialogs.push(this);

        NotificationCenter.getInstance().postNotification(NOTIFICATION_MODAL_DIALOG_WILL_SHOW, getTag(), this);
    }
}
