/*
 * Copies the two views of a separator row into a SeparatorHolder by their resource ids, with the
 * title view cast to TextView, and clears both fields again on unbind.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.view.View;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class SectionedCardsListAdapter$SeparatorHolder$$ViewBinder<T extends SectionedCardsListAdapter.SeparatorHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a layout without either id fails here instead of leaving a null
    // field.
    view = finder.findRequiredView(source, R.id.separator_title, "field 'mSeparatorTitle'");
    target.mSeparatorTitle = finder.castView(view, R.id.separator_title, "field 'mSeparatorTitle'");
    view = finder.findRequiredView(source, R.id.separator_indicator_shadow, "field 'mSeparatorIndicatorShadow'");
    target.mSeparatorIndicatorShadow = view;
  }

  @Override public void unbind(T target) {
    target.mSeparatorTitle = null;
    target.mSeparatorIndicatorShadow = null;
  }
}
