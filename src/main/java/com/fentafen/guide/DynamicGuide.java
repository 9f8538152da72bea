/*
 * Shows a one-time tutorial bubble above or below a target view, and records in SharedPreferences,
 * per preference key, that it was shown. tryShowGuide checks and sets that flag, then hands off to
 * showBubble, deferring with post when the target has no size yet. showBubble builds a PopupWindow
 * holding a themed card and a triangular ArrowView, measures it, positions it against the target's
 * screen location and aims the arrow at the target's center. A single static popup reference is
 * shared so a tap on the card can dismiss it, and the dismiss listener clears it.
 */
package com.fentafen.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fentafen.Theme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

public class DynamicGuide {

  private static final String SP_NAME = "dynamic_guide";
  /**
   * Latest popup shown: set in showBubble, nulled by its dismiss listener and read by the card's
   * click handler.
   */
  private static PopupWindow bubblePopup;

  public static boolean tryShowGuide(Activity activity, View targetView, String prefKey, String title, String content) {
    if (activity == null || targetView == null) {
      return false;
    }
    SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    if (sp.getBoolean(prefKey, false)) {
      return false;
    }
    // The flag is written before the bubble is shown, so the guide counts as seen even if the
    // deferred display never happens; a true result means display was shown or queued.
    sp.edit().putBoolean(prefKey, true).apply();

    // Defer until the target view has been laid out
    if (targetView.getWidth() == 0 || targetView.getHeight() == 0) {
      // post queues the display behind pending layout work, so showBubble reads the target's
      // laid-out size and position.
      targetView.post(() -> showBubble(activity, targetView, title, content));
    } else {
      showBubble(activity, targetView, title, content);
    }
    return true;
  }

