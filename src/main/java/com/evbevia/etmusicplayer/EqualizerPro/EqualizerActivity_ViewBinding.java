/*
 * Finds four equalizer-screen views inside a given root view and stores them in the activity's
 * fields, then clears those fields again on unbind.
 */
package com.evbevia.etmusicplayer.EqualizerPro;

import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;

import com.evbevia.etmusicplayer.R;

public class EqualizerActivity_ViewBinding implements Unbinder {
  private EqualizerActivity target;

  public EqualizerActivity_ViewBinding(EqualizerActivity target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing or the view has the wrong class; the quoted
    // field name appears in that error.
    target.spinner = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.eqSpinner, "field 'spinner'", Spinner.class);
    target.eqContainer = butterknife.internal.Utils.findRequiredView(source, R.id.eqContainer, "field 'eqContainer'");
    target.baseBoostSeekbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.bb_strength, "field 'baseBoostSeekbar'", SizableSeekBar.class);
    target.virtualizerSeekbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.virtualizer_strength, "field 'virtualizerSeekbar'", SizableSeekBar.class);
  }

  @Override
  public void unbind() {
    EqualizerActivity target = this.target;
    // A second unbind fails here, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the activity's references to the views.
    target.spinner = null;
    target.eqContainer = null;
    target.baseBoostSeekbar = null;
    target.virtualizerSeekbar = null;
  }
}
