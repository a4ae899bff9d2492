/*
 * Manages a stack of child ViewControllers and shows the top one as a fragment in
 * mContainerViewId, replacing whatever was there. Popping drops the top and shows the controller
 * beneath it with a reverse slide, but the root controller is never popped. showingTop records
 * that a controller has been put on screen. Until that happens, onStart and onHiddenChanged show
 * the stack's top without animation; after that they forward the lifecycle call to topController,
 * which also receives key and back-key events first.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import bd.com.robi.mydrive.R;

import java.util.Stack;

public class NavigationController extends ViewController
{
    /**
     * The last element is the visible controller; popController relies on the element before it
     * being the one to reveal.
     */
    private Stack<ViewController> controllerStack = new Stack<ViewController>();

    private ViewController topController;
    private boolean showingTop;

    private Drawable backgroundDrawable;

    /**
     * Only mode 1 animates transitions; any other value makes every change instant.
     */
    private int transitionMode = 1;

    /**
     * Replaces the container's fragment with the controller. When animated in mode 1, a push
     * slides the new view in from the right and a pop uses the reverse pair.
     */
    private void showController(ViewController controller, boolean pushing, boolean animated)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        showingTop = true;

        if (animated && transitionMode == 1)
        {
            int in = 0;
            int out = 0;

            if (pushing)
            {
                in = R.anim.slide_in_right;
                out = R.anim.slide_left;
            }
            else
            {
                in = R.anim.slide_right;
                out = R.anim.slide_out_right;
            }

            transaction.setCustomAnimations(in, out);
        }

        //set up layout, replacing previous
        transaction.replace(mContainerViewId, controller);
        transaction.commit();
    }

    /**
     * Returns false without changing anything when one or no controller is on the stack, so a back
     * press on the root falls through to the caller. The stack and topController are updated even
     * when no fragment manager is available; only the on-screen change is skipped.
     */
    public boolean popController(boolean animated)
    {
        int count = controllerStack.size();

        if (count <= 1)
            return false;

        ViewController prevController = topController;

        if (prevController != null)
        {
            // Remove parent view controller reference.
            prevController.setParentViewController(null);
        }

        // This is read before pop; after the pop it becomes the stack's top.
        ViewController newController = controllerStack.elementAt(count - 2);

        controllerStack.pop();
        topController = newController;

        if (getFragmentManager() != null)
        {
            showController(newController, false, animated);
        }

        return true;
    }

    @Override
    public boolean onBackKeyPressed()
    {
        ViewController top = topController;

        if (top != null)
        {
            if (!top.onBackKeyPressed())
            {
                return popController(true);
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        // A plain full-size view showing the background; the child controllers' views are placed
        // by the fragment transactions.
        View view = new View(getActivity());

        Drawable background = backgroundDrawable;

        if (background == null)
            background = ContextCompat.getDrawable(getContext(), R.drawable.bkg_content);

        view.setBackground(background);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY));
        return view;
    }

    @Override
    public void onDestroy()
    {
        // With an empty stack this returns early, after calling super.onDestroy().
        if(controllerStack.isEmpty())
        {
            super.onDestroy();
            return;
        }

        // Drops the references to the child controllers once the navigation controller is
        // destroyed.
        controllerStack.clear();
        topController = null;

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Until the top has been shown once, a visibility change shows it without animation; after
        // that the change is forwarded to the top. Nothing is shown while the stack is empty.
        if (!showingTop && !controllerStack.isEmpty())
        {
            ViewController newController = controllerStack.peek();

            if (getFragmentManager() != null)
            {
                showController(newController, true, false);
            }
        }
        else if (topController != null)
        {
            topController.onHiddenChanged(hidden);
        }
    }

    /**
     * Forwards to the visible controller; with none it reports the key as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        ViewController top = topController;

        return (top != null ? top.onKeyDown(keyCode, event) : false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        ViewController top = topController;

        return (top != null ? top.onKeyUp(keyCode, event) : false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // nothing to show until a controller has been pushed
        if(controllerStack.isEmpty())
            return;

        if (!showingTop)
        {
            ViewController newController = controllerStack.peek();

            if (getFragmentManager() != null)
            {
                showController(newController, true, false);
            }
        }
        else if (topController != null)
        {
            topController.onStart();
        }
    }

    /**
     * The child is stopped before this controller's own onStop runs, reversing the order used in
     * onStart.
     */
    @Override
    public void onStop()
    {
        if (topController != null)
        {
            topController.onStop();
        }

        super.onStop();
    }
}
