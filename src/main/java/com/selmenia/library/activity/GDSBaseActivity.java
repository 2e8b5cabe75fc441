package com.selmenia.library.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.selmenia.library.toolkit.UIKit;

/**
 * Base activity, the twin of BaseFragment: runs onCreateBefore(), sets the layout from
 * getLayout(), then runs initUI(). The id(...) methods select a current view that the chained
 * helpers act on; each helper does nothing when no view is selected.
 */
public abstract class GDSBaseActivity extends AppCompatActivity {
    public Context context;
    protected View currentView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        onCreateBefore(savedInstanceState);
        setContentView(getLayout());
        initUI();
    }

    /**
     * Hook run before the layout is set; empty by default.
     */
    public void onCreateBefore(@Nullable Bundle savedInstanceState) {

    }

    @LayoutRes
    public abstract int getLayout();

    /**
     * 初始化界面
     */
    public abstract void initUI();

    public final GDSBaseActivity id(@NonNull View view) {
        currentView = view;
        return this;
    }

    public final GDSBaseActivity id(@IdRes int viewId) {
        return id(viewId(viewId));
    }

    public final GDSBaseActivity gone() {
        if (null != currentView) {
            currentView.setVisibility(View.GONE);
        }
        return this;
    }

    public final GDSBaseActivity visible() {
        if (null != currentView) {
            currentView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public <T extends View> T viewId(@IdRes int viewId) {
        return (T) findViewById(viewId);
    }

    /**
     * Returns "" when the resource is missing; the exception is only printed.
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

    protected void toastShort(@NonNull String text) {
        UIKit.toastShort(text);
    }
}
