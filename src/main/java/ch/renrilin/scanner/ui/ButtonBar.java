package ch.renrilin.scanner.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The ButtonBar class shows a horizontal row of image buttons, one of them being active,
 * with the label of the active button below the row or in an external text view
 */
public class ButtonBar extends LinearLayout {

  /**
   * The interface for the listener that is called when a button is clicked
   */
  public interface OnClickListener{
    public boolean onClick(int index);
  }

  private static final boolean LOG = false;

  /** Texts for labels */
  private List<Integer> texts = new ArrayList<Integer>();

  /** on resources for drawables */
  private List<Integer> onDrawables  = new ArrayList<Integer>();

  /** off resources for drawable */
  private List<Integer> offDrawables  = new ArrayList<Integer>();

  /** color for label */
  private int color = 0;
 
  /** margin on each side, used when the text layout has no width yet */ 
  private int innerMargin = 0;

  /** size for drawable */
  private int imageSize = LayoutParams.WRAP_CONTENT;

  /** current active button
    * 0 if on the first, 1 on the second, -1 if none is active */
  private int active = 0;

  /** true if the text is visible */ 
  private boolean textVisible = true;

  private TextView embeddedTextView;
  private FrameLayout embeddedTextLayout;
  private TextView externalTextView;

  private LinearLayout buttonLayout;
  
  /** Padding top value, default is 0*/
  private int paddingTop = 0;
  
  /** Padding bottom value, default is 0*/
  private int paddingBottom = 0;
  
  private float offItemsAlpha = 1.0f;
  
  /** Callback to call when button is clicked */
  private OnClickListener listener;

  /** true if clic is enabled */
  private boolean isClickEnabled = true;

  public ButtonBar(Context context) {
    super(context);

    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);

    buttonLayout = new LinearLayout(getContext());
    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

    embeddedTextLayout = new FrameLayout(getContext());
    embeddedTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

    embeddedTextView = new TextView(getContext());
    embeddedTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    embeddedTextLayout.addView(embeddedTextView);

    if (color != 0) {
      setTextColor(color);
    }

    // Applies the initial visibility. No external text view can be set yet, so the embedded label
    // is shown.
    setTextVisible(textVisible);

