/*
 * A preference whose layout holds a done button, with the button's clicks forwarded to a listener
 * set from outside.
 */
package com.zenrilia.service.personalize;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrilia.service.R;

public class PreferenceDoneButton extends Preference {
  private Button mButton;

  private View.OnClickListener mButtonOnClickListener;

  public PreferenceDoneButton(Context context) {
    super(context);
  }

  public PreferenceDoneButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PreferenceDoneButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Inflates this preference's layout resource, which must contain a view with the id done_button,
   * because the result of findViewById is used without a null check.
   */
  @Override
  protected View onCreateView(ViewGroup parent) {
    LayoutInflater lf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = lf.inflate(getLayoutResource(), parent, false);

    mButton = (Button) view.findViewById(R.id.done_button);
    // Only the listener stored when the view is created is attached, so a listener set later
    // reaches the button only after the view is created again.
    mButton.setOnClickListener(mButtonOnClickListener);

    return view;
  }

  public void setOnButtonClickListener(View.OnClickListener onButtonClickListener) {
    mButtonOnClickListener = onButtonClickListener;
  }
}