  private static void showBubble(Activity activity, View targetView, String title, String content) {
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    Point screenSize = new Point();
    wm.getDefaultDisplay().getSize(screenSize);
    int screenWidth = screenSize.x;

    // The bubble width is fixed at two thirds of the screen width, for example 720 px on a 1080 px
    // screen.
    int maxWidth = screenWidth * 2 / 3;
    int popupWidth = maxWidth;

    FrameLayout container = new FrameLayout(activity);
    int arrowHeight = dp(activity, 12);
    int gap = dp(activity, 8);
    int containerTopPadding = gap;
    container.setPadding(0, containerTopPadding, 0, 0);

    MaterialCardView cardView = createCardView(activity, title, content, popupWidth);
    ArrowView arrowView = new ArrowView(activity);
    arrowView.setColor(Theme.secondaryContainer);

    container.addView(cardView);
    container.addView(arrowView);

    bubblePopup = new PopupWindow(container, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    bubblePopup.setBackgroundDrawable(null);
    bubblePopup.setOutsideTouchable(false);
    bubblePopup.setFocusable(true);
    bubblePopup.setOnDismissListener(() -> bubblePopup = null);

    // The container is measured at exactly popupWidth with unbounded height, because the popup is
    // WRAP_CONTENT and placing it above the target needs its height first.
    container.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
    int popupHeight = container.getMeasuredHeight();

    int[] targetLocation = new int[2];
    targetView.getLocationOnScreen(targetLocation);
    int targetX = targetLocation[0];
    int targetY = targetLocation[1];
    int targetCenterX = targetX + targetView.getWidth() / 2;

    int popupX = targetCenterX - popupWidth / 2;
    // Placement above the target is tried first, leaving an 8dp gap between the bubble's bottom
    // and the target's top.
    int popupY = targetY - popupHeight - gap;

    int minMargin = dp(activity, 16);

    // Horizontal clamping keeps a 16dp margin from both screen edges. At density 3, where
    // minMargin is 48 px, a target centered at x=100 gives popupX = 100 - 360 = -260, which is
    // raised to 48.
    if (popupX < minMargin) popupX = minMargin;
    if (popupX + popupWidth > screenWidth - minMargin) {
      popupX = screenWidth - popupWidth - minMargin;
    }

    // Not enough room above the target: show the bubble below it
    boolean pointUp = false;
    if (popupY < minMargin) {
      popupY = targetY + targetView.getHeight() + gap;
      pointUp = true;
    }

    // This is the left edge of the 24dp arrow, relative to the popup, chosen so the arrow's center
    // sits under the target center. Continuing the example, 100 - 48 - 36 = 16 is clamped up to
    // 48, and the right bound is 720 - 72 - 24 = 624.
    int arrowX = targetCenterX - popupX - dp(activity, 12);
    int arrowWidth = dp(activity, 24);
    int cardPadding = dp(activity, 8);
    int arrowLeftBoundary = minMargin;
    int arrowRightBoundary = popupWidth - arrowWidth - cardPadding;

    if (arrowX < arrowLeftBoundary) arrowX = arrowLeftBoundary;
    if (arrowX > arrowRightBoundary) arrowX = arrowRightBoundary;

    FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(arrowWidth, arrowHeight);
    arrowParams.leftMargin = arrowX;

    if (pointUp) {
      // When pointing up, the arrow is lifted 4dp above the container's content top, and the card
      // below gets a 4dp top margin.
      arrowParams.topMargin = -dp(activity, 4);
      arrowView.setPointUp(true);
    } else {
      // When pointing down, the arrow's 12dp height ends at the measured popupHeight.
      arrowParams.topMargin = popupHeight - dp(activity, 12);
      arrowView.setPointUp(false);
    }
    arrowView.setLayoutParams(arrowParams);

    FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (pointUp) {
      cardParams.topMargin = dp(activity, 4);
    } else {
      cardParams.topMargin = 0;
    }
    cardView.setLayoutParams(cardParams);

    Window window = activity.getWindow();
    View decorView = window.getDecorView();
    bubblePopup.showAtLocation(decorView, Gravity.NO_GRAVITY, popupX, popupY);
    // Captured so the detach listener dismisses this popup even after bubblePopup is cleared or
    // replaced by a later bubble.
    final PopupWindow shownPopup = bubblePopup;
    decorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        // When the activity's decor view leaves its window, the popup is dismissed and the
        // listener removes itself, so it fires only once.
        v.removeOnAttachStateChangeListener(this);
        if (shownPopup.isShowing()) {
          shownPopup.dismiss();
        }
      }
    });
  }

  private static MaterialCardView createCardView(Context context, String title, String content, int width) {
    MaterialCardView card = new MaterialCardView(context);
    card.setRadius(dp(context, 12));
    card.setCardElevation(0);
    card.setStrokeWidth(0);
    card.setContentPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
    card.setCardBackgroundColor(Theme.secondaryContainer);

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    card.setLayoutParams(params);

    LinearLayout cardContent = new LinearLayout(context);
    cardContent.setOrientation(LinearLayout.VERTICAL);

    if (title != null && !title.isEmpty()) {
      MaterialTextView tvTitle = new MaterialTextView(context);
      tvTitle.setText(title);
      tvTitle.setTextSize(14);
      tvTitle.setTextColor(Theme.onSecondaryContainer);
      tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
      tvTitle.setGravity(Gravity.CENTER);
      cardContent.addView(tvTitle);
    }

    MaterialTextView tvContent = new MaterialTextView(context);
    tvContent.setText(content);
    tvContent.setTextSize(13);
    tvContent.setTextColor(Theme.onSecondaryContainer);
    tvContent.setGravity(Gravity.CENTER);
    // The gap under the title is added only when a title exists, so a card with only content has
    // no extra top offset.
    if (title != null && !title.isEmpty()) {
      tvContent.setPadding(0, dp(context, 8), 0, 0);
    }
    cardContent.addView(tvContent);

    card.addView(cardContent);
    // Tapping the card dismisses whichever popup bubblePopup refers to at that moment.
    card.setOnClickListener(v -> {
      if (bubblePopup != null && bubblePopup.isShowing()) {
        bubblePopup.dismiss();
      }
    });
    return card;
  }

  private static int dp(Context context, int dp) {
    // Converts dp to pixels and truncates; at density 2.75, 12dp gives 33 px and 8dp gives 22 px.
    return (int) (dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Draws a filled triangle spanning its whole bounds in the color given to setColor, with the
   * apex at top center when pointUp is set and at bottom center otherwise.
   */
  private static class ArrowView extends View {
    private boolean pointUp = true;
    private int color;
    private Paint paint;

    public ArrowView(Context context) {
      super(context);
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
      this.color = color;
      paint.setColor(color);
      invalidate();
    }

    public void setPointUp(boolean pointUp) {
      this.pointUp = pointUp;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int width = getWidth();
      int height = getHeight();
      Path path = new Path();
      if (pointUp) {
        path.moveTo(width / 2f, 0);
        path.lineTo(0, height);
        path.lineTo(width, height);
      } else {
        path.moveTo(width / 2f, height);
        path.lineTo(0, 0);
        path.lineTo(width, 0);
      }
      path.close();
      canvas.drawPath(path, paint);
    }
  }
}
