/*
 * Gives support-library fragments a shared lifecycle and a set of view, resource, navigation and
 * logging helpers. Subclasses supply a layout id and an initUI() body. The base class inflates the
 * layout, caches the activity, application context and root view, and triggers initialisation. The
 * flags isPrepared, isLoad and isVisibleToUser are updated by onCreateView, setUserVisibleHint,
 * onActivityCreated and onDestroyView so that initUI() runs once per view. Helpers that read
 * rootView, context or activity depend on onActivityCreated having run, so call them from initUI()
 * or later.
 */
package com.selmenia.library.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmenia.library.toolkit.UIKit;

/**
 * Base fragment that inflates the layout from setContentView() and runs onCreateBefore() then
 * initUI() once per view. This happens when the activity is created, or on first visibility if the
 * "viewpager" argument is true. The id(...) methods select a current view that the chained helpers
 * act on. Each helper does nothing when no view is selected or the view has the wrong type.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Argument key holding a container view id. pushFragment(BaseFragment) adds into that
     * container only when the stored id is positive.
     */
    public static final String EXTRA_CONTAINER_ID = "extra_container_id";
    /**
     * These three fields are set in onActivityCreated and are null before it.
     */
    public View rootView;
    public Context context;
    public FragmentActivity activity;
    /**
     * Target of the chained helpers. It is chosen by id(...) and cleared in onDestroyView.
     */
    protected View currentView;
    /**
     * True from onCreateView until onDestroyView; lazy loads wait for it.
     */
    protected boolean isPrepared;
    /**
     * True once initUI() has run for the current view.
     */
    protected boolean isLoad;
    /**
     * The last visibility hint given; a visible hint that comes before the view is inflated is
     * acted on in onActivityCreated.
     */
    protected boolean isVisibleToUser;
    /**
     * Kept from onCreateView for the include(...) helpers, which need it to be set first.
     */
    protected LayoutInflater inflater;
    /**
     * Simple name of the concrete subclass, set in onActivityCreated and used as the log tag by
     * the xLogs helpers.
     */
    protected String TAG;

    /**
     * The view is marked as prepared before it is returned, so a visible hint arriving after this
     * point can load lazily. attachToRoot is false because the fragment manager attaches the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        isPrepared = true;
        return inflater.inflate(setContentView(), container, false);
    }

    /**
     * Adds rather than replaces, so earlier fragments in the container stay underneath. commit()
     * is asynchronous and throws if it is called after the activity state has been saved.
     */
    protected void pushFragment(@IdRes int containerId, Fragment fragment) {
        getFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    /**
     * Reads the container id from this fragment's own arguments. With no arguments, or an id of 0
     * or less, nothing is pushed and no error is raised.
     */
    protected void pushFragment(BaseFragment fragment) {
        if (getArguments() != null && getArguments().getInt(EXTRA_CONTAINER_ID, 0) > 0) {
            pushFragment(getArguments().getInt(EXTRA_CONTAINER_ID), fragment);
        }
    }

    /**
     * Without a true "viewpager" argument, initialisation always runs here. Inside a pager it runs
     * here only if a visible hint has already arrived; otherwise a later visible hint triggers it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        activity = getActivity();
        rootView = getView();
        TAG = getClass().getSimpleName();
        if (getArguments() == null || !getArguments().getBoolean("viewpager", false))
            loadThings(false);
        else if (isVisibleToUser)
            loadThings(true);
    }

    /**
     * Only a visible hint can start a load; a hidden hint just records the state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // This can run before onCreateView; loadThings then returns because isPrepared is still
        // false, and onActivityCreated loads instead.
        if (getUserVisibleHint())
            loadThings(getUserVisibleHint());
    }

    /**
     * Non-lazy calls always run. Lazy calls run only after inflation and only once per view,
     * because isLoad stays true until the view is destroyed. A non-lazy call also sets isLoad, so
     * later visibility changes don't repeat initUI().
     */
    private void loadThings(boolean isLazy) {
        // Example: in a pager, the first visible hint after inflation loads. A second visible hint
        // returns here because isLoad is already true.
        if (isLazy && (!isPrepared || isLoad))
            return;
        // onCreateBefore() runs ahead of initUI(), so a subclass can prepare state that initUI()
        // reads.
        onCreateBefore();
        initUI();
        isLoad = true;
    }

    /**
     * Empty by default; override it to run work just before each initUI().
     */
    public void onCreateBefore() {

    }

    /**
     * Selects the view for the calls chained after it, e.g. id(someId).text("Hi").visible().
     */
    public final BaseFragment id(@NonNull View view) {
        currentView = view;
        return this;
    }

    /**
     * Looks the id up under rootView. An id that is not found gives a null selection, which turns
     * the following helpers into no-ops.
     */
    public final BaseFragment id(@IdRes int viewId) {
        return id(viewId(viewId));
    }


    public final BaseFragment tag(Object tag) {
        if (null != currentView) {
            currentView.setTag(tag);
        }
        return this;
    }

    public final BaseFragment tag(@IdRes int key, Object tag) {
        if (null != currentView) {
            currentView.setTag(key, tag);
        }
        return this;
    }

    /**
     * Returns null both when nothing is selected and when the view has no tag, so callers can't
     * tell the two apart.
     */
    public final Object tag() {
        if (null != currentView) {
            return currentView.getTag();
        }
        return null;
    }

    public final Object tag(@IdRes int key) {
        if (null != currentView) {
            return currentView.getTag(key);
        }
        return null;
    }

    /**
     * A selection that is not a CompoundButton reports false, the same as an unchecked button.
     */
    public final boolean check() {
        if (null != currentView && currentView instanceof CompoundButton) {
            return ((CompoundButton) currentView).isChecked();
        }
        return false;
    }

    public final void check(boolean check) {
        if (null != currentView && currentView instanceof CompoundButton) {
            ((CompoundButton) currentView).setChecked(check);
        }
    }


    /**
     * Searches the child fragment manager, while fragmentTag searches this fragment's own manager.
     * The cast is unchecked, so a wrong T fails with ClassCastException where the caller assigns
     * the result.
     */
    public <T extends Fragment> T fragmentId(@IdRes int id) {
        return (T) getChildFragmentManager().findFragmentById(id);
    }

    public <T extends Fragment> T fragmentTag(@NonNull String tag) {
        return (T) getFragmentManager().findFragmentByTag(tag);
    }

    public final BaseFragment text(@NonNull String text) {
        if (null != currentView && currentView instanceof TextView) {
            ((TextView) currentView).setText(text);
        }
        return this;
    }

    /**
     * The string is parsed as HTML, so tags such as <b> render as styling instead of literal text.
     */
    public final BaseFragment textHTML(@NonNull String html) {
        if (null != currentView && currentView instanceof TextView) {
            ((TextView) currentView).setText(Html.fromHtml(html));
        }
        return this;
    }

    public final BaseFragment alpha(float alpha) {
        if (null != currentView) {
            currentView.setAlpha(alpha);
        }
        return this;
    }

    public final BaseFragment click(@NonNull View.OnClickListener listener) {
        if (null != currentView) {
            currentView.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * An unknown resource id yields an empty string through string(), so the view is cleared
     * instead of an exception being thrown.
     */
    public final BaseFragment text(@StringRes int resId) {
        return text(string(resId));
    }

    /**
     * An unknown color id resolves to -1 in color(), which as an ARGB value is opaque white.
     */
    public final BaseFragment textColor(@ColorRes int colorId) {
        if (null != currentView) {
            if (currentView instanceof TextView) {
                ((TextView) currentView).setTextColor(color(colorId));
            } else if (currentView instanceof Button) {
                ((Button) currentView).setTextColor(color(colorId));
            }
        }
        return this;
    }

    public final BaseFragment image(@DrawableRes int resId) {
        if (null != currentView && currentView instanceof ImageView) {
            ((ImageView) currentView).setImageResource(resId);
        }
        return this;
    }

    /**
     * GONE also removes the view from layout, while INVISIBLE keeps its space.
     */
    public final BaseFragment gone() {
        if (null != currentView) {
            currentView.setVisibility(View.GONE);
        }
        return this;
    }

    public final BaseFragment visible() {
        if (null != currentView) {
            currentView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public final BaseFragment invisible() {
        if (null != currentView) {
            currentView.setVisibility(View.INVISIBLE);
        }
        return this;
    }

    /**
     * Each push variant stores the title as Intent.EXTRA_TITLE; this form sends an empty title.
     */
    public void push(Class<? extends Activity> cls) {
        this.push(cls, "");
    }

    public void push(Class<? extends Activity> cls, String title) {
        this.push(new Intent(context, cls), title);
    }

    public void push(Intent intent, String title) {
        startActivity(intent.putExtra(Intent.EXTRA_TITLE, title));
    }


    /**
     * The result comes back to this fragment's onActivityResult with the same requestCode.
     */
    protected void getResult(Intent intent, String title, int requestCode) {
        startActivityForResult(intent.putExtra(Intent.EXTRA_TITLE, title), requestCode);
    }

    protected void getResult(Intent intent, int requestCode) {
        getResult(intent, "", requestCode);
    }

    /**
     * Built on the application context set in onActivityCreated.
     */
    protected Intent buildIntent(Class<? extends Activity> cls) {
        return new Intent(context, cls);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the selection makes the chained helpers no-ops instead of touching a destroyed
        // view. A recreated view is inflated and initialised again.
        currentView = null;
        isPrepared = false;
        isLoad = false;
    }

    /**
     * These log through UIKit with TAG, which stays unset until onActivityCreated.
     */
    public void eLogs(@NonNull String message) {
        UIKit.eLog(TAG, message);
    }

    public void iLogs(@NonNull String message) {
        UIKit.iLog(TAG, message);
    }

    public void wLogs(@NonNull String message) {
        UIKit.wLog(TAG, message);
    }

    public void dLogs(@NonNull String message) {
        UIKit.dLog(TAG, message);
    }

    /**
     * A missing id prints the stack trace and returns an empty string, so callers never receive
     * null.
     */
    public String string(@StringRes int resId) {
        String string = "";
        try {
            string = getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * A missing id returns -1, which is also the real value of opaque white, so the two results
     * can't be told apart.
     */
    public int color(@ColorRes int colorId) {
        int color = -1;
        try {
            color = getResources().getColor(colorId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return color;
    }

    protected void toastShort(@NonNull String text) {
        UIKit.toastShort(text);
    }

    /**
     * Finishes the host activity, not just this fragment. getActivity() is null once the fragment
     * is detached.
     */
    protected void finish() {
        getActivity().finish();
    }

    protected void toastLong(@NonNull String text) {
        UIKit.toastLong(text);
    }

    /**
     * Returns the layout resource that onCreateView inflates.
     */
    public abstract int setContentView();

    /**
     * 初始化界面
     */
    public abstract void initUI();

    public String etString(@NonNull EditText editText) {
        return null == editText ? "" : editText.getText().toString().trim();
    }

    /**
     * Uses the application context, so onActivityCreated must have run first. Callers cast the
     * result to the service type they asked for.
     */
    public Object service(@NonNull String service) {
        return context.getSystemService(service);
    }


    /**
     * Searches only within rootView. An id that is not in the layout returns null, and the generic
     * cast is unchecked.
     */
    public <T extends View> T viewId(@IdRes int viewId) {
        return (T) rootView.findViewById(viewId);
    }

    /**
     * Changes the host activity's window, so the change affects every fragment shown in it.
     */
    protected void fullScreen() {
        activity.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void noTitle() {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * With no parent, layout_ params on the inflated root element are ignored.
     */
    protected View include(@LayoutRes int layoutId) {
        return include(layoutId, null);
    }

    protected View include(@LayoutRes int layoutId, @NonNull ViewGroup viewGroup) {
        return include(layoutId, viewGroup, false);
    }

    /**
     * When attachToRoot is true, the inflated view is added to viewGroup and viewGroup is returned
     * instead of the inflated view.
     */
    protected View include(@LayoutRes int layoutId, @NonNull ViewGroup viewGroup, boolean attachToRoot) {
        return inflater.inflate(layoutId, viewGroup, attachToRoot);
    }

    /**
     * Returns an empty string when the id is missing or the view isn't an EditText; otherwise it
     * returns the trimmed text.
     */
    public String getEditText(@IdRes int id) {
        View view = viewId(id);
        if (null != view && view instanceof EditText) {
            return getEditText((EditText) view);
        }
        return "";
    }

    public String getEditText(EditText text) {
        if (null != text) {
            return text.getText().toString().trim();
        }
        return "";
    }
}