    addView(buttonLayout);
    addView(embeddedTextLayout);
  }

  public void enableClick(boolean enabled) {
    isClickEnabled = enabled;
  }

  /**
   * Enables the text below the buttons (either embedded one or external)
   */  
  public void setTextVisible(boolean visible) {
    textVisible = visible;
    if (textVisible) {
      if (externalTextView == null) {
        //in the middle
        embeddedTextLayout.setVisibility(View.VISIBLE);
      } else {
        embeddedTextLayout.setVisibility(View.GONE);
        externalTextView.setVisibility(View.VISIBLE);
      }
    } else {
      embeddedTextLayout.setVisibility(View.GONE);
      if (externalTextView != null) {
        // The external view is made INVISIBLE rather than GONE so it keeps its space in its own
        // layout.
        externalTextView.setVisibility(View.INVISIBLE);
      }
    }
  }

  public void setOnClickListener(ButtonBar.OnClickListener listener) {
    this.listener = listener;
  }

  /**
   * Set the text view when it's external to the ButtonBar
   */  
  public void setTextView(TextView textView) {
    // Call this before setTextColor, which styles whichever view is current when it runs.
    this.externalTextView = textView;
    if (externalTextView == null) {
      embeddedTextLayout.setVisibility(View.VISIBLE);
    } else {
      embeddedTextLayout.setVisibility(View.GONE);
    }
  }
  
  /**
   * Set image dimension for each ImageView drawables
   */
  public void setImageSize(int size) {
    imageSize = size;
    for (int i=0; i<buttonLayout.getChildCount(); i++) {
      // Each child is a container whose first child is the ImageView, as built by getNewButton.
      ImageView image = (ImageView) ((ViewGroup)buttonLayout.getChildAt(i)).getChildAt(0);
      image.getLayoutParams().width = imageSize;
      image.getLayoutParams().height = imageSize;
    }
  }

  public void setTextColor(int color) {
    this.color = color;
    if (externalTextView == null) {
      embeddedTextView.setTextColor(color);
    }
    else {
      externalTextView.setTextColor(color);
    }
  }

  public void setTextSizePx(int px) {
    if (externalTextView == null) {
      embeddedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }
  }

  public int getActiveButton() {
    return active;
  }

  public void setOffItemsAlpha(float alpha) {
    offItemsAlpha = alpha;
  }
  
  private void refresh() {
    int childCount = buttonLayout.getChildCount();

    // Active -1 shows no label. A hidden active button also clears the label.
    boolean visible = (active >= 0);
    int gone = 0;
    // Counts the hidden buttons before the active one, giving the active button's position among
    // the visible buttons.
    int gone_before = 0;
    for (int i=0; i < childCount; i++) {
      ViewGroup container = (ViewGroup)buttonLayout.getChildAt(i);
      if (container.getVisibility() == View.GONE) {
        gone++;
        if (i < active)
          gone_before++;
        else if (i == active)
          visible = false;
      }
      // texts, onDrawables and offDrawables are indexed like the children. add() appends to all
      // four together.
      if (i == active) {
        ((ImageView)container.getChildAt(0)).setAlpha(1.0f);
        ((ImageView)container.getChildAt(0)).setBackgroundResource(onDrawables.get(i));
      } else {
        ((ImageView)container.getChildAt(0)).setAlpha(offItemsAlpha);
        ((ImageView)container.getChildAt(0)).setBackgroundResource(offDrawables.get(i));
      }
    }

    TextView textView;
    if (externalTextView == null) {
      textView = embeddedTextView;
    }
    else {
      textView = externalTextView;
    }
    if (visible) {
      textView.setText(texts.get(active));
      // Measuring unspecified gives the text a measured width before layout, which the centering
      // below needs.
      textView.measure(0,0);
    }
    else {
      textView.setText("");
    }

    if (externalTextView == null) {
      //align H center of text with current active one
      int visibleCount = childCount - gone;
      int active_flow = active - gone_before;
  
      //while not visible these values are 0 so fallback is mandatory to make this computation
      int w = embeddedTextLayout.getWidth();
      // innerMargin is applied on both sides.
      if (w == 0)
        w = Math.round(getWidth() - 2*innerMargin);
      float whole_width = w;
      float offset = whole_width / visibleCount;
  
      // Centers the text under the active button's slot. For example, w=300 with 3 visible buttons
      // gives offset=100. With active_flow=1 and a text width of 60, this is 100 + 50 - 30 = 120.
      int translation = Math.round(offset * active_flow + offset / 2 - embeddedTextView.getMeasuredWidth() / 2.0f);
      // The result is kept within 0 to w minus the text width, so the label stays inside the bar.
      if (translation < 0) {
        //text is too left
        translation = 0;
      }
      else if (translation > w - embeddedTextView.getMeasuredWidth()) {
        //text is too right
        translation = w - embeddedTextView.getMeasuredWidth();
      }
      // The left padding shifts the label inside its full-width frame.
      embeddedTextLayout.setPadding(translation, 0, 0, 0);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The real widths are only known now, so the label position is computed again.
    refresh();
  }

  /**
   * num must be -1 or the index of an existing button, because refresh reads texts.get(num). The
   * click listener is not called.
   */
  public void setActiveButton(int num) {
    active = num;
    refresh();
  }

  /**
   * Adds a new button
   */
  public void add(int onDrawableResId, int offDrawableResId, int textResId) {
    final int index = buttonLayout.getChildCount();

    // is it an active one?
    int drawable;
    // With the default active of 0, the first button added starts in the on state.
    if (active == index) {
      drawable = onDrawableResId;
    } else {
      drawable = offDrawableResId;
    }

    // store everything
    texts.add(textResId);
    onDrawables.add(onDrawableResId);
    offDrawables.add(offDrawableResId);

    // create the button
    ViewGroup button = getNewButton(drawable);
    button.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View v) {
          // Clicks are ignored when disabled or on the active button. A listener returning false
          // stops the change, and without a listener the change is accepted.
          if (isClickEnabled && active != index && (listener != null ? listener.onClick(index) : true)) {
            setActiveButton(index);
          }
        }
      }
    );

    // add the button
    buttonLayout.addView(button);

    refresh();
  }

  /**
   * which must be an existing index. A GONE button is left out of the label centering.
   */
  public void setVisibility(int which, boolean visible) {
    View v = buttonLayout.getChildAt(which);
    if (visible) {
      v.setVisibility(View.VISIBLE);
    }
    else {
      v.setVisibility(View.GONE);
    }
    refresh();
  }

  private ViewGroup getNewButton(int drawable) {
    RelativeLayout layout = new RelativeLayout(getContext());
    // Weight 1 gives every visible button an equal share of the row.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
    layoutParams.gravity = Gravity.CENTER;
    layout.setLayoutParams(layoutParams);
    layout.setGravity(Gravity.CENTER);

    ImageView image = new ImageView(getContext());
    image.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
    image.setAdjustViewBounds(true);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setBackgroundResource(drawable);
    layout.addView(image);

    return layout;
  }
}
