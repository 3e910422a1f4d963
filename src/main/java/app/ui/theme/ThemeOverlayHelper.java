package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import material.Attr;

/**
 * Provides functionality for picking up overlay-themes specified in XML layouts.
 */
public class ThemeOverlayHelper {
   /**
    * Index order matters: slot 0 is android:theme and slot 1 is the app-level theme, as read in
    * resolveThemeResId.
    */
   private static final int[] themeAttrs = { android.R.attr.theme, Attr.theme };
   private static final int[] overlayAttrs = { Attr.materialThemeOverlay };

   ///////////////////////////////////////////////////////////////////////

   private static int resolveThemeResId(Context context, AttributeSet attributeSet) {
      // Prefers android:theme and falls back to the app-level theme attribute.
      TypedArray themeArray = context.obtainStyledAttributes(attributeSet, themeAttrs);
      int coreThemeResId = themeArray.getResourceId(0, 0);
      int themeResId = themeArray.getResourceId(1, 0);

      themeArray.recycle();
      return coreThemeResId == 0 ? themeResId : coreThemeResId;
   }

   ///////////////////////////////////////////////////////////////////////

   private static int resolveOverlayResId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
      // Unlike the theme lookup, this one also honours the default style attribute and resource,
      // so a style can supply the overlay.
      TypedArray themeArray = context.obtainStyledAttributes(attributeSet, overlayAttrs, defStyleAttr, defStyleRes);
      int themeOverlayResId = themeArray.getResourceId(0, 0);

      themeArray.recycle();
      return themeOverlayResId;
   }

   ///////////////////////////////////////////////////////////////////////

   public static Context wrapWithTheme(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
      // Zero means no overlay was set in the layout or the default style, because getResourceId
      // falls back to 0.
      int layoutOverlayResId = resolveOverlayResId(context, attributeSet, defStyleAttr, defStyleRes);
      // Comparing with the wrapper's own theme keeps the same overlay from being stacked again on
      // nested views.
      boolean sameOverlayResIdAssigned = context instanceof ContextThemeWrapper
            && layoutOverlayResId == ((ContextThemeWrapper)context).getThemeResId();

      if(layoutOverlayResId == 0 || sameOverlayResIdAssigned) {
         // Returns unchanged 'context' if either:
         // 1) no overlay-resource was specified at all
         // 2) the context already wraps the same overlay resource
         return context;
      }

      // Wraps the context with the overlay and re-applies the theme given in the layout on top.
      Context inflationContext = new ContextThemeWrapper(context, layoutOverlayResId);
      // The layout theme is looked up against the original context. It is applied with force=true,
      // so its values override the overlay's.
      int contextResId = resolveThemeResId(context, attributeSet);

      if(contextResId != 0) {
         inflationContext.getTheme().applyStyle(contextResId, true);
      }

      return inflationContext;
   }
}
