/*
 * Turns a platform spring effect on or off for scrolling views by resolving and calling
 * setSpringEffect methods through reflection. setSpringEffect routes by view type: list and scroll
 * views get their own one-argument method, while RecyclerView and NestedScrollView have their
 * private OverScroller read out by field name and passed to setOverScrollerSpringEffect, which
 * also pushes the stored spring constants. The resolved Method objects sit in static fields shared
 * by every path. The OverScroller path uses whatever initSpringMethods last stored, so that lookup
 * runs before each scroller is configured.
 */
package com.vivo.springkit.nestedScroll;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.springkit.debug.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SpringEffectHelper {
    /**
     * Shared by both lookup paths: initSpringMethods stores the OverScroller method taking
     * (Context, boolean), and initViewSpringMethod overwrites it with a view method taking only a
     * boolean, so its arity depends on which path ran last.
     */
    private static Method springEffectMethod;
    private static Method springEffectParamMethod;
    private static Method viewSpringEffectMethod;
    /**
     * Starts true so the seven-argument parameter method is looked up once; it is cleared only
     * after that lookup succeeds, so a failed lookup is retried on the next call.
     */
    private static boolean springParamPending = true;
    /**
     * Default spring constants handed to setSpringEffectParam when a scroller is enabled; see the
     * argument order there.
     */
    private static double springMass = 1.0d;
    private static double springTension = 2.2d;
    private static double springFriction = 26.0d;
    private static double springMaxDistance = 176.0d;
    private static double springCoefficient = 28.0d;
    private static double springMaxVelocity = 176.0d;

    // Resolves the platform's hidden spring methods on OverScroller via reflection.
    private static boolean initSpringMethods() {
        boolean res = false;
        try {
            Class<?> mOverScrollerClass = Class.forName("android.widget.OverScroller");
            springEffectMethod = mOverScrollerClass.getMethod("setSpringEffect", Context.class, Boolean.TYPE);
            // The result is true only on the call that first resolves setSpringEffectParam; later
            // calls re-resolve setSpringEffect but report false.
            if (springParamPending) {
                // Unlike getMethod above, getDeclaredMethod also finds non-public methods, but
                // only those declared on OverScroller itself.
                springEffectParamMethod = mOverScrollerClass.getDeclaredMethod("setSpringEffectParam", Context.class, Double.TYPE, Double.TYPE, Double.TYPE, Double.TYPE, Double.TYPE, Double.TYPE);
                springParamPending = false;
                res = true;
            }
        } catch (Exception e) {
            Logger.error("SpringEffectHelper", "initMethod fail e: " + e);
        }
        return res;
    }

    public static boolean setSpringEffect(Context context, View view, boolean springEffect) {
        // These three classes expose their own setSpringEffect(boolean), so the flag goes straight
        // to the view rather than to a scroller.
        if ((view instanceof AbsListView) || (view instanceof ScrollView) || (view instanceof HorizontalScrollView)) {
            boolean res = initViewSpringMethod(view);
            if (springEffectMethod != null) {
                try {
                    springEffectMethod.invoke(view, new Object[]{Boolean.valueOf(springEffect)});
                } catch (Exception e) {
                    Logger.error("SpringEffectHelper", "setSpringEffect e: " + e.getMessage());
                    res = false;
                }
            }
            try {
                if (viewSpringEffectMethod == null) {
                    // With no second method resolved, the result reflects only the lookup and the
                    // first invoke.
                    return res;
                }
                Method method = viewSpringEffectMethod;
                Object[] objArr = new Object[1];
                // This method takes the inverse of the requested flag.
                boolean inverted = false;
                if (!springEffect) {
                    inverted = true;
                }
                objArr[0] = Boolean.valueOf(inverted);
                method.invoke(view, objArr);
                return res;
            } catch (Exception e2) {
                Logger.error("SpringEffectHelper", "setSpringEffect e: " + e2.getMessage());
                return false;
            }
        } else if (view instanceof RecyclerView) {
            return setRecyclerSpringEffect(context, (RecyclerView) view, springEffect);
        } else {
            if (view instanceof NestedScrollView) {
                return setNestedScrollSpringEffect(context, (NestedScrollView) view, springEffect);
            }
            // Any other view type is left untouched and still reported as success.
            return true;
        }
    }

    public static boolean setOverScrollerSpringEffect(Context context, OverScroller mOverScroller, boolean springEffect) {
        boolean res = false;
        if (mOverScroller == null) {
            return false;
        }
        if (springEffectMethod != null) {
            try {
                // Needs springEffectMethod to hold the (Context, boolean) OverScroller method, as
                // initSpringMethods leaves it; a failure here is logged and only lowers the
                // result.
                springEffectMethod.invoke(mOverScroller, new Object[]{context, Boolean.valueOf(springEffect)});
                res = true;
            } catch (Exception e) {
                Logger.error("SpringEffectHelper", "setSpringEffect e: " + e);
            }
        }
        // Parameters are pushed only when enabling; when disabling, the result is just whether the
        // first invoke succeeded.
        if (springEffectParamMethod == null || !springEffect) {
            return res;
        }
        try {
            // Arguments are positional: tension comes before mass here although the fields declare
            // mass first, so reordering changes what the platform receives. Success returns true
            // even if the first invoke failed.
            springEffectParamMethod.invoke(mOverScroller, new Object[]{context, Double.valueOf(springTension), Double.valueOf(springMass), Double.valueOf(springFriction), Double.valueOf(springMaxDistance), Double.valueOf(springCoefficient), Double.valueOf(springMaxVelocity)});
            return true;
        } catch (Exception e2) {
            Logger.error("SpringEffectHelper", "setSpringEffect e: " + e2.getMessage());
            return false;
        }
    }

    private static boolean setNestedScrollSpringEffect(Context content, NestedScrollView scrollView, boolean springEffect) {
        boolean res = false;
        if (scrollView == null) {
            return false;
        }
        // Resolved first so setOverScrollerSpringEffect has its methods; this result is returned
        // only when the field holds no OverScroller, such as null.
        boolean res2 = initSpringMethods();
        try {
            // The scroller field name differs between library versions.
            Field filed;
            try {
                // getDeclaredField searches only the runtime class, so for a NestedScrollView
                // subclass both lookups throw and the catch returns false.
                filed = scrollView.getClass().getDeclaredField("mScroller");
            } catch (NoSuchFieldException e) {
                filed = scrollView.getClass().getDeclaredField("mOverScroller");
            }
            filed.setAccessible(true);
            Object object = filed.get(scrollView);
            if (object instanceof OverScroller) {
                res = setOverScrollerSpringEffect(content, (OverScroller) object, springEffect);
            } else {
                res = res2;
            }
            return res;
        } catch (Exception e2) {
            Logger.error("SpringEffectHelper", "nestedScrollView exception : " + e2.getMessage());
            return res;
        }
    }

    private static boolean setRecyclerSpringEffect(Context content, RecyclerView recyclerView, boolean springEffect) {
        boolean res = false;
        if (recyclerView == null) {
            return false;
        }
        boolean res2 = initSpringMethods();
        try {
            // The scroller sits inside the private mViewFlinger, found on the runtime class only;
            // a null flinger makes getClass throw, which the catch turns into false.
            Field mViewFlingerFiled = recyclerView.getClass().getDeclaredField("mViewFlinger");
            mViewFlingerFiled.setAccessible(true);
            Object mViewFlinger = mViewFlingerFiled.get(recyclerView);
            Class<?> mClass = mViewFlinger.getClass();
            // The scroller field name differs between library versions.
            Field filed = null;
            try {
                filed = mClass.getDeclaredField("mScroller");
            } catch (NoSuchFieldException e) {
                filed = mClass.getDeclaredField("mOverScroller");
            }
            filed.setAccessible(true);
            Object object = filed.get(mViewFlinger);
            if (object instanceof OverScroller) {
                res = setOverScrollerSpringEffect(content, (OverScroller) object, springEffect);
            } else {
                res = res2;
            }
            return res;
        } catch (Exception e2) {
            Logger.error("SpringEffectHelper", "flinger exception : " + e2.getMessage());
            return res;
        }
    }

    private static boolean initViewSpringMethod(View view) {
        boolean res = false;
        try {
            // Each branch looks up the public setSpringEffect(boolean) on the exact framework
            // class; a view of none of the three types leaves the field as it was yet still
            // returns true.
            if (view instanceof AbsListView) {
                springEffectMethod = Class.forName("android.widget.AbsListView").getMethod("setSpringEffect", new Class[]{Boolean.TYPE});
            } else if (view instanceof ScrollView) {
                springEffectMethod = Class.forName("android.widget.ScrollView").getMethod("setSpringEffect", new Class[]{Boolean.TYPE});
            } else if (view instanceof HorizontalScrollView) {
                springEffectMethod = Class.forName("android.widget.HorizontalScrollView").getMethod("setSpringEffect", new Class[]{Boolean.TYPE});
            }
            res = true;
        } catch (Exception e) {
            Logger.error("SpringEffectHelper", "initMethod fail e: " + e.getMessage());
        }
        return res;
    }
}
